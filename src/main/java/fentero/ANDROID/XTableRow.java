/*
 * Adds views to a TableRow and counts each one added through either addView overload in
 * childCount.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;

import java.util.Hashtable;

public class XTableRow extends TableRow implements XLayout {
    private int childCount = 0;

  public XTableRow(Context context) {
    super(context);
  }


  public void addView(View v, Hashtable layout) {
    super.addView(v);
    childCount++;
  }
  @Override
  public void addView(View v) {
    super.addView(v);
    childCount++;
  }

}
