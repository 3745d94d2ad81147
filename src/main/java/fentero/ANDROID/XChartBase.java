/*
 * Renders a chart inside an Android layout from a configuration dictionary, mapping data ("view
 * space") coordinates to pixel ("view port") coordinates through calcPoint and calcRect with the y
 * axis flipped. drawRect paints a line chart with its grid, axes and labels once into
 * cachedBitmap, and that image is reused until needDisplay or a sendEvent command clears it.
 * animationCountdown drives progressive line drawing: successive redraws reveal more points, and
 * repeatRefresh schedules the next redraw after itemInterval seconds. Item layouts instead create
 * child views for each plot entry and spec and keep them in layerViews under string keys, so
 * removeAllObjects and ReplaceObject can find them later. Net charts also add a shape built from
 * drawGrid's command list.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as both a layout for chart child views and an event receiver: sendEvent dispatches chart
 * commands, while addView and animateView place and move children in chart coordinates rather than
 * raw pixels.
 */
public class XChartBase extends XAbsLayout implements XEventReceiver, XLayout{
    /**
     * Holds the "chart" sub-dictionary of the construction info. When it is null, drawRect paints
     * nothing and onDraw never allocates a bitmap, so the view shows only its children.
     */
    private Hashtable chartInfo;
    // 0 = line, 1 = pie, 2 = net, -1 = item layout
    private int chartType = 0;
    /**
     * Loaded from the top-level info under "colorTable", not from chartInfo. When that key is
     * absent, it is filled with fifteen default color strings in the comma-separated form used for
     * colors elsewhere.
     */
    private Object[] colorTable;
    /**
     * Seconds between animation steps and between item appearances. repeatRefresh and
     * changeItemLayout multiply it by 1000, so the default 0.05 becomes a 50 ms delay.
     */
    private float itemInterval = 0.05f;
    /**
     * Pixel rectangle inside the view that receives the plot. x and y are its left and top edges,
     * and calcPoint maps the bottom of the data range onto viewPortY + viewPortHeight.
     */
    private float viewPortX, viewPortY, viewPortWidth, viewPortHeight;
    /**
     * Data range shown in the view port: x and y are the minimum values, and width and height are
     * the spans. Both spans are divisors in every mapping, so a zero span yields infinite or NaN
     * floats rather than an exception.
     */
    private float viewSpaceX, viewSpaceY, viewSpaceWidth, viewSpaceHeight;
    /**
     * pathThickness is the stroke width of the line chart and the default for path items. The grid
     * gaps are spacings in data units; 0 or less turns that grid and its automatic labels off.
     */
    private float pathThickness, verticalGridGap, horizontalGridGap;
    /**
     * Plot entries, given as "x,y" strings or as dictionaries carrying a "point" string. sendEvent
     * may replace the array, and its length sets both the animation countdown and the number of
     * items laid out.
     */
    private Object[] plotData;
    /**
     * Each entry is a string "value,text". When an array is present, the automatic numeric labels
     * on that axis are suppressed and these labels are drawn at the given data positions instead.
     */
    private Object[] customHorizontalLabels, customVerticalLabels;
    /**
     * Offscreen image of the last drawRect result, sized to the view when it is created; null
     * marks it stale.
     */
    private Bitmap cachedBitmap;
    private Canvas cachedCanvas = null;
    private String backgroundColor, borderColor, axisColor, pathColor, fillColor;
    private boolean drawBorder, drawAxis, animated;
    private float horizontalLabelFontSize, verticalLabelFontSize;
    private float horizontalLabelAngle, verticalLabelAngle;
    private CGPoint translateVerticalLabel;
    private CGRect bounds;
    private String horizontalLabelFormat, verticalLabelFormat;
    /**
     * -1 means no progressive drawing. A positive value counts the line-chart points still hidden
     * and is decremented by each repeatRefresh. While it is above 0, sendEvent ignores data and
     * layout commands.
     */
    private int animationCountdown = -1;
    /**
     * Action dictionary that needDisplay performs once animationCountdown is exactly 0, which is
     * the refresh after the last point has been revealed.
     */
    private Hashtable animationEndAction = null;
    /**
     * Registry of everything created for item layouts, keyed by strings such as "layer_%d",
     * "item_%d_%d", "item_%d", "itemlayer_%d", "panel_%d_%d", "pie_%d_%d" and "borderlayer".
     * removeAllObjects empties it, and ReplaceObject depends on the keys DisplayObject writes.
     */
    private Hashtable layerViews;
    /**
     * Owning prototype, used to resolve variables, create child views, load images and perform
     * actions.
     */
    private PROTO proto;
    
    // maps a point from view space coordinates to view port coordinates
    public CGPoint calcPoint(float x, float y){
        // Scales the offset from the data minimum by the ratio of port to space and flips y, so
        // larger values sit higher. Example: view space 0,0,100,50 and view port 10,20,200,100 map
        // (50,25) to yy = 25*100/50 = 50, ry = 100 - 50 + 20 = 70 and rx = 50*200/100 + 10 = 110.
        float yy = (y - viewSpaceY) * viewPortHeight / viewSpaceHeight;
        float ry = viewPortHeight - yy + viewPortY;
        float rx = (x - viewSpaceX) * viewPortWidth / viewSpaceWidth + viewPortX;
        
        return new CGPoint(rx, ry);
    }
    
    /**
     * Applies the same mapping to a CGPoint held in data space. A null point throws
     * NullPointerException on the field access.
     */
    public CGPoint calcCGPoint(CGPoint point){
        return calcPoint(point.x, point.y);
    }
    
    /**
     * Converts degrees to radians in float; the label placement code and calcRotate use it, and 90
     * gives about 1.5707964.
     */
    private static float toRadians(float degree){
        return (float) (Math.PI * degree / 180 );
    }
    
    /**
     * Builds the view and reads all chart settings in one pass; later changes arrive only through
     * sendEvent.
     */
    public XChartBase(Context context, Hashtable info, PROTO proto){
        super(context);
        initXChartBase(context, info, proto);
    }

