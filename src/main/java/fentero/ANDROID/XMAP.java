/*
 * Shows a map page. The page applies templated data, builds or reuses a MapView, and draws a
 * marker for each tabledata row plus one for the device position. afterLoadData and
 * afterReloadData fill the shared fields responseData, variables and annotations, and
 * afterLoadData also sets lastLocation. refreshOverlays reads these fields each time it clears and
 * rebuilds the overlay list. MyLocationListener redraws only while following is true; gotoMyPlace
 * sets that flag and gotoPlace clears it, and a long press replaces lastLocation and stops the
 * updates. Tapping a row's marker runs the plist action named by the row's _action entry, or by
 * action.
 */
package fentero.ANDROID;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class XMAP extends PROTO {

	public XMAP(Context act, String plistUrl, Hashtable extra, Hashtable plistData,
			XNavigationController nav, Hashtable launch) throws Exception {
		super(act, plistUrl, extra, plistData, nav, launch);
	}
	public XMAP(Context act, String plistUrl, Hashtable extra, Hashtable plistData,
			XNavigationController nav) throws Exception {
		super(act, plistUrl, extra, plistData, nav);
	}
	public XMAP(Context act, String plistUrl, Hashtable extra, Hashtable plistData) throws Exception {
		super(act, plistUrl, extra, plistData);
	}
	public XMAP(Context act, String plistUrl, Hashtable extra) throws Exception {
		super(act, plistUrl, extra);
	}

	public XMAP(Context act, Hashtable plist, Hashtable parent) throws Exception {
		super(act, plist);
	}	
	private LocationManager locationManager;
    private String provider;
	private LocationListener locationListener;
	private Location lastLocation;
	private MapView mapView;
	private List<Overlay> overlays;
	/**
	 * Set by gotoMyPlace and cleared by gotoPlace; while true, every location update redraws the
	 * overlays around the new fix.
	 */
	private boolean following = false;
	/**
	 * Latitude and longitude span in degrees, taken from the plist or defaulting to 0.8 by 0.8,
	 * and converted to microdegrees for zoomToSpan.
	 */
	private double[] defaultSpan;
	private String markerImage;
	private String myPlaceImage;
	/**
	 * Rows of tabledata; the index of each row equals the index of its marker in the annotation
	 * overlay, and onTap depends on that.
	 */
	private Object[] annotations;
	/**
	 * After refreshOverlays, this refers to the annotation overlay, the last one it builds.
	 */
	private LocationItemizedOverlay itemOverlay;
	public MapController mapController;

	/**
	 * Applies the env template to the form data first, so title, prompt and local variables
	 * resolve against the templated variables. Then it builds the map, the markers and the
	 * location listener.
	 */
	@Override
	public void afterLoadData(Object formData, Hashtable env) throws Exception 
	{
			responseData = (Hashtable)formData;
			if (env != null)
			{
				Hashtable template;
				if ((template = (Hashtable)env.get("template")) != null)
				{
					// The template is filled from responseData, and the result replaces
					// responseData for every step after this one.
					responseData = (Hashtable)applyAllVariables(template, responseData);
			        MANAGER.log("TEMPLATE "+template+":"+responseData);
				}
		        MANAGER.log("TEMPLATE "+template);
			}
			// With no form data, variables keeps its previous value.
			if (responseData != null)
				variables=responseData;
			
			title = (String) MANAGER.getProp(plist, "title");
			titleFrame = MANAGER.getIntArray(plist, "titlePos");
			if (title != null)
			{
				title = (String)resolveVariables(variables, title);
				title = expandInlineVariables(title);
			}
			
			prompt = (String) MANAGER.getProp(plist, "prompt");
			 if (prompt == null && MANAGER.gStyle != null)
		     {
		            prompt = (String) MANAGER.gStyle.get("prompt");
		            // The global prompt value $page stands for this page's plistUrl.
		            if (prompt != null && prompt.equals("$page"))
		                prompt = plistUrl;
		      }   
			 if (prompt != null)
					prompt = (String)resolveVariables(variables, prompt);
			 	// A resolved prompt of none or an empty string means no prompt.
			 	if ((prompt != null) && (prompt.equals("none") || prompt.length()==0))
					prompt=null;
			/**
			 *   Handle local variables
			 * 
			 */
			if (plist != null)
			{
				Object obj;
				if ( (obj = plist.get("localVariables")) != null)
				{
					// A string value is parsed as a property list through XMLPROP before variables
					// are applied, while a table value is used as it is.
					if (MANAGER.isKindOfClass(obj, "String"))
			        {
			           	lData = (Hashtable)applyAllVariables((new XMLPROP((String)obj)).getPlist(), variables);
			           
			        }
					else
						lData = (Hashtable)applyAllVariables((Hashtable)obj, variables);
				}
				layoutTable = (Hashtable) applyAllVariables((Hashtable)plist.get("landscapeLayout"), variables);
			}

		// stage records how far setup got, so the log in the catch shows where a failure happened;
		// e.g. 03 means the location service had been obtained.
		String stage="01";
		try
		{
			  /**
			   *  Create or reuse the map view
			   * 
			   */
			if (MANAGER.useVirtualActivity)
			{
				MANAGER.log("FORMDATA:"+responseData);
				// With useVirtualActivity, one MapView is kept in MANAGER and shared by every map
				// page; otherwise each page creates its own.
				if (MANAGER.mapView == null)
				{
					mapView = new MapView(MANAGER.getTopActivity(), MANAGER.mapKey);
					MANAGER.mapView = mapView;
				}
				else
				{
					mapView = MANAGER.mapView;
				}
			}
			else
			{
				mapView = new MapView(MANAGER.getTopActivity(), MANAGER.mapKey);
			}
	        // A shared MapView can still belong to another parent, and then addView throws; the
	        // catch detaches it from that parent and adds it again.
	        try
	        {
	        	
	        	((XAbsLayout)view).addView(mapView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	        }
	        catch(Exception e)
	        {
	        	ViewGroup p = (ViewGroup)(mapView.getParent());
	        	p.removeView(mapView);
	        	((XAbsLayout)view).addView(mapView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	        }
	        mapView.setBuiltInZoomControls(true);
	        mapView.setEnabled(true);
	        mapView.setClickable(true);
	        mapController = mapView.getController();
	        mapView.setSatellite(false);
	        mapView.setTraffic(false);
	       
			// The plist's other components are drawn after the map has been added to view.
			objects = drawComponents(act, view, plist, entityPlist, responseData);
			stage="02";
			if (responseData != null)
			{
				// tabledata must be an Object[] of Hashtables, and each row becomes one marker in
				// refreshOverlays.
				annotations = (Object[])responseData.get("tabledata");
				MANAGER.log("ANOTATION :"+(annotations == null ? 0 : annotations.length));
			}
			if (plist != null)
			{	
		        markerImage = MANAGER.getStr(plist, "markerImage");
			}
			if (plist != null)
			{
				myPlaceImage = MANAGER.getStr(plist, "myPlaceImage");
			}
			// Default images are used when the plist names none.
			if (markerImage == null)
			{
				markerImage = "marker_red.png";
			}
			if (myPlaceImage == null)
			{
				myPlaceImage = "marker_myplace.png";
			}
		     stage="02a";
			defaultSpan = MANAGER.getRealArray(plist, "defaultSpan");
			if (defaultSpan == null)
			{	
				defaultSpan = new double[] {0.8, 0.8};
			}
			 
		    itemOverlay = null;	
		    mapController = mapView.getController();
			mapController.setZoom(17);
			// zoomToSpan takes microdegrees, so the default 0.8 by 0.8 span becomes 800000 by
			// 800000.
			mapController.zoomToSpan(
									(int)(defaultSpan[0]*1000000),
									(int)(defaultSpan[1]*1000000) 
									);
			
			 locationManager = 
		            (LocationManager) MANAGER.getAppDel().getSystemService(Context.LOCATION_SERVICE);
		     stage="03";
		     if (locationManager != null)
		     {	 
	             // The criteria ask for a coarse, low-power provider that needs no altitude,
	             // bearing or speed; getBestProvider returns null when no enabled provider fits,
	             // and the GPS branch below is then used.
	             Criteria criteria = new Criteria();
	             criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	             criteria.setPowerRequirement(Criteria.POWER_LOW);
	             criteria.setAltitudeRequired(false);
	             criteria.setBearingRequired(false);
	             criteria.setSpeedRequired(false);
	             criteria.setCostAllowed(true);

	             provider = locationManager.getBestProvider(criteria, true);
	             if (provider != null)
	             {    
	            	
		            lastLocation = locationManager.getLastKnownLocation(provider);
		            locationListener = new MyLocationListener();
		            // Updates come every 10000 ms or 100 m of movement; resetState or a long press
		            // removes the listener.
		            locationManager.requestLocationUpdates(provider, 10000, 100, locationListener);
		           
	             }
	             else {
	            	
	            	if (locationManager != null)
	            	{	
	            		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	      	            
	     	            locationListener = new MyLocationListener();
	     	            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, locationListener);
	            	}
	            	else
	            		MANAGER.log("INIT LOCATION MANAGER FAILURE02:");
	            
	             }
		     
		     
		     	MANAGER.log("CURRENT LOCATION:"+locationManager+":"+lastLocation);
		     
		     }
		     else
		     {
		    	 MANAGER.log("INIT LOCATION MANAGER FAILURE01:");
		     }
				
			// This runs even without a fix: a null lastLocation draws only the annotation markers
			// and leaves the map where it is.
			refreshOverlays(lastLocation);
		
		}
		catch(Exception e)
		{
			MANAGER.log("INIT MAP ERROR:"+stage+":"+e.toString());
		}
	}
	
	/**
	 * Rebuilds the overlay list from scratch: an optional position marker, one marker per
	 * annotation, and the touch detector. Any exception is only logged.
	 */
	protected final void refreshOverlays(Location location) 
	{
	try
	{
        overlays = mapView.getOverlays();

        // Clearing first keeps repeated calls from stacking copies of the same overlays.
        if (overlays.size() > 0) {

            overlays.clear();
        }
        
        
        if (location != null)
        {	
	        if (myPlaceImage == null) {
	            markerImage = "marker_myplace.png";
	        } 
	        // The position marker has an overlay of its own, titled here so that onTap ignores it,
	        // and its snippet is the reverse-geocoded address.
	        Drawable mkr = getImage(myPlaceImage);
	        mkr.setBounds(0, 0, mkr.getIntrinsicWidth(), mkr.getIntrinsicHeight());  
	        itemOverlay = new LocationItemizedOverlay(mkr);
	        // populate runs once on the empty list, and addOverlay runs it again after each item.
	        itemOverlay.mPopulate();
	        
	        String m =  reverseGeocode(location.getLatitude(),
            						location.getLongitude()
            						);
	        GeoPoint point = toGeoPoint(location);
	        OverlayItem overlayItem = new OverlayItem(point, "here", m);
	        itemOverlay.addOverlay(overlayItem);
	        mapView.getOverlays().add(itemOverlay);
        }
	        if (markerImage == null) {
	            markerImage = "marker_red.png";
	        } 
	        Drawable mkr = getImage(markerImage);
	        mkr.setBounds(0, 0, mkr.getIntrinsicWidth(), mkr.getIntrinsicHeight());  
	        // itemOverlay is reassigned here, so it ends up holding the annotation overlay, not
	        // the position one.
	        itemOverlay = new LocationItemizedOverlay(mkr);
	        itemOverlay.mPopulate();
	        
	        if (annotations != null)
	        {
	        	  // Rows are added in tabledata order, so a marker's tap position equals its row
	        	  // index in annotations.
	        	  for (int i = 0;i < annotations.length; i++)
	        	  {
	        		  MANAGER.log("ADD ANNOTATION:"+annotations[i]);
	        		  itemOverlay.addOverlay(makeOverlayItem((Hashtable)annotations[i]));
	        	  }
	        }
	        
	        mapView.getOverlays().add(itemOverlay);
	        // The touch detector turns a long press into a new "here".
	        mapView.getOverlays().add(new MapTouchDetectorOverlay());
	        // The map centres on the position only when one is given; afterReloadData passes null,
	        // so a reload keeps the current view.
	        if (location != null)
	        {
	        	
	        	GeoPoint p = toGeoPoint(location);
		        mapView.getController().animateTo(p);
	        }
	        // postInvalidate schedules a redraw and may be called from a thread other than the UI
	        // thread.
	        mapView.postInvalidate();
        
		}
		catch(Exception e)
		{
			MANAGER.log("update overlay exception "+e.toString());
		}
    }

	/**
	 * Stops the location updates that afterLoadData requested, as the page is released.
	 */
	@Override
	protected void resetState()
	{
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		super.resetState();
	}

	/**
	 * Detaches the MapView from a page view that is no longer shown, so that a shared instance
	 * can be attached to the next page. A shared instance that a later page has taken stays there.
	 */
	@Override 
	public void unbindDrawables()
	{
		MANAGER.log("UNBIND MAPVIEW");
		super.unbindDrawables();
		ViewGroup p = (ViewGroup)(mapView.getParent());
		if (p != null && p.getParent() == null)
			p.removeView(mapView);
	}
	
	/**
	 * Turns touches into a press-and-hold timer. onDown records the time and schedules
	 * longPressRunnable. Every touch that the detector does not consume goes to onLongPress, which
	 * stores the event and its time for that runnable.
	 */
	public class MapTouchDetectorOverlay extends Overlay 
	implements GestureOverlayView.OnGestureListener,
					GestureDetector.OnGestureListener

	{
     private GestureDetector gestureDetector;
     private long downTime;
     private long upTime;
	     
     
	public MapTouchDetectorOverlay() 
         {
             // The detector uses this overlay as its listener, so its callbacks arrive in the
             // methods below.
             this.gestureDetector = new GestureDetector(this);
             initFields();
         }
         
         
	/**
	 * Optional listener for forwarded callbacks; when it is set, onDown and onFling return its
	 * result and skip their own code.
	 */
	private GestureOverlayView.OnGestureListener delegate;
         public MapTouchDetectorOverlay(GestureOverlayView.OnGestureListener delegate) 
         {
             this();
             this.setOnGestureListener(delegate);
             initFields();
         }
         
         private void initFields() {
             this.handler = new Handler();
             this.lastPressEvent = null;
         }
         
         private Handler handler;

	private MotionEvent lastPressEvent;

	// After a long hold, moves the current location to the pressed point.
	private Runnable longPressRunnable = new Runnable(){
            
             public void run() 
             {
         		// hold is the time from the last onDown to the last onLongPress call; e.g. a down
         		// at 0 ms and an unconsumed touch at 1400 ms give 1400, which is above 1300, so
         		// the press counts when the runnable fires at 1500 ms.
         		long hold=(upTime - downTime);
         	
	     	     if (((hold) > 1300) && (lastPressEvent != null)) { 
             	float left = lastPressEvent.getX();
             	float top  = lastPressEvent.getY();
             	GeoPoint geo = mapView.getProjection().fromPixels((int)left, (int)top);
                // Copying the previous fix keeps its other fields; only latitude and longitude
                // change, converted back from microdegrees, e.g. 48500000 becomes 48.5.
                Location loc = lastLocation != null ? new Location(lastLocation) : new Location(LocationManager.GPS_PROVIDER);
                loc.setLatitude(geo.getLatitudeE6()/1E6);
                loc.setLongitude(geo.getLongitudeE6()/1E6);
                lastLocation = loc;
                // With updates removed, the listener no longer redraws from new fixes, so the
                // chosen point stays on the map.
                locationManager.removeUpdates(locationListener);

                refreshOverlays(lastLocation);
                reverseGeocode(geo.getLatitudeE6()/1E6, geo.getLongitudeE6()/1E6);
                
             	}
             }
         };
         @Override
         public boolean onTouchEvent(MotionEvent ev, MapView view) 
         {
        	
             // When the detector reports the event as handled, it is consumed here; any other
             // event goes to onLongPress and updates upTime, and returning false lets the map
             // handle it too.
             if (this.gestureDetector.onTouchEvent(ev)) 
             {
                 return (true);
             }
             	this.onLongPress(ev);
		
	return (false);
         }

	    /**
	     * @see android.gesture.GestureOverlayView.OnGestureListener
	     */
	    public void onGesture(GestureOverlayView arg0, MotionEvent arg1) {
	        
	    }
	    /**
	     * @see android.gesture.GestureOverlayView.OnGestureListener
	     */
	    public void onGestureCancelled(GestureOverlayView arg0, MotionEvent arg1) {
	        
	    }
	    /**
	     * @see android.gesture.GestureOverlayView.OnGestureListener
	     */
	    public void onGestureEnded(GestureOverlayView arg0, MotionEvent arg1) {
	        
	    }
	    /**
	     * @see android.gesture.GestureOverlayView.OnGestureListener
	     */
	    public void onGestureStarted(GestureOverlayView arg0, MotionEvent arg1) {
	        
	    }
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public boolean onDown(MotionEvent ev) 
	    {
	        
	        if (this.delegate != null) 
	        {
	            return (((MapTouchDetectorOverlay)this.delegate).onDown(ev));
	        }
	        this.downTime = System.currentTimeMillis();
	        // The runnable runs 1500 ms after each down, and every down posts its own run.
	        handler.postDelayed(longPressRunnable, 1500);
	        return (false);
	    }
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) 
	    {
	    
	        if (this.delegate != null) 
	        {
	            return (((MapTouchDetectorOverlay)this.delegate).onFling(startEvent, endEvent, velocityX, velocityY));
	        }
	        return (false);
	        
	    }
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public void onLongPress(MotionEvent ev) 
	    {
     	
	        if (this.delegate != null) 
	        {
	            ((MapTouchDetectorOverlay)this.delegate).onLongPress(ev);
	        }
	        // The detector calls this, and onTouchEvent also calls it directly, so lastPressEvent
	        // and upTime follow the latest unconsumed touch, not only real long presses.
	        this.lastPressEvent = ev;
	        this.upTime = System.currentTimeMillis();          
	    }
	    
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float vx, float vy) 
	    {
	        
	        if (this.delegate != null) 
	        {
	            ((MapTouchDetectorOverlay)this.delegate).onScroll(startEvent, endEvent, vx, vy);
	        }
	        return (false);
	    }
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public void onShowPress(MotionEvent ev) 
	    {
	        
	        if (this.delegate != null) 
	        {
	            ((MapTouchDetectorOverlay)this.delegate).onShowPress(ev);
	        }
	    }
	    /**
	     * @see android.view.GestureDetector.OnGestureListener
	     */
	    public boolean onSingleTapUp(MotionEvent ev) 
	    {
	        
	        if (this.delegate != null) 
	        {
	            ((MapTouchDetectorOverlay)this.delegate).onSingleTapUp(ev);
	        }
	        return (false);
	    }

	    public boolean isLongpressEnabled() 
	    {
	        return (this.gestureDetector.isLongpressEnabled());
	    }
	    
	    public void setIsLongpressEnabled(boolean isLongpressEnabled) 
	    {
	        this.gestureDetector.setIsLongpressEnabled(isLongpressEnabled);
	    }
	    
	    public GestureOverlayView.OnGestureListener getOnGestureListener() 
	    {
	        return (delegate);
	    }
	    
	    @SuppressWarnings("hiding")
	    public void setOnGestureListener(GestureOverlayView.OnGestureListener delegate) 
	    {
	        this.delegate = delegate;
	    }

	}

	/**
	 * Keeps markers in a plain list; createItem and size read from that list, and addOverlay calls
	 * populate so the map picks up each new item.
	 */
	public class LocationItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> items = new ArrayList<OverlayItem>();
        private XMAP owner;

        public LocationItemizedOverlay(Drawable defaultMarker) {
            // boundCenterBottom places each marker's bottom centre on its point.
            super(boundCenterBottom(defaultMarker));
            owner = XMAP.this;
        }

        @Override
        protected OverlayItem createItem(int position) {
            return items.get(position);
        }

        @Override
        public int size() {
            return items.size();
        }
        
        

        public void addOverlay(OverlayItem overlay) {
            items.add(overlay);
            populate();
        }

        @Override
        protected boolean onTap(int position) {
        	try
        	{
        		MANAGER.log("onTab "+position);
        		// Any item titled here does nothing on tap, including an annotation row with that
        		// title.
        		if ("here".equals(this.items.get(position).getTitle()))
        		{
        			
        		}
        		else
        		if (position >= 0 && owner.annotations.length > 0)
        		{	
        			// The action table is found in plist under the row's _action name, or under
        			// action, then filled with the row's values and passed to handleEvent with the
        			// row; if no table exists, nothing happens.
        			String acName = (String)(((Hashtable)owner.annotations[position]).get("_action"));
        			if (acName == null)
        				acName = "action";
        			Hashtable dic = (Hashtable)owner.plist.get(acName);
        			if (dic != null)
        			{
        				MANAGER.log("ANNOT :"+dic+":"+owner.annotations[position]);
        				Hashtable actionData = (Hashtable)owner.applyAllVariables(dic, (Hashtable)owner.annotations[position]);
        				owner.handleEvent(owner.act, actionData, (Hashtable)owner.annotations[position]);
        			}
        		}	
        	}
        	catch(Exception e)
        	{
        		MANAGER.log("OnTab Action failure "+e.toString());		
        	}
            // Returns true in every case, so the tap counts as handled even when the action
            // failed.
            return true;
        }
        
        
        /**
         * A public method to expose the ItemizedOverlay
         * populate() method.
         *
         */
        public void mPopulate(){
            populate();
        }

    }
	
	public class MyLocationListener implements LocationListener {
		private XMAP owner;
		 
		public MyLocationListener()
		{
			super();
			owner = XMAP.this;
		}
		
 		/**
 		 * Each update redraws with the new fix only while following is true; lastLocation is not
 		 * changed here.
 		 */
 		public void onLocationChanged(Location location) {
 			if (owner.following)
 			{
 				owner.refreshOverlays(location);
 			}
 		}
 		
 		public void onProviderDisabled(String provider) { }
 		
 		public void onProviderEnabled(String provider) { }
 		
 		public void onStatusChanged(String provider, int status, Bundle extras) { }
 	}
    
   
    /**
     * Builds a marker from a tabledata row, taking the coordinate's x as latitude and y as
     * longitude in degrees, e.g. (48.5, 2.25) gives GeoPoint(48500000, 2250000).
     */
    public OverlayItem makeOverlayItem(Hashtable item) 
    {
        String title = MANAGER.getStr(item, "title");
        String subTitle = MANAGER.getStr(item, "subtitle");
        CGPoint pt=MANAGER.getPoint(item, "coordinate");
        GeoPoint gp = new GeoPoint((int)(pt.x*1E6), (int)(pt.y*1E6));
        
        return new OverlayItem(gp, title, subTitle);
    }	
	private static GeoPoint toGeoPoint(Location location)
	 {
	     if (location == null)
	         return null;
	     // intValue truncates toward zero, e.g. 48.5000019 degrees gives 48500001.9 and then
	     // 48500001; a null location gives null.
	     Double lat = location.getLatitude() * 1000000;
	     Double lng = location.getLongitude() * 1000000;
	     return new GeoPoint(lat.intValue(), lng.intValue());
	 }
	 

    /**
     * Returns the locality and thoroughfare joined by a space, followed by two line breaks when
     * either one is present. If the geocoder throws or finds no address, the exception is
     * swallowed and the text built so far is returned, usually an empty string.
     */
    private String reverseGeocode(double lat, double lng) {

        Address address=null;

        StringBuilder sb = new StringBuilder();

        try {        
            Geocoder gcd = new Geocoder(act.getApplicationContext(), Locale.getDefault());

        	List<Address> addresses;
			addresses = gcd.getFromLocation(lat, lng,1);

            if (addresses.size() > 0) 
                address = addresses.get(0);
            if (address.getLocality()!=null) 
                sb.append( address.getLocality()).append(" ");
            if (address.getThoroughfare() != null)
            	  sb.append(address.getThoroughfare());
            if (!"".equals(sb.toString()))
            	sb.append("\n\n");
        } catch (Exception e) {
        }
        return sb.toString();
    }


