/*
 * Adds drag and drop to XButton. When the property table has a draggable or droppable entry, the
 * button becomes its own drag listener. Its own TouchListener starts a system drag on ACTION_DOWN
 * for a draggable button when no earlier table handled the event, and the dragged view is passed
 * as the drag's local state. The shadow is a bitmap snapshot of that view. On drop, onDrag reads
 * the source's draggable table, resolves it with the source controller and compares its key with
 * this button's droppable key. A match may draw a connecting line on a named XSimpleCanvas and
 * runs onValidDrop or action; a mismatch runs onInvalidDrop.
 */
package fentero.ANDROID;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

public class XButtonEX extends XButton implements View.OnDragListener,XDragListener,XEventReceiver {
    public XButtonEX(android.content.Context context,android.util.AttributeSet attrs) {
        super(context,attrs);
    }
  
    public XButtonEX(android.content.Context context,XController control) {
        super(context,control);
    }


    /**
     * Calls the one-argument base constructor and then this class's initXButton, so table setup
     * runs once with the drag-aware listener.
     */
    public XButtonEX(android.content.Context context,Hashtable props,XController control,Hashtable vars) {
        super(context);
        this.initXButton(context,props,control,vars);
    }
    /**
     * Reads the same tables as the base version. The unqualified TouchListener here resolves to
     * XButtonEX.TouchListener, so the drag-starting listener is the one installed.
     */
    public void initXButton(android.content.Context context,Hashtable props,XController control,Hashtable vars) {
        this.context = context;
        this.controller = control;
        this.setPadding(0, 0, 0, 0);
        this.variables = vars;
        this.onTouchAction = (Hashtable)props.get("onTouchAction");
        this.onTouchBegin = (Hashtable)props.get("onTouchBegin");
        this.onTouchMove = (Hashtable)props.get("onTouchMove");
        this.onTouchEnd = (Hashtable)props.get("onTouchEnd");
        this.action = (Hashtable)props.get("action");
	this.draggable = (Hashtable)props.get("draggable");
	this.droppable = (Hashtable)props.get("droppable");
        // The drag listener is registered only when one of the two tables exists; other buttons
        // neither receive drag events nor act as drop targets.
        if(this.draggable != null || this.droppable != null) {
            this.setOnDragListener(this);
        }
        MANAGER.log("XBUTTONEX:initXButton");
        TouchListener tl = this.new TouchListener(context,props);
        this.setOnTouchListener(tl);     
    }
   
