/*
 * Wraps one RelativeLayout inside a ScrollView so that child views are positioned relative to each
 * other and scroll together. The constructors that take a Context build that inner layout and add
 * it as the scroll view's only direct child. The addView variants with extra arguments then place
 * views inside the inner layout, not in the ScrollView itself. addView(View, Hashtable) numbers
 * children in the order they are added and records named ones in viewIds. Its relative rules
 * resolve names through getId, so a view can only refer to a name added before it. No events are
 * handled here.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.Hashtable;

/**
 XScrollLayout is a ScrollView holding a RelativeLayout into which child views are placed
*/
public class XScrollLayout extends ScrollView implements XEventReceiver,XLayout {

    /**
     * Part of XEventReceiver: this layout acts on no command and returns false for every event, so
     * callers always see it as not handled.
     */
    public boolean sendEvent(Hashtable props) throws Exception {
       return false;
   }

   /** Standard View Implementation
   */
    public XScrollLayout(Context context, AttributeSet attrs) {
       // Inflation constructor: it only calls super, so viewIds and contentLayout are not created
       // here and childCount starts at 0.
       super(context, attrs);
    }

    /**
     * Maps a child's "name" to its id: the order in which it was added through
     * addView(View, Hashtable), counting from 1.
     */
    private Hashtable viewIds;

    public XScrollLayout(Context context, Hashtable props) {
      super(context);
      // All setup is done in initXScrollLayout, which reads the content size and fading edge
      // setting from props.
      initXScrollLayout(context,props);
   }

    /**
     * The scroll view's only direct child. Every view positioned by the addView variants below
     * goes in here, so the size of this layout is what gets scrolled.
     */
    private RelativeLayout contentLayout;

    /**
     * Counts the views added through addView(View, Hashtable), including unnamed ones. The other
     * addView overloads leave it unchanged, so it is not the total number of children.
     */
    private int childCount;