    /**
     * Reads chartInfo into fields. The port and space rectangles are set before anything maps
     * points, and animationCountdown is derived last from plotData. Most keys are optional and
     * fall back to the default given in each getter call.
     */
    public void initXChartBase(Context context, Hashtable info, PROTO proto) {
        // Layout views skip onDraw unless this flag is cleared, and the chart is painted from
        // onDraw.
        this.setWillNotDraw(false);
        
        layerViews = new Hashtable();
        this.proto = proto;

        // Keeps the position rectangle only with its origin reset to 0,0, so bounds describes the
        // view in its own coordinates.
        bounds = MANAGER.getCGRect(info,"pos");
        bounds.origin.x = 0;
        bounds.origin.y = 0;

        chartInfo = (Hashtable) info.get("chart");

        if(chartInfo != null) {
            // A missing chartType selects the line chart. An unrecognised value also leaves
            // chartType at its initial 0.
            String style = (String) chartInfo.get("chartType");
            if (style == null){
                chartType = 0;
            }else{
                if (style.equals("line")){
                    chartType = 0;
                }else if (style.equals("pie")){
                   chartType = 1;
                }else if (style.equals("net")){
                   chartType = 2;
                }
            }
            colorTable  = MANAGER.getArray(info, "colorTable");
            if (colorTable == null){
               colorTable = new Object[15];
               colorTable[0] = new String("1,0,0,1");
               colorTable[1] = new String("0,1,0,1");
               colorTable[2] = new String("0,0,1,1");
               colorTable[3] = new String("1,0.5,0,1");
               colorTable[4] = new String("0,0,0.5,1");
               colorTable[5] = new String("0.5,0,0,1");
               colorTable[6] = new String("0.5,0.5,0,1");
               colorTable[7] = new String("0.5,0,0.5,1");
               colorTable[8] = new String("0.25,0,0,1");
               colorTable[9] = new String("0,0.25,0,1");
               colorTable[10] = new String("0,0,0.25,1");
               colorTable[11] = new String("0.25,0.25,0,1");
               colorTable[12] = new String("0,0.25,0.25,1");
               colorTable[13] = new String("0.25,0,0.25,1");
               colorTable[14] = new String("0.75,0,0,1");
            }
            axisColor = MANAGER.getStr(chartInfo,"axColor","0,0,0,1");
            MANAGER.getStr(chartInfo,"gridColor","0.7,0.7,0.7,1");
            MANAGER.getStr(chartInfo,"gridLabelColor","0.7,0.7,0.7,1");
            fillColor = MANAGER.getStr(chartInfo, "fillColor", "0.8,0.8,0.8,1");
            MANAGER.getStr(chartInfo,"viewPortColor");
            // The view port background comes from viewPortColor, or else chartColor. When both are
            // absent, drawRect skips the fill.
            backgroundColor = MANAGER.getStr(chartInfo,"viewPortColor");
            if (backgroundColor == null)
                backgroundColor = MANAGER.getStr(chartInfo,"chartColor");
            borderColor = MANAGER.getStr(chartInfo,"borderColor","0,0,0,1");
            pathColor = MANAGER.getStr(chartInfo, "pathColor", "0,0,0,1");
            // Label formats are java.util.Formatter patterns applied to a float. With the default
            // "%10.2f", the value 2.5 becomes "2.50", right-aligned in ten characters.
            horizontalLabelFormat = MANAGER.getStr(chartInfo, "horizontalLabelFormat", "%10.2f");
            verticalLabelFormat = MANAGER.getStr(chartInfo, "verticalLabelFormat", "%10.2f");
            
            verticalLabelAngle = MANAGER.getReal(chartInfo, "verticalLabelAngle", 0.0f);
            horizontalLabelFontSize = MANAGER.getReal(chartInfo, "horizontalLabelFontSize", 12.0f);
            // Angles are in degrees. Horizontal labels default to 90, which drawLabel turns into
            // text that reads from bottom to top.
            horizontalLabelAngle = MANAGER.getReal(chartInfo, "horizontalLabelAngle", 90.0f);
            verticalLabelFontSize = MANAGER.getReal(chartInfo, "verticalLabelFontSize", 12.0f);
            pathThickness = MANAGER.getReal(chartInfo, "pathThick", 3.0f);
            itemInterval = MANAGER.getReal(chartInfo, "itemInterval", 0.05f);
            verticalGridGap = MANAGER.getReal(chartInfo, "verticalGridGap", 0.0f);
            horizontalGridGap = MANAGER.getReal(chartInfo, "horizontalGridGap", 0.0f);

            // A viewPort array must hold at least four floats: x, y, width and height. A shorter
            // array throws ArrayIndexOutOfBoundsException.
            float[] rect = MANAGER.getFloatArray(chartInfo, "viewPort");
            if (rect != null) {
                viewPortX = rect[0];
                viewPortY = rect[1];
                viewPortWidth = rect[2];
                viewPortHeight = rect[3];
            } else {
                // Without explicit rectangles, the port and the space fall back to the same origin
                // and size. calcPoint then keeps x unchanged and only flips y: y maps to
                // viewPortHeight - y.
                viewPortX = 0;
                viewPortY = 0;
                viewPortWidth = getPosition(this, 3);
                viewPortHeight = getPosition(this, 4);
            }
            rect = MANAGER.getFloatArray(chartInfo, "viewSpace");
            if (rect != null) {
                viewSpaceX = rect[0];
                viewSpaceY = rect[1];
                viewSpaceWidth = rect[2];
                viewSpaceHeight = rect[3];
            } else {
                viewSpaceX = 0;
                viewSpaceY = 0;
                viewSpaceWidth = getPosition(this, 3);
                viewSpaceHeight = getPosition(this, 4);
            }
            animationEndAction = MANAGER.getDict(chartInfo, "onAnimationEnd");
            plotData = MANAGER.getArray(chartInfo, "plotData");
            customHorizontalLabels = MANAGER.getArray(chartInfo, "customHorizontalLabel");
            customVerticalLabels = MANAGER.getArray(chartInfo, "customVerticalLabel");
            MANAGER.getArray(chartInfo, "pieLabel");
            translateVerticalLabel = MANAGER.getPoint(chartInfo, "translateVerticalLabel");
            MANAGER.getPoint(chartInfo, "translateHorizontalLabel");
            drawBorder = MANAGER.getBool(chartInfo, "drawBorder", false);
            drawAxis = MANAGER.getBool(chartInfo, "drawAxis", false);
            MANAGER.getBool(chartInfo, "drawHorizontalGrid", false);
            MANAGER.getBool(chartInfo, "drawVerticalGrid", false);
            MANAGER.getBool(chartInfo, "drawHorizontalLabel", false);
            MANAGER.getBool(chartInfo, "drawVerticalLabel", false);
            // Progressive drawing is on by default. The countdown starts at the number of plot
            // points, and a chart without plotData keeps -1.
            animated = MANAGER.getBool(chartInfo, "animated", true);
            if (animated == false) {
                animationCountdown = -1;
            } else if (plotData != null) {
                animationCountdown = plotData.length;
            }
        }
        
        CGRect rect = this.getFrame();
        new XAbsLayout(this.context, (int)rect.size.width, (int)rect.size.height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawRect runs only when cachedBitmap is null. needDisplay and the needsDisplay and
        // setNewData commands clear it; any other redraw repaints the existing image. The bitmap
        // takes the view's current size, and Bitmap.createBitmap throws if that size is zero.
        if (cachedBitmap == null && chartInfo != null){
            CGRect rect = this.getFrame();
            // ARGB_8888 keeps an alpha channel, so the cached image can hold transparent areas
            // over whatever lies behind the view.
            cachedBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
            cachedCanvas = new Canvas(cachedBitmap);
            // drawRect paints into the offscreen canvas, and the result is drawn to the screen
            // immediately so the first frame is not empty. The else branch reuses the image on
            // later passes.
            drawRect(cachedCanvas);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        }else if (cachedBitmap != null){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(cachedBitmap, 0, 0, paint);
        }
    }
                
    /**
     * Paints layers from bottom to top: view port fill, border, axes, grid lines with numeric
     * labels, custom labels, and finally the line path. The shared paint carries its style, dash
     * effect and color from one grid block to the next, so reordering the blocks changes how later
     * lines look.
     */
    public void drawRect(Canvas canvas) {
        if(chartInfo != null){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            
            // The fill uses the view port pixel rectangle directly rather than calcRect, so it
            // covers the whole port whatever the data range.
            if(backgroundColor != null){
                XPath path = new XPath();
                path.moveTo(viewPortX, viewPortY);
                path.lineTo(viewPortX + viewPortWidth, viewPortY);
                path.lineTo(viewPortX + viewPortWidth, viewPortY + viewPortHeight);
                path.lineTo(viewPortX, viewPortY + viewPortHeight);
                path.close();

                paint.setColor(MANAGER.getColor(backgroundColor));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);

            }
                
            if(drawBorder){
                XPath path = new XPath();
                path.moveTo(viewPortX, viewPortY);
                path.lineTo(viewPortX + viewPortWidth, viewPortY);
                path.lineTo(viewPortX + viewPortWidth, viewPortY + viewPortHeight);
                path.lineTo(viewPortX, viewPortY + viewPortHeight);
                path.close();
                
                Paint paint1 = new Paint();
                paint1.setAntiAlias(true);
                paint1.setColor(MANAGER.getColor(borderColor));
                paint1.setStrokeWidth(2);
                paint1.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint1);
                
            }
                
            // Each axis passes through data 0 and spans the full view space on the other axis; if
            // 0 lies outside the range, the line falls outside the port. With view space y from
            // -10 and height 20, the x axis sits at mid-height.
            if(drawAxis){
                Paint paint1 = new Paint();
                paint1.setAntiAlias(true);
                paint1.setStrokeWidth(2);
                
                XPath path = new XPath();
                paint1.setStyle(Paint.Style.STROKE);
                paint1.setColor(MANAGER.getColor(axisColor));
                CGPoint p1 = calcPoint(viewSpaceX, 0);
                CGPoint p2 = calcPoint(viewSpaceX + viewSpaceWidth, 0);
                path.moveTo(p1);
                path.lineTo(p2);
                canvas.drawPath(path, paint1);
                
                XPath path1 = new XPath();
                p1 = calcPoint(0, viewSpaceY);
                p2 = calcPoint(0, viewSpaceY + viewSpaceHeight);
                path1.moveTo(p1);
                path1.lineTo(p2);
                canvas.drawPath(path1, paint1);
            }
            float pattern[] = {4.0f, 2.0f};
            // The label color is read as a float array from gridLabelColor and defaults to four
            // fixed components. Because the label blocks set it on the shared paint, the grid
            // lines stroked after them take the same color.
            float labelColorArray[] = MANAGER.getFloatArray(chartInfo, "gridLabelColor");
            if (labelColorArray == null) {
                labelColorArray = new float[4];
                labelColorArray[0] = 0.6f;
                labelColorArray[1] = 0.6f;
                labelColorArray[2] = 0.6f;
                labelColorArray[3] = 1.0f;
            }
            
            // The lines above zero start one gap up and stop before the top of the range; the
            // second loop walks down from 0 while v stays above viewSpaceY. With gap 10 and y from
            // -20 to 30, the first loop gives 10 and 20, and the second gives 0 and -10.
            if (horizontalGridGap > 0) {
                for (float v = horizontalGridGap; v < viewSpaceY + viewSpaceHeight; v += horizontalGridGap) {
                    if (customVerticalLabels == null) {
                        CGPoint p = calcPoint(viewSpaceX, v);
                        String label = String.format(verticalLabelFormat, v);
                        Rect rect = new Rect();
                        
                        Paint paint2 = new Paint();
                        paint2.setAntiAlias(true);
                        paint2.setTextSize(verticalLabelFontSize);
                        paint2.getTextBounds(label, 0, label.length(), rect);
                        // Text width is measured from the drawing origin to the right edge of the
                        // bounds (left plus width), so any leading side bearing is included.
                        int strWidth = rect.left + rect.width();
                        int strHeight = rect.height();
                        
                        CGSize strSize = new CGSize(sx(strWidth), sy(strHeight));
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        // Vertical labels end 2 units left of the grid line's left end and sit 5
                        // below it, then are shifted by translateVerticalLabel. drawLabel uses
                        // only this origin, as the start of the text baseline.
                        drawLabel(canvas, new CGRect(MANAGER.scaleX(p.x) - strSize.width - 2 + MANAGER.scaleX(translateVerticalLabel.x), MANAGER.scaleY(p.y + 5 + translateVerticalLabel.y), strSize.width, strSize.height), label, MANAGER.scaleX(verticalLabelFontSize), labelColorArray, verticalLabelAngle);
                    }
                    XPath path = new XPath();
                    // Grid lines are dashed, 3 on and 2 off with phase 1. The effect stays on
                    // paint for every later stroke in this method.
                    paint.setPathEffect(new DashPathEffect(new float[] {3, 2}, 1));
                    path.moveTo(calcPoint(viewSpaceX, v));
                    path.lineTo(calcPoint(viewSpaceX + viewSpaceWidth, v));
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                }
                for (float v = 0; v > viewSpaceY; v -= horizontalGridGap) {
                    if (customVerticalLabels == null) {
                        CGPoint p = calcPoint(viewSpaceX, v);
                        String label = String.format(verticalLabelFormat, v);
                        Rect rect = new Rect();
                        paint.setTextSize(verticalLabelFontSize);
                        paint.getTextBounds(label, 0, label.length(), rect);
                        int strWidth = rect.left + rect.width();
                        int strHeight = rect.height();
                        CGSize strSize = new CGSize(sx(strWidth), sy(strHeight));
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        drawLabel(canvas, new CGRect(MANAGER.scaleX(p.x) - strSize.width - sx(3) + MANAGER.scaleX(translateVerticalLabel.x), MANAGER.scaleY(p.y) + sy(5) + MANAGER.scaleY(translateVerticalLabel.y), strSize.width, strSize.height), label, MANAGER.scaleX(verticalLabelFontSize), labelColorArray, verticalLabelAngle);
                    }
                    // The label at 0 is still drawn, but its dashed line is skipped when the solid
                    // axis is drawn, so the axis is not overdrawn.
                    if (drawAxis == true && v == 0.0f) continue;
                    XPath path = new XPath();
                    paint.setPathEffect(new DashPathEffect(new float[] {3, 2}, 1));
                    path.moveTo(calcPoint(viewSpaceX, v));
                    path.lineTo(calcPoint(viewSpaceX + viewSpaceWidth, v));
                    canvas.drawPath(path, paint);
                }
            }
            
            // Vertical grid lines start at data x = 0 rather than one gap in, and a second loop
            // covers negative x while v stays above viewSpaceX. With gap 25 and x from 0 to 100,
            // lines fall at 0, 25, 50 and 75.
            if (verticalGridGap > 0) {
                for (float v = 0; v < viewSpaceX + viewSpaceWidth; v += verticalGridGap) {
                    if (customHorizontalLabels == null) {
                        String label = String.format(horizontalLabelFormat, v);
                        Rect rect = new Rect();
                        paint.setTextSize(horizontalLabelFontSize);
                        paint.getTextBounds(label, 0, label.length(), rect);
                        int strWidth = rect.left + rect.width();
                        int strHeight = rect.height();
                        CGSize strSize = new CGSize(sx(strWidth), sy(strHeight));
                        CGPoint p = calcPoint(v, viewSpaceY);
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        // Rotated horizontal labels hang below the axis. x moves right by half the
                        // text height times sin(angle); y moves down 3, plus fontSize*cos(angle),
                        // plus width*sin(angle). At 90 degrees sin is 1 and cos about 0, so the
                        // origin sits one text width below the axis and the upward-reading text
                        // ends near it.
                        drawLabel(canvas, new CGRect(MANAGER.scaleX(p.x) + strSize.height * (float) Math.sin(toRadians(horizontalLabelAngle)) / 2.0f, MANAGER.scaleY(3.0f + p.y) + MANAGER.scaleX(horizontalLabelFontSize) * (float) Math.cos(toRadians(horizontalLabelAngle)) + strSize.width * (float) Math.sin(toRadians(horizontalLabelAngle)), strSize.width, strSize.height), label, MANAGER.scaleX(horizontalLabelFontSize), labelColorArray, horizontalLabelAngle);
                    }
                    XPath path = new XPath();
                    paint.setPathEffect(new DashPathEffect(new float[] {3, 2}, 1));
                    path.moveTo(calcPoint(v, viewSpaceY));
                    path.lineTo(calcPoint(v, viewSpaceY + viewSpaceHeight));
                    canvas.drawPath(path, paint);
                }
                for (float v = 0; v > viewSpaceX; v -= verticalGridGap) {
                    Rect rect = new Rect();
                    if (customHorizontalLabels == null) {
                        String label = String.format(horizontalLabelFormat, v);
                        paint.setTextSize(horizontalLabelFontSize);
                        paint.getTextBounds(label, 0, label.length(), rect);
                        CGSize strSize = new CGSize(sx(rect.left + rect.width()), sx(rect.height()));
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        CGPoint p = calcPoint(v, viewSpaceY);
                        drawLabel(canvas,  new CGRect(MANAGER.scaleX(p.x) + strSize.height * (float) Math.sin(toRadians(horizontalLabelAngle)) / 2.0f, MANAGER.scaleY(3.0f + p.y) + MANAGER.scaleX(horizontalLabelFontSize) * (float) Math.cos(toRadians(horizontalLabelAngle)) + strSize.width * (float) Math.sin(toRadians(horizontalLabelAngle)), strSize.width, strSize.height), label, MANAGER.scaleX(horizontalLabelFontSize), labelColorArray, horizontalLabelAngle);
                    }
                    if (drawAxis == true && v == 0.0f) continue;
                    XPath path = new XPath();
                    new CGSize(rect.width(), rect.height());
                    paint.setColor(MANAGER.getColor(labelColorArray));
                    path.moveTo(calcPoint(v, viewSpaceY));
                    path.lineTo(calcPoint(v, viewSpaceY + viewSpaceHeight));
                    canvas.drawPath(path, paint);
                }
            }

            // Entries are split on commas: "12.5,High,x" gives value 12.5 and label "High",
            // anything after the second field is ignored, and entries with no comma are skipped.
            // The value is a data y coordinate, placed at the left edge of the view space.
            if (customVerticalLabels != null) {
                for (int i = 0; i < customVerticalLabels.length; i++) {
                    String r = (String) customVerticalLabels[i];
                    String[] rs = r.split(",");
                    if (rs.length >= 2) {
                        float v = MANAGER.parseFloat(rs[0]);
                        CGPoint p = calcPoint(this.viewSpaceX, v);
                        String label = rs[1];
                        Rect rect = new Rect();
                        paint.setTextSize(verticalLabelFontSize);
                        paint.getTextBounds(label, 0, label.length(), rect);
                        int strWidth = rect.left + rect.width();
                        int strHeight = rect.height();
                        CGSize strSize = new CGSize(sx(strWidth), sy(strHeight));
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        drawLabel(canvas, new CGRect(MANAGER.scaleX(p.x) - strSize.width - sx(3) + MANAGER.scaleX(translateVerticalLabel.x), MANAGER.scaleY(p.y) + 5 + MANAGER.scaleY(translateVerticalLabel.y), strSize.width, strSize.height), label, MANAGER.scaleX(verticalLabelFontSize), labelColorArray, verticalLabelAngle);
                    }
                }
            }
            
            // Horizontal custom labels use the same "value,text" form, with the value as a data x
            // on the bottom edge. Each raw entry is logged before parsing.
            if (customHorizontalLabels != null) {
                for (int i = 0; i < customHorizontalLabels.length; i++) {
                    String r = (String) customHorizontalLabels[i];
                    MANAGER.log("LABEL:" + r);
                    String[] rs = r.split(",");
                    if (rs.length >= 2) {
                        float v = MANAGER.parseFloat(rs[0]);
                        CGPoint p = calcPoint(v, viewSpaceY);
                        String label = rs[1];
                        Rect rect = new Rect();
                        paint.setTextSize(horizontalLabelFontSize);
                        paint.getTextBounds(label, 0, label.length(), rect);
                        int strWidth = rect.left + rect.width();
                        int strHeight = rect.height();
                        CGSize strSize = new CGSize(sx(strWidth), sy(strHeight));
                        paint.setColor(MANAGER.getColor(labelColorArray));
                        CGRect labelRect = null;
                        // At angle 0, the label is centred under its position (x minus half the
                        // width) and drops by the font size. Any other angle uses the same offsets
                        // as the automatic horizontal labels.
                        if (horizontalLabelAngle != 0.0f)
                            labelRect = new CGRect(MANAGER.scaleX(p.x) + strSize.height * (float) Math.sin(toRadians(horizontalLabelAngle)) / 2.0f, MANAGER.scaleY(3.0f + p.y) + MANAGER.scaleX(horizontalLabelFontSize) * (float) Math.cos(toRadians(horizontalLabelAngle)) + strSize.width * (float) Math.sin(toRadians(horizontalLabelAngle)), strSize.width, strSize.height);
                        else
                            labelRect = new CGRect(MANAGER.scaleX(p.x) - strSize.width / 2.0f, MANAGER.scaleY(3.0f + p.y) + MANAGER.scaleX(horizontalLabelFontSize) * (float) Math.cos(toRadians(horizontalLabelAngle)) + strSize.width * (float) Math.sin(toRadians(horizontalLabelAngle)), strSize.width, strSize.height);
                        drawLabel(canvas, labelRect, label, MANAGER.scaleX(horizontalLabelFontSize), labelColorArray, horizontalLabelAngle);
                    }
                }
            }
                
            // Only chartType 0 paints data in this method; other types get the background, grid
            // and labels here and nothing more.
            if(chartType == 0){
                if (plotData != null && MANAGER.isKindOfClass(plotData, "Ljava")){
                    XPath path = new XPath();

                    Paint paint1 = new Paint();
                    paint1.setAntiAlias(true);
                    paint1.setStrokeWidth(pathThickness);
                    paint1.setStyle(Paint.Style.STROKE);
                    paint1.setColor(MANAGER.getColor(pathColor));
                    // With direction "horizontal", every point string is read as y,x instead of
                    // x,y.
                    String direction = MANAGER.getStr(chartInfo, "direction");
                    // The path starts at the first entry, so an empty plotData that reaches this
                    // line throws ArrayIndexOutOfBoundsException.
                    path.moveTo(calcPointWithDirection(plotData[0], direction));
                    for(int i=1;i<plotData.length;i++){
                        path.lineTo(calcPointWithDirection(plotData[i], direction));
                        // While animating, the loop stops after index plotData.length - countdown,
                        // and repeatRefresh schedules the next frame. With 5 points and countdown
                        // 5, frames show points 0-1, 0-1, 0-2, 0-3 and 0-4. A final 0-4 frame
                        // follows with countdown 0, in which the loop never breaks and no further
                        // refresh is scheduled.
                        if (animationCountdown >= 0) {
                           if (i >= plotData.length - animationCountdown) {
                              repeatRefresh(null);
                              break;
                           }
                        }
                    }
                    canvas.drawPath(path, paint1);
                }
            }
        }
    }

    /**
     * Converts a horizontal data length to pixels without any offset: with view space width 100
     * and view port width 200, 10 becomes 20. Pie radii use it, so they follow the x scale even
     * when y is scaled differently.
     */
    public float calcLength(float x){
        return (x * viewPortWidth / viewSpaceWidth);
    }

    /**
     * Registers the child's name, then places the child only when prop has a "pos" rectangle,
     * mapped from data space by calcRect and then scaled. Without "pos", the id counter still
     * advances but the child is not added. With flag false, children go to insertIndex, which
     * advances so successive children keep their order.
     */
    @Override
    public void addView(View child, Hashtable prop, boolean flag) {
        Integer idx = new Integer(viewIdCounter);

        String viewName = (String)prop.get("name");
        if(viewName != null) viewIds.put(viewName, idx);

        viewIdCounter++;

        CGRect frame  = MANAGER.getCGRect(prop,"pos");
        if (frame != null){
            MANAGER.setFrame(child, MANAGER.scaleRect(calcRect(frame)));
            if(flag == false){
                addView(child, insertIndex++);
            }else
                addView(child);
        }
    }
    
    /**
     * With properties, the child is placed by its data-space "pos" inside the given layer, and it
     * is not added if "pos" is missing. With null properties, it is stretched over the layer from
     * origin 0,0.
     */
    public void addSubviewAt(View child, Hashtable prop, XAbsLayout layer) {
        if (prop != null) {
            CGRect frame  = MANAGER.getCGRect(prop,"pos");
            if (frame != null){
                MANAGER.setFrame(child, MANAGER.scaleRect(calcRect(frame)));
                layer.addView(child);
            }
        } else {
           CGRect frame = MANAGER.getFrame(layer);
           frame.origin.x = 0;
           frame.origin.y = 0; 
           frame.size.width = MANAGER.scaleX(frame.size.width);
           frame.size.height = MANAGER.scaleY(frame.size.height);
           MANAGER.setFrame(child, frame);
           layer.addView(child);
        }
    }

    /**
     * Accepts an "x,y" string, a dictionary holding such a string under "point", or a CGPoint. Any
     * other type, or a dictionary without "point", yields pixel point 0,0 without mapping. A
     * string without a comma throws ArrayIndexOutOfBoundsException on the second field.
     */
    public CGPoint calcPoint(Object obj){
        String r = null;
        if (MANAGER.isKindOfClass(obj, "String")) {
            r = (String) obj;
        } else if (MANAGER.isKindOfClass(obj, "Hashtable")) {
            Hashtable table = (Hashtable) obj;
            r = (String) table.get("point");
        } else if (MANAGER.isKindOfClass(obj, "CGPoint")) {
           CGPoint p = (CGPoint) obj;
           return calcPoint(p.x, p.y);
       }
       // Repeats the calcPoint(float, float) formula inline; if the mapping changes, both copies
       // must change together.
       if (r != null) {
          String sp[] = r.split(",");
          float x = MANAGER.parseFloat(sp[0]);
          float y = MANAGER.parseFloat(sp[1]);
         
          float yy = (y - viewSpaceY) * viewPortHeight / viewSpaceHeight;
          float ry = viewPortHeight - yy + viewPortY;
          float rx = (x - viewSpaceX) * viewPortWidth / viewSpaceWidth + viewPortX;
          return new CGPoint(rx, ry);
       }
       return new CGPoint(0, 0);
    }
    
    /**
     * Directions other than "horizontal", including null, defer to calcPoint. In "horizontal"
     * mode, "3,7" becomes x = 7, y = 3 before mapping, and a CGPoint argument is not converted, so
     * it returns 0,0.
     */
    public CGPoint calcPointWithDirection(Object obj, String direction){
       if (direction == null || !direction.equals("horizontal"))
          return calcPoint(obj);

       String args = null;
       if (MANAGER.isKindOfClass(obj, "String")) {
          args = (String) obj;
       } else if (MANAGER.isKindOfClass(obj, "Hashtable")) {
          Hashtable table = (Hashtable) obj;
          args = (String) table.get("point");
       }
       if (args != null) {
          String sp[] = args.split(",");
          float y = MANAGER.parseFloat(sp[0]);
          float x = MANAGER.parseFloat(sp[1]);

          float yy = (y - viewSpaceY) * viewPortHeight / viewSpaceHeight;
          float ry = viewPortHeight - yy + viewPortY;
          float rx = (x - viewSpaceX) * viewPortWidth / viewSpaceWidth + viewPortX;
          return new CGPoint(rx, ry);
       }
       return new CGPoint(0, 0);
    }

    /**
     * Horizontal mode swaps the spans: the data height scales by the x ratio and the data width by
     * the y ratio, while the origin maps normally. direction must be non-null, since equals is
     * called on it.
     */
    public CGRect calcRectWithDirection(CGRect p, String direction) {
        if (direction.equals("horizontal")) {
          CGPoint gp = this.calcPoint(p.origin.x, p.origin.y);
          float x = p.size.height * this.viewPortWidth / this.viewSpaceWidth;
          float y = p.size.width * this.viewPortHeight / this.viewSpaceHeight;
          if (y < 0) y = -y;
          else {
             gp.y -= y;
          }
          if (x < 0) {
             x = -x;
             gp.x -= x;
          }
          return new CGRect(gp.x, gp.y, x, y);
        }
        return calcRect(p);
    }
    
    /**
     * Array form of calcRect: four floats x, y, width and height, converted through CGRect and
     * back.
     */
    public float[] calcRect(float[] p){
        return this.calcRect(new CGRect(p)).toArray();
    }
    
    /**
     * The data origin is the rectangle's bottom-left corner; because y is flipped, the pixel top
     * is the mapped origin minus the height. With view space 0,0,100,50 and port 10,20,200,100,
     * data 10,10,20,10 maps to origin 30,100 and size 40,20 with top 80, giving 30,80,40,20.
     */
    public CGRect calcRect(CGRect p){
        if(p != null){
            CGPoint gp = this.calcPoint(p.origin.x, p.origin.y);
            float x = p.size.width * this.viewPortWidth / this.viewSpaceWidth;
            float y = p.size.height * this.viewPortHeight / this.viewSpaceHeight;
            // A negative height already extends downward from the origin, so only its sign is
            // dropped; a negative width moves the origin left by that amount. Either way, the
            // result has a non-negative size.
            if (y < 0) y = -y;
            else {
                gp.y -= y;
            }
            if (x < 0) {
                x = -x;
                gp.x -= x;
            }
            return new CGRect(gp.x, gp.y, x, y);
        }
        return null;
    }
       
    /**
     * Returns the data height that spans as many pixels as the given data width. For view space
     * 100 by 50 in a 200 by 200 port, width 10 is 20 pixels, and 20 pixels vertically is 5 data
     * units.
     */
    public float sameHeight(float width){
        return width * viewPortWidth / viewSpaceWidth * viewSpaceHeight / viewPortHeight;
    }

    /**
     * Rotates counterclockwise by 90 minus angle degrees, so for a point on the x axis, angle 0
     * points along +y and 90 along +x: (10,0) at 0 becomes (0,10), and at 90 it stays about
     * (10,0). In drawGrid, this makes axis 0 point straight up.
     */
    public CGPoint calcRotate(CGPoint p, float angle){
        CGPoint r = new CGPoint();
        r.x = p.x * (float)Math.sin(toRadians(angle)) - p.y * (float)Math.cos(toRadians(angle));
        r.y = p.x * (float)Math.cos(toRadians(angle)) + p.y * (float)Math.sin(toRadians(angle));
        return r;
    }
    
    /**
     * The result stays in data space around center 0,0; rotatePoint maps the same point to pixels.
     */
    public CGPoint rotateRealPoint(float r, float angle){
        CGPoint p = new CGPoint();
        p.x = r;
        p.y = 0;
        return calcRotate(p, angle);
    }
    
    public CGPoint rotatePoint(float r, float angle){
        CGPoint p = new CGPoint();
        p.x = r;
        p.y = 0;
        p = calcRotate(p, angle);
        return calcCGPoint(p);
    }

    /**
     * Adds the center in data space after rotating and returns data coordinates; the rotatePoint
     * overload with a center maps the sum to pixels instead.
     */
    public CGPoint rotateRealPoint(float r, float angle, CGPoint center){
        CGPoint p = new CGPoint();
        p.x = r;
        p.y = 0;
        p = calcRotate(p, angle);
        p.x += center.x;
        p.y += center.y;
        return p;
    }

    /**
     * Computes the bounding box of a rectangle of the given size, anchored at 0,0, after
     * calcRotate. Corner 0,0 needs no rotation, and the extremes start at 0 so that they include
     * it. A 10 by 4 size at angle 0 maps the other corners to (-4,0), (-4,10) and (0,10), giving
     * box -4,0,4,10; at 90 the rectangle is unchanged.
     */
    public CGRect calcBound(CGSize size, float angle){
        CGPoint t0 = new CGPoint(0, 0);
        CGPoint t1 = new CGPoint(0, size.height);
        CGPoint t2 = new CGPoint(size.width, size.height);
        CGPoint t3 = new CGPoint(size.width, 0);
        
        t1 = calcRotate(t1, angle);
        t2 = calcRotate(t2, angle);
        t3 = calcRotate(t3, angle);
        
        float max_x = 0, min_x = 0;
        float max_y = 0, min_y = 0;
        if(t0.x > max_x) max_x = t0.x;
        if(t1.x > max_x) max_x = t1.x;
        if(t3.x > max_x) max_x = t3.x;
        if(t2.x > max_x) max_x = t2.x;
        

        if(t0.x < min_x) min_x = t0.x;
        if(t1.x < min_x) min_x = t1.x;
        if(t3.x < min_x) min_x = t3.x;
        if(t2.x < min_x) min_x = t2.x;
        
        
        if(t0.y > max_y) max_y = t0.y;
        if(t1.y > max_y) max_y = t1.y;
        if(t3.y > max_y) max_y = t3.y;
        if(t2.y > max_y) max_y = t2.y;
        

        if(t0.y < min_y) min_y = t0.y;
        if(t1.y < min_y) min_y = t1.y;
        if(t3.y < min_y) min_y = t3.y;
        if(t2.y < min_y) min_y = t2.y;
        
        return new CGRect(min_x, min_y, max_x - min_x, max_y - min_y);
    }
    
    /**
     * Offsets the rotated vector by a data-space center before mapping. drawGrid uses it to place
     * the ends of tick marks perpendicular to an axis.
     */
    public CGPoint rotatePoint(float r, float angle, CGPoint center){
        CGPoint p = new CGPoint();
        p.x = r;
        p.y = 0;
        p = calcRotate(p, angle);

        return calcCGPoint(new CGPoint(p.x + center.x, p.y + center.y));
    }
    
    /**
     * Draws text with its baseline starting at bound's origin, rotating the canvas by -angle
     * around that point and then back; bound's width and height are not used. Canvas rotation is
     * clockwise for positive degrees, so a positive angle turns the text counterclockwise.
     */
    private static void drawLabel(Canvas canvas, CGRect bound, String label, float fontSize, float[] textColor, float angle){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MANAGER.getColor(textColor));
        paint.setTextSize(fontSize);
        
        Rect rect = new Rect();
        
        if(angle != 0){
            canvas.rotate(-angle, bound.origin.x, bound.origin.y);
        }

        canvas.drawText(label, bound.origin.x, bound.origin.y, paint);
        if(angle != 0){
            canvas.rotate(angle, bound.origin.x, bound.origin.y);
        }
    }

    // builds the drawing commands of the net chart grid:
    // border, axes, tick marks or circles
    public Object[]
    drawGrid(Hashtable parameters)
    {
       // Collects a flat list in which each command name is followed by its argument, when it
       // takes one. drawNetItemLayout hands the array to an XShape through setPath, so the names
       // and their order matter.
       Vector commands = new Vector();
       // Reads the border color from chartInfo again, into a local that shadows the field of the
       // same name.
       String borderColor =  MANAGER.getStr(chartInfo,"borderColor","0,0,0,1");
       String borderThick =  MANAGER.getStr(chartInfo,"borderThick","1");
       String gridPathThick = MANAGER.getStr(chartInfo, "gridPathThick", "0.5");
       String axThick = MANAGER.getStr(chartInfo,"axThick","1");
       CGPoint s,e;

       commands.add("strokeColor");
       commands.add(borderColor);
       commands.add("pathThick");
       commands.add(borderThick);
       // draw the border
       commands.add("moveTo");
       // The border corners are view port pixels, written directly without calcPoint.
       s = new CGPoint(this.viewPortX, this.viewPortY);
       commands.add(s.toString());
       commands.add("lineTo");
       s = new CGPoint(this.viewPortX + this.viewPortWidth, 
                       this.viewPortY);
       commands.add(s.toString());
       commands.add("addLine");
       s = new CGPoint(this.viewPortX + this.viewPortWidth, 
                       this.viewPortY + this.viewPortHeight);
       commands.add(s.toString());
       commands.add("addLine");
       s = new CGPoint(this.viewPortX, this.viewPortY + this.viewPortHeight);
       commands.add(s.toString());

       commands.add("closePath");
       commands.add("strokePath");
       // net Chart
       // get the axes and the center
       float dx = Math.max(Math.abs(viewSpaceX),viewSpaceWidth/2);
       // Computes the net's radius: on each axis, the larger of the absolute minimum and half the
       // span, with y reduced to 90%; then the smaller of the two. View space -100,-100,200,200
       // gives dx 100, dy 90 and ar 90.
       float dy = (float) (Math.max(Math.abs(viewSpaceY),viewSpaceHeight/2) * 0.9);
       float ar = Math.min(dx, dy);
       CGPoint rad0, tp0;
       CGRect circle;
       int n_samples = plotData.length;
       // plotData must be non-empty. 360 / n_samples is integer division, so 0 samples throws
       // ArithmeticException and 7 samples give 51 degrees per axis.
       float dA = 360/n_samples;
       // A circleGridGap of 0 disables both tick marks and circles. drawCircleGrid "NO" selects
       // tick marks on each axis, the default "YES" selects circles, and any other value draws
       // neither.
       float gridGapF = MANAGER.getReal(chartInfo, "circleGridGap", 0.0f);
       String isCircle = MANAGER.getStr(chartInfo, "drawCircleGrid", "YES");
       // draw the axes
       for (int i = n_samples - 1; i >= 0; --i) {
          // Each axis runs from radius ar at angle dA*i to the center, which rotateRealPoint
          // returns as 0,0 for radius 0; both ends are then mapped to pixels.
          rad0 = rotateRealPoint(ar ,dA * i);
          tp0 = rotateRealPoint(0,dA * i);
          
          s = calcCGPoint(rad0);
          e = calcCGPoint(tp0);
          commands.add("moveTo");
          commands.add(String.format("%f,%f", s.x, s.y));
          commands.add("lineTo");
          commands.add(String.format("%f,%f", e.x, e.y));
          // Thickness and color come after the segment but before its strokePath, so each axis is
          // stroked with axThick and axColor.
          commands.add("pathThick");
          commands.add(axThick);
          commands.add("pathColor");
          commands.add(MANAGER.getStr(chartInfo,"axColor","0,0,0,1"));
          commands.add("strokePath");
          //draw mark
          if(gridGapF > 0){
              // Ticks sit at every whole gap along the axis: ar 90 with gap 20 gives marks at 20,
              // 40, 60 and 80. Their segments are stroked not here but by the final strokePath
              // after the loops.
              for(int j = 1; j <= Math.floor(ar / gridGapF); j ++){
                  if (isCircle != null && isCircle.equals("NO")){
                  tp0 = rotateRealPoint(gridGapF * j, dA * i);
                  // Half-length of a tick is 2.5% of the radius (2.25 for ar 90), measured both
                  // ways perpendicular to the axis from the tick's point.
                  float markerLen = (float) (ar * 0.025);
          
                  CGPoint temp = rotatePoint(markerLen, (dA*i) + 90, new CGPoint(tp0.x, tp0.y));
                  CGPoint temp1 = rotatePoint(markerLen, (dA*i) + 270, new CGPoint(tp0.x, tp0.y));
                  
                  commands.add("moveTo");
                  commands.add(String.format("%f,%f", temp.x, temp.y));
                  commands.add("lineTo");
                  commands.add(String.format("%f,%f", temp1.x, temp1.y));
                  }
              }
          }
    
       }
       

       if (gridGapF > 0) {
          if (isCircle == null || isCircle.equals("YES")) {
             for(int i = 1; i <= Math.floor(ar/gridGapF); i++){
                // Draws concentric circles around data 0,0 with radius i*gap, mapped through
                // calcRect; unequal x and y scales turn them into ellipses. Gap 20 and i = 2 give
                // data rectangle -40,-40,80,80.
                circle = calcRect(new CGRect(-i*gridGapF,-i*gridGapF,2*i*gridGapF,2*i*gridGapF));
                commands.add("addEllipse");
                commands.add(String.format("%f,%f,%f,%f", circle.origin.x, circle.origin.y, circle.size.width, circle.size.height));
            }
          }
       }

       // end net Chart
       commands.add("pathThick");
       // The closing stroke uses gridPathThick and axColor and covers the ticks or ellipses queued
       // since the last axis stroke.
       commands.add(gridPathThick);
       commands.add("pathColor");
       commands.add(MANAGER.getStr(chartInfo,"axColor","0,0,0,1"));
       commands.add("strokePath");

       return commands.toArray();
    }

    public void removeAllLayer() {
    }

    /**
     * Detaches every View stored in layerViews from its parent, which must be an XAbsLayout
     * (layers belong to this chart, items to layers), then drops all entries, including paths that
     * have no parent. A later DisplayObject call creates fresh layers.
     */
    public void removeAllObjects() {
        if (layerViews != null) {
            Enumeration keys = layerViews.keys();
            while (keys.hasMoreElements()) {
                String layerId = (String) keys.nextElement();
                Object action = layerViews.get(layerId);
                if (MANAGER.isKindOfClass(action, "View")) {
                    XAbsLayout layer = (XAbsLayout) ((View)action).getParent();
                    layer.removeView((View)action);
                }
            }
            layerViews.clear();
        }
    }
    
    /**
     * The starting frame comes from the child's RelativeLayout params, unscaled back to layout
     * units. Params of another type throw ClassCastException, and null params leave it at 0,0,0,0.
     */
    @Override
    public void animateView(View view, Hashtable views, Hashtable effect, PROTO parent, Animation.AnimationListener listener){
        float frame0[] = new float[4];
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
        if (lp != null) {
            frame0[0] = MANAGER.unscaleX(lp.leftMargin);
            frame0[1] = MANAGER.unscaleY(lp.topMargin);
            frame0[2] = MANAGER.unscaleX(lp.width);
            frame0[3] = MANAGER.unscaleY(lp.height);
        }

       // Positions in effect are view-space arrays mapped through calcRect. Without a startPos
       // result the animation starts from the current layout params, unscaled. duration and delay
       // are seconds, converted to milliseconds; a missing duration becomes 0.01 s, i.e. 10 ms.
       if (effect != null) {
          Double duration = MANAGER.getDouble(effect, "duration");
          Double delay = MANAGER.getDouble(effect, "delay");
          if (duration == null) duration = new Double(0.01);
          if (delay == null) delay = new Double(0.0);
          float frame[] = calcRect(MANAGER.getFloatArray(effect, "endPos"));
          float frame1[] = calcRect(MANAGER.getFloatArray(effect, "startPos"));
          if (frame1 == null) frame1 = frame0;
          // bringToFront raises the child within this layout; sendToBack re-inserts it at index 0
          // with its current params.
          String changeDepth = (String)effect.get("changeDepth");
          if (changeDepth != null) {
             if (changeDepth.equals("bringToFront")) {
                this.bringChildToFront(view);
             } else if (changeDepth.equals("sendToBack")) {
                this.removeView(view);
                this.addView(view, 0, lp);
             } 
          }
          // insertAbove and insertBelow name a sibling in views, either a View or a PROTO whose
          // view is used.
          String insertAbove = (String)effect.get("insertAbove");
          String insertBelow = (String)effect.get("insertBelow");
          if (insertAbove != null) {
             Object item = views.get(insertAbove);
             if (MANAGER.isKindOfClass(item, "View")) {
                 View obj = (View)item;
                 // The index is read before the child is removed. A sibling that is not a child of
                 // this layout gives -1, so the child lands at index 0.
                 int index = this.indexOfChild(obj);
                 lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
                 this.removeView(view);
                 this.addView(view, index + 1, lp);
             } else if (MANAGER.isKindOfClass(item, "PROTO")) {
                 PROTO p = (PROTO) item;
                 View obj = (View) p.view;
                 int index = this.indexOfChild(obj);
                 lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
                 this.removeView(view);
                 this.addView(view, index + 1, lp);
             }
          }
          if (insertBelow != null) {
             Object item = views.get(insertBelow);
             if (MANAGER.isKindOfClass(item, "View")) {
                 View obj = (View)item;
                 int index = this.indexOfChild(obj);
                 // An index of 0 or less is raised to 1, so inserting below the first child, or
                 // below a sibling not in this layout, puts the child at index 0.
                 if (index <= 0) index = 1;
                 lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
                 this.removeView(view);
                 this.addView(view, index-1, lp);
             } else if (MANAGER.isKindOfClass(item, "PROTO")) {
                 PROTO p = (PROTO) item;
                 View obj = (View) p.view;
                 int index = this.indexOfChild(obj);
                 if (index <= 0) index = 1;
                 lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
                 this.removeView(view);
                 this.addView(view, index-1, lp);
             }
          }
          // hidden "YES" and "NO" toggle visibility, and "REMOVE" detaches the child from this
          // layout; any other value leaves it alone.
          String hidden = (String)MANAGER.getProp(effect,"hidden");
          if (hidden != null && hidden.equals("YES")){
             view.setVisibility(View.INVISIBLE);
          } else if (hidden != null && hidden.equals("NO")) {
             view.setVisibility(View.VISIBLE);
          } else if (hidden != null && hidden.equals("REMOVE")) {
             this.removeView(view);
          }
          if (frame != null) {
             if (duration != null) {
                Animation.AnimationListener ll = null;
                // An end listener is built only when the effect has onAnimationEnd or the caller
                // passed a listener. It runs the action first, then the caller's listener, and
                // discards exceptions from both.
                final Hashtable action =(Hashtable) effect.get("onAnimationEnd");
                if (action != null || listener != null) {
                    ll = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            if (action != null) parent.doAction(XChartBase.this.context, action);
                            if (listener != null) listener.onAnimationEnd(animation);
                        } catch(Exception e) {}
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    };
                }

                // Converts seconds to milliseconds here: duration 0.5 and delay 0.2 pass 500 and
                // 200, together with the mapped start and end frames.
                startAnimationPlus(effect, view, duration.floatValue() * 1000.0f,  frame1, frame, delay.floatValue() * 1000.0f, parent, ll);
             } else {
                moveView(view, frame);
             }
          }
       }
    }

   /**
    * Updates the items DisplayObject already created for plot entry n instead of creating new
    * ones. For each spec index it needs the "layer_%d" layer, then either restyles and re-animates
    * the stored view or extends that spec's path. Specs whose layer is missing are skipped.
    */
   public void ReplaceObject(Object[] plotSpec, Hashtable parameters, 
                             int n, float itemDelay) throws Exception
   {
      if (plotSpec != null) {
         int lastIndex = plotSpec.length; 
         for (int index = 0; index < lastIndex; ++index) {
            XAbsLayout layer = (XAbsLayout) layerViews.get(String.format("layer_%d", index));
            if (layer == null) continue;
            Object spec = plotSpec[index];
            String direction = MANAGER.getStr(chartInfo, "direction");
            if (MANAGER.isKindOfClass(spec, "Hashtable")) {
               Hashtable ht = (Hashtable)spec;
               // Resolves variables in the spec against the entry's data, such as its "point",
               // before any key is read.
               ht = (Hashtable)proto.applyAllVariables(ht, parameters);
               String type = MANAGER.getStr(ht, "type");
               // Import specs load another plist. Its optional extra.parameter dictionary is first
               // resolved against the entry data and then applied to the loaded spec, which
               // replaces the current spec along with its type.
               if (type != null && type.equals("import")) {
                   String filename = MANAGER.getStr(ht, "plist");
                   Hashtable extra = MANAGER.getDict(ht, "extra");
                   Hashtable param = null;
                   if (extra != null) {
                       param = MANAGER.getDict(extra, "parameter");
                   }
                   Hashtable ht1 = MANAGER.loadPlist(filename, true);
                   if (param != null) {
                   param = (Hashtable) proto.applyAllVariables(param, parameters);
                       ht1 = (Hashtable)proto.applyAllVariables(ht1, param);
                   }
                   ht = new Hashtable(ht1);
                   type = MANAGER.getStr(ht, "type");
               }
               String bind = MANAGER.getStr(ht, "bind");
               String defaultV = MANAGER.getStr(ht, "default");
               if (bind == null) bind = MANAGER.getStr(ht, "field");
               if (defaultV != null && bind != null && bind.length() == 0) {
                   bind = defaultV;
               } else if (bind != null && bind.indexOf("@") > 0) {
                   bind = defaultV;
               }

               // Views are keyed by entry and spec index, matching the "item_%d_%d" keys
               // DisplayObject writes for buttons, labels, images, shapes and arcs.
               Object obj1 = layerViews.get(String.format("item_%d_%d",n,index));
               // just changing contents
               if (obj1 != null && MANAGER.isKindOfClass(obj1, "View")) {
                   View obj = null;
                   obj = (View)obj1;
                   View obj0 = (View) layerViews.get(String.format("item_%d_%d",n, index));
                   if (MANAGER.isKindOfClass(obj0, "TextView")) {
                       changeLabel(ht,(TextView) obj0);
                   }

                   // showEffect is the animation description; a fresh dictionary is used when the
                   // spec has none.
                   Hashtable prop = MANAGER.getDict(ht, "showEffect");
                   if (prop == null)
                       prop = new Hashtable();

                   // after carries the item's start delay as a string, for example "150.0" for
                   // entry 3 with the default interval.
                   prop.put("after", "" + itemDelay);
                   if (obj != null) {
                       // A spec duration of 0 or more is written into showEffect. Otherwise
                       // showEffect keeps its own duration, and 0.3 is only a local fallback.
                       // Example: duration 1.5 stores "1.5".
                       float duration = MANAGER.getReal(ht, "duration", -1.0f);
                       String effect = MANAGER.getStr(ht, "effect");
                       // calcPoint(Object) never returns null, so the start and end centers are
                       // always written, in pixels.
                       CGPoint ep = calcPoint(MANAGER.getPoint(ht, "center"));
                       if (duration < 0 && prop != null)
                           duration = MANAGER.getReal(prop, "duration", 0.3);
                       else {
                           prop.put("duration", duration + "");
                       }
                       CGRect r;
                       // Replaces a data-space endPos in showEffect with its pixel rectangle
                       // string before animating.
                       if (prop.get("endPos") != null && (r = MANAGER.getCGRect(prop, "endPos")) != null) {
                            prop.put("endPos", calcRect(r).toString());
                       }
                       if (ep != null)
                           prop.put("startCenter", ep.toString());
                       if (ep != null)
                           prop.put("endCenter", ep.toString());
                       // The animation starts from the view's current frame.
                       CGRect frame = MANAGER.getFrame(obj);
                       prop.put("startPos", frame.toString());

                       layer.animateView(obj, this.layerViews, prop, this.proto, null);
                   } else {
                       float[] frame;
                       if (obj != null && (frame = MANAGER.getFloatArray(ht, "frame")) != null) {
                           CGRect pos = calcRect(new CGRect(frame));
                           MANAGER.setFrame(obj, pos);
                       } 
                   }
        
               } else {
                   // have to animate object
                   XPath pathItem = (XPath) layerViews.get(String.format("item_%d",index));
                   // Path state is shared by spec index, not by entry: entry 0 starts a new
                   // polyline, and each later entry appends its point to the same XPath.
                   XShape layer1 = (XShape) layerViews.get(String.format("itemlayer_%d",index));
                   if(n==0){ 
                        // move to start value for animation
                        int pathColor = MANAGER.getColor(ht,"pathColor", MANAGER.getColor(this.pathColor));
                        MANAGER.getColor(ht,"fillColor", MANAGER.getColor(this.fillColor));
                        int pathThick = (int) MANAGER.getReal(ht, "pathThick", pathThickness);
                        XPath path = new XPath();
                        path.moveTo(calcCGPoint(MANAGER.getPoint(ht,"point")));
                        XShape displayLayer = new XShape(this.context);
                        displayLayer.path = path;
                        displayLayer.strokeColor = pathColor;
                        displayLayer.lineWidth = pathThick;
                        displayLayer.fillColor = -1;
                        this.addSubviewAt(displayLayer, null, layer);
                        layerViews.put(String.format("itemlayer_%d", index), displayLayer);
                        layerViews.put(String.format("item_%d", index), path);
                    } else {
                        // From entry 1 on, the stored path gets a line to this entry's mapped
                        // point. Only the last entry closes the path when closepath is "YES",
                        // applies pathDuration when smoothdrawing is "YES", and hands the path to
                        // the shape for redrawing.
                        String smoothDrawing = MANAGER.getStr(ht, "smoothdrawing");
                        pathItem.lineTo(calcCGPoint(MANAGER.getPoint(ht,"point")));
                        if (n >= this.plotData.length - 1) {
                          String closePath = MANAGER.getStr(ht, "closepath");
                          float duration = MANAGER.getReal(ht, "pathDuration", 1.0f);
                          if (closePath != null && closePath.equals("YES")) {
                           layer1.closePath();
                            }
                          if (smoothDrawing != null && smoothDrawing.equals("YES")) {
                             layer1.setDuration(duration);
                          }
                          layer1.setPath(pathItem);
                          layer1.setNeedsDisplay();
                      }
                   }
               }
            }
        }
      }
   }
   
   /**
    * Runs an action through the prototype and discards any exception.
    */
   public void processAction(Hashtable action){
        try {
           proto.performAction(this.context, action);
        }catch(Exception e) {
        }
   }
   
   /**
    * Restyles an existing label from the entry's spec, using the prototype's variables.
    */
   public void changeLabel(Hashtable plotData, TextView label) {
       proto.applyLabelStyle(label, plotData, proto.variables);
   }

   // to draw primitive items in the plot object
   public void DisplayObject(Object[] plotSpec, 
                             Hashtable parameters, 
                             int n, 
                             float itemDelay) throws Exception
   {
      // Creates the views for plot entry n, one per spec in plotSpec, each in the layer for its
      // spec index, so later specs stack above earlier ones. The entry's data in parameters
      // resolves the spec's variables, and each created item is registered in layerViews for
      // ReplaceObject and removeAllObjects.
      CGRect frame = this.getFrame();
      frame.size.width = this.getWidth();
      frame.size.height = this.getHeight();

      if (plotSpec != null) {
        int lastIndex = plotSpec.length; 
         for (int index = 0; index < lastIndex;  ++index) {
            Object spec = plotSpec[index];
            if(MANAGER.isKindOfClass(spec, "Hashtable")){
               // One full-size layer per spec index is created on first use and reused by every
               // later entry. It is added after any border layer, so items draw on top of the net
               // grid.
               XAbsLayout layer = (XAbsLayout) layerViews.get(String.format("layer_%d", index));
               if (layer == null) {
                  layer = new XAbsLayout(this.context);
                  CGRect frame1 = this.getFrame();
                  MANAGER.setFrame(layer, 0, 0, MANAGER.scaleX(frame1.size.width), MANAGER.scaleY(frame1.size.height));
                  this.addView(layer);
                  layerViews.put(String.format("layer_%d", index), layer);
               }
               // get angle and position
               String angle = MANAGER.getStr(parameters, "_angle");
               // _angle is taken first from the entry's data, where drawNetItemLayout puts it,
               // then from the spec. position and radius are read in that order.
               if (angle == null)
                  angle = MANAGER.getStr((Hashtable)spec, "_angle");
               if (angle != null) {
                  angle = (String) proto.resolveVariables(parameters, angle);
               }
               String radius = MANAGER.getStr((Hashtable)spec, "position");
               if (radius == null)
                  radius = MANAGER.getStr((Hashtable)spec, "radius");
               if (radius != null) {
                  radius = (String) proto.resolveVariables(parameters, radius);
               }
               // rotate the point based on the angle
               if (angle != null && radius != null) {
                  // Rotates in data space: angle 0 with radius 50 gives _xPos "0.000000" and _yPos
                  // "50.000000". Both are stored in parameters before the spec is resolved below.
                  String r = (String) proto.resolveVariables(parameters, radius);
                  float ang = MANAGER.parseFloat(angle);
                  CGPoint pt = rotateRealPoint(MANAGER.parseFloat(r), ang);
                  parameters.put("_xPos", String.format("%f", pt.x));
                  parameters.put("_yPos", String.format("%f", pt.y));
               }
               Hashtable ht = (Hashtable)spec;
               ht = (Hashtable)proto.applyAllVariables(ht, parameters);
               String type = MANAGER.getStr(ht, "type");
               // Event specs are forwarded to the prototype; failures are logged, and no view is
               // created for them.
               if (type != null && type.equals("event")){
                 try {
                    proto.sendEvent(ht);
                 } catch(Exception e) {
                   MANAGER.log("XChartBase event error:"+ht+":"+e.toString());
                 }
               } else if (type != null && type.equals("import")) {
                   String filename = MANAGER.getStr(ht, "plist");
                   Hashtable extra = MANAGER.getDict(ht, "extra");
                   Hashtable param = null;
                   if (extra != null) {
                       param = MANAGER.getDict(extra, "parameter");
                   }
                   Hashtable ht1 = MANAGER.loadPlist(filename, true);
                   if (param != null) {
                   param = (Hashtable) proto.applyAllVariables(
                                   param, parameters);
                       ht1 = (Hashtable)proto.applyAllVariables(ht1, param);
                   }
                   ht = new Hashtable(ht1);
                   type = MANAGER.getStr(ht, "type");
               }
               // The text binding comes from "bind", or else "field". An empty binding becomes the
               // default, and so does one with "@" after its first character: "price@row" is
               // replaced, while "@price" is kept.
               String bind = MANAGER.getStr(ht, "bind");
               String defaultV = MANAGER.getStr(ht, "default");
               if (bind == null) bind = MANAGER.getStr(ht, "field");
               if (defaultV != null && bind != null && bind.length() == 0) {
                   bind = defaultV;
               } else if (bind != null && bind.indexOf("@") > 0) {
                   bind = defaultV;
               }
               
               View displayObj = null;
               calcRect(MANAGER.getCGRect(ht,"pos"));
               // Every spec that reaches here must have a type; a missing one throws
               // NullPointerException, which propagates out of this method.
               if(type.equals("button")){
                  // Buttons and labels get the binding as their text and are placed in the spec's
                  // layer by their data-space "pos".
                  XButton button = (XButton) proto.createView(this.context, ht);
                  button.variables = parameters;
                  displayObj = button;
                  if (bind != null) button.setText(bind);
                  this.addSubviewAt(button, ht, layer);
                  layerViews.put(String.format("item_%d_%d",n,index), button);
               }
               else if(type.equals("label")){
                  XTextView label = (XTextView) proto.createLabel(null, this.context, ht, parameters);
                  displayObj = label;
                  if (bind != null) label.setText(bind);
                  label.setPadding(0, 0, 0, 0);
                  this.addSubviewAt(label, ht, layer);
                  layerViews.put(String.format("item_%d_%d",n,index), label);
               } else if(type.equals("panel")){
                  XAbsLayout panel = new XAbsLayout(this.context);
                  Hashtable panelComponents = (Hashtable)ht.get("components");
                  int v = MANAGER.getColor(ht, "backgroundcolor");
                  if(v != -1)
                    ((View)panel).setBackgroundColor(v);
                  
                  String imageName = (String)MANAGER.getProp(ht, "backgroundimage", "bgimage");
                  if(imageName != null){
                     ((View)panel).setBackgroundDrawable(proto.getImage(imageName));
                  }
            
                  proto.buildComponents(true, this.context, panel, panelComponents, null, parameters, null, -1, null);
                  this.addSubviewAt(panel, ht, layer);
                  displayObj = panel;

                  layerViews.put(String.format("panel_%d_%d",n,index), panel);
               }else if(type.equals("image")){
                  ImageView imageView = new ImageView(this.context);
                  String imageName = (String)ht.get("image");
                  imageView.setImageDrawable(proto.getImage(imageName));
                  this.addSubviewAt(imageView, ht, layer);
                  displayObj = imageView;

                  layerViews.put(String.format("item_%d_%d",n,index), imageView);
               }else if(type.equals("shape")){
                // Shapes take all their settings from the spec and are placed by its "pos".
                XShape shape = new XShape(this.context, ht);
                this.addSubviewAt(shape, ht, layer);
                  layerViews.put(String.format("item_%d_%d",n,index), shape);
                displayObj = shape;          
            } 
               else if(type.equals("arc")){
                  String pathThick = (String) MANAGER.getProp(ht,"pathThick");
                   String pathColor = (String) MANAGER.getProp(ht,"pathColor");
                  String fillColor = (String) MANAGER.getProp(ht,"fillColor");
                  if (pathThick == null) pathThick = "1";
                  if (pathColor == null) pathColor = "0,0,0,1";
                  if (fillColor == null) fillColor = "0,0,0,0";

                   // get a list of command array items
                  CGPoint sp = calcCGPoint(MANAGER.getPoint(ht,"startPoint"));
                  // The arc passes through the start, top and end points mapped to pixels, as two
                  // quadratic curves whose control points sit at the top point's height, halfway
                  // along each side. Start 0,100, top 50,20 and end 100,100 give controls 25,20
                  // and 75,20.
                  CGPoint tp = calcCGPoint(MANAGER.getPoint(ht,"topPoint"));
                  CGPoint ep = calcCGPoint(MANAGER.getPoint(ht,"endPoint"));
                  Vector commands = new Vector();
                  commands.add("beginPath");
                  commands.add("pathThick");
                  commands.add(pathThick);
                  commands.add("pathColor");
                  commands.add(pathColor);
                  commands.add("fillColor");
                  commands.add(fillColor);
                  commands.add("moveTo");
                  commands.add(sp.x + "," + sp.y);
                  commands.add("quadTo");
                  commands.add((sp.x + (tp.x - sp.x) / 2.0f) + "," + tp.y + "," + tp.x + "," + tp.y);
                  commands.add("quadTo");
                  commands.add((ep.x - (ep.x - tp.x) / 2.0f) + "," + tp.y + "," + ep.x + "," + ep.y);
                  commands.add("drawPath");
            
                  // The command list is stored in the spec, with movecenter "NO", before the shape
                  // is built. The shape fills the whole layer because no properties are passed.
                  ht.put("commands", commands.toArray());
                  commands.add("beginPath");
                  ht.put("movecenter", "NO");
            
            XShape shape = new XShape(this.context, ht);
                  this.addSubviewAt(shape, null, layer);
                  layerViews.put(String.format("item_%d_%d",n,index), shape);
                    
                  displayObj = shape;          
             } else if(type.equals("pie")){
                XPath circlePath = new XPath();
                XShape shape = new XShape(this.context, ht, parameters, this.proto);
                
                // Radii are data x lengths converted by calcLength; the center and both radii come
                // from the spec.
                float radius1 = calcLength(MANAGER.getReal(ht, "radius", 100.0f));
                float innerRadius = calcLength(MANAGER.getReal(ht, "innerradius", 0.0f));
                
                // Angles are shifted by -90 because Android arcs start at three o'clock, which
                // makes spec angle 0 twelve o'clock. For example, 0 to 90 becomes -90 to 0, a
                // clockwise sweep to three o'clock.
                float startAngle = MANAGER.getReal(ht, "startAngle", 0.0f) - 90;
                float endAngle = MANAGER.getReal(ht, "endAngle", 0.0f) - 90;
                CGPoint p = calcPoint(MANAGER.getPoint(ht, "center"));

                int strokeColor = MANAGER.getColor(ht,"pathColor", MANAGER.getColor(this.pathColor));
                int fillColor = MANAGER.getColor(ht,"fillColor", MANAGER.getColor(this.fillColor));
                int pathW = MANAGER.getInt(ht,"pathThick", 0);
                shape.normalFillColor = fillColor;
                shape.normalStrokeColor = strokeColor;
                shape.normalLineWidth = pathW;

                // Traces the outer arc forward, then arcTo follows the inner circle backward with
                // the negated sweep, and closePath joins the ends, giving a ring sector between
                // the two radii.
                circlePath.addArc(new RectF(p.x - radius1, p.y - radius1, p.x + radius1, p.y + radius1), startAngle, endAngle - startAngle);
                circlePath.arcTo(new RectF(p.x - innerRadius, p.y - innerRadius, p.x + innerRadius, p.y + innerRadius), endAngle, -(endAngle - startAngle));
                
                shape.setPath(circlePath);
                shape.closePath();

                shape.fillColor = fillColor;
                shape.strokeColor = strokeColor;
                shape.lineWidth = pathW;

                shape.setNeedsDisplay();
                displayObj = shape;

                this.addSubviewAt(shape, null, layer);
                // Pie slices are keyed "pie_%d_%d" and, like the other views, still receive the
                // showEffect animation below.
                layerViews.put(String.format("pie_%d_%d", n, index), shape);
            } else if(type.equals("path")){
                  // Path specs create no view per item. They grow one polyline per spec index as
                  // in ReplaceObject, with a frame covering the view and the spec's fill color,
                  // and leave displayObj null, so no show effect runs.
                  XPath pathItem = (XPath) layerViews.get(String.format("item_%d",index));
                  XShape layer1 = (XShape) layerViews.get(String.format("itemlayer_%d",index));
                  if(n==0){ // move to start value for animation
            int pathColor = MANAGER.getColor(ht,"pathColor", MANAGER.getColor(this.pathColor));
                     int fillColor = MANAGER.getColor(ht,"fillColor", MANAGER.getColor(this.fillColor));
            int pathThick = (int) MANAGER.getReal(ht, "pathThick", pathThickness);
              XPath path = new XPath();
            path.moveTo(calcCGPoint(MANAGER.getPoint(ht,"point")));
            XShape displayLayer = new XShape(this.context);
            displayLayer.path = path;
            displayLayer.strokeColor = pathColor;
            displayLayer.lineWidth = pathThick;
            displayLayer.fillColor = fillColor;
            CGRect frame1 = this.getFrame();
            MANAGER.setFrame(displayLayer, 0, 0, MANAGER.scaleX(frame1.size.width), MANAGER.scaleY(frame1.size.height));
            this.addSubviewAt(displayLayer, null, layer);
                  layerViews.put(String.format("itemlayer_%d", index), displayLayer);
                  layerViews.put(String.format("item_%d", index), path);
                  } else {
                    String smoothDrawing = MANAGER.getStr(ht, "smoothdrawing");
                    pathItem.lineTo(calcCGPoint(MANAGER.getPoint(ht,"point")));
                    if (n >= this.plotData.length - 1) {
                      String closePath = MANAGER.getStr(ht, "closepath");
                      float duration = MANAGER.getReal(ht, "pathDuration", 1.0f);
                      if (closePath != null && closePath.equals("YES")) {
                           layer1.closePath();
                      }
                     
                      if (smoothDrawing != null && smoothDrawing.equals("YES")) {
                         layer1.setDuration(duration);
                      }
                        
                      // smoothdrawing "YES" animates the finished path over pathDuration instead
                      // of setting it all at once.
                      if (smoothDrawing != null && smoothDrawing.equals("YES")) {
                         layer1.animatePath(pathItem);
                      } else {
                         layer1.setPath(pathItem);
                      }
                      layer1.setNeedsDisplay();
                  }
                  }
                    
                  displayObj = null;          
               }
                
               // Animates every created view from its current frame using showEffect, with the
               // same duration, endPos and center handling as ReplaceObject.
               Hashtable prop = MANAGER.getDict(ht, "showEffect");
               if (prop == null)
                  prop = new Hashtable();

               prop.put("after", "" + itemDelay);
               if (displayObj != null) {
                   float duration = MANAGER.getReal(ht, "duration", -1.0f);
                   String effect = MANAGER.getStr(ht, "effect");
                   CGPoint ep = calcPoint(MANAGER.getPoint(ht, "center"));
                   if (duration < 0 && prop != null)
                       duration = MANAGER.getReal(prop, "duration", 0.3);
                   else {
                       prop.put("duration", duration + "");
                   }

                   CGRect r;
                   if (prop.get("endPos") != null && (r = MANAGER.getCGRect(prop, "endPos")) != null) {
                       prop.put("endPos", calcRect(r).toString());
                   }
                   if (ep != null)
                       prop.put("startCenter", ep.toString());
                   if (ep != null)
                       prop.put("endCenter", ep.toString());
                   CGRect frame1 = MANAGER.getFrame(displayObj);
                   prop.put("startPos", frame1.toString());
                   layer.animateView(displayObj, this.layerViews, prop, this.proto, null);
               }
            }
         }
      }
   }
   
   /**
    * Re-lays out the existing items for every plot entry through ReplaceObject. The layout array
    * is looked up in the command, then under "changeLayout" in chartInfo, then under chartInfo's
    * "itemLayout".
    */
   public void changeItemLayout(int n, Hashtable param) throws Exception
   {
       // Per-entry delay in milliseconds: the default 0.05 s gives 50, so entry 3 starts 150 after
       // the first.
       long delay = (long) (itemInterval * 1000);
       Object[] layout;
       layout = MANAGER.getArray(param, "changeLayout");
         if(layout == null)
             layout = MANAGER.getArray(chartInfo, "changeLayout");
         if(layout == null)
             layout = MANAGER.getArray(chartInfo, "itemLayout");

      if(layout != null){
        int lastIndex = plotData.length; 
          int index;
          for(index = 0; index < lastIndex; index ++){
              Hashtable itemData = null;
              Object dataObj = plotData[index];

              // Dictionary entries are copied before "point" is set (defaulting to "0,0"), so the
              // stored plot data keeps its own keys. Plain entries are wrapped in a new dictionary
              // under "point".
              if(MANAGER.isKindOfClass(dataObj, "Hashtable")){
                  itemData = new Hashtable((Hashtable)dataObj);
                  String point = MANAGER.getStr((Hashtable)dataObj, "point");
                  if(point == null)
                      point = "0,0";
                  itemData.put("point", point);
              }else{
                  itemData = new Hashtable();
                  itemData.put("point", plotData[index]);
              }

              CGSize size = MANAGER.getSize(itemData, "point");
              String direction = MANAGER.getStr(itemData, "direction");

              this.ReplaceObject(layout, itemData, index, delay * index);
          }

          // Clearing the countdown reopens sendEvent to new data and layout commands; this line is
          // reached only when a layout array exists.
          animationCountdown = -1;
      }
   }

   /**
    * Creates item views for every plot entry from the itemLayout in the command or in chartInfo,
    * calling DisplayObject with each entry's index.
    */
   public void drawItemLayout(int n, Hashtable param) throws Exception
   {
      float itemValue;
      Object[] layout = MANAGER.getArray(param, "itemLayout");
      if(layout == null)
        layout = MANAGER.getArray(chartInfo, "itemLayout");
      if(layout != null){
        int lastIndex = plotData.length; 
          int index;
          // An n of 0 or less first removes all earlier items. With 0, entries are staggered by
          // itemInterval seconds (0.05 x 3 = 0.15 for entry 3); a negative n shows them all at
          // once, and a positive n keeps the existing items.
          if (n <= 0) {
             removeAllObjects();
             itemValue = n == 0 ? itemInterval : 0;
          } else
             itemValue = itemInterval;
          sameHeight((float) (viewSpaceWidth / plotData.length * 0.7));

          for(index = 0; index < lastIndex; index ++){
              Hashtable itemData = null;
              Object dataObj = plotData[index];

              if(MANAGER.isKindOfClass(dataObj, "Hashtable")){
                  itemData = new Hashtable((Hashtable)dataObj);
                  String point = MANAGER.getStr((Hashtable)dataObj, "point");
                  if(point == null)
                      point = "0,0";
                  itemData.put("point", point);
              } else {
                  itemData = new Hashtable();
                  itemData.put("point", plotData[index]);
              }
              this.DisplayObject(layout, itemData, index, itemValue * index);
          }

          animationCountdown = -1;
      }
   }

   /**
    * Lays out a net chart. On a fresh start it rebuilds a border layer holding an XShape made from
    * drawGrid's commands, then places one item per plot entry at equal angles through
    * DisplayObject.
    */
   public void drawNetItemLayout(int n, Hashtable param) throws Exception
   {
      float itemValue;
      Object[] layout = MANAGER.getArray(param, "itemLayout");
      if(layout == null)
        layout = MANAGER.getArray(chartInfo, "itemLayout");
        if(layout != null){
        int lastIndex = plotData.length; 
          int index;
          Hashtable itemParl = null;

          if (n <= 0) {
             this.removeAllObjects();
        // draw border
        XAbsLayout borderL = new XAbsLayout(this.context);
        CGRect frame1 = this.getFrame();
        MANAGER.setFrame(borderL, 0, 0, MANAGER.scaleX(frame1.size.width), MANAGER.scaleY(frame1.size.height));
        this.addView(borderL);
        layerViews.put("borderlayer", borderL);
        
        Object[] borderData = drawGrid(MANAGER.getDict(param, "chartInfo"));
        Hashtable borderItem = new Hashtable();
        borderItem.put("movecenter", "NO");
        // The border shape's frame is the view's pixel size, written as a "0,0,w,h" string and
        // read back through getCGRect.
        borderItem.put("pos", String.format("0,0,%d,%d",this.getWidth(),this.getHeight()));
        borderItem.put("commands", borderData);
        XShape border = new XShape(this.context);
        border.setPath(borderData);
        MANAGER.setFrame(border, MANAGER.getCGRect(borderItem,"pos"));
        borderL.addView(border);
             itemValue = n == 0 ? itemInterval : 0;
          } else
             itemValue = itemInterval;

          // Divides 360 by the entry count in integer arithmetic: 5 entries give 72 degrees and 7
          // give 51, matching drawGrid's axes.
          float angle = 360 / plotData.length;

          for(index = 0; index < lastIndex; index ++){
              Hashtable itemData = null;
              Object dataObj = plotData[index];

              if(MANAGER.isKindOfClass(dataObj, "Hashtable")){
                  itemData = new Hashtable((Hashtable)dataObj);
                  // The angle string, for example "144.0" for entry 2 of 5, is what DisplayObject
                  // reads as _angle to compute _xPos and _yPos.
                  itemData.put("_angle", (angle * index) + "");
              } else {
                  itemData = new Hashtable();
                  itemData.put("point", plotData[index]);
                  itemData.put("_angle", (angle * index) + "");
              }
              this.DisplayObject(layout, itemData, index, itemValue * index);
          }

          if (n >= 0 && n < plotData.length - 1) {
             itemParl = new Hashtable();
             itemParl.put("param", param);
             itemParl.put("idx", "" + (n + 1));
          }
          animationCountdown = -1;
      }
   }

   /**
    * Rotates p about center by a radians, with no degree conversion, counterclockwise by a minus
    * pi/2. At a = 0, (1,0) around the origin becomes (0,-1); at pi/2 the point is unchanged.
    */
   public CGPoint calcRotation(CGPoint p, CGPoint center, float a){
     CGPoint r = new CGPoint(0, 0);
    CGPoint p1 = new CGPoint();
    r.x = p.x - center.x;
    r.y = p.y - center.y;

    p1.x = r.x * (float)Math.sin(a) + r.y * (float)Math.cos(a) + center.x;
    p1.y = -r.x * (float)Math.cos(a) + r.y * (float)Math.sin(a) + center.y;

    return p1;
   }

   /**
    * Marks the cached image stale and requests a redraw. When the countdown is exactly 0, the
    * onAnimationEnd action runs, and any exception is discarded.
    */
   public void needDisplay(Object obj) {
       cachedBitmap = null;
       this.invalidate();

       if (animationEndAction != null && this.animationCountdown == 0) {
           try {
               proto.performAction(this.context, animationEndAction);
           } catch (Exception e) {
           }
       }
   }

   // for animation
   public void repeatRefresh(Object obj){
    // Each call decrements the countdown. While it is still 0 or more, a worker thread sleeps
    // itemInterval seconds and posts a message whose handler calls needDisplay. The Handler is
    // bound to the calling thread, the UI thread when reached from onDraw, so needDisplay runs
    // there.
    this.animationCountdown --;
      final Object param = obj;
     final long delay = (long)(itemInterval * 1000);

     if (animationCountdown >= 0) {
      Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == 0){
                try{
                  XChartBase.this.needDisplay(msg.obj);
                }catch(Exception e){
                  System.out.println( "Handle Error :" + e.toString());
                }
            }
        }
      };
      
      new  Thread(){
          @Override
          public void run(){
            try {
                sleep(delay);
                  Message msg = Message.obtain();
                  msg.what = 0;
                  msg.obj = param;
                   handler.sendMessage(msg);
              } catch (Exception e) {
              }
        }
      }.start();
    } else {
        MANAGER.log("ANIMATION END");
    }
   }

    /**
     * Dispatches chart commands and always returns false. Data and layout commands are ignored
     * while animationCountdown is above 0, that is, while a line is still being revealed or a
     * layout is being built.
     */
    @Override
    public boolean sendEvent(Hashtable prop) throws Exception
    {
       String command = MANAGER.getStr(prop, "command");
       MANAGER.getDict(prop, "onAnimationEnd");
        // command must be present. needsDisplay redraws from the current data.
        if(command.equals("needsDisplay")){
            cachedBitmap = null;
            this.invalidate();
        } else if(command.equals("setNewData")){
            if (animationCountdown <= 0) {
            String chartType = MANAGER.getStr(prop, "chartType");
               String sequential = MANAGER.getStr(prop, "sequential");
               // An absent chartType or "line" selects the line chart, and "pie" selects 1; any
               // other value keeps the current type.
               if (chartType != null && !chartType.equals("line")) {
                  if (chartType.equals("pie")) {
                     this.chartType = 1;
                  }
               } else {
                  this.chartType = 0;
               }

               if (plotData != null) 
                  plotData = null;
               // The new data replaces the old array. sequential "NO" draws it whole at once;
               // otherwise the countdown equals the new length, so the line is revealed point by
               // point.
               plotData = MANAGER.getDictArray(prop, "plotData");
               if (sequential != null && sequential.equals("NO")) {
                  animationCountdown = -1;
               } else
               animationCountdown = plotData.length;
               cachedBitmap = null;
               this.invalidate();
            }
        } else if(command.equals("drawItemLayout")){
           // Item layouts set chartType to -1, so drawRect paints only the background, grid and
           // labels under the child views.
           this.chartType = -1;

            if (animationCountdown <= 0) {
            // The countdown is 1 during the layout, and drawItemLayout resets it to -1 only when
            // it finds a layout array.
            this.animationCountdown = 1;
          Object[] r = (Object[])prop.get("plotData");
          if(r != null) plotData = r;
            
          String sequential = MANAGER.getStr(prop, "sequential");
          // sequential "NO" passes -1, so items appear without stagger; otherwise 0 staggers them
          // by itemInterval. Both values clear previous items first.
          if (sequential != null && sequential.equals("NO")) {
             this.drawItemLayout(-1, prop);
          } else
           this.drawItemLayout(0, prop);
            }
        } else if(command.equals("changeItemLayout")){
            this.chartType = -1;

            if (animationCountdown <= 0) {
            this.animationCountdown = 1;
          Object[] r = (Object[])prop.get("plotData");
          if(r != null) plotData = r;
            
          String sequential = MANAGER.getStr(prop, "sequential");
          if (sequential != null && sequential.equals("NO")) {
             this.changeItemLayout(-1, prop);
          } else
           this.changeItemLayout(0, prop);
            }
        } else if(command.equals("drawNetChart")){
         // Net charts use the same gating and sequential option, but do not raise the countdown
         // during layout.
         this.chartType = -1;
            
            if (animationCountdown <= 0) {
          Object[] r = (Object[])prop.get("plotData");
          if(r != null) plotData = r;
            
          String sequential = MANAGER.getStr(prop, "sequential");
          if (sequential != null && sequential.equals("NO")) {
             this.drawNetItemLayout(-1, prop);
          } else
           this.drawNetItemLayout(0, prop);
            }
        }
        
        return false;
    }
}
