/*
 * Robolectric tests in native graphics mode, so views really render to bitmaps and pixel colours
 * can be checked. shot draws the whole window into one bitmap and cuts out the target view's
 * rectangle. What gets checked is therefore what the window shows there, including anything drawn
 * under or over the view. at turns a point given in screen units into pixels with MANAGER before
 * sampling. reddish and greenish accept ranges rather than exact colours, because anti-aliased and
 * blended edges rarely land on a pure value. The tests cover shapes, dashed strokes, line and item
 * charts, a capped bitmap drawable, finger painting and a line drawn between buttons after a drop.
 */
package fentero;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.XBitmapDrawable;
import fentero.ANDROID.XChartBase;
import fentero.ANDROID.XShape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends Launch {

	/** what the window shows of v */
	private Bitmap shot(View v) {
		// The decor view is the window's root. Drawing it rather than v alone includes backgrounds
		// and overlapping views.
		View root = delegate.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// getLocationInWindow gives v's top-left in window pixels, the same space as the screen
		// bitmap. Cropping throws if v reaches past the window's edge.
		return Bitmap.createBitmap(screen, at[0], at[1], v.getWidth(), v.getHeight());
	}

	/** the colour at x,y in screen units */
	private static int at(Bitmap b, float x, float y) {
		// Coordinates are truncated to whole units before scaling, so 80.7 samples the pixel for
		// 80.
		return b.getPixel(MANAGER.scaleX((int) x), MANAGER.scaleY((int) y));
	}

	private static boolean reddish(int c) {
		// Pure red (255,0,0) passes; a washed-out red such as 255,128,128 fails on its green.
		return Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90;
	}

	private static boolean greenish(int c) {
		// Blue is not tested, so a green line blended with a bluish background still passes as
		// long as red stays under 60.
		return Color.green(c) > 120 && Color.red(c) < 60;
	}

	@Test
	public void shapesChartsAndCappedImagesDrawWhereTheirDataSays() {
		start("drawing.plist");
		// the shape's points are around its centre (50,30): its line runs from x 10 to 90
		Bitmap shape = shot(find("shape"));
		// x 80 lies inside the line's 10..90 run at its y, while x 5 lies left of its start.
		assertEquals(Color.BLUE, at(shape, 80, 30));
		assertNotEquals(Color.BLUE, at(shape, 5, 30));
		// the line chart maps 0..10 onto the 300x100 port, bottom left to top right
		Bitmap line = shot(find("line"));
		// 150,50 is the centre of the port, which the diagonal from bottom left to top right
		// passes through. 250,80 lies below the line on the right, where only the chart's fill
		// shows.
		assertTrue(greenish(at(line, 150, 50)));
		assertEquals(Color.rgb(255, 255, 204), at(line, 250, 80));
		View capped = find("capped");
		assertTrue(capped.getBackground() instanceof XBitmapDrawable);
		assertTrue(reddish(at(shot(capped), 40, 15)));
	}

	@Test
	public void shapeStrokesItsDashLine() {
		start("drawing.plist");
		XShape shape = (XShape) find("shape");
		// The 6,6 dash leaves gaps as long as the dashes, so about half of the 4-thick line from
		// -40 to 40 about the centre (x 10 to 90) is drawn.
		shape.setPath(new Object[] { "beginPath", "pathThick", "4", "pathColor", "0,0,1,1", "setDashLine", "6,6", "moveTo", "-40,0", "lineTo", "40,0", "strokePath" });
		// about half of the line is drawn
		Bitmap dashed = shot(shape);
		int blue = 0;
		for (int x = 20; x < 80; x++)
			if (at(dashed, x, 30) == Color.BLUE)
				blue++;
		// Sixty samples from x 20 to 79 give about 30 blue. Accepting 16..44 allows for where the
		// pattern starts and for edge pixels that are not pure blue.
		assertTrue("" + blue, blue > 15 && blue < 45);
	}

	@Test
	public void cappedImageDrawsInBoundsAsLargeAsItsBitmap() {
		Bitmap red = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		// The bitmap is 24 pixels square and is drawn into bounds of the same size below.
		XBitmapDrawable capped = new XBitmapDrawable(red, 4, 4);
		Bitmap out = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		capped.setBounds(0, 0, 24, 24);
		capped.draw(new Canvas(out));
		// Pixel 20,20 lies within the last four pixels toward the bottom-right corner. It must
		// still be red, so the drawing reaches out to the corner of its bounds.
		assertEquals(Color.RED, out.getPixel(20, 20));
	}

	@Test
	public void lineChartRedrawsFromNewData() throws Exception {
		start("drawing.plist");
		XChartBase chart = (XChartBase) find("line");
		// With the first data, x 75 is a quarter of the 300 width, value 2.5 on 0..10. The rising
		// line is then 25 units up the 100-high port, at y 75.
		assertTrue(greenish(at(shot(chart), 75, 75)));
		Hashtable renew = new Hashtable(), from = new Hashtable(), to = new Hashtable();
		from.put("point", "0,10");
		to.put("point", "10,0");
		renew.put("command", "setNewData");
		renew.put("sequential", "NO");
		// plotData holds one table per point, here 0,10 then 10,0.
		renew.put("plotData", new Object[] { from, to });
		chart.sendEvent(renew);
		idle();
		// now top left to bottom right
		Bitmap line = shot(chart);
		// The falling line at x 75 has value 7.5, so it sits 75 units up, at y 25, and y 75 is now
		// clear.
		assertTrue(greenish(at(line, 75, 25)));
		assertFalse(greenish(at(line, 75, 75)));
	}

	@Test
	public void fingerPaintTakesItsColourAndIsCleared() {
		start("drawing.plist");
		find("red").performClick();
		idle();
		View paint = find("paint");
		long t = SystemClock.uptimeMillis();
		// A level stroke at y 30 from x 20 to 170 in screen units. Each point is scaled to pixels
		// in the loop because the view takes raw pixel coordinates.
		float[][] stroke = { { 20, 30 }, { 60, 30 }, { 100, 30 }, { 140, 30 }, { 170, 30 } };
		for (int i = 0; i < stroke.length; i++) {
			// The first point goes down, the last goes up and the rest move. Each event is 20 ms
			// after the one before, all sharing down time t.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, MANAGER.scaleX(stroke[i][0]), MANAGER.scaleY(stroke[i][1]), 0));
		}
		// The "red" button ran first, so the stroke is drawn in its colour; 100,30 lies on the
		// stroke.
		assertTrue(reddish(at(shot(paint), 100, 30)));
		find("wipe").performClick();
		idle();
		assertFalse(reddish(at(shot(paint), 100, 30)));
	}

	@Test
	public void dropDrawsALineBetweenTheButtonsOnTheNamedCanvas() {
		start("drawing.plist");
		View from = find("from"), to = find("to");
		// Dropping "from" onto "to" runs the drop action, which draws on "board" and writes
		// "joined".
		to.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(from).build());
		idle();
		assertEquals("joined", text("echo"));
		Bitmap board = shot(find("board"));
		// from's own edges are used as pixels of the board shot, so the check relies on from and
		// board sharing an origin.
		int y = (from.getTop() + from.getBottom()) / 2;
		// between "from" and the button next to it
		assertTrue(reddish(board.getPixel(from.getRight() + 4, y)));
		assertFalse(reddish(board.getPixel(from.getRight() + 4, y + 10)));
	}

	@Test
	public void chartItemLayoutPlacesALabelForEachRowOfData() throws Exception {
		start("drawing.plist");
		XChartBase items = (XChartBase) find("items");
		Hashtable draw = new Hashtable();
		draw.put("command", "drawItemLayout");
		draw.put("sequential", "NO");
		Hashtable a = new Hashtable(), b = new Hashtable();
		a.put("point", "10,50");
		a.put("name", "A");
		b.put("point", "200,80");
		b.put("name", "B");
		draw.put("plotData", new Object[] { a, b });
		items.sendEvent(draw);
		idle();
		// The labels sit in a layer that is the chart's first child, one label per plotData table.
		ViewGroup layer = (ViewGroup) items.getChildAt(0);
		assertEquals(2, layer.getChildCount());
		TextView first = (TextView) layer.getChildAt(0);
		assertEquals("A", first.getText().toString());
		assertEquals(MANAGER.scaleX(10), first.getLeft());
		// Point 10,50 puts label "A" at left 10 and top 30, which is 20 units above the point's y.
		assertEquals(MANAGER.scaleY(30), first.getTop());
	}
}
