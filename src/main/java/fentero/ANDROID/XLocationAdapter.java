/*
 * Gets the device's last known position for a page component and hands it to the owner as two
 * strings. initWithDict picks the best enabled provider, or GPS when none is returned. It reads
 * that provider's last fix, registers a listener and fires the optional onDidLoad action.
 * applyCommand reads the fix again on a currentLocation command and fires onDidLoad again, and
 * freeData unregisters the listener. The listener's callbacks are empty, so in this class
 * currentData is set only by initWithDict and applyCommand.
 */
package fentero.ANDROID;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Hashtable;

public class XLocationAdapter extends XAdapter {
	

	private LocationManager locationManager;
	private LocationListener locationListener;
	private Location lastLocation;
	
	private String provider;
	
	/**
	 * initWithDict must run before freeData or applyCommand, because both use the locationManager,
	 * provider and listener set here; it returns this.
	 */
	public Object initWithDict(Hashtable param, PROTO owner) 
	{
		parameter = param; 
		parent = owner;
		Hashtable dic; 
		locationManager = 
	            (LocationManager) MANAGER.getAppDel().getSystemService(Context.LOCATION_SERVICE);
        
             Criteria criteria = new Criteria();
             // With empty Criteria and enabledOnly true, getBestProvider returns the best enabled
             // provider name, or null when none is enabled, and null selects the GPS branch below.
             provider = locationManager.getBestProvider(criteria, true);
             if (provider != null)
             {    
	            lastLocation = locationManager.getLastKnownLocation(provider);
	            
	            locationListener = new MyLocationListener();
	            // Updates come at most every 10000 ms and 100 m of movement; the listener is kept
	            // in a field so freeData can remove it.
	            locationManager.requestLocationUpdates(provider, 10000, 100, locationListener);
	            
             }
             else
             {
            	 lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	            
     	            locationListener = new MyLocationListener();
     	            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, locationListener);
	            
             }

             if (lastLocation != null)
             {
	            // Degrees are scaled to microdegrees and narrowed to float before string
	            // conversion, e.g. a latitude of 48.5 becomes 48500000.0 and then the string
	            // "4.85E7"; with no fix, currentData keeps its earlier value.
	            Double lat = lastLocation.getLatitude()*1E6;
	            Double lng = lastLocation.getLongitude()*1E6;
	            // Stored as two strings, by initWithDict and by currentLocation alike.
	            currentData = new String[] {""+lat.floatValue(), ""+lng.floatValue()};
	            MANAGER.log("currentLocation:"+lat+":"+lng);
             }
            
             /**
             *
             * The following will execute the given action onDidLoad
             *
             */
          
             if ( (dic = (Hashtable) param.get("onDidLoad")) != null)
             {
                   try
                    {
                        // A failure in the action is logged, and initWithDict still returns this.
                        parent.doAction(parent.act, dic, 5L);
                   }
                   catch(Exception e)
                   {
                       MANAGER.log("XLocationManager.initWithDict exception "+e.toString());		
                   }
             }
		return this;
	}
	
	public void freeData()
	{
		// Stops the updates requested in initWithDict.
		locationManager.removeUpdates(locationListener);
	}
	
	public void applyCommand(Hashtable param, PROTO owner) 
	{
		String cmd = (String) param.get("command");
		parent=owner;
		if (cmd != null && cmd.equals("currentLocation"))
		{	
			// Reads from the provider chosen in initWithDict, or from GPS if none was found there.
			if (provider != null)
			{
				lastLocation = locationManager.getLastKnownLocation(provider);
			}
			else{
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (lastLocation != null)
			{	
				Double lat = lastLocation.getLatitude()*1E6;
				Double lng = lastLocation.getLongitude()*1E6;
				currentData = new String[] {""+lat.floatValue(), ""+lng.floatValue()};
				Hashtable dic;
				// This onDidLoad comes from the command's own param, not the one given to
				// initWithDict, and it runs only when a fix was available.
				if ( (dic = (Hashtable) param.get("onDidLoad")) != null)
				{
                   try
                   {
                       parent.doAction(parent.act, dic, 5L);
                   }
                   catch(Exception e)
                   {
                       MANAGER.log("XLocationManager.initWithDict exception "+e.toString());		
                   }
             }
		}	
		}
	}
	
	public class MyLocationListener implements LocationListener {
 		public void onLocationChanged(Location location) {
 		}
 		
 		public void onProviderDisabled(String provider) { }
 		
 		public void onProviderEnabled(String provider) { }
 		
 		public void onStatusChanged(String provider, int status, Bundle extras) { }
 	}
}
