/*
 * Draws a vector shape in a custom view, either all at once or as an animated line-by-line stroke,
 * and reacts to taps on it. onDraw picks one of three sources in order: the offscreen bitmap
 * `buffer` while an animation runs, the `commands` array interpreted by drawCommands, or the
 * stored XPath drawn by drawPath. An animation starts when drawPath runs with a nonzero duration.
 * animationStart allocates the buffer, and startAnimation's background thread posts timed ticks to
 * a Handler that draws one segment per tick and advances `step`. A second Handler then drops the
 * buffer and commands so drawing falls back to the path. The touch listener hit-tests against the
 * Region built by setPath(XPath), swaps in highlight colours while pressed, and on release
 * dispatches the "action" attribute through PROTO.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Hashtable;

public class XShape extends XAbsLayout
{
        /**
         * Shape drawn in static mode and the source of `commands` when an animation starts.
         */
        XPath
            path;
        /**
         * Hit-test area for touches; stays null until setPath(XPath) runs, and while null every
         * touch is left unconsumed.
         */
        Region
            region;
		private CGRect
		    frame;
		/**
		 * Offscreen bitmap that animation segments are drawn into; while it is non-null, onDraw
		 * only copies it to the screen.
		 */
		Bitmap
		    buffer;
		Canvas
		    bufferCanvas = null;
		Paint
		    paint;
		/**
		 * Current pen position for animated drawing, in buffer coordinates.
		 */
		float
		    penX, penY;
		/**
		 * A value of -1 in strokeColor or a highlight colour means "not set": the stroke is
		 * skipped, or highlighting is off for that colour.
		 */
		public int
		    strokeColor,        // Normal state stroke color.
		    fillColor,          // Normal state fill color.
		    normalFillColor,    // Stored fill color for highlighted state.
		    normalStrokeColor,  // Stored stroke color for highlighted state.
		    normalLineWidth,    // Stored line width for highlighted state.
            lineWidth,          // Normal state line width.
            highlightFillColor, // Highlighted state fill color.
            highlightStrokeColor, // Highlighted state stroke color.
            highlightLineWidth; // Highlighted state line width.
		/**
		 * Index of the next entry in `commands`; a command that takes an argument advances it by
		 * two.
		 */
		int
		    step;
		/**
		 * Zero makes drawPath draw immediately; any other value makes it start an animation.
		 */
		float
		    duration;
		/**
		 * Added to every coordinate; drawCommands sets them to half the view size when `centered`,
		 * and startAnimation resets them to zero.
		 */
		float
		    offsetX = 0, offsetY = 0;
		/**
		 * Flat array in which each command name is followed by its argument entry when it has one,
		 * for example "moveTo", points, "lineTo", points.
		 */
		Object[]
		    commands;
		/**
		 * `centered` is true when the attributes have no "movecenter" key; `closed` makes drawPath
		 * fill before stroking.
		 */
		private boolean
            centered = false,
            closed = false;
        
		PROTO
		    proto;
		/**
		 * `attributes` supplies the "action" table and configuration keys; `variables` is applied
		 * to that action before it is handled.
		 */
		Hashtable
		    attributes,
		    variables;
		
		/* ********************************** */
		
		class TouchListener implements View.OnTouchListener
		{
		    private XShape
		        shape;
		    
		    private Context
		        context;
		    
		    /* ********************************** */
		    
		    public TouchListener(Context context, Hashtable variables)
		    {
		        // Always bound to the enclosing shape, so highlight state lives on the view
		        // itself.
		        this.shape		= XShape.this;
		        this.context	= context;
		    }
		    
		    /* ********************************** */
		    
		    public boolean onTouch(View v, MotionEvent event)
		    {
		    	// Without a region the shape has no hit area, so the touch passes through to
		    	// whatever lies beneath.
		    	if(shape.region != null)
		    	{
		    		try
		    		{
		    			event.getAction();

		    			int
		    				x = (int) event.getX(),
		    				y = (int) event.getY();
		    		
		    			// Region and event coordinates are both local to this view, so no
		    			// translation is needed.
		    			boolean
		    				inArea = shape.region.contains(x, y);
		    		
		    			int currentScreenWidth, currentScreenHeight;
		    		
		    			currentScreenWidth		= v.getMeasuredWidth();
                        currentScreenHeight		= v.getMeasuredHeight();
		    		
		    			// Returning true for a down inside the region makes Android deliver the
		    			// matching ACTION_UP here. Returning false lets a touch outside the shape
		    			// reach other views.
		    			if(event.getAction() == MotionEvent.ACTION_DOWN)
		    			{
		    				if(inArea)
		    				{
                                // Saves the normal stroke colour and width before overwriting them
                                // so ACTION_UP can restore them. Width is swapped only when a
                                // highlight stroke colour is set.
                                if (shape.highlightStrokeColor != -1) {
                                    shape.normalStrokeColor = shape.strokeColor;
                                    shape.strokeColor = shape.highlightStrokeColor;

                                    shape.normalLineWidth = shape.lineWidth;
                                    shape.lineWidth = shape.highlightLineWidth;
                                }

                                if (shape.highlightFillColor != -1) {
                                    shape.normalFillColor = shape.fillColor;
                                    shape.fillColor = shape.highlightFillColor;
                                }

                                // Redraws only when at least one colour actually changed.
                                if (shape.highlightStrokeColor != -1 || shape.highlightFillColor != -1)
                                    shape.invalidate();
		    				
		    					return(true);
		    				}
		    				else return(false);
		    			}
		    			else if(event.getAction() == MotionEvent.ACTION_UP)
		    			{
                            // Restores the saved values even if the finger has left the shape, so
                            // the highlight never sticks.
                            if (shape.highlightStrokeColor != -1) {
                                shape.strokeColor = shape.normalStrokeColor;
                                shape.lineWidth = shape.normalLineWidth;
                            }

                            if (shape.highlightFillColor != -1)
                                shape.fillColor = shape.normalFillColor;

                            if (shape.highlightStrokeColor != -1 || shape.highlightFillColor != -1)
                                shape.invalidate();

                            // The action fires only when the finger lifts inside the region, so
                            // dragging off the shape cancels it.
                            if (inArea) {
                                Hashtable
                                    action;

                                action = (Hashtable) shape.attributes.get("action");
                            
                                MANAGER.log("UP:" + shape.attributes);
		    		
                                /* *******************************************************
		    				     * Handle an event and stop propagation.
		    				     * ******************************************************* */
		    				
                                if(shape.proto != null && action != null)
                                {
                                    // Variables are substituted into a copy of the action before
                                    // dispatch; failures are ignored so the touch still completes.
                                    try
                                    {
                                        Hashtable
                                            processedAction = (Hashtable) shape.proto.applyAllVariables(action, shape.variables);

                                        shape.proto.handleEvent(context, processedAction, shape.variables);
                                    }
                                    catch(Exception e)
                                    {
				    			
                                    }
                                }
                            }
		    			
                            // The up event is consumed whether or not an action ran.
                            return(true);
		    			}
		    			else return(false);
		    		}
		    		catch(Exception e)
		    		{
		    			// Any error during handling is logged and the touch is reported as not
		    			// consumed.
		    			MANAGER.log("TouchException " + e.toString());
		    			return(false);
		    		}
		    	}
		    	else return(false);
		    }
		}
        
		/* ********************************** */

		public XShape(Context context)
        {
            // Views that do not opt in with setWillNotDraw(false) may skip onDraw entirely.
            super(context);

            setWillNotDraw(false);
        }
		
		public XShape(final Context context, AttributeSet attrs)
        {
        	super(context, attrs);
        }

        /**
         * Builds a tappable shape: installs the touch listener and reads highlight settings, where
         * -1 disables a highlight colour.
         */
        public XShape(final Context context, Hashtable attributes, Hashtable variables, PROTO proto)
        {
            super(context);

			this.attributes = attributes;
			this.variables = variables;
			this.proto = proto;

            setOnTouchListener(new TouchListener(context, variables));
            
            if(attributes.get("movecenter") == null) centered = true;
            else centered = false;
            
			highlightFillColor			= MANAGER.getColor(attributes, "highlightFillColor", -1);
            // The stroke highlight is read from the "highlightPathColor" key and its width from
            // "highlightPathThick", defaulting to 0.
            highlightStrokeColor		= MANAGER.getColor(attributes, "highlightPathColor", -1);
            highlightLineWidth			= MANAGER.getInt(attributes, "highlightPathThick", 0);
			
            setWillNotDraw(false);
		}

        /**
         * Closes the current contour and marks the shape so drawPath fills it as well as stroking
         * it.
         */
        public void closePath() {
		    path.close();
		    closed = true;
        }

        public void setDuration(float duration) {
		    this.duration = duration;
        }

        public void setNeedsDisplay() {
		    invalidate();
        }

		/**
		 * Stores the path and rebuilds the hit-test region from it. Region.setPath needs a clip
		 * region, so the path's bounding box, truncated to ints, is used, and the region becomes
		 * the path's filled area inside that box.
		 */
		public void setPath(XPath path)
        {
		    this.path		= path;
		    RectF
		        bounds		= new RectF();
		    
		    this.path.computeBounds(bounds, true);
		    this.region		= new Region();
		    this.region.setPath(this.path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        }

        /**
         * A command array takes precedence over the stored path in onDraw unless an animation
         * buffer exists.
         */
        public void setPath(Object[] commands)
        {
			this.commands = commands;
			
            invalidate();
        }
		
		/* ****************************************************** */

		public void animatePath(XPath path)
        {
			// Only replaces the path; nothing is redrawn until the next invalidate.
			this.path = path;
        }

        /**
         * Called from onDraw when neither a buffer nor commands exist; a fresh Paint is built each
         * time so earlier settings never leak in.
         */
        public void drawPath(XPath path, Canvas canvas)
        {
			paint = new Paint();
		    paint.setAntiAlias(true);
		    
			if(duration == 0)
		    {
		        // Only a closed shape is filled; the stroke is drawn afterwards so the outline
		        // sits on top of the fill.
		        if(closed)
		        {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(fillColor);
					canvas.drawPath(path, paint);
		        }
		        
				if(strokeColor != -1)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					paint.setStrokeWidth(lineWidth);
					paint.setStrokeJoin(Paint.Join.ROUND);
					canvas.drawPath(path, paint);
				}
		    }
		    else
		    {
		    	// Animation traces only the stroke; with no stroke colour nothing happens and
		    	// nothing is drawn.
		    	if(strokeColor != -1)
		        {
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(strokeColor);
					paint.setStrokeWidth(lineWidth);
					paint.setStrokeJoin(Paint.Join.ROUND);

					step = 0;

					// 0.01 s gives one tick every 10 ms. The buffer created here makes the next
					// onDraw copy the bitmap instead of calling drawPath again.
					animationStart(0.01f);
		        }
		    }
        }

		/**
		 * Blocks for 50 ms and then runs one command, using the same stepping rules as the
		 * animation Handler.
		 */
		public void processStep()
		{
		    try
		    {
		    	Thread.sleep(50);
		    	
		    	if(step >= commands.length) return;
		    	
		    	float[]
		    	    faPoints;
		    	
		    	Object
					obj;
		    	
		    	obj = commands[step];
				
				// moveTo only moves the pen. The increment here plus the one after the chain skips
				// both the name and its argument.
				if(obj.equals("moveTo"))
				{
					faPoints = MANAGER.getRealArray(commands[step + 1]);
                    
					if(faPoints != null)
					{
						if(faPoints.length >= 2)
						{
					        penX = faPoints[0] + offsetX;
					        penY = faPoints[1] + offsetY;
					        step++;
					    }
					}
				}
				else if(obj.equals("addLine") || obj.equals("lineTo"))
				{
					// Draws one segment from the pen onto the buffer and moves the pen to its end
					// point.
					faPoints = MANAGER.getRealArray(commands[step + 1]);
                    
					if(faPoints != null)
					{
					    if(faPoints.length >= 2)
					    {
							bufferCanvas.drawLine(penX, penY, faPoints[0] + offsetX, faPoints[1] + offsetX, paint);
							penX = faPoints[0] + offsetX;
							penY = faPoints[1] + offsetX;
							step++;
                    	}
                	}
				}
				
				// Moves past the command name; a name that matches nothing consumes just this one
				// entry.
				step++;
				
				invalidate();
		    }
		    catch(Exception e)
            {
                System.out.println("Handle Error :" + step + ":" + e.toString());
            }
		}
		
		/**
		 * Converts seconds to a tick interval in milliseconds, for example 0.01 becomes 10.
		 */
		public void startAnimation(float timeInSeconds)
		{
		    final long
		        delta = (long) (timeInSeconds * 1000);

		    /* ********************************** */

            final Handler
                handler;
            
		    // Animated coordinates are drawn without any centring offset.
		    offsetX = 0;
		    offsetY = 0;
		    
		    if(commands != null)
			{
				// The Handler binds to the calling thread's Looper, so buffer drawing runs on that
				// thread rather than on the timer thread.
				handler = new Handler()
                {
					public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
						{
							try
							{
						    	// The timer thread reads `step` while this Handler changes it, so
						    	// it can post ticks after the last command; those ticks return
						    	// here without drawing.
						    	if(step >= commands.length) return;
						    	
						    	float[]
						    	    faPoints;
						    	
						    	Object
									obj;
								
						    	obj = commands[step];
								
						    	if(obj.equals("moveTo"))
						    	{
									faPoints = MANAGER.getRealArray(commands[step + 1]);
                                    
									if(faPoints != null)
									{
										if(faPoints.length >= 2)
										{
					        				penX = faPoints[0] + offsetX;
					        				penY = faPoints[1] + offsetY;
					        				step++;
					    				}
									}
						    	}
						    	else if(obj.equals("addLine") || obj.equals("lineTo"))
						    	{
									faPoints = MANAGER.getRealArray(commands[step + 1]);
                                    
									if(faPoints != null)
									{
									    if(faPoints.length >= 2)
									    {
							    			bufferCanvas.drawLine(penX, penY, faPoints[0] + offsetX, faPoints[1] + offsetX, paint);
							    			penX = faPoints[0] + offsetX;
							    			penY = faPoints[1] + offsetX;
							    			step++;
                                    	}
                                	}
						    	}
								
								// Each tick consumes one command. For example, {"moveTo", p,
								// "lineTo", q} takes two ticks, about 20 ms at a 10 ms interval.
								step++;
								
								invalidate();
							}
		    				catch(Exception e)
		    				{
		        				System.out.println("Handle Error :" + step + ":" + e.toString());
		    				}
                        }
					}
				};
				
				// Runs after the last tick. Dropping the buffer and commands and zeroing duration
				// makes the next onDraw draw the path statically instead of restarting the
				// animation.
				final Handler endHandler = new Handler()
                {
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
						{
							try
							{
								buffer			= null;
								bufferCanvas	= null;
								commands		= null;
								duration		= 0;

                                invalidate();
                            }
							catch(Exception e)
							{
								System.out.println("onAnimationEnd Error :" + e.toString());
							}
                        }
                    }
				};
				
				// Posts one tick every `delta` ms until the Handler has moved `step` past the end,
				// then posts the end message.
				Thread animThread = new Thread()
                {
					@Override
					public void run()
                    {
						try
						{
							while(step < commands.length)
							{
								Thread.sleep(delta);
								
			        			Message msg = Message.obtain();

								msg.what = 0;
								
			        			handler.sendMessage(msg);	
							}
								
							// Both Handlers share the creating thread's Looper, so this message is
							// processed after the ticks already queued.
							Message msg = Message.obtain();
								
							msg.what = 0;
							
			        		endHandler.sendMessage(msg);	
						}
						catch(Exception e)
		    			{
		        			System.out.println("doActionThread Error :" + e.toString());
		    			}
					}
				};
				
				animThread.start();
			}
			else
            {
				MANAGER.log("ANIMATION END");
			}
		}
		
		/**
		 * Does nothing without a path. Otherwise it takes the path's commands and sizes the buffer
		 * from the view's frame.
		 */
		public void animationStart(float timeInSeconds)
        {
			if (path != null)
            {
				commands = path.getCommands();
				frame = MANAGER.getFrame(this);

				if(commands != null)
				{
					// The buffer covers the frame size, with fractions dropped, and starts fully
					// transparent.
					buffer			= Bitmap.createBitmap((int) frame.size.width, (int) frame.size.height, Bitmap.Config.ARGB_8888);
					bufferCanvas	= new Canvas(buffer);
			    	paint = new Paint();
					paint.setAntiAlias(true);

					// Without a stroke colour the Paint keeps its defaults.
					if(strokeColor != -1)
					{
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(strokeColor);
						paint.setStrokeWidth(lineWidth);
						paint.setStrokeJoin(Paint.Join.ROUND);
                    }

					startAnimation(timeInSeconds);
				}
			}
        }

		/**
		 * Builds a shape from a string command list under "commands" and a frame under "pos"; it
		 * gets no touch listener and no PROTO.
		 */
		public XShape(Context context, Hashtable attributes)
        {
            super(context);

			this.attributes = attributes;
			
			commands = MANAGER.getStrArray(attributes, "commands");
			
			this.frame = MANAGER.getCGRect(attributes, "pos");
			
			if(attributes.get("movecenter") == null) centered = true;
			else centered = false;
			
            setWillNotDraw(false);
		}
		
		/* ********************************** */
		
        @Override
        protected void onDraw(Canvas canvas)
        {
        	super.onDraw(canvas);
			
        	try
			{
				// Drawing priority: the running animation buffer, then the command list, then the
				// stored path.
				if(buffer != null)
				{
					Paint
						paint = new Paint();
					
					paint.setAntiAlias(true);

					canvas.drawBitmap(buffer, 0, 0, paint);
				}
				else if(commands != null) drawCommands(canvas);
				else
				{
					if(path == null) return;

					drawPath(path, canvas);
				}
			}
			catch(Exception e)
			{
				MANAGER.log("XShape onDraw exception " + e.toString());
			}
        }
		
		/* ******************************************************* */

		private void drawCommands(Canvas canvas) throws Exception
		{
			CGRect
				bounds;
				
			// Offsets are recomputed only for centered shapes; otherwise they keep whatever value
			// they last had.
			if(centered == true)
			{
				bounds = MANAGER.getFrame(this);
				
				// With the "movecenter" key absent, coordinates are taken relative to the view's
				// centre. For example, a 200x100 frame gives an offset of (100, 50), so (0, 0)
				// lands in the middle.
				if(attributes != null && ((attributes.get("movecenter") == null) && bounds != null))
				{
					offsetX = 0 + (bounds.size.width / 2);
    				offsetY = 0 + (bounds.size.height / 2);
				}
				else
				{
					offsetX = 0;
    				offsetY = 0;
				}
			}
			
			if(commands != null)
			{
				float
					x = 0,
					y = 0;
				
			    float[]
			        faPoints;
			    
				Paint paint;
				
				// This local path shadows the field, so the stored shape is left untouched.
				XPath path = new XPath();
				
				Object
					obj;
			
				paint = new Paint();
				paint.setAntiAlias(true);
				
				int
					fillColor, strokeColor;
				
				// Default colours that apply until a pathColor or fillColor command replaces them.
				fillColor		= MANAGER.getColor("1,1,0,1");
				strokeColor		= MANAGER.getColor("0,0,0,1");
				
				// Runs commands in order. A command with an argument increments j again so its
				// argument entry is not read as a command name.
				for(int j = 0; j < commands.length; j++)
				{
					obj = commands[j];
					
					if(obj.equals("moveTo"))
                    {
                        faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
                        if(faPoints != null)
                        {
                            if(faPoints.length >= 2)
                            {
                                path.moveTo(faPoints[0] + offsetX, faPoints[1] + offsetY);
                                j++;
                            }
                        }
					}
					else if(obj.equals("addLine") || obj.equals("lineTo"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
						if(faPoints != null)
						{
							if(faPoints.length >= 2)
							{
					            path.lineTo(faPoints[0] + offsetX, faPoints[1] + offsetY);
					            j++;
					        }
						}
                    }
					else if(obj.equals("pathThick"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        // Stroke width comes from the first number of the argument.
                        paint.setStrokeWidth(faPoints[0]);
						j++;
                    }
					else if(obj.equals("pathColor"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        strokeColor = MANAGER.getColor(faPoints);
						j++;
                    }
					else if(obj.equals("fillColor"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        fillColor = MANAGER.getColor(faPoints);
						j++;
                    }
					else if(obj.equals("quadTo"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        // The arguments are the control point followed by the end point, both
                        // shifted by the offset.
                        path.quadTo(faPoints[0] + offsetX, faPoints[1] + offsetY, faPoints[2] + offsetX, faPoints[3] + offsetY);
                    }
					else if(obj.equals("addRect"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        // The arguments are x, y, width and height. For example, [10, 20, 30, 40]
                        // gives a rectangle from (10, 20) to (40, 60) before the offset.
                        path.addRect(faPoints[0] + offsetX, faPoints[1] + offsetY,
                        faPoints[2] + faPoints[0] + offsetX, faPoints[3] + faPoints[1] + offsetY, Path.Direction.CW);
                    }
					else if(obj.equals("addEllipse") || obj.equals("fillEllipse"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
						if(faPoints != null)
						{
							// The arguments are the ellipse's bounding box as x, y, width and
							// height.
							path.addOval(new RectF(faPoints[0] + offsetX, faPoints[1] + offsetY,
							faPoints[0] + offsetX + faPoints[2], faPoints[1] + offsetY + faPoints[3]), Path.Direction.CW);
							j++;
						}
                    }
					else if(obj.equals("addArc"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
                        path.moveTo(offsetX, offsetY);
                        
                        if(faPoints != null)
                        {
                            // The arguments are centre x, centre y, radius, start angle and end
                            // angle in degrees; the sweep is end minus start. For example, [0, 0,
                            // 10, 0, 90] draws a quarter circle inside the square from (-10, -10)
                            // to (10, 10).
                            path.addArc(new RectF(faPoints[0] + offsetX - faPoints[2], faPoints[1] + offsetY - faPoints[2],
                            faPoints[0] + offsetX + faPoints[2], faPoints[1] + offsetY + faPoints[2]), faPoints[3], (faPoints[4] - faPoints[3]));
							j++;
                        }
                    }
					else if(obj.equals("arcTo"))
					{
						faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
						if(faPoints != null)
						{
						    // Same argument layout as addArc, but arcTo first connects the current
						    // point to the arc's start with a line.
						    path.arcTo(new RectF(faPoints[0] + offsetX - faPoints[2], faPoints[1] + offsetY - faPoints[2],
						    faPoints[0] + offsetX + faPoints[2], faPoints[1] + offsetY + faPoints[2]), faPoints[3], (faPoints[4] - faPoints[3]));
							j++;
                        }
                    }
                    else if(obj.equals("setDashLine"))
                    {
                        faPoints = MANAGER.getRealArray(commands[j + 1]);
                        
                        if(faPoints != null)
                        {
                            if(faPoints.length >= 2)
                            {
                                // The values alternate between dash and gap lengths, starting with
                                // a phase of 1.
                                paint.setPathEffect(new DashPathEffect(faPoints, 1));
                                j++;
                            }
                        }
                    }
					else if(obj.equals("strokePath"))
                    {
                        // Strokes the path built so far using the current stroke colour; the path
                        // stays open for further commands.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(strokeColor);
                        canvas.drawPath(path, paint);
					}
					else if(obj.equals("fillPath"))
                    {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(fillColor);
						canvas.drawPath(path, paint);
					}
					else if(obj.equals("closePath"))
					{
						path.close();
					}
					else if(obj.equals("beginPath"))
					{
						// Starts a new path and Paint, which discards width and dash settings; the
						// colours are local variables and carry over.
						path = new XPath();
						paint = new Paint();
						paint.setAntiAlias(true);
					}
					else if(obj.equals("drawPath"))
					{
						// Fills first and then strokes, so the outline is drawn over the fill.
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(fillColor);
						canvas.drawPath(path, paint);

						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(strokeColor);
						canvas.drawPath(path, paint);
					}
				}
			}
		}
}
