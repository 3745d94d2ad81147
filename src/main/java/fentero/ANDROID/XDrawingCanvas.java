/*
 * Hosts a GL surface on which finger drags are drawn as smoothed strokes of points. initWithDict
 * reads the "pos" rect and builds a TouchSurface, whose renderer sets up an orthographic view from
 * that rect and uploads brush.png as a texture. Touch moves on the view pass the last and current
 * points, a command flag and a speed value to the renderer through its public fields, and
 * onDrawFrame turns them into a quadratic curve of GL points. The outer firstSegment and
 * previousPoint fields carry curve state from one segment to the next and are reset when a new
 * stroke starts.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class XDrawingCanvas extends XAdapter {
	private GLSurfaceView glView;
    CGRect position;
    /**
     * Factor from points to pixels: renderLineFromPoint multiplies incoming coordinates by it, and
     * onSurfaceCreated multiplies the ortho bounds and the viewport by it.
     */
    float scale = 1.0f;
    boolean active=false;

    /**
     * Target spacing in pixels between curve samples; renderLineFromPoint divides a segment's
     * length by it to choose how many points to emit.
     */
    int stepSize=8;
    float brushSize=3.0f;

    // draw line , support draw line continuously
    boolean firstSegment = true;
    /**
     * Anchor of the previous segment: the next curve starts at the midpoint between it and the new
     * start point. It is seeded on ACTION_DOWN so the first midPoint call gets a non-null point,
     * then replaced by each segment's start.
     */
    CGPoint previousPoint;
    /**
     * Last touch location in GL coordinates; null between strokes, so the first move only records
     * a point and draws nothing.
     */
    CGPoint lastTouchPoint;

    /**
     * Copies arr into a direct buffer in native byte order, as glVertexPointer needs, at 4 bytes
     * per float; position is reset to 0 so GL reads from the first element.
     */
    public FloatBuffer makeFloatBuffer(float[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

    @Override
	public Object initWithDict(Hashtable dict,PROTO p) {
		parameter = dict;
		parent = p;
		if(context == null)
			context = p.act;
		position = MANAGER.getRect(dict, "pos");
        glView = new TouchSurface(MANAGER.getAppDel());
		return this;
	}
    
	@Override
	public Object initWithDict(Context context,Hashtable dict, PROTO p) {
		parameter = dict;
		parent = p;
		this.context = context;
		position = MANAGER.getRect(dict, "pos");
		MANAGER.log("INIT:"+position+":"+dict);
		glView = new TouchSurface(MANAGER.getAppDel());
        return this;
	}

    /**
     * Curve ends are placed halfway between touches, so consecutive curves meet at shared
     * midpoints.
     */
    public CGPoint midPoint(CGPoint p1, CGPoint p2)
    {
        return new CGPoint((p1.x + p2.x) * 0.5f, (p1.y + p2.y) * 0.5f);
    }

    @Override
    public View getView() {
        return glView;
    }

    public class TouchSurface extends GLSurfaceView {
        private OpenGLRenderer renderer;
        public float width=0;
        public float height=0;

        /**
         * Gives the nested renderer access to the enclosing canvas's stroke state and scale.
         */
        final XDrawingCanvas canvas() {
            return XDrawingCanvas.this;
        }

        /**
         * Its callbacks run on the GL thread; the touch handler talks to it only by writing
         * command, fromPoint, toPoint and velocity.
         */
        public class OpenGLRenderer implements GLSurfaceView.Renderer{
            private TouchSurface surface;
            public OpenGLRenderer() {
                surface = TouchSurface.this;

            }
            private int[] textureIds = new int[8];
            public float currentX=0;
            public float currentY=0;

            public CGPoint toPoint;
            public CGPoint fromPoint;

            public String command=null;

            public float velocity;

            public CGPoint previousLocation;
            /**
             * Draws a quadratic Bezier from midPoint(previousPoint, start) to midPoint(start,
             * end), with start as the control point. Example with scale 1 and stepSize 8: if the
             * two midpoints lie 16 pixels apart, v = max(ceil(16/8), 1) * 3 = 6 and i runs 0..6,
             * so 7 points are emitted at t = 0, 1/6, ..., 1.
             */
            public void renderLineFromPoint(GL10 gl, CGPoint start, CGPoint end, float po) {
                // Capacity in points; the array holds two floats per point.
                int newLength = 64;
                int count = 0, i;

                // Convert locations from Points to Pixels
                start.x *= canvas().scale;
                start.y *= canvas().scale;
                end.x *= canvas().scale;
                end.y *= canvas().scale;

                // Allocate vertex array buffer
                float[] vertexBuffer = new float [64*2];

                // Add points to the buffer so there are drawing points every X pixels
                CGPoint from = canvas().midPoint(canvas().previousPoint,start);
                CGPoint to = canvas().midPoint(start,end);

    
                int v = (int) (Math.max(Math.ceil(Math.sqrt(((to.x-from.x)*(to.x-from.x))+((to.y-from.y)*(to.y-from.y))) /  canvas().stepSize),1)*3.0);
                // The first segment of a stroke only records its start point
                if (!canvas().firstSegment)
                {
                    for(i = 0; i <= v ; i++) {
                        // Grow array if needed
                        if(count == newLength) {
                         // Doubles capacity when full (64, 128, 256 points and so on) and keeps
                         // the coordinates already written.
                         newLength <<= 1;
                         vertexBuffer = Arrays.copyOf(vertexBuffer, newLength*2);
                        }

                        float t1=1.0f;
                        if(v>1)
                            t1=(float)i/v;
                        float t2 = (1-t1);

                        // Quadratic Bezier at t1, written as a blend of the two linear
                        // interpolations from->start and start->to; it equals t2*t2*from +
                        // 2*t1*t2*start + t1*t1*to.
                        vertexBuffer[count*2+0] = t2 * (t2 * from.x + t1 * start.x) + t1 * (t2 * start.x + t1 * to.x);
                        vertexBuffer[count*2+1] = t2 * (t2 * from.y + t1 * start.y) + t1 * (t2 * start.y + t1 * to.y);


                        count++;
                    }
                }
                else {
                    // count stays 0 here, so the glDrawArrays call below draws zero points for
                    // this segment.
                    canvas().firstSegment=false;
                }

                // The next segment's curve begins at the midpoint of this start and its own start,
                // which is this curve's end point, so the stroke stays continuous.
                canvas().previousPoint = start;

                // Point size grows with recent drag speed: 1 pixel at rest, plus the averaged
                // squared velocity set by onTouchEvent.
                gl.glPointSize(1+velocity);
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                // The whole array is passed, but only the first count points are drawn.
                gl.glVertexPointer(2, GL10.GL_FLOAT, 0, canvas().makeFloatBuffer(vertexBuffer));

                // Draw
                gl.glDrawArrays(GL10.GL_POINTS, 0, count);
            }

            /**
             * Repacks the bitmap's ARGB ints into RGBA bytes and uploads them to the first of
             * eight generated texture names. The bitmap is recycled once copied, so the caller
             * cannot use it afterwards.
             */
            public void loadGLTexture(GL10 gl,Bitmap bitmap) {

                MANAGER.log("loadBrush 0");

                // bitmap is null can't use
                if(bitmap==null)
                {
                    Log.e("DEBUG","loadGLTexture : Bitmap is null!!!!!!!!!!");
                     return;
                }

                ByteBuffer byteBuffer =  ByteBuffer.allocateDirect(bitmap.getWidth()*bitmap.getHeight()*4);
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                IntBuffer intBuffer = byteBuffer.asIntBuffer();

                int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
                int[] pixBuffer = new int[bitmap.getWidth()*bitmap.getHeight()];            
                bitmap.getPixels(pixBuffer, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());            	            
                for (int i=0; i<pixBuffer.length; i++) 
                {
                    // ARGB to RGBA: the colour bytes shift up and alpha moves to the low byte, so
                    // the big-endian buffer stores R, G, B, A in memory. Example: 0x80FF0000
                    // becomes 0xFF000080, stored as FF 00 00 80.
                    intBuffer.put(((pixBuffer[i]<<8))|((pixBuffer[i]>>>24)&0xff) );
                }            
                bitmap.recycle();

                byteBuffer.position(0);
                
                // Generates names for all eight slots but binds and fills only textureIds[0].
                gl.glGenTextures(textureIds.length,textureIds,0);            
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);            
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);            
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmapWidth, bitmapHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);
                
                MANAGER.log("loadBrush 1 "+bitmap);
            }

            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                gl.glClearColor(1.0f,0.8f,0.8f,1.0f);
                gl.glClearDepthx(1);

                // Initial surface size comes from the configured "pos" rect scaled for the screen;
                // onSurfaceChanged later replaces it with the real size.
                surface.width = MANAGER.scaleX(canvas().position.size.width);
                surface.height = MANAGER.scaleY(canvas().position.size.height);
                

                // Orthographic mapping of 0..width*scale by 0..height*scale with the origin at
                // bottom-left, matching the y-flipped points built in onTouchEvent.
                gl.glOrthof(0, surface.width * canvas().scale, 0, surface.height * canvas().scale, -1, 1);
                gl.glViewport(0, 0, (int)(surface.width * canvas().scale), (int)(surface.height * canvas().scale));

                Bitmap bitmap;
                try
                {                
                	// Uses the drawable's own bitmap when it is a BitmapDrawable; any other kind
                	// of drawable falls back to decoding the resource of the same name.
                	Drawable d = MANAGER.loadDrawable("brush.png");
                	if(MANAGER.isKindOfClass(d,"BitmapDrawable"))
                	{
                		bitmap = ((BitmapDrawable)d).getBitmap();
                	}
                	else            	
                	{
                		int resId = MANAGER.getResourceIdOf("brush.png");
                		bitmap = BitmapFactory.decodeResource(canvas().parent.act.getResources(), resId);
                	}
                    
                    // A missing brush leaves the surface without a texture; exceptions during
                    // loading are only logged.
                    if(bitmap == null) 
                    	return;
                    
                    loadGLTexture(gl, bitmap);
                } catch (Exception e)
                {
                    MANAGER.log("BRUSH error:" + e.toString());
                }
                

            }

            /**
             * Draws whenever a frame is rendered while a line command is pending; command stays
             * set until the next stroke's ACTION_DOWN clears it.
             */
            public void onDrawFrame(GL10 gl) {
                if (command != null && fromPoint != null && toPoint != null)
                {
                    renderLineFromPoint(gl,fromPoint,toPoint,1);
                }
            }
            /**
             * Records the actual surface size, which onTouchEvent uses to flip y, and sets the
             * default point size and a red drawing colour.
             */
            public void onSurfaceChanged(GL10 gl,int width, int height) {
                surface.width = width;
                surface.height = height;                
                gl.glPointSize(1);
                gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
            }
        }

        private long lastTouchTime;
        private VelocityTracker velocityTracker;
        /**
         * Ring of the last 20 squared velocities, allocated at each stroke start.
         */
        private float velocitySamples[];

        public TouchSurface(Context context, AttributeSet attrs) {
            super(context, attrs);
            renderer=new OpenGLRenderer();
            this.setRenderer(renderer);
        }

        public TouchSurface(Context context) {
            super(context);
            renderer=new OpenGLRenderer();
            this.setRenderer(renderer);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        private int sampleIndex=0;
        /**
         * Consumes every event (returns true) so that MOVE and UP keep arriving. MOVE feeds speed
         * and line data to the renderer; DOWN and UP act only after 200 ms without movement, so a
         * quick re-touch continues the current stroke and keeps the tracker.
         */
        @Override 
        public boolean onTouchEvent(MotionEvent event)
        {
            if(velocityTracker==null)
            {
                velocityTracker=VelocityTracker.obtain();
            }
            
            velocityTracker.addMovement(event);
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) { 
              case MotionEvent.ACTION_MOVE: 
            	  	lastTouchTime = System.currentTimeMillis();
                  // A unit of 1 gives pixels per millisecond; v below is the squared speed.
                  velocityTracker.computeCurrentVelocity(1);
                  float v_x = velocityTracker.getXVelocity();
                  float v_y = velocityTracker.getYVelocity();
                
                  
                  float v = v_x*v_x+v_y*v_y;
                  // sampleIndex % 20 keeps the write inside the ring; while fewer than 20 samples
                  // exist, the sum below covers only the slots already written.
                  velocitySamples[sampleIndex % 20] = v;
                  
                  sampleIndex++;
                  float s=0;
                  for(int i=0;i<20;i++)
                  {
                       if (i<this.sampleIndex)
                       {
                         s+= velocitySamples[i];
                       }
                  }
                  // The sum is divided by 15, not by the sample count. Example: three samples of
                  // 0.5 give 1.5/15 = 0.1, so the renderer uses point size 1.1.
                  renderer.velocity = s/15.0f;
                  
                  // Flips y into GL's bottom-left coordinate space.
                  CGPoint touchPoint = new CGPoint(x,height-y);            
                 
                  // The first move of a stroke has no previous point, so it only stores its own
                  // location.
                  if (lastTouchPoint!=null)
                  {
                          renderer.fromPoint=lastTouchPoint;
                          renderer.toPoint=touchPoint;
                          renderer.command="LINE";
                  }
                              
                  lastTouchPoint = touchPoint;
                  requestRender();
                  break; 
              case MotionEvent.ACTION_UP: 
            	  // Releases the tracker only if the last move was more than 200 ms ago; a later
            	  // event obtains a new one.
            	  if(System.currentTimeMillis() - lastTouchTime > 200)
            	  {
            		  if(velocityTracker !=null)
            		  {
            			  velocityTracker.recycle();
            			  velocityTracker = null;
            		  }
            	  }
            	  break;
              case MotionEvent.ACTION_DOWN: 
            	  // Starts a new stroke only after a 200 ms pause since the last move: clears the
            	  // speed ring, re-arms firstSegment and drops the pending line command.
            	  if(System.currentTimeMillis() - lastTouchTime > 200)
            	  {
            		  velocitySamples = new float[20];
                      sampleIndex=0;
                      firstSegment = true;
                      previousPoint = new CGPoint(x,this.width-y);
                      lastTouchPoint=null;
                      renderer.command=null;
            	  }
            } 
            return true;
        }
    }
}
