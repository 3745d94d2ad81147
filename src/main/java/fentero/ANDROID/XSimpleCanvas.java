/*
 * Keeps an offscreen bitmap that callers paint into, and copies it to the screen in onDraw.
 * Straight strokes use the shared Paint between pen positions. Smooth strokes stamp an alpha mask
 * taken from "brush.png" along quadratic curves. Callers set a start point with moveTo and then
 * call lineTo or curveTo. curveTo draws between midpoints of successive control points and
 * remembers the last control point for the next call. clear swaps in a fresh transparent bitmap.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.util.Hashtable;

public class XSimpleCanvas extends XAbsLayout {
    /**
     * Draws into `buffer`; it must be replaced whenever `buffer` is.
     */
    private Canvas
        bufferCanvas = null;
    private Paint
        paint;
    /**
     * End of the last straight segment; lineTo(x, y) starts the next segment here.
     */
    private float
        penX, penY;
    public int
        strokeColor = -1,   // Normal state stroke color.
        fillColor = -1,     // Normal state fill color.
        normalFillColor,    // Stored fill color for highlighted state.
        normalStrokeColor,  // Stored stroke color for highlighted state.
        normalLineWidth,    // Stored line width for highlighted state.
        lineWidth,          // Normal state line width.
        highlightFillColor, // Highlighted state fill color.
        highlightStrokeColor, // Highlighted state stroke color.
        highlightLineWidth; // Highlighted state line width.

    private CGRect
        bounds;
    /**
     * `brushBitmap` is the alpha-only brush mask and stays null if loading the image failed.
     */
    private Bitmap
        brushBitmap = null,
        buffer;

    /* ******************************************* */

    public void setLineWidth(int newThickVal) {
        // Affects straight lines, since the Paint draws with both fill and stroke.
        paint.setStrokeWidth(newThickVal);
    }

    /**
     * The buffer size is the "pos" size scaled by MANAGER, so drawing coordinates are in scaled
     * pixels.
     */
    public void initXSimpleCanvas(final Context context, Hashtable attributes, PROTO proto) {
        setWillNotDraw(false);

        bounds = MANAGER.getRect(attributes, "pos");

        buffer = Bitmap.createBitmap((int) MANAGER.scaleX(bounds.size.width), (int) MANAGER.scaleY(bounds.size.height), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);

        paint = new Paint();
        paint.setAntiAlias(true);

        // The Paint's colour comes from this fill colour and applies to lines and brush stamps
        // alike.
        fillColor = MANAGER.getColor("0.2,0.2,0.2,1");

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (fillColor != -1) {
            paint.setColor(fillColor);
        }

        // Uses the "backgroundcolor" attribute, falling back to a built-in default colour.
        setBackgroundColor(MANAGER.getColor(attributes, "backgroundcolor", MANAGER.getColor("1,0.9,0.9,0")));

		/* ************ */
		
		lineWidth = 2;
		strokeColor = MANAGER.getColor("0,0,0,1");

        MANAGER.log("INIT XSimpleCanvas");

        if (strokeColor != -1) {
            // Width 2 with round joins applies to straight segments.
            paint.setStrokeWidth(lineWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        try {
            Bitmap
                bitmap,
                bmBrush;

            // Loads the brush image through the app delegate. A missing or non-bitmap image is
            // caught below and leaves brushBitmap null.
            bitmap = ((BitmapDrawable) MANAGER.getAppDel().getImage("brush.png")).getBitmap();

                /* *********** */

            int
                w = bitmap.getWidth();
            int
                h = bitmap.getHeight();

            Paint paint = new Paint();
            Bitmap bmpMonochrome = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bmpMonochrome);

                /* *********** */

            // The brush is drawn from the alpha channel of the image.
            bmBrush = bitmap.extractAlpha();

            // An alpha-only bitmap is tinted with the Paint's colour when drawn, so stamps follow
            // setColor.
            this.brushBitmap = bmBrush;
        } catch (Exception e) {
            MANAGER.log("BITMAP EXCEPTION " + e.toString());
        }
    }

    public XSimpleCanvas(final Context context, Hashtable attributes, PROTO proto) {
        super(context);
        initXSimpleCanvas(context, attributes, proto);
    }

    /**
     * Updates both the stored fill colour and the Paint; the int overload changes only the Paint.
     */
    public void setColor(String color) {
        fillColor = MANAGER.getColor(color);
        paint.setColor(fillColor);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void clear() {
        // Frees the old pixels before allocating a same-sized transparent replacement. The canvas
        // must be rebuilt because the old one targets the recycled bitmap.
        buffer.recycle();
        buffer = Bitmap.createBitmap((int) MANAGER.scaleX(bounds.size.width), (int) MANAGER.scaleY(bounds.size.height), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);

        invalidate();
    }

    /**
     * Sets both starting points: the pen for straight lines and `lastPoint` for curves.
     */
    public void moveTo(float x, float y) {
        penX = x;
        penY = y;

        lastPoint = new CGPoint(x, y);
    }

    public void lineTo(float x, float y) {
        MANAGER.log("to " + penX + ":" + x + "," + penY + ":" + y);
        // Draws with the current Paint and then moves the pen to the end point, so consecutive
        // calls form a polyline.
        bufferCanvas.drawLine(penX, penY, x, y, paint);
        penX = x;
        penY = y;

        invalidate();
    }

    private Rect brushRect = new Rect();

    /**
     * Stamps the brush once, scaled into a square of side lineWidth centred on the point. For
     * example, (50, 50) with width 10 fills 45,45 to 55,55. It does not invalidate; curveTo does
     * that after stamping.
     */
    public void lineTo(float x, float y, float lineWidth) {
        brushRect.left = (int) (x - lineWidth / 2);
        brushRect.top = (int) (y - lineWidth / 2);
        brushRect.right = (int) (x + lineWidth / 2);
        brushRect.bottom = (int) (y + lineWidth / 2);
        bufferCanvas.drawBitmap(brushBitmap, null, brushRect, paint);
    }

    private CGPoint lastPoint;

    /**
     * Draws a quadratic curve from the midpoint of lastPoint and controlPoint to the midpoint of
     * controlPoint and nextPoint, bending toward controlPoint. Consecutive calls therefore join
     * smoothly.
     */
    public void curveTo(CGPoint controlPoint, CGPoint nextPoint, float lineWidth) {
        CGPoint
                start = midPoint(lastPoint, controlPoint);    // mid point between the last point and the control point
        CGPoint
                end = midPoint(controlPoint, nextPoint);      // mid point between the control point and the next point

        // One step per pixel of straight-line distance, at least 1. For example, from (0, 0) to
        // (3, 4) the distance is 5, giving six stamps at t = 0, 0.2 … 1.
        int
                n = (int) Math.max(Math.ceil(Math.sqrt((end.x - start.x) * (end.x - start.x)
                        + (end.y - start.y) * (end.y - start.y))), 1.0);

        // Stamp the brush along the quadratic curve from start to end.
        for (int i = 0; i <= n; i++) {
            float
                    t = (float) i / n;

            // Evaluates the quadratic Bézier at t by interpolating twice, de Casteljau style,
            // between start, control and end.
            lineTo((1 - t) * ((1 - t) * start.x + t * controlPoint.x) + t * ((1 - t) * controlPoint.x + t * end.x),
                    (1 - t) * ((1 - t) * start.y + t * controlPoint.y) + t * ((1 - t) * controlPoint.y + t * end.y),
                    lineWidth);
        }

        Rect
                bounds = new Rect();

        // The redraw area is the box around start and end, widened by the line width on every
        // side.
        bounds.left = Math.min((int) start.x, (int) end.x) - (int) lineWidth;
        bounds.top = Math.min((int) start.y, (int) end.y) - (int) lineWidth;

        bounds.right = Math.max((int) start.x, (int) end.x) + (int) lineWidth;
        bounds.bottom = Math.max((int) start.y, (int) end.y) + (int) lineWidth;

        invalidate(bounds);

        // The next curve starts at the midpoint after this control point, which is exactly where
        // this curve ended.
        this.lastPoint = controlPoint;
    }

    public CGPoint midPoint(CGPoint p1, CGPoint p2)
    {
        return new CGPoint((float) ((p1.x + p2.x) * 0.5), (float) ((p1.y + p2.y) * 0.5));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        try {
            MANAGER.log("onDraw:" + buffer);

            // Nothing is drawn until a buffer exists.
            if (buffer == null) {
                return;
            }

            Paint
                    paint = new Paint();

            canvas.drawBitmap(buffer, 0, 0, paint);
        } catch (Exception e) {
            MANAGER.log("XShape onDraw exception " + e.toString());
        }
    }
}
