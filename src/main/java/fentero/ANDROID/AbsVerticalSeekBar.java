/*
 * Turns the touch handling of XVerticalSeekBar into calls to package-private hooks that subclasses
 * override. The constructor installs a private listener that forwards the start and stop of
 * tracking. setProgress reports changes itself by comparing the progress before and after, and
 * fromTouch tells whether a touch is being handled at that moment.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * An XVerticalSeekBar that reports through overridable hooks instead of a listener:
 * onProgressRefresh on every progress change (fromUser while a touch moves the thumb),
 * onStartTrackingTouch2 when a touch goes down and onStopTrackingTouch2 when it is lifted.
 */
public abstract class AbsVerticalSeekBar extends XVerticalSeekBar {
	// True while XVerticalSeekBar handles a touch, so the progress it sets counts as the user's.
	private boolean fromTouch;

	public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// XVerticalSeekBar reports touches only to the listener it keeps; this one turns them
		// into the hooks.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				onStartTrackingTouch2();
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				onStopTrackingTouch2();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		fromTouch = true;
		try {
			return super.onTouchEvent(event);
		} finally {
			// Cleared in finally so that progress set later from code is never reported as the
			// user's, even when the touch handling throws.
			fromTouch = false;
		}
	}

	@Override
	public synchronized void setProgress(int progress) {
		int old = getProgress();
		super.setProgress(progress);
		// Only real changes are reported, so a value clamped back to the current one sends
		// nothing. With max 200 and progress 50 the scale is 0.25, and a max of 0 reports 0
		// instead of dividing by zero.
		if (getProgress() != old)
			onProgressRefresh(getMax() > 0 ? (float) getProgress() / getMax() : 0, fromTouch);
	}

	/**
	 * scale is the progress as a fraction of the maximum.
	 */
	void onProgressRefresh(float scale, boolean fromUser) {
	}

	void onStartTrackingTouch2() {
	}

	void onStopTrackingTouch2() {
	}
}
