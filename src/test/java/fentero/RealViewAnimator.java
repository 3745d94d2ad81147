package fentero;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: Robolectric's own ViewAnimator shadow keeps a displayed index past the last
 * child, where Android wraps it to the first; with this empty shadow ViewAnimator runs as on a
 * device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