    /**
     * Drag shadow built from a copy of the view's drawing cache at the moment the drag starts.
     */
    public class Shadow extends View.DragShadowBuilder {
        private Drawable drawable;
        public Shadow(View view,Context cx,XController pc) {
            super(view);
            try {
                // Without a draggable table no bitmap is made, and onDrawShadow draws nothing.
                if(draggable == null) return;
                draggable.get("dragImage");
                // snapshot the view as the drag shadow
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                view.setDrawingCacheEnabled(false);
                this.drawable = new BitmapDrawable(bitmap);
            } catch(Exception mE) {
                MANAGER.log("INIT " + mE.toString());
            }
        }
        @Override
        public void onProvideShadowMetrics(Point shadowSize,Point shadowTouchPoint) {
            View view = getView();
            int width = view.getWidth();
            int height = view.getHeight();
            drawable.setBounds(0,0,width,height);
            shadowSize.set(width,height);
            shadowTouchPoint.set(width/2,height /2);
        }
        @Override
        public void onDrawShadow(Canvas canvas) {
            if(drawable != null) {
                canvas.save();
                drawable.draw(canvas);
                canvas.restore();                
            }
        }
    }
    /**
     * Same dispatch order as XButton.TouchListener, plus a branch that starts a drag.
     */
    class TouchListener implements OnTouchListener {
        private Context context;
	private XButtonEX button;
        public TouchListener(Context cx,Hashtable props) {
	    button = XButtonEX.this;
            this.context = cx;
        }
        public boolean onTouch(View v,MotionEvent event) {
            try {
		button.testIn = false;
		int x = (int)event.getX();
		int y = (int)event.getY();
		int ww = v.getMeasuredWidth();
		int hh = v.getMeasuredHeight();
		if(x > 0 && x < ww && y > 0 && y < hh)
		    button.testIn = true;
		MANAGER.log("touch 01");
                if(button.onTouchAction != null) {
                    button.onTouchAction.put("MotionEvent", event);            
                    button.onTouchAction.put("TargetObject", button);
                    button.onTouchAction.put("ParentController", button.controller);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchAction, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                if(button.onTouchBegin != null 
                   && event.getAction() == MotionEvent.ACTION_DOWN) {              
                    MANAGER.log("onTouchBegin");
                    button.onTouchBegin.put("MotionEvent", event);            
                    button.onTouchBegin.put("TargetObject", button);
                    button.onTouchBegin.put("ParentController", button.controller);
                    MANAGER.log("TouchBegin " +button.onTouchBegin);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchBegin, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                } else if(button.draggable != null && event.getAction() == MotionEvent.ACTION_DOWN) {
		    ClipData data = ClipData.newPlainText("", "");
		    v.startDrag(data, button.new Shadow(v, context,button.controller), v, 0);
                    return true;
                }
		MANAGER.log("touch 02");
                if(button.onTouchEnd != null
                   && event.getAction() == MotionEvent.ACTION_UP && button.testIn) {
                    button.onTouchEnd.put("MotionEvent", event);
                    button.onTouchEnd.put("TargetObject", button);
                    button.onTouchEnd.put("ParentController", button.controller);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchEnd, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                if(button.onTouchMove != null
                   && event.getAction() == MotionEvent.ACTION_MOVE) {
                    button.onTouchMove.put("MotionEvent", event);
                    button.onTouchMove.put("TargetObject", button);
                    button.onTouchMove.put("ParentController", button.controller);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchMove, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }

                // As in the base listener, this runs only when no earlier table dispatched this
                // event.
                if(event.getAction() == MotionEvent.ACTION_UP && button.testIn && button.action != null && button.clickActionEnabled) {
                    controller.handleEvent(context,button.action,button.variables);
                }
		MANAGER.log("touch 03");

            }catch(Exception e) {
                MANAGER.log("TouchException " + e.toString());
            }
	    return false;
	}
    }  
    /**
     * Returns true for every action, which keeps this view registered for the rest of the drag,
     * including ACTION_DROP. Only the drop action does any work.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        int act = event.getAction();   
	try {
	    // For a drag started by this class, this is the dragged view. Any other object fails the
	    // cast, and the exception is swallowed below.
	    View srcView = (View)event.getLocalState();	    
	    switch(act) {
	    case DragEvent.ACTION_DRAG_ENTERED:
		break;
	    case DragEvent.ACTION_DRAG_EXITED:
		break;
	    case DragEvent.ACTION_DRAG_ENDED:
	    case DragEvent.ACTION_DRAG_STARTED:
		break;
	    case DragEvent.ACTION_DROP:
		
		MANAGER.log("DROPPED:"+v+"<-"+srcView);
		// Only views implementing XDragListener can supply a source table and controller.
		if(srcView != null && srcView instanceof XDragListener) {
		    MANAGER.log("step01");
		    XController srcController = ((XDragListener)srcView).getParentController();
		    MANAGER.log("step02");
		    Hashtable srcVars = ((XDragListener)srcView).getSource();
		    MANAGER.log("step03");
		    if(srcVars != null) {
			try {
			    MANAGER.log("step04 "+MANAGER.plistToXml(srcVars));
			    // If variable resolution throws, the unresolved source table is kept.
			    srcVars = (Hashtable)srcController.applyAllVariables(srcVars,srcController.variables);
			} catch(Exception atve) { }
		    }
		    MANAGER.log("step05");
		    String src = (String)srcVars.get("key");
		    String dest = (String)droppable.get("key");		
		    MANAGER.log("step06");
		    MANAGER.log("DROPPED:"+MANAGER.plistToXml(srcVars)+":"+MANAGER.plistToXml(droppable));
		    // A drop needs both keys. Equal keys, such as "A" and "A", make a valid drop; "A"
		    // against "B" makes an invalid drop. If either key is missing, no action runs.
		    if(src != null && dest != null) {
			if(src.equals(dest)) {
			    // The canvas name is looked up among the source controller's objects, not this
			    // button's.
			    String drawAt = (String)droppable.get("drawAt");
			    if(drawAt != null) {
				Object canv = srcController.objects.get(drawAt);
				if(canv instanceof XSimpleCanvas) {
				    // draw a line from the centre of the dragged view to the centre of this one
				    CGRect srcFrame = MANAGER.getRealFrame(srcView);
				    CGRect targetFrame = MANAGER.getRealFrame(v);
				    // Defaults to a line width of 2 and the colour parsed from "0,0,0,1" when the
				    // droppable table has no value.
				    int lineWidth = MANAGER.getInt(droppable,"lineWidth",2);
				    int lineColor = MANAGER.getColor(droppable,"lineColor",MANAGER.getColor("0,0,0,1"));
				    ((XSimpleCanvas)canv).setLineWidth(lineWidth);
				    ((XSimpleCanvas)canv).setColor(lineColor);
				    ((XSimpleCanvas)canv).moveTo(srcFrame.origin.x + srcFrame.size.width/2.0F,srcFrame.origin.y + srcFrame.size.height/2.0F);
				    ((XSimpleCanvas)canv).lineTo(targetFrame.origin.x + targetFrame.size.width/2.0F,targetFrame.origin.y + targetFrame.size.height/2.0F);
				}
			    }
			    // onValidDrop takes precedence over the plain action table. Either one runs on
			    // this button's controller, and its errors are ignored.
			    Hashtable action = (Hashtable)droppable.get("onValidDrop");
			    if(action == null) action = (Hashtable)droppable.get("action");
			    if(action != null) {
				try {
				    controller.doAction(context,action);
				} catch(Exception asse) {}
			    }
			} else {
			    Hashtable action = (Hashtable)droppable.get("onInvalidDrop");
			    if(action != null) {
				try {
				    controller.doAction(context,action);
				} catch(Exception asse) {}
			    }				
			}
		    }
		}
		break;
	    }
	} catch(Exception ons) {}
	return true;

    }

}
