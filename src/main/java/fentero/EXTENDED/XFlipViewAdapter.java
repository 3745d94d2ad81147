/*
 * Builds a ViewFlipper whose pages come from the "views" array of the definition. Entries of type
 * "class" become child controllers whose views are added, and entries of type "panel" become
 * absolute layouts filled from their components. A tap on any page runs a left-right flip
 * transition on the flipper, getData with "goto" jumps to a page by index, and getView returns the
 * flipper for placement.
 */
package fentero.EXTENDED;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAbsLayout;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XController;

import java.util.Hashtable;
import java.util.Vector;

public class XFlipViewAdapter extends XAdapter {

	/**
	 * Page definitions read from dparams; a page is made for each entry whose type resolves to
	 * class or panel.
	 */
	private Hashtable[] views=null;
	ViewFlipper flipper = null;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object initWithDict(Context context,Hashtable dparams, PROTO _proto) {
		this.parameter = dparams;
		this.parent = _proto;
		this.context = context;
		try {
			flipper = new ViewFlipper(context); 
			views=MANAGER.getDictArray(dparams, "views");
			int pos[]=MANAGER.getIntArray(dparams, "pos");
				if (pos==null)
					{
					pos=new int [4];
					pos[0]=0; pos[1]=0;
					pos[2]=-1; pos[3]=-1;
					}
			Vector obj=new Vector();
			Vector childs=new Vector();
				for (int i = 0; i < views.length; i++) {
				String type;
				Hashtable child = views[i];
					// Without an explicit type, a "class" key marks a controller page, and
					// otherwise a "components" key marks a panel; entries matching neither are
					// skipped.
					if ( (type = (String) child.get("type")) == null) {
						if (child.get("class") != null)
							type = "class";
						else if (child.get("components") != null)
							type = "panel";
						}
				if (type != null && type.equals("class")) {
					Hashtable extra = (Hashtable) child.get("extra");
					XController childController = parent.makeController(context, child, extra);
					childController.parentController=parent;
					obj.add(childController);
					childs.add(childController.view);
					}
				if (type != null && type.equals("panel")) {					
					XAbsLayout subLayout = new XAbsLayout(context, child, parent); 
					Hashtable componentsData = (Hashtable) child.get("components");
					int bgcolor=MANAGER.getColor(child, "backgroundcolor");
						if (bgcolor!=-1) subLayout.setBackgroundColor(bgcolor);
					String bgimage = (String)MANAGER.getProp(child, "backgroundimage", "bgimage");
					if (bgimage!=null) subLayout.setBackgroundDrawable(parent.getImage(bgimage)); 
					Hashtable hashRec = parent.buildComponents(true,context,subLayout,componentsData,null,null,null,-1,null);
					// Components built for the panel are added to the parent's objects table.
					if (hashRec!=null) parent.objects.putAll(hashRec);
					obj.add(subLayout); 
					childs.add(subLayout);
					}
				}
			Object pchilds[]=childs.toArray();
			// Each page is stretched to fill the flipper, and a tap on any page starts the flip
			// transition.
			for (int i=0;i<pchilds.length;i++){
				((ViewGroup)pchilds[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
								AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
							}
					});
				flipper.addView((View)pchilds[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}					
			}	catch (Exception ex) { 
					MANAGER.log("viewFlipper exception:"+ex.toString()); }				
				
			return this;
		}

	public View getView() {
				return flipper;
			}

	public Object getData(Object object[]) {
			try {
				if (object.length>0)
					{
					String keyword=(String)object[0];
					if (keyword.equals("goto")) {
						Hashtable cmd=new Hashtable();
						cmd.put("command","gotoPage");
						cmd.put("value",object[1]);
						// object[1] is parsed from its string form, so "2" or 2 both select the
						// third page; the cmd table is only used to carry the value.
						flipper.setDisplayedChild(Integer.parseInt(cmd.get("value").toString()));
						}
					}
			} catch (Exception ex) { MANAGER.log("getData exception "+ex.toString()); }
		return currentData;
		};

	public void applyCommand(Hashtable command, PROTO _proto) {
			parent=_proto;			
		};
}
