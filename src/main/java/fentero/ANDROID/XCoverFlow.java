/*
 * Gallery with a cover-flow look: each child's offset from the centre sets a Y-axis rotation,
 * capped at the "rotation" setting, and a camera depth that zooms children nearer the middle. The
 * constructor resolves "images" entries (resource names, or tables with an "image" key) into
 * resource IDs. It then reads spacing, rotation, maxZoom, itemSize, selection and repeat, and
 * installs either a finite adapter or one reporting 10000 positions. Click and selection listeners
 * reduce positions modulo itemCount and run the item's own action table through the parent.
 * Failing that, the gallery-level table is passed with the item's data.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Hashtable;

public class XCoverFlow extends Gallery {

    /** The attached camera for transformations */
    private Camera camera = new Camera();
    /** The maximum angle the child image will be rotated by **/
    private int maxRotationAngle = 0;
    private Context context;
    private PROTO parent;
    private Hashtable data;
    /**
     * Number of images; listener positions are reduced modulo this, which matters in repeat mode
     * where positions run up to 9999.
     */
    private int itemCount=0;
    private boolean repeat=false;	

    /**
     * Forwards clicks to processItemClick; any exception from the lookup or the action is printed,
     * not thrown back into the view framework.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
    	
    	private XCoverFlow flow;
    	
    	public ItemClickListener(Hashtable data) {
    		flow=XCoverFlow.this;
    	}
    	
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			 try {
				flow.processItemClick(position);
       		} catch (Exception e) {
       		  	System.out.println("CoverFlow action error:"+e.toString());
			}
					
		}    	
    }

    /**
     * Forwards selection changes to processItemSelected, printing any exception; clearing the
     * selection does nothing.
     */
    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    	
    	private XCoverFlow flow;
    	
    	public ItemSelectedListener(Hashtable data) {
    		flow=XCoverFlow.this;
    	}
    	
		public void onItemSelected(AdapterView parent, View view, int position,
				long id) {
			 try {
                 flow.processItemSelected(position);
         	} catch (Exception e) {
                 System.out.println("CoverFlow action error:"+e.toString());
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
    	
    }
    
	/**
     * The maximum zoom on the centre Child
     */
    private int maxZoom = -120;
    /** The Centre of the Coverflow */
    private int centerX;
    /**
     * Width and height in pixels of each view from getView; replaced by the "itemSize" real array
     * when present.
     */
    private double[] itemSize={200,200};

    /**
     * String entries do nothing. A table with its own "action" has it run by parent.doAction,
     * which ends the call; otherwise the gallery-level "action" goes to parent.handleEvent with
     * the item's table, so one handler can serve every item. Nothing runs when parent is null.
     */
    public void processItemClick(int itemIndex) throws Exception {
    	
    	// Maps an adapter position back to an image index; e.g. with 4 images, 5002 becomes 2. An
    	// itemCount of zero makes this throw, and the listener catches it.
    	itemIndex=itemIndex%itemCount;
    	
    	MANAGER.log("itemClicked "+itemIndex);
    	if( data != null ) {
			Object[] items=(Object[])data.get("images");
			if(items!=null) {
				Object item=items[itemIndex];
				if(MANAGER.isKindOfClass(item,"String")) {

				} else {
				  if(MANAGER.isKindOfClass(item,"Hashtable")) {
					Hashtable idata=((Hashtable)item);				    	
                    Hashtable action=(Hashtable)idata.get("action");
                    if(action!=null) {
                        if(parent!=null) {			    		
                            parent.doAction(context, action);
                            return;
                        }
                    }
					action=(Hashtable)data.get("action");
					if(action!=null) {
						if(parent!=null) {			    		
							parent.handleEvent(context, action, idata);
						}
					}
				  }			    		
				}
			}		    	
		}    	
    }

    /**
     * Same lookup as processItemClick, but using "onSelected" tables, run whenever the gallery's
     * selected item changes.
     */
    public void processItemSelected(int itemIndex) throws Exception  {
    	
    	itemIndex=itemIndex%itemCount;
    	
    	MANAGER.log("itemSelectd "+itemIndex);
		
    	if(data!=null) {
			Object[] items=(Object[])data.get("images");
			if(items!=null) {
				Object item=items[itemIndex];
				if(MANAGER.isKindOfClass(item,"String")) {

				} else {
				  if(MANAGER.isKindOfClass(item,"Hashtable")) {
					Hashtable idata=((Hashtable)item);
                    Hashtable action=(Hashtable)idata.get("onSelected");
                    if(action!=null) {
                        if(parent!=null) {			    		
                            parent.doAction(context, action);
                            return;
                        }
                    }
					action=(Hashtable)data.get("onSelected");
					if(action!=null) {
						if(parent!=null) {			    		
							parent.handleEvent(context, action, idata);
						}
					}
				  }					    		
				}
			}    		
    	}

    }

    public XCoverFlow(Context con, Hashtable data, PROTO parent) throws Exception {
        super(con);
        context=con;
        // Enable transformations for the coverflow
        this.setStaticTransformationsEnabled(true);
        this.data=data;
        this.parent=parent;
        
		// Each entry becomes a resource ID; a table without "image", or an entry of any other
		// type, leaves its slot null.
		Object[] items = (Object[])data.get("images");
		Integer[] imageIds=null;
		if(items!=null) {
			imageIds=new Integer[items.length];
			for(int i=0;i<items.length;i++) {
				Object item=items[i];
				if(MANAGER.isKindOfClass(item,"String")) {
					imageIds[i]=new Integer(MANAGER.getResourceIdOf((String)item));
				} else {
					if(MANAGER.isKindOfClass(item,"Hashtable")) {
						String imageName=(String)((Hashtable)item).get("image");
						if(imageName != null) {
							imageIds[i]=new Integer(MANAGER.getResourceIdOf(imageName));
						}
					}					
				}
			}
		}
        
		// Defaults: selection 0, spacing -30 so neighbours overlap, rotation 0 so children stay
		// flat, and maxZoom kept at -120.
		int startPos=MANAGER.getInt(data, "selection", 0);
		int spacing=MANAGER.getInt(data, "spacing", -30);
		int rot=MANAGER.getInt(data, "rotation", 0);
		this.maxZoom=MANAGER.getInt(data, "maxZoom", this.maxZoom);
		double[] sz=MANAGER.getRealArray(data, "itemSize");
		if(sz!=null) itemSize=sz;
		
		repeat=MANAGER.getBool(data, "repeat", false);
		
		if(repeat) {
			
	        InfiniteImageAdapter adapter =
                new XCoverFlow.InfiniteImageAdapter(context, imageIds);
	        // Decodes every image at construction time to build its reflected copy.
	        adapter.createReflectedImages();
			
			this.setAdapter(adapter);

		} else {
            ImageAdapter adapter = new XCoverFlow.ImageAdapter(context, imageIds);
			adapter.createReflectedImages();
			this.setAdapter(adapter);
		}
		
		// Requires "images" to be present, since imageIds is null otherwise.
		itemCount=imageIds.length;
		
		this.setSpacing(spacing);
		this.maxRotationAngle=rot;
		
		if(repeat) {
			// Starting at 5000 of 10000 leaves room to scroll far either way; the first image
			// shown is 5000 modulo the count, e.g. the third of 3 images.
			this.setSelection(5000,true);			
		} else {
			this.setSelection(startPos,true);
		}
		this.setAnimationDuration(800);
		this.setOnItemSelectedListener(new ItemSelectedListener(data));
		this.setOnItemClickListener(new ItemClickListener(data));
	}

    public int getMaxRotationAngle() {
        return maxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        this.maxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Runs for each child because static transformations are enabled, and returns true so the
     * matrix is applied. The angle scales with the child's offset from centerX in child widths:
     * with maxRotationAngle 60, a 100 px child centred 50 px left of centre gets 50/100*60=30
     * degrees, and offsets beyond one width clamp to ±60.
     */
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childCenter = child.getLeft() + (child.getWidth()/2);
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        if (childCenter == centerX) {

			applyTransformation((ImageView) child, t, 0);
        }  else {

            rotationAngle = (int) ((float) (centerX - childCenter) / childWidth * maxRotationAngle);
            if (Math.abs(rotationAngle) > maxRotationAngle) {
                rotationAngle = (rotationAngle < 0) ? -maxRotationAngle : maxRotationAngle;
            }

        	applyTransformation((ImageView) child, t, rotationAngle);
        }
        return true;
    }
    
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    
    // Midpoint of the padded content area, recomputed on each size change; e.g. width 480 with
    // paddings 20 and 40 gives (480-60)/2+20=230.
    centerX = (((getWidth() - getPaddingLeft() - getPaddingRight())/2) + getPaddingLeft());
    
    super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The shared camera is saved and restored around the work so each child starts from the same
     * state. It first moves back 100, and children below the maximum angle move by maxZoom+1.5 per
     * degree: with -120, the centre child comes 120 nearer and one at 40 degrees only 60. With the
     * default maximum of 0 the zoom step never runs.
     */
    private void applyTransformation(ImageView child, Transformation t, int rotationAngle) {
        camera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getLayoutParams().height;
        final int imageWidth = child.getLayoutParams().width;
        final int rotation = Math.abs(rotationAngle);
        
        camera.translate(0.0f, 0.0f, 100.0f);

        // As the angle of the view gets less, zoom in
        if (rotation < maxRotationAngle) {
            float zoomAmount = (float) (maxZoom + (rotation * 1.5));
            camera.translate(0.0f, 0.0f, zoomAmount);
        }
        
        camera.rotateY(rotationAngle);
        camera.getMatrix(imageMatrix);
        // Shifting by half the size before and after makes the rotation pivot on the view's centre
        // instead of its top-left corner.
        imageMatrix.preTranslate(-(imageWidth/2), -(imageHeight/2));
        imageMatrix.postTranslate((imageWidth/2), (imageHeight/2));
        camera.restore();
    }    
    
    /**
     * Supplies one ImageView per position, sized by itemSize and centred inside. Positions are
     * reduced modulo the image count, so the same code serves the repeating subclass.
     */
    public class ImageAdapter extends BaseAdapter {
       
    	XCoverFlow owner=XCoverFlow.this;
    	
        private Context context;
        private Integer[] images;
        /**
         * The ImageView array which contains the reflected images
         */
        private ImageView[] reflectedViews;

        /**
         * ImageAdapter Constructor
         */
        public ImageAdapter(Context context, Integer[] array) {
            this.context = context;
            this.images = array;

            // Initialize the images view array
            this.reflectedViews = new ImageView[this.images.length];
        }

        /**
         * Create the images and the reflected images
         * 
         * @return true
         */
        public boolean createReflectedImages() {
            int index = 0;
            for (Integer image : this.images) {
                Bitmap originalImage =
                    BitmapFactory.decodeResource(owner.getResources(), image);
                final int width = originalImage.getWidth();
                final int height = originalImage.getHeight();
                final int reflectionGap = 4;

                final Matrix matrix = new Matrix();
                matrix.preScale(1, -1);

                // A -1 y scale flips the lower half to form the reflection; e.g. a 100x80 image
                // yields a 100x120 bitmap with the reflection starting at y=84.
                Bitmap bm =
					Bitmap.createBitmap(originalImage, 0, height / 2,
                                        width, height / 2, matrix, false);
                Bitmap bitmapWithReflection =
					Bitmap.createBitmap(width, (height + height / 2),
                                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmapWithReflection);
                canvas.drawBitmap(originalImage, 0, 0, null);

                Paint p = new Paint();
                // A default Paint fills the 4 px gap strip with opaque black.
                canvas.drawRect(0, height, width, height + reflectionGap, p);

                canvas.drawBitmap(bm, 0, height + reflectionGap, null);

                Paint paint = new Paint();
                // With DST_IN the reflection keeps only the gradient's alpha, fading from 0x70 at
                // its top to 0 lower down.
                LinearGradient shader =
					new LinearGradient(0, originalImage.getHeight(), 0,
									   bitmapWithReflection.getHeight()
									   + reflectionGap, 0x70ffffff,
									   0x00ffffff, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                // Set the Transfer mode to be porter duff and destination in
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // Draw a rectangle using the paint with our linear gradient
                canvas.drawRect(0, height, width,
                                bitmapWithReflection.getHeight()
								+ reflectionGap, paint);

                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(bitmapWithReflection);
                imageView.setLayoutParams(new Gallery.LayoutParams(
									Gallery.LayoutParams.WRAP_CONTENT,
									Gallery.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.MATRIX);

                this.reflectedViews[index++] = imageView;
            }
            return true;
        }
        // *********************************
        // Base Adapter Methods
        // *********************************

        public int getCount() {
            return this.images.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int  pos, View convertView, ViewGroup parent) {
			
            // e.g. with 3 images, position 7 shows image 1; a new ImageView is built on each call.
            int position=pos%images.length;
            
            ImageView imageView = new ImageView(this.context);
            imageView.setImageResource(this.images[position]);
            Gallery.LayoutParams  lp=    new Gallery.LayoutParams((int)itemSize[0], (int)itemSize[1]);
            imageView.setLayoutParams(lp);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The cast assumes the resource decodes to a bitmap drawable.
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            drawable.setAntiAlias(true);
            return imageView;    
        }

        /**
         * Get the scale factor of the Image
         */
        public float getScale(boolean focused, int offset) {
            // Halves per step away from focus: offset 0 gives 1, offset 2 gives 0.25.
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }
    }

	/**
	 * Reports 10000 positions over the same images, so scrolling from 5000 can run far either way
	 * while getView's modulo repeats them.
	 */
	public class InfiniteImageAdapter extends ImageAdapter {
		
		public InfiniteImageAdapter(Context context, Integer[] array) {
			super(context,array);
		}
	    public int getCount() {
			return 10000;
		} 
	}
}
