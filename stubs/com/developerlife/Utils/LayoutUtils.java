/*
 * Stand-in for the com.developerlife.Utils layout helper (not served by any registry): only the
 * fill-parent layout params that XLIST applies to its section layout and expandable lists.
 */
package com.developerlife.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutUtils {
	public enum Layout {
		WidthFill_HeightFill(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		private final int width;
		private final int height;

		Layout(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public void applyViewGroupParams(View view) {
			view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		}

		public void applyLinearLayoutParams(View view) {
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
	}
}
