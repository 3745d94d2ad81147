/*
 * Extends the Android Path so that every coordinate is scaled through MANAGER.scaleX and scaleY
 * before drawing. moveTo and lineTo calls also record the scaled points. polySide keeps each
 * endpoint, and commands holds a flat list of "moveTo"/"lineTo" markers and point strings, with
 * each line split into frame equal steps. Rectangles, ovals, arcs and quadratic curves are scaled
 * but not recorded.
 */
package fentero.ANDROID;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.Vector;

public class XPath extends Path {
	
	
	
	/**
	 * Number of equal segments each recorded line step is split into; the default is 5.
	 */
	public int frame = 5;	
	/**
	 * Alternating marker and point strings, for example "moveTo", p0, "lineTo", p1 and so on. A
	 * line point added before any moveTo is stored without a marker.
	 */
	public Vector commands;
	public Object[] getCommands()
	{
		return( commands.toArray() );
	}
	
	public XPath()
	{		
		commands = new Vector();
		polySide = new Vector();
	}
	
	public XPath(int _frame)
	{
		frame = _frame;
		commands = new Vector();
		polySide = new Vector();
		
	}
	
	/**
	 * Each scaled endpoint from moveTo and lineTo, in call order, without the interpolated points.
	 */
	public Vector polySide;
	
	/**
	 * Scaled end of the last recorded move or line, which is the start of the next interpolated
	 * step.
	 */
	public CGPoint lastPoint;
	
	// records the step from the last point split into frame line segments
	public void addCommands(CGPoint pt)
	{
	    polySide.add(pt);
		
		if (lastPoint!=null)
		{
			float w = pt.x - lastPoint.x;
			float h = pt.y - lastPoint.y;
			
			for(int i=1;i<=frame;i++)
			{
				commands.add("lineTo");
				
				// With frame 5 and a step from (0,0) to (10,5), the points are (2,1), (4,2),
				// (6,3), (8,4) and (10,5), so the last point equals pt.
				CGPoint point = new 
				CGPoint(lastPoint.x+i*w/frame,lastPoint.y+i*h/frame);
				commands.add(point.toString());
			}
		}
		else commands.add(pt.toString());
				
				
		lastPoint = pt;
	}
	
	public void moveCommands(CGPoint pt)
	{
	    polySide.add(pt);
				
		lastPoint = pt;
		commands.add(pt.toString());	
	}
	
	public void lineTo(CGPoint pt)
	{
		// The Path and the recorded commands both use scaled coordinates, while the log shows the
		// unscaled point.
		super.lineTo( MANAGER.scaleX(pt.x), MANAGER.scaleY(pt.y));
		addCommands(new CGPoint(MANAGER.scaleX(pt.x), MANAGER.scaleY(pt.y)));
		MANAGER.log("linTo "+pt.toString());
	}
	
	public void moveTo(CGPoint pt)
	{
		super.moveTo( MANAGER.scaleX(pt.x), MANAGER.scaleY(pt.y));
		commands.add("moveTo");
		moveCommands(new CGPoint(MANAGER.scaleX(pt.x), MANAGER.scaleY(pt.y)));
	}
	
	public void lineTo(String pt) throws Exception
	{
		lineTo(MANAGER.getRealArray(pt));
	}
	
	public void moveTo(String pt) throws Exception
	{
		moveTo(MANAGER.getRealArray(pt));
	}
	
	@Override
	public void lineTo(float x, float y) {
		super.lineTo( MANAGER.scaleX(x), MANAGER.scaleY(y));
		addCommands(new CGPoint(MANAGER.scaleX(x), MANAGER.scaleY(y)));		
	}
	@Override
	public void moveTo(float x, float y) {
		super.moveTo( MANAGER.scaleX(x), MANAGER.scaleY(y));
		commands.add("moveTo");
		moveCommands(new CGPoint(MANAGER.scaleX(x), MANAGER.scaleY(y)));	
	}
	
	/**
	 * Only the first two entries are used, as x and y.
	 */
	public void moveTo(float[] pt) {
		moveTo(pt[0], pt[1]);
	}
	
	public void lineTo(float[] pt) {
		lineTo(pt[0], pt[1]);
	}

	@Override
	public void addRect(float left, float top, float right, float bottom, Direction dir) {
		super.addRect(MANAGER.scaleX(left), MANAGER.scaleY(top), MANAGER.scaleX(right), MANAGER.scaleY(bottom), dir);
	}

	/**
	 * The caller's RectF is copied before it is scaled, so it can be passed again.
	 */
	@Override
	public void addOval(RectF oval, Direction dir) {
		oval = new RectF(oval);
		oval.left = MANAGER.scaleX(oval.left);
		oval.top = MANAGER.scaleY(oval.top);
		oval.right = MANAGER.scaleX(oval.right);
		oval.bottom = MANAGER.scaleY(oval.bottom);
		super.addOval(oval, dir);
	}

	@Override
	public void quadTo(float x1, float y1, float x2, float y2) {
		super.quadTo(MANAGER.scaleX(x1), MANAGER.scaleY(y1), MANAGER.scaleX(x2), MANAGER.scaleY(y2));
	}

	@Override
	public void arcTo(RectF oval, float startAngle, float sweepAngle) {
		// Copies the rectangle before scaling it, as addOval does, so the caller's RectF keeps its
		// values.
		oval = new RectF(oval);
		oval.left = MANAGER.scaleX(oval.left);
		oval.top = MANAGER.scaleY(oval.top);
		oval.right = MANAGER.scaleX(oval.right);
		oval.bottom = MANAGER.scaleY(oval.bottom);
		super.arcTo(oval, startAngle, sweepAngle);
	}

	@Override
	public void addArc(RectF oval, float startAngle, float sweepAngle) {
		oval = new RectF(oval);
		oval.left = MANAGER.scaleX(oval.left);
		oval.top = MANAGER.scaleY(oval.top);
		oval.right = MANAGER.scaleX(oval.right);
		oval.bottom = MANAGER.scaleY(oval.bottom);
		super.addArc(oval, startAngle, sweepAngle);
	}

}
