/*
 * flipTransition builds two FlipAnimations, sets them as the ViewFlipper's out and in animations,
 * then moves the flipper one page, which plays both. The outgoing page accelerates from flat to
 * edge-on during the first half of FLIP_DURATION. The incoming page, held back by a start offset
 * of the same half, decelerates from edge-on to flat. Each FlipAnimation learns its view's size in
 * initialize and sets the rotation anew on every frame in applyTransformation.
 */
package fentero.EXTENDED;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

/**
 * Card-flip transitions for a ViewFlipper: the shown page turns about its vertical axis until it is
 * edge-on, then the next page turns in from edge-on.
 */
public class AnimationFactory {
	/**
	 * Milliseconds for the whole flip; each half takes 250.
	 */
	private static final long FLIP_DURATION = 500;

	public enum FlipDirection {
		/** Turns towards the right and shows the next page. */
		LEFT_RIGHT,
		/** Turns towards the left and shows the previous page. */
		RIGHT_LEFT
	}

	public static void flipTransition(ViewFlipper viewFlipper, FlipDirection dir) {
		// LEFT_RIGHT gives the outgoing page 0 to 90 degrees and the incoming one -90 to 0, so the
		// turn keeps one sense throughout; RIGHT_LEFT mirrors both angles.
		float turn = dir == FlipDirection.LEFT_RIGHT ? 90 : -90;
		Animation out = new FlipAnimation(0, turn);
		out.setDuration(FLIP_DURATION / 2);
		out.setInterpolator(new AccelerateInterpolator());
		// The incoming page stays edge-on, so unseen, until the outgoing one has turned away.
		Animation in = new FlipAnimation(-turn, 0);
		in.setDuration(FLIP_DURATION / 2);
		in.setStartOffset(FLIP_DURATION / 2);
		in.setInterpolator(new DecelerateInterpolator());
		viewFlipper.setOutAnimation(out);
		viewFlipper.setInAnimation(in);
		if (dir == FlipDirection.LEFT_RIGHT)
			viewFlipper.showNext();
		else
			viewFlipper.showPrevious();
	}

	/**
	 * Rotates a view about the vertical axis through its centre, in perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The centre of the animated view itself, not of its parent; applyTransformation turns
			// the view about this point.
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			camera.save();
			// The angle moves linearly between the two ends; halfway through a 0-to-90 half it is
			// 45 degrees.
			camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
			camera.getMatrix(matrix);
			camera.restore();
			// The camera's matrix rotates about the origin, the view's top-left corner; shifting
			// the centre to the origin first and back afterwards makes the view turn about its
			// centre.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