    public XScrollLayout(Context context ) {
        super(context);
        viewIds = new Hashtable();
        contentLayout = new RelativeLayout(context);
        // This uses ScrollView's addView(View, LayoutParams), which is not overridden below. That
        // puts contentLayout directly into the scroll view, where the one-argument addView would
        // have tried to add it to itself.
        addView(contentLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        setVerticalFadingEdgeEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)); 
     }

   /**
    * When props has "contentsize", its first two values are truncated to int and fix the content
    * layout's width and height; for example {320.7, 960.2} gives 320 by 960. The array must then
    * hold at least two values. Without it the content fills the scroll view. The vertical fading
    * edge stays off unless "verticalFadingEdgeEnabled" is set. This replaces viewIds and
    * contentLayout, so it has to run before any child is added.
    */
   public void initXScrollLayout(Context context,Hashtable props) {
        viewIds = new Hashtable();
        double[] contentSize = MANAGER.getDoubleArrayProp(props,"contentsize");
        contentLayout = new RelativeLayout(context);
        if (contentSize != null) {
          addView(contentLayout,new ViewGroup.LayoutParams((int)contentSize[0],(int)contentSize[1]));
        }
        else {
          addView(contentLayout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        }
        boolean vfe = MANAGER.getBool(props,"verticalFadingEdgeEnabled",false);
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)); 
        setVerticalFadingEdgeEnabled(vfe);
   }

    /**
     * Returns the id stored by addView(View, Hashtable), or -1 when the name was never added or
     * its view had no "name". A null viewName reaches Hashtable.get, which throws
     * NullPointerException.
     */
    public int getId(String viewName) {
       Integer vid;
       if ((vid = (Integer)viewIds.get(viewName)) != null) {
         return vid.intValue();
       }
       return -1;
   }

    /**
     * Overrides ViewGroup.addView(View, int, int): the view gets the given size and is pinned to
     * the top-left of contentLayout, so several views added this way overlap.
     */
    public void addView(View view,int width,int height) {
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
         params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         contentLayout.addView(view,params);
    }

    /**
     * The view keeps its wrapped size and its top-left corner is offset from contentLayout's
     * top-left by the margins. For example, left 10 and top 40 place it 10 px in from the left and
     * 40 px down.
     */
    public void addViewToLeft(View view,int left,int top,int right,int bottom) {
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         params.setMargins(left,top,right,bottom);
         contentLayout.addView(view,params);
    }

    /**
     * Same as addViewToLeft but anchored to the top-right corner, so the right margin, not the
     * left one, sets the gap from the right edge.
     */
    public void addViewToRight(View view,int left,int top,int right,int bottom) {
         RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
         params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
         params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         params.setMargins(left,top,right,bottom);
         contentLayout.addView(view,params);
    }

    /**
     * Overrides ViewGroup.addView(View), so the one-argument form places the view in contentLayout
     * with default params, no id and no entry in viewIds.
     */
    public void addView(View view) {
       contentLayout.addView(view);
       System.out.println("VIEW 1:"+view);
    }

    /**
     * Two placement modes exist. A "relative" sub-table gives size, margins and RelativeLayout
     * rules that name earlier siblings. Otherwise a "frame" array of at least four Double values
     * gives x, y, width and height from the top-left. Without either, the view wraps its content
     * at the top-left corner.
     */
    public  void addView(View view,Hashtable props) {
           // The view's id is the count of views added before it plus one. Unnamed views still
           // use up a number.
           Integer vid = new Integer(childCount + 1);
           view.setId(vid);
           String viewName;
           // Only named views can be targets of the relative rules below, and the value must be
           // stored as a String or the cast fails.
           if ((viewName = (String)props.get("name")) != null) {
              viewIds.put(viewName,vid);
           }  
           childCount++;
           Hashtable p;
           int[] margin;
           if ((p = (Hashtable)props.get("relative")) != null) {
              Integer rw;
              Integer rh;
              // WRAP_CONTENT is used when width or height is absent.
              int w = RelativeLayout.LayoutParams.WRAP_CONTENT;
              int h = RelativeLayout.LayoutParams.WRAP_CONTENT;
              // Here width and height must be Integer objects, unlike the Double entries of
              // "frame"; any other type fails the cast.
              rw = (Integer)p.get("width");
              rh = (Integer)p.get("height");
              if (rw != null) {
                w = rw.intValue();
              }
              if (rh != null) {
                h = rh.intValue();
              }
              RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(w,h);
              // Margins are read as left, top, right, bottom and are ignored unless there are at
              // least four values.
              if ((margin = MANAGER.getIntArray(p,"margin")) != null && margin.length >= 4) {
                lparams.setMargins(margin[0],margin[1],margin[2],margin[3]);
              }
              String alignLeft;
              // Each anchor name is resolved with getId right now, so it must belong to a view
              // added earlier. An unknown name passes -1 as the anchor id.
              if ((alignLeft = (String)MANAGER.getProp(p,"alignleft")) != null) {       
                 lparams.addRule(RelativeLayout.ALIGN_LEFT,getId(alignLeft));
              }
              String alignRight;
              if ((alignRight = (String)MANAGER.getProp(p,"alignright")) != null) {
                 lparams.addRule(RelativeLayout.ALIGN_RIGHT,getId(alignRight));
              }
              String below;
              if ((below = (String)MANAGER.getProp(p,"below")) != null) {
                 lparams.addRule(RelativeLayout.BELOW,getId(below));
              }
              String above;
              if ((above = (String)MANAGER.getProp(p,"above")) != null) {
                 lparams.addRule(RelativeLayout.ABOVE,getId(above));
              }
              String alignTop;
              if ((alignTop = (String)MANAGER.getProp(p,"aligntop")) != null) {
                 lparams.addRule(RelativeLayout.ALIGN_TOP,getId(alignTop));
              }
              String alignBottom;
              if ((alignBottom = (String)MANAGER.getProp(p,"alignbottom")) != null) {
                 lparams.addRule(RelativeLayout.ALIGN_BOTTOM,getId(alignBottom));
              }
              // For the alignparent keys only presence matters: any non-null String value turns
              // the rule on.
              if ((String)MANAGER.getProp(p,"alignparenttop") != null) {
                 lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
              }
              if ((String)MANAGER.getProp(p,"alignparentleft") != null) {
                 lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              }
              if ((String)MANAGER.getProp(p,"alignparentright") != null) {
                 lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              }
              if ((String)MANAGER.getProp(p,"alignparentbottom") != null) {
                 lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
              }
              contentLayout.addView(view, lparams);
           }
           else {  
            Object[] frame = (Object[])MANAGER.getProp(props,"frame");
            boolean frameok = true;
            // A null frame or one with fewer than four entries falls through to the final else,
            // which wraps the view at the top-left corner.
            if (frame == null || frame.length < 4) { 
              frameok = false;
            }
            if (frameok) {

            // Entries 2 and 3 are width and height, and entries 0 and 1 are the x and y offset.
            // All four are expected as Double.
            Double w = (Double)frame[2];
            Double h = (Double)frame[3];  

            int _w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int _h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            if (w != null) {
               _w = w.intValue();
            }
            if (h != null) {
              _h = h.intValue();
            }           
            // A zero size means wrap the content. For example, frame {10.0, 20.0, 0.0, 44.0} gives
            // a view that wraps its width and is 44 px high.
            if (_w == 0) {
              _w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            if (_h == 0) {
              _h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(_w,_h);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // An explicit "margin" in props replaces the frame origin as the position. Otherwise
            // frame x and y become the left and top margins; for example {10.0, 20.0, 100.0, 44.0}
            // places a 100 by 44 view 10 px from the left and 20 px from the top.
            if ((margin = MANAGER.getIntArray(props,"margin")) != null && margin.length >= 4) {
                lparams.setMargins(margin[0],margin[1],margin[2],margin[3]);              
            }
            else {
                lparams.setMargins(((Double)frame[0]).intValue(),((Double)frame[1]).intValue(),0,0); 
            } 
            // image views go beneath the other children
            if (view.getClass().getName().indexOf("ImageView")>=0) {
              contentLayout.addView(view,0,lparams);    
            }
            else {
              contentLayout.addView(view,lparams);
            } 
            }
            else {
            // Used when there is neither a "relative" table nor a usable frame: the view wraps its
            // content at the top-left, with no margins.
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            contentLayout.addView(view,lparams);
            }
          }
    }
}
