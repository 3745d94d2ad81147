/*
 * Shows the given values in a white single-choice ListView. A String item shows its text, and a
 * Hashtable item shows its entry under titleKey. DataAdapter wraps the array and builds
 * CellRendererView rows. ItemListener forwards taps to processItemClick, which stores the tapped
 * row in selectedRow, and display paints that row orange when it is next drawn. Each constructor
 * starts a thread that posts a message after 100 ms to a handler whose handleMessage does nothing.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.Hashtable;

public class XPicker extends ListView {
	
	public XPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Key read from Hashtable items to get the row text; when it is null, Hashtable items get no
	 * text. Only the four-argument constructor sets it, defaulting to "title".
	 */
	String titleKey = null;
	
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
	};
	
	private void attachAdapter( Context context, Hashtable props, ListView listView, Object[] values )
	{
		// The adapter's constructor already attaches itself to listView. setAdapter then sets it
		// on this picker, which is the same list in both callers.
		final DataAdapter adapter = new DataAdapter( context, this, props, values );
	    setAdapter(adapter);
	    
	    // Hook click events.
	    listView.setOnItemClickListener(new ItemListener( context, props, adapter, 0 ));
	}
	
	public XPicker(Context context, Hashtable props, Hashtable node) throws Exception{
		super( context );
		
		// "values" wins over "firstList". With neither, no adapter is set and the list stays
		// empty.
		Object[] values = (Object[])props.get("values");
		if ( values==null ) values = (Object[])props.get("firstList");
		
		// Generate dataset.	    
		if ( values!=null )
			attachAdapter(context, props, this, values);

	    setBackgroundColor( Color.WHITE );
	    setCacheColorHint( Color.WHITE );
	    setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    Thread t = new Thread()
	    {
	        @Override
	        public void run() {
	            try {
	                sleep(100);
	                Message msg = Message.obtain();
	                msg.what = 0;
	                
	                handler.sendMessage(msg);
	            }
	            catch (Exception e) {}
	        }
	    };
	    t.start();
		
	}
	
	public XPicker(Context context, Hashtable props, Object[] values, String key) throws Exception {

		super( context );

		// Generate dataset.	    
		if ( values!=null )
			attachAdapter(context, props, this, values);
		
		titleKey = key;
		if (titleKey==null) titleKey = "title";

	    Object sValue = (props != null) ? props.get("prompt") : null;

	    setBackgroundColor( Color.WHITE );
	    setCacheColorHint( Color.WHITE );
	    setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    Thread t = new Thread()
	    {
	        @Override
	        public void run() {
	            try {
	                sleep(100);
	                Message msg = Message.obtain();
	                msg.what = 0;
	                
	                handler.sendMessage(msg);
	            }
	            catch (Exception e) {}
	        }
	    };
	    t.start();
	}

	class DataAdapter extends BaseAdapter {
	    Object[] items = null;
	    public int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	    private Context context;
	    Hashtable props;
	    
	    public DataAdapter(Context context, ListView listView, Hashtable props, Object[] items) 
	    {
	        this.context = context;
	        listView.setAdapter(this);
	        
	        
	        try {
	        	this.props = props;
	        	this.items = items;
	        	
	        } catch (Exception e) {	}
	    }
	    
	    /**
	     * A recycled row is reused as it is, and display then rewrites its label text and
	     * background for the new position. A new row uses the item it is given only in its error
	     * log.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        CellRendererView row;
	    	if (convertView == null)
	    	{
	            row = new CellRendererView(getItem(position));
	        }
	        else 
	            row = (CellRendererView)convertView;
	        
	        row.display(position, (position==0));

	        return row;
	    }
	    
	    public int getCount() {
	    	if (items==null) return 0;
	        return items.length;
	    }
	    
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	    
	    public Object getItem(int position)
	    {
	    	// Out-of-range positions give null instead of throwing.
	    	if (items!=null && items.length>position) 
	    	{
	    		return items[position];
	    	}
	    	else return null;
	    }
	    
	    protected final XTextView createTextView(String text, float size) {
	        final XTextView textView = new XTextView(context);
	        textView.setTextColor(Color.BLACK);
	    	if (text!=null) textView.setText(text);
	        textView.setTextSize(17f);
	        return textView;
	    }
	    
	    final XPicker getPicker() {
	        return XPicker.this;
	    }
	    
	class CellRendererView extends TableLayout {
	    
	    private XTextView label;
	    
	    public CellRendererView(Object item){
	    
	        super(context);
	    	try {
		        
			    XAbsLayout ll = new XAbsLayout( context );
		        
			    Hashtable listLabel = null;
					if (props!=null)
			    	{
			    		listLabel = (Hashtable)props.get("listLabel");
			    		
			        	// A "listLabel" entry in props makes MANAGER build the label, which is
			        	// added with zero margins. Otherwise a black text view of size 17 is added
			        	// with margins 10,10,0,10.
			        	if (listLabel!=null) label = MANAGER.createLabel(context , listLabel);
			    	}
					
		        if (label==null)
		        {
		        	label = createTextView("",17f);
			        ll.addViewToLeft(label,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,
			        10,10,0,10);
		        }
		        else ll.addViewToLeft(label,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,
		        	0,0,0,0);
				    
		        addView(ll);
		        
	        } catch (Exception e){
	        	MANAGER.log( "ROW "+e.toString()+":"+item.toString() );
	        }
	    }

	    public void display(int position, boolean separatorIfHeader) {
	        
	            Object obj = items[position];
	            	            
	    	    // Items that are neither String nor Hashtable leave the label's previous text in
	    	    // place, which on a recycled row belongs to another item.
	    	    if (MANAGER.isKindOfClass(obj,"String")) label.setText( obj.toString() );
	    	    else if ( getPicker().titleKey != null && MANAGER.isKindOfClass(obj,"Hashtable") )
	    	    {
	    	    	label.setText((String)((Hashtable)obj).get(getPicker().titleKey));
	    	    }

	        // The selected row gets rgb(0xff, 0xc6, 0x00). Every other row is reset to white, so a
	        // recycled row loses an old highlight.
	        if ( getPicker().selectedRow == position ) setBackgroundColor( Color.rgb(0xff, 0xc6, 0x00) );
	        else setBackgroundColor( Color.WHITE );
	    }
	   }
	}
		
	public class ItemListener implements AdapterView.OnItemClickListener{
		
		private DataAdapter adapter = null;
		private Hashtable data;
		private Context context;
		/**
		 * Passed on unchanged to processItemClick; attachAdapter always gives 0.
		 */
		private int position = -1;
		
		public ItemListener(Context context, Hashtable data, DataAdapter adapter, int position) 
		{
			this.adapter = adapter;
		    this.data = data;
		    this.context = context;
		    this.position = position;
		    
		}
		
	    public void onItemClick(AdapterView parent, View view, int pos, long id) 
	    {
	    	// The item comes from the adapter by tap position and is null past the end of the
	    	// array.
	    	processItemClick(parent, view, pos, id, context, data, adapter.getItem(pos),position );
	    }
	}
	
	/**
	 * -1 means nothing is selected, since no row has that position.
	 */
	int selectedRow = -1;

	/**
	 * Only records the tapped position. Rows show the new colour when the list next draws them.
	 */
	public void processItemClick(AdapterView parent, View view, int pos, long id, Context context, Hashtable data, Object item, int position)
	{
	    selectedRow = pos;
	}

	
	
}
