/*
 * Shows a drop-down of items from an Object array; each item is either a String shown as it is or
 * a Hashtable whose labelKey entry is shown. Both constructors that take values build a
 * DataAdapter, which gives out rows as CellRendererView tables and reuses a row when Android
 * passes one back. A row's label is built from the "listLabel" props entry when there is one,
 * otherwise it is a plain black text view. In the open list the row at the current selection gets
 * selectedItemColor, while the closed spinner always draws its row with colour 0.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.util.Hashtable;

public class XSpinner extends Spinner {
    /**
     * Key looked up in Hashtable items to get their text; while it is null, Hashtable items get no
     * text set.
     */
    String labelKey = null;
    /**
     * Background of the selected row in the open list; the props key selectedItemColor overrides
     * it in initXSpinner.
     */
    int selectedItemColor = 0xffffF000;

    

    public XSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XSpinner(Context context,Hashtable props,Object[] values,
                    String labelKey)
            throws Exception {
        super(context);
        // The adapter is built before labelKey is set; rows read labelKey only later, when they
        // are drawn.
        if (values != null) {
            fillAdapter(context, props, values);
        }

        this.labelKey = labelKey;
        // Defaults to title only in this constructor; the initXSpinner path leaves labelKey null.
        if (this.labelKey == null) {
            this.labelKey = "title";
        }

        if (props != null) {
            String prompt = (String)props.get("prompt");

            if (prompt != null) {
                setPrompt(prompt);
            }
        }
    }

    public XSpinner(Context context, Hashtable props, Hashtable layout)
            throws Exception {
        super(context);
        initXSpinner(context, props, layout);
    }

    public void initXSpinner(Context context, Hashtable props, Hashtable layout)
       throws Exception {
        // values comes first; firstList is used only when values is absent. With neither, no
        // adapter is set.
        Object[] values = (Object[])props.get("values");
        if (values == null) {
            values = (Object[])props.get("firstList");
        }

        if (values != null) {
            fillAdapter(context, props, values);
        }
        selectedItemColor = MANAGER.getColor(props, "selectedItemColor",
                                             selectedItemColor);
    }
    private void fillAdapter(Context context,Hashtable props ,
                             Object[] values) {
        // A new adapter replaces any earlier one, so calling initXSpinner again swaps the whole
        // item list.
        setAdapter(new DataAdapter(context,this,props, values));

    }
    


    class DataAdapter extends BaseAdapter {
        /**
         * Holds the caller's array itself, not a copy; getCount and getItem read it on every call.
         */
        Object[] items = null;
        /**
         * Read again from the spinner on each row request to decide which row is highlighted.
         */
        private int selectedPosition;
        private Context context;
        Hashtable config;
        public int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        // CONSTRUCTOR
        public DataAdapter(Context context, Spinner spinner, Hashtable props,
                           Object[] items) {
            this.context = context;
            spinner.setAdapter(this);
            try {
                this.config = props;
                this.items = items;
            } catch (Exception ex) {
            }
        }
        
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            CellRendererView cellRenderer = null;
            selectedPosition = XSpinner.this.getSelectedItemPosition();
            // A reused view is taken to be a CellRendererView made here; display relabels it, so
            // the value given to the constructor is used only in the error log.
            if (convertView == null) {
                Object value = getItem(position);
                cellRenderer = new CellRendererView(value);

            } else {
                cellRenderer = (CellRendererView)convertView;
            }

            // Example: with item 2 selected, row 2 gets selectedItemColor and every other row gets
            // 0xfefefefe.
            cellRenderer.display(position, (selectedPosition == position),
                                 0xfefefefe);
            return cellRenderer;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CellRendererView cellRenderer = null;
            selectedPosition = XSpinner.this.getSelectedItemPosition();
            if (convertView == null) {
                Object value = getItem(position);
                cellRenderer = new CellRendererView(value);

            } else {
                cellRenderer = (CellRendererView)convertView;
            }

            // The closed spinner's row never shows the highlight and gets colour 0, which Android
            // draws as transparent.
            cellRenderer.display(position, false, 0);
            return cellRenderer;
        }

        public int getCount() {
            // A missing array gives an empty list, so Android asks for no rows and display, which
            // indexes items directly, is not reached.
            if (items == null) {
                return 0;
            } else {
                return items.length;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            if (items == null || items.length <= position) {
                return null;
            } else {
                return items[position];
            }
        }

        /**
         * Makes the fallback label: black text at size 17, with the text set only when s is
         * non-null.
         */
        protected final XTextView createTextView(String s, float size) {
            XTextView tv = new XTextView(context);
            tv.setTextColor(Color.BLACK);

            if (s != null) {
                tv.setText(s);
            }
            tv.setTextSize((float)17);
            return tv;
        }

        class CellRendererView extends TableLayout {
            private DataAdapter adapter;
            private XTextView label;

            public CellRendererView(Object value) {
                super(DataAdapter.this.context);
                adapter = DataAdapter.this;
                CellRendererView cellRenderer = this;
                try {
                    XAbsLayout alayout = new XAbsLayout(cellRenderer.adapter.
                            context);
                    // With a listLabel table, MANAGER builds the label from it. When its pos array
                    // has at least four entries, the offsets pos[0], pos[1], 0, pos[1] are passed,
                    // so pos {5, 8, 100, 30} gives 5, 8, 0, 8.
                    if (cellRenderer.adapter.config != null) {
                        Hashtable listLabel = (Hashtable)cellRenderer.adapter.config.
                                          get("listLabel");

                        if (listLabel != null) {
                            cellRenderer.label = MANAGER.
                                    createLabel(cellRenderer.adapter.context,
                                                listLabel);
                            int[] pos = MANAGER.getIntArray(listLabel, "pos");

                            if (pos != null && pos.length >= 4) {
                                alayout.addViewToLeft(cellRenderer.label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                        pos[0],
                                        pos[1], 0,
                                        pos[1]);
                            } else {
                                alayout.addViewToLeft(cellRenderer.label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                        0, 0, 0, 0);
                            }


                        }
                    }
                    // Used when there is no config, no listLabel, or no label was created: an
                    // empty text view placed with 10, 10, 0, 10.
                    if (cellRenderer.label == null) {
                        cellRenderer.label = createTextView("", (float)17);
                        alayout.addViewToLeft(cellRenderer.label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10, 10,
                                0, 10);

                    }
                    cellRenderer.addView(alayout);
                } catch (Exception e) {
                    MANAGER.log("ROW " + e.toString() + ":" +
                                value.toString());
                }
            }

            /**
             * Reads the item straight from the array, so pos must lie within it. Strings are shown
             * as they are, Hashtables show their labelKey entry, and any other type keeps whatever
             * text the reused row already had.
             */
            public void display(int pos, boolean selected, int bgColor) {
                Object value = adapter.items[pos];

                if (MANAGER.isKindOfClass(value, "String")) {
                    label.setText(value.toString());
                } else if (labelKey != null &&
                        MANAGER.isKindOfClass(value, "Hashtable")) {
                    Hashtable item = (Hashtable)value;
                    String s = (String)item.get(labelKey);
                    label.setText(s);
                }
                if (selected) {
                    setBackgroundColor(selectedItemColor);
                } else {
                    setBackgroundColor(bgColor);
                }
            }

        }
    }

}