public void setType(String s)
{
	// hybrid and satellite both switch to satellite imagery; any other value, or null, leaves the
	// map as it is.
	if (s != null)
	{
		if (s.equals("standard"))
		{	
			mapView.setSatellite(false);
		}
		else
		if (s.equals("hybrid"))
		{
			mapView.setSatellite(true);
		}
		else
		if (s.equals("satellite"))
		{
			mapView.setSatellite(true);
		}
	}
}


public void gotoMyPlace()
{
	// Reads the last fix again, which replaces any point set by a long press, and turns following
	// on so the listener redraws on each later update it receives.
	if (provider != null)
    {
		lastLocation = locationManager.getLastKnownLocation(provider);
    }
	else{
		lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
	following = true;
	refreshOverlays(lastLocation);
}
public void gotoMyPlace(float spanX, float spanY)
{
	// Spans in degrees become microdegrees, e.g. 0.01 becomes 10000, before the map moves to the
	// position.
	mapController.zoomToSpan((int)(spanX*1E6), (int)(spanY*1E6));
	gotoMyPlace();
}
public void gotoPlace(float lat, float lng, float spanX, float spanY)
{
	// Moves to the given point in degrees and turns following off, so location updates no longer
	// redraw the map around the device.
	GeoPoint point = new GeoPoint((int)(lat*1E6), (int)(lng*1E6));

	mapController.animateTo(point);
	mapController.zoomToSpan((int)(spanX*1E6), (int)(spanY*1E6));
	
	following = false;
}

@Override
public void afterReloadData(Object formData, Hashtable env) throws Exception 
{
	MANAGER.log("AFTER RELOAD FORM DATA "+ plistUrl+":"+env+":"+formData);
	Object obj;
	responseData = (Hashtable)formData;
	// Unlike afterLoadData, this needs env and formData to be non-null, and it leaves the title,
	// prompt and layout as they were.
	if ((obj = env.get("template")) != null)
	{
		responseData = (Hashtable)applyAllVariables((Hashtable)obj, responseData);
        MANAGER.log("TEMPLATE "+obj+":"+responseData);
	}
	variables = responseData;
	annotations = (Object[])responseData.get("tabledata");
	applyTemplateData(variables);
    refreshOverlays(null);
}
	@Override
	public void initWithPlist()  throws Exception
	{
		// Creates the page view from the plist's layout name: XAbsLayout when none is given,
		// XLinearLayout for LinearLayout or an unknown name. A view that already exists is kept.
		if (plist == null)
			return;
		// The plist's entity is used only when no entity was set before.
		if (entity == null)
	     entity = (String)plist.get("entity");
		if (entity!= null)
			entityPlist = (new XMLPROP(entity)).getPlist();
		 
		   String layout = (String)plist.get("layout");
	  if (view == null)
	  {
	    if (layout == null)
	    {
	    	view = new XAbsLayout(act, plist);
	    }	
	    else
	    if (layout.equals("LinearLayout"))
	    {
	    	view = new XLinearLayout(act, plist);
	    }
		else	
		if (layout.equals("RelativeLayout"))
		{	
	    	view = new XRelativeLayout(act, plist);
		}
		else
		{	
	    	view = new XLinearLayout(act, plist);
		}	
	  }
	  initLayout();  
	  Hashtable environment;
		if (plist != null)
			 environment = (Hashtable)plist.get("dataProvider");
		else
			environment = null;
	    // The entity plist's dataProvider is used only when the page plist has none; environment
	    // can still end up null.
	    if (environment == null && entityPlist != null)
	    {	
	    	environment = (Hashtable)entityPlist.get("dataProvider");
	    }	
		MANAGER.log("--initWithPlist "+plistUrl+":"+environment);
		  loadWithAction(environment, "loadData");

}
}
