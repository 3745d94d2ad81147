/*
 * RelativeLayout that places each child from a property table. addView(View, Hashtable) gives the
 * child a sequential id and remembers it under the child's "name". It then builds layout params
 * either from a "relative" table of size, margins and rules naming earlier children, or from a
 * "frame" array of x, y, width and height pinned to the top-left. sx and sy convert design values
 * with MANAGER's scaling.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Hashtable;

public class XRelativeLayout extends RelativeLayout  implements XEventReceiver, XLayout {

	/**
	 * Every addView takes the next number, named or not, and gives the view nextId + 1 as its id.
	 * A reused name points to the newest view.
	 */
	private int nextId;   // next available id to assign to a view
	private Hashtable ids = new Hashtable();
	
	@Override
	public boolean sendEvent(Hashtable data) throws Exception {
		return false;
	}

	public int sx(int w)
	{
		return( MANAGER.scaleX(w) );
	}
	
	public int sy(int h)
	{
		return( MANAGER.scaleY(h) );
	}
	
	public float psx(float w)
	{
		return( MANAGER.scaleXInt(w) );
	}
	
	public float psy(float h)
	{
		return( MANAGER.scaleYInt(h) );
	}
	
	public XRelativeLayout(Context context, Hashtable props) {
		super(context);

	    setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Returns -1 for a name never added. Rules can name only children added earlier, because ids
	 * are recorded as children arrive.
	 */
	public int getId( String name )
	{
		Integer id = (Integer)ids.get(name);
		if (id!=null) return( id.intValue() );
		
		return( -1 );
	}
	
	
	
	public void addView(View v, Hashtable props)
	{	
		// The first child gets id 1, the second id 2, and so on.
		Integer myid = new Integer( nextId + 1 );
		v.setId( myid );
		String sname = (String) props.get("name");
		if ( sname != null ) ids.put(sname, myid );
		nextId = nextId + 1;
		
		Hashtable xrelative = (Hashtable)props.get("relative");
		if (xrelative!=null)
		{			
			// Width and height are used unscaled, unlike the margins, and a missing one becomes
			// WRAP_CONTENT.
			Integer width = (Integer)xrelative.get("width");
			Integer height = (Integer)xrelative.get("height");
			if (width==null) width = ViewGroup.LayoutParams.WRAP_CONTENT;
			if (height==null) height = ViewGroup.LayoutParams.WRAP_CONTENT;
					
			LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			
	        // Margins are left, top, right and bottom, scaled on x and y, so [10,20,0,0] becomes
	        // sx(10), sy(20), sx(0), sy(0). With fewer than four entries, no margins are set.
	        int[] margin = MANAGER.getIntArray(xrelative,"margin");
	        if (margin!=null && margin.length>=4)
	        {
	        	lp.setMargins(sx(margin[0]), sy(margin[1]), sx(margin[2]), sy(margin[3]));
	        }
			
			// Each rule anchors to the id recorded for the named child.
			String alignleft = (String)MANAGER.getProp(xrelative, "alignleft");
			if	( alignleft != null )
			{
				lp.addRule(RelativeLayout.ALIGN_LEFT, getId(alignleft) );
			}
			
			String alignright = (String)MANAGER.getProp(xrelative, "alignright");
			if	( alignright != null )
			{
				lp.addRule(RelativeLayout.ALIGN_RIGHT, getId(alignright) );
			}
			
			
			String below = (String)MANAGER.getProp(xrelative, "below");
			if	( below != null )
			{
				lp.addRule(RelativeLayout.BELOW, getId(below) );
			}
			
			String above = (String)MANAGER.getProp(xrelative, "above");
			if	( above != null )
			{
				lp.addRule(RelativeLayout.ABOVE, getId(above) );
			}
			
			String aligntop = (String)MANAGER.getProp(xrelative, "aligntop");
			if	( aligntop != null )
			{
				lp.addRule(RelativeLayout.ALIGN_TOP, getId(aligntop) );
			}
			
			String alignbottom = (String)MANAGER.getProp(xrelative, "alignbottom");
			if	( alignbottom != null )
			{
				lp.addRule(RelativeLayout.ALIGN_BOTTOM, getId(alignbottom) );
			}	
			
			//ALIGN_PARENT_LEFT - Make the left edge of the view match the left edge of the container.
			//ALIGN_PARENT_TOP - Make the top edge of the view match the top edge of the container.
			//ALIGN_PARENT_RIGHT - Make the right edge of the view match the right edge of the container.
			//ALIGN_PARENT_BOTTOM - Make the bottom edge of the view match the bottom edge of the container.
			String aligntopparent = (String)MANAGER.getProp(xrelative, "alignparenttop");
			// Any value present under these keys turns the rule on; its text is not read.
			if	( aligntopparent != null )
			{
				lp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			}	
			
			String alignleftparent = (String)MANAGER.getProp(xrelative, "alignparentleft");
			if	( alignleftparent != null )
			{
				lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
			}	
			
			String alignrightparent = (String)MANAGER.getProp(xrelative, "alignparentright");
			if	( alignrightparent != null )
			{
				lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
			}	
			
			String alignbottomparent = (String)MANAGER.getProp(xrelative, "alignparentbottom");
			if	( alignbottomparent != null )
			{
				lp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
			}	
			
			addView(v, lp);
			
		}
		else
		{
			// frame holds x, y, width and height as Doubles. For example, [10,20,100,40] gives a
			// size of sx(100) by sy(40), with left and top margins of sx(10) and sy(20) from the
			// parent's top-left corner. A null width or height becomes WRAP_CONTENT, which is then
			// passed through sx or sy as well.
			Object[] xframe = (Object[])MANAGER.getProp(props, "frame");
			if (xframe!=null && xframe.length>=4)
			{					
				Double w = (Double)xframe[2];
				Double h = (Double)xframe[3];
				
				int width = ViewGroup.LayoutParams.WRAP_CONTENT;
				int height = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				if (w!=null) width = w.intValue();
				if (h!=null) height = h.intValue();
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sx(width),sy(height));
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				lp.setMargins( sx(((Double)xframe[0]).intValue()), sy(((Double)xframe[1]).intValue()), 0, 0);
			
				addView(v, lp);
			}
			else 
			{
				// Without a relative table or a full frame, the child is sized to wrap its content
				// and placed at the top-left corner.
				LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				addView(v, lp);
			}
		}
		
		
	}
	
}
