/*
 * Adds no behaviour to ExpandableListView: only the context reaches the platform constructor, so
 * all behaviour and state come from the platform class.
 */
package fentero.ANDROID;

import android.content.Context;
import android.widget.ExpandableListView;

/**
 * The expandable list that an XLIST shows its flat rows in. XLIST configures and fills it through
 * the ExpandableListView API.
 */
public class ExListView extends ExpandableListView {
	public ExListView(Context context, XLIST list) {
		super(context);
	}
}
