/*
 * Builds the body of a picker dialog: up to five side-by-side XPicker columns, each fed from an
 * item list in the options table, above a row holding an OK button and a cancel button. The
 * constructor reads all settings, seeds selectedData with any init values, finds each init value's
 * row with indexOfDataColumn and preselects that row. Pressing OK runs commitSelection, which
 * copies each column's selected row into selectedData and then pushes values into protocol
 * variables as objectkey directs. The dialog is then dismissed and any closeAction runs. Columns
 * are named first through fifth, and that name is also the column's key in selectedData.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Hashtable;

public class XListPicker extends XLinearLayout {
	private XLinearLayout columnContainer;

	private AlertDialog dialog;
	/**
	 * Number of columns the picker width is split across; it only sets the default column widths,
	 * while which columns appear depends on which item lists are present.
	 */
	private int columnNum = 1;

	/**
	 * Total picker size before scaling; 300 each unless pickerWidth or pickerHeight is given.
	 */
	private int pickerWidth = 300;
	private int pickerHeight = 300;

	/**
	 * Column widths start at 300 here, but the options constructor replaces them with pickerWidth
	 * / columnNum or with an explicit per-column width.
	 */
	private int firstColumnWidth = pickerWidth;
	private int secondColumnWidth = pickerWidth;
	private int thirdColumnWidth = pickerWidth;
	private int forthColumnWidth = pickerWidth;
	private int fifthColumnWidth = pickerWidth;

	private int firstColumnHeight = 44;
	private int secondColumnHeight = 44;
	private int thirdColumnHeight = 44;
	private int forthColumnHeight = 44;
	private int fifthColumnHeight = 44;

	/**
	 * Action table handed to protocol.doAction after the OK button commits the selection; when it
	 * is null nothing runs.
	 */
	Hashtable closeAction;

	/**
	 * Where the selection goes on commit: a String names one variable that receives the first
	 * column's value, a Hashtable maps variable names to paths resolved against selectedData, and
	 * null keeps the selection only in selectedData.
	 */
	private Object objectKey;

	private Hashtable firstDataProvider = null;
	private Hashtable secondDataProvider = null;
	private Hashtable thirdDataProvider = null;
	private Hashtable forthDataProvider = null;
	private Hashtable fifthDataProvider = null;

	PROTO protocol;

	/**
	 * Items shown in each column; an item is a String or a Hashtable, and a column gets a picker
	 * only when its array is non-null.
	 */
	private Object[] firstColumnValues;
	private Object[] secondColumnValues;
	private Object[] thirdColumnValues;
	private Object[] forthColumnValues;
	private Object[] fifthColumnValues;

	private Hashtable firstColumnStyle = null;
	private Hashtable secondColumnStyle = null;
	private Hashtable thirdColumnStyle = null;
	private Hashtable forthColumnStyle = null;
	private Hashtable fifthColumnStyle = null;

	/**
	 * Passed to each column's XPicker along with its items.
	 */
	private String firstTitleColumnName = null;
	private String secondTitleColumnName = null;
	private String thirdTitleColumnName = null;
	private String forthTitleColumnName = null;
	private String fifthTitleColumnName = null;
	/**
	 * Key inside Hashtable items whose value is matched against the init data and stored on
	 * commit.
	 */
	private String firstDataColumnName = null;
	private String secondDataColumnName = null;
	private String thirdDataColumnName = null;
	private String forthDataColumnName = null;
	private String fifthDataColumnName = null;
	private String firstInitData = null;
	private String secondInitData = null;
	private String thirdInitData = null;
	private String forthInitData = null;
	private String fifthInitData = null;
	/**
	 * Current value per column under the keys first, second, third, forth and fifth; seeded from
	 * init data and overwritten by commitSelection for each column that has a picker.
	 */
	private Hashtable selectedData;
	/**
	 * Row each picker starts on, found by indexOfDataColumn from the init data; 0 when there is no
	 * match.
	 */
	private int firstSelectedIndex = 0;
	private int secondSelectedIndex = 0;
	private int thirdSelectedIndex = 0;
	private int forthSelectedIndex = 0;
	private int fifthSelectedIndex = 0;
	private XPicker firstPicker;
	private XPicker secondPicker;
	private XPicker thirdPicker;
	private XPicker forthPicker;
	private XPicker fifthPicker;

	//only for xml inflation
	public XListPicker(Context parent, AttributeSet attrSet) {
		super(parent, attrSet);
	}

	/**
	 * Touch handler for an image button that swaps the image level while the button is pressed
	 * and, on release, commits and dismisses the dialog; picker is the enclosing XListPicker.
	 */
	public class TouchListener implements OnTouchListener {
		private Hashtable action;
		private XListPicker picker;
		private AlertDialog dialog;

		public TouchListener(Context ctx, Hashtable action, XImageButton btn) {
			this.picker = XListPicker.this;
			this.action = action;
		}

		public TouchListener(Context ctx, Hashtable action, AlertDialog dialog,
				XImageButton btn) {
			this.picker = XListPicker.this;
			this.action = action;
			this.dialog = dialog;
		}

		public boolean onTouch(View v, MotionEvent event) {
			int eventAction = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();
			int w = v.getMeasuredWidth();
			int h = v.getMeasuredHeight();
			boolean inView = false;
			// Bounds are strict, so a touch exactly on the left or top edge (x or y of 0) counts
			// as outside.
			if (x > 0 && x < w && y > 0 && y < h)
				inView = true;
			// Level 1 shows the pressed image only while the finger stays inside the button;
			// sliding out drops it back to level 0.
			if (eventAction == MotionEvent.ACTION_DOWN
					|| eventAction == MotionEvent.ACTION_MOVE) {
				if (inView) {
					((ImageButton) v).setImageLevel(1);//to selected image
				} else {
					((ImageButton) v).setImageLevel(0);
				}
				return true;
			} else if (eventAction == MotionEvent.ACTION_UP) {//if event-up on button, then finish dialog
				((ImageButton) v).setImageLevel(0);//to unselected image
				try {
					// A release inside commits before dismissing; a release outside dismisses
					// without committing, leaving selectedData and the variables unchanged.
					if (inView) {
						picker.commitSelection();

						if (dialog != null) {
							dialog.dismiss();
						}
					} else {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				} catch (Exception e) {
					// A failed commit is only logged along with the action table, and the touch
					// still counts as handled.
					MANAGER.log("PROTO-ProcessAction :" + e.toString() + ":"
							+ action);
				}
				return true;
			} else if (eventAction == MotionEvent.ACTION_CANCEL) {
				((ImageButton) v).setImageLevel(0);
				return true;
			} else if (eventAction == MotionEvent.ACTION_OUTSIDE) {
				((ImageButton) v).setImageLevel(0);
				return true;
			}

			return false;
		}
	}

	/**
	 * Click handler for the OK button: it commits, dismisses the dialog if one was given, then
	 * runs the picker's closeAction.
	 */
	public class ButtonListener implements OnClickListener {
		private Hashtable action;
		private XListPicker picker;
		private Context context;
		private AlertDialog dialog;

		public ButtonListener(Context ctx, Hashtable action, XButton btn) {
			this.picker = XListPicker.this;
			this.action = action;
			this.context = ctx;
		}

		public ButtonListener(Context ctx, Hashtable action, AlertDialog dialog,
				XButton btn) {
			this.picker = XListPicker.this;
			this.action = action;
			this.context = ctx;
			this.dialog = dialog;
		}

		public void onClick(View v) {
			try {
				picker.commitSelection();
				if (dialog != null) {
					dialog.dismiss();
				}
				// closeAction runs only after the dialog is gone, and is skipped when absent.
				if (picker.closeAction == null)
					return;
				picker.protocol.doAction(context, picker.closeAction);
			} catch (Exception e) {
				// Any exception from the commit, the dismiss or the action is shown as a short
				// toast with the button's option table instead of propagating.
				Toast.makeText(context,
						e.toString() + ":" + this.action, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Builds a text button from an option table and wires it to ButtonListener, so any button made
	 * here commits the selection when clicked.
	 */
	private View createButton(Context context, Hashtable option,
			AlertDialog dialog) throws Exception {
		String title = (String) MANAGER.getProp(option, "title");
		String buttonImage = (String) MANAGER.getProp(option, "buttonimage");
		String buttonPressedImage = (String) MANAGER.getProp(option ,
				"buttonimagepressed");
		MANAGER.getProp(option, "selectedimage");
		// Without a pressed image, the normal image serves for both states.
		if (buttonPressedImage == null)
			buttonPressedImage = buttonImage;

		XButton tBtn = new XButton(context, protocol);
		tBtn.setText(title);

		// A color of -1 is treated as no color given, which leaves the button's own color.
		int colorData = MANAGER.getColor(option, "textcolor");
		if(colorData!=-1){
			tBtn.setTextColor(colorData);
		}

		colorData = MANAGER.getColor(option, "backgroundcolor");
		if(colorData!=-1){
			tBtn.setBackgroundColor(colorData);
		}

		Double fontSizeObj = MANAGER.getDouble(option, "fontsize");
		if (fontSizeObj != null) {
			tBtn.setTextSize(fontSizeObj.floatValue());
		}
		String backgroundImage = (String) MANAGER.getProp(option, "backgroundimage");
		// Background precedence: backgroundimage through protocol.getImage; then buttonimage as a
		// named state drawable when it holds no slash; then generalbutton.xml if protocol can load
		// it.
		if (backgroundImage != null) {
			tBtn.setBackgroundDrawable(protocol.getImage(backgroundImage));
		} else if (buttonImage != null && buttonImage.indexOf("/") < 0) {
			tBtn.setBackgroundDrawable(MANAGER.makeStateDrawableFromNames(buttonImage,
					buttonPressedImage));
		} else {
			Drawable drawable = protocol.getImage("generalbutton.xml");
			if (drawable != null) {
				tBtn.setBackgroundDrawable(drawable);
			}
		}
		tBtn.setOnClickListener(new ButtonListener(context, option, dialog, 
				tBtn));
		// btnState takes the action's currentState, or defaultState when currentState is null or
		// empty.
		Hashtable action = (Hashtable) MANAGER.getProp(option, "action");
		if (action != null) {
			String currentState = (String) MANAGER.getProp(action, "currentState");
			if (currentState == null || currentState.length() == 0) {
				currentState = (String) MANAGER.getProp(action, "defaultState");
			}
			tBtn.btnState = currentState;
		}
		return tBtn;
	}

	/**
	 * Order matters: selectedData is refreshed from every existing picker first, so the variables
	 * set below reflect the rows shown at commit time. Columns without a picker keep their init
	 * value.
	 */
	protected final void commitSelection() {
		String tData = null;
		if (firstPicker != null) {
			int selectedRow = firstPicker.selectedRow;
			setSelectedData(firstColumnValues, "first", selectedRow,
					firstDataColumnName);
		}

		if (secondPicker != null) {
			int selectedRow = secondPicker.selectedRow;
			setSelectedData(secondColumnValues, "second", selectedRow,
					secondDataColumnName);
		}

		if (thirdPicker != null) {
			int selectedRow = thirdPicker.selectedRow;
			setSelectedData(thirdColumnValues, "third", selectedRow,
					thirdDataColumnName);
		}

		if (forthPicker != null) {
			int selectedRow = forthPicker.selectedRow;
			setSelectedData(forthColumnValues, "forth", selectedRow,
					forthDataColumnName);
		}

		if (fifthPicker != null) {
			int selectedRow = fifthPicker.selectedRow;
			setSelectedData(fifthColumnValues, "fifth", selectedRow,
					fifthDataColumnName);
		}

		// With no objectkey, the selection stays only in selectedData.
		if (objectKey == null)
			return;

		// A String key receives only the first column's value, and nothing is set when that value
		// is null.
		if (MANAGER.isKindOfClass(objectKey, "String")) {
			tData = (String) selectedData.get("first");
			if (tData != null)
				protocol.setVariable((String) objectKey, (Object) tData);
		} else if (MANAGER.isKindOfClass(objectKey, "Hashtable")) {
			Hashtable objectTable = null;
			objectTable = (Hashtable) objectKey;
			if (objectTable == null)
				return;
			// Each entry maps a variable name to a path; protocol.resolveValue looks the path up
			// in selectedData, and each non-null result is stored under the entry's key.
			Enumeration e = objectTable.keys();
			String key, result, path;
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				path = (String) objectTable.get(key);
				result = (String) protocol.resolveValue(selectedData, path);
				if (result != null)
					protocol.setVariable(key, (Object) result);
			}
		}
	}

	/**
	 * Returns the index of the first item matching value, or 0 for a null value, a null array or
	 * no match, so unmatched init data quietly selects the first row. Example: items
	 * [{id:a},{id:b}] with value b and column id give 1.
	 */
	private static int indexOfDataColumn(Object[] dataArray, String value,
			String dataColume) {
		int result = 0;
		if (value == null || dataArray == null)
			return 0;

		if (dataColume == null) {
			// without a data column only plain string items can match
			for (int i = 0; i < dataArray.length; i++) {
				Object tObj = dataArray[i];
				if (MANAGER.isKindOfClass(tObj, "String")) {
					if (value.equals((String) tObj)) {
						return i;
					}
				} else {
					// Hashtable items can't match without a column name and are only reported.
					System.out.println("CustomPicker error:no dataColumnName:"
							+ value + ":" + tObj);
				}
			}
			return result;
		}

		for (int i = 0; i < dataArray.length; i++) {
			Object tObj = dataArray[i];
			// With a column name, plain String items still match by their own text, so arrays that
			// mix both kinds work.
			if (MANAGER.isKindOfClass(tObj, "String")) {
				if (value.equals((String) tObj)) {
					return i;
				}
			} else if (MANAGER.isKindOfClass(tObj, "Hashtable")) {
				Hashtable currentTable = (Hashtable) tObj;
				String tData = (String) currentTable.get(dataColume);
				if (tData != null && tData.equals(value)) {
					return i;
				}
			}
		}

		return result;
	}

	/**
	 * Stores a String item, or a Hashtable item's dataColumnName value (the whole item when there
	 * is no data column). A null list or an out-of-range row is logged and leaves the previous
	 * value in place.
	 */
	private void setSelectedData(Object[] itemList, String dataKey,
			int selectedRow, String dataColumnName) {
		try {
			// A Hashtable item with no data column name is stored whole; an item that is neither
			// String nor Hashtable, given a column name, throws ClassCastException, which the
			// catch also logs.
			Object tObj = itemList[selectedRow];
			if (MANAGER.isKindOfClass(tObj, "String")) {
				selectedData.put(dataKey, tObj);
			} else {
				selectedData.put(dataKey, dataColumnName == null ? tObj : ((Hashtable) tObj).get(dataColumnName));
			}
		} catch (Exception e) {
			System.out.println("SetSelectedData  " + e.toString() + ":"
					+ dataKey + ":" + selectedRow + ":" + dataColumnName);
		}
	}

	protected XListPicker(Context ctx, Hashtable options, AlertDialog dialog,
			PROTO protocol) throws Exception {
		// super(ctx) gives this view the counter starting at 100 and wrap_content params; its
		// orientation is set to vertical further down.
		super(ctx);
		this.protocol = protocol;
		this.dialog = dialog;
		this.setBackgroundColor(0xffeeeeee);
		try {
			pickerWidth = MANAGER.getInt(options, "pickerWidth", 300);
			pickerHeight = MANAGER.getInt(options, "pickerHeight", 300);
			// columnNum divides the width, so 0 throws ArithmeticException, which is rethrown
			// below as a plain Exception.
			columnNum = MANAGER.getInt(options, "columnNum", 1);

			// Default width per column: with pickerWidth 300 and columnNum 3, each column gets
			// 100, later placed as 96 wide with 2 on each side.
			firstColumnWidth = pickerWidth / columnNum;
			secondColumnWidth = firstColumnWidth;
			thirdColumnWidth = firstColumnWidth;
			forthColumnWidth = firstColumnWidth;
			fifthColumnWidth = firstColumnWidth;

			firstColumnWidth = MANAGER.getInt(options, "firstColumnWidth",
					firstColumnWidth);
			secondColumnWidth = MANAGER.getInt(options, "secondColumnWidth",
					secondColumnWidth);
			thirdColumnWidth = MANAGER.getInt(options, "thirdColumnWidth",
					thirdColumnWidth);
			forthColumnWidth = MANAGER.getInt(options, "forthColumnWidth",
					forthColumnWidth);
			fifthColumnWidth = MANAGER.getInt(options, "fifthColumnWidth",
					fifthColumnWidth);

			firstColumnHeight = MANAGER.getInt(options, "firstColumnHeight",
					firstColumnHeight);
			secondColumnHeight = MANAGER.getInt(options, "secondColumnHeight",
					secondColumnHeight);
			thirdColumnHeight = MANAGER.getInt(options, "thirdColumnHeight",
					thirdColumnHeight);
			forthColumnHeight = MANAGER.getInt(options, "forthColumnHeight",
					forthColumnHeight);
			fifthColumnHeight = MANAGER.getInt(options, "fifthColumnHeight",
					fifthColumnHeight);

			objectKey = MANAGER.getProp(options, "objectkey");
			closeAction = (Hashtable) MANAGER.getProp(options, "closeAction");

			firstDataProvider = (Hashtable) MANAGER.getProp(options,
					"firstDataProvider");
			secondDataProvider = (Hashtable) MANAGER.getProp(options,
					"secondDataProvider");
			thirdDataProvider = (Hashtable) MANAGER.getProp(options,
					"thirdDataProvider");
			forthDataProvider = (Hashtable) MANAGER.getProp(options,
					"forthDataProvider");
			fifthDataProvider = (Hashtable) MANAGER.getProp(options,
					"fifthDataProvider");
			firstColumnStyle = (Hashtable) MANAGER.getProp(options,
					"firstColumnStyle");
			secondColumnStyle = (Hashtable) MANAGER.getProp(options,
					"secondColumnStyle");
			thirdColumnStyle = (Hashtable) MANAGER.getProp(options,
					"thirdColumnStyle");
			forthColumnStyle = (Hashtable) MANAGER.getProp(options,
					"forthColumnStyle");
			fifthColumnStyle = (Hashtable) MANAGER.getProp(options,
					"fifthColumnStyle");

			// values takes precedence over firstList for the first column.
			firstColumnValues = (Object[]) MANAGER.getProp(options, "values");
			if (firstColumnValues == null) {
				firstColumnValues = (Object[]) MANAGER.getProp(options,
						"firstList");
			}

			secondColumnValues = (Object[]) MANAGER.getProp(options,
					"secondList");
			thirdColumnValues = (Object[]) MANAGER.getProp(options, "thirdList");
			forthColumnValues = (Object[]) MANAGER.getProp(options, "forthList");
			fifthColumnValues = (Object[]) MANAGER.getProp(options, "fifthList");

			firstTitleColumnName = (String) MANAGER.getProp(options,
					"firstTitleColumnName");
			secondTitleColumnName = (String) MANAGER.getProp(options,
					"secondTitleColumnName");
			thirdTitleColumnName = (String) MANAGER.getProp(options,
					"thirdTitleColumnName");
			forthTitleColumnName = (String) MANAGER.getProp(options,
					"forthTitleColumnName");
			fifthTitleColumnName = (String) MANAGER.getProp(options,
					"fifthTitleColumnName");

			firstDataColumnName = (String) options.get("firstDataColumnName");
			secondDataColumnName = (String) MANAGER.getProp(options,
					"secondDataColumnName");
			thirdDataColumnName = (String) MANAGER.getProp(options,
					"thirdDataColumnName");
			forthDataColumnName = (String) MANAGER.getProp(options,
					"forthDataColumnName");
			fifthDataColumnName = (String) MANAGER.getProp(options,
					"fifthDataColumnName");

			firstInitData = (String) MANAGER.getProp(options, "firstInitData");
			secondInitData = (String) MANAGER.getProp(options, "secondInitData");
			thirdInitData = (String) MANAGER.getProp(options, "thirdInitData");
			forthInitData = (String) MANAGER.getProp(options, "forthInitData");
			fifthInitData = (String) MANAGER.getProp(options, "fifthInitData");

			// Init data is stored before any row is chosen, so an untouched column's value
			// survives commitSelection when that column has no picker.
			selectedData = new Hashtable();
			if (firstInitData != null)
				selectedData.put("first", firstInitData);
			if (secondInitData != null)
				selectedData.put("second", secondInitData);
			if (forthInitData != null)
				selectedData.put("forth", forthInitData);
			if (thirdInitData != null)
				selectedData.put("third", thirdInitData);
			if (fifthInitData != null)
				selectedData.put("fifth", fifthInitData);

			// A data provider's template subfolders array replaces the list read above for that
			// column; a provider without a template leaves the list as it was.
			if (firstDataProvider != null) {
				Hashtable templateData = (Hashtable) firstDataProvider
						.get("template");
				if (templateData != null) {
					firstColumnValues = (Object[]) templateData
							.get("subfolders");
				}
			}
			if (secondDataProvider != null) {
				Hashtable templateData = (Hashtable) secondDataProvider
						.get("template");
				if (templateData != null) {
					secondColumnValues = (Object[]) templateData
							.get("subfolders");
				}
			}
			if (thirdDataProvider != null) {
				Hashtable templateData = (Hashtable) thirdDataProvider
						.get("template");
				if (templateData != null) {
					thirdColumnValues = (Object[]) templateData.get("subfolders");
				}
			}
			if (forthDataProvider != null) {
				Hashtable templateData = (Hashtable) forthDataProvider
						.get("template");
				if (templateData != null) {
					forthColumnValues = (Object[]) templateData.get("subfolders");
				}
			}
			if (fifthDataProvider != null) {
				Hashtable templateData = (Hashtable) fifthDataProvider
						.get("template");
				if (templateData != null) {
					fifthColumnValues = (Object[]) templateData.get("subfolders");
				}
			}

			// Rows are looked up after the provider override, so init data is matched against the
			// items actually shown.
			firstSelectedIndex = indexOfDataColumn(firstColumnValues,
					firstInitData, firstDataColumnName);
			secondSelectedIndex = indexOfDataColumn(secondColumnValues,
					secondInitData, secondDataColumnName);
			thirdSelectedIndex = indexOfDataColumn(thirdColumnValues,
					thirdInitData, thirdDataColumnName);
			forthSelectedIndex = indexOfDataColumn(forthColumnValues,
					forthInitData, forthDataColumnName);
			fifthSelectedIndex = indexOfDataColumn(fifthColumnValues,
					fifthInitData, fifthDataColumnName);

			System.out.println("firstInitData:" + firstInitData + ":"
					+ firstSelectedIndex);
			// Vertical, so the row of columns sits above the button row.
			this.setOrientation(VERTICAL);

			// initXLinearLayout makes a layout with null options vertical, so the row direction
			// has to be set afterwards.
			columnContainer = new XLinearLayout(ctx, (Hashtable) null);
			columnContainer.setOrientation(HORIZONTAL);

			// Each picker gets 4 units less than its column width plus a margin of 2 on each side,
			// all scaled by MANAGER, so each column fills its full width side by side with the
			// others.
			if (firstColumnValues != null) {
				firstPicker = new XPicker(ctx, firstColumnStyle,
						firstColumnValues, firstTitleColumnName);
				firstPicker.selectedRow = firstSelectedIndex;
				columnContainer.addView(firstPicker, (Hashtable) null,
						firstColumnWidth - 4, pickerHeight, 2, 2, 0, 0);
			}
			if (secondColumnValues != null) {
				secondPicker = new XPicker(ctx, secondColumnStyle,
						secondColumnValues, secondTitleColumnName);
				secondPicker.selectedRow = secondSelectedIndex;
				columnContainer.addView(secondPicker, (Hashtable) null,
						secondColumnWidth - 4, pickerHeight, 2, 2, 0, 0);
			}
			if (thirdColumnValues != null) {
				thirdPicker = new XPicker(ctx, thirdColumnStyle,
						thirdColumnValues, thirdTitleColumnName);
				thirdPicker.selectedRow = thirdSelectedIndex;
				columnContainer.addView(thirdPicker, (Hashtable) null,
						thirdColumnWidth - 4, pickerHeight, 2, 2, 0, 0);
			}
			if (forthColumnValues != null) {
				forthPicker = new XPicker(ctx, forthColumnStyle,
						forthColumnValues, forthTitleColumnName);
				forthPicker.selectedRow = forthSelectedIndex;
				columnContainer.addView(forthPicker, (Hashtable) null,
						forthColumnWidth - 4, pickerHeight, 2, 2, 0, 0);
			}
			if (fifthColumnValues != null) {
				fifthPicker = new XPicker(ctx, fifthColumnStyle,
						fifthColumnValues, fifthTitleColumnName);
				fifthPicker.selectedRow = fifthSelectedIndex;
				columnContainer.addView(fifthPicker, (Hashtable) null,
						fifthColumnWidth - 4, pickerHeight, 2, 2, 0, 0);
			}
			// This resolves to ViewGroup.addView(View, int, int), so the column row's size is not
			// scaled, unlike the columns inside it.
			this.addView(columnContainer, pickerWidth, pickerHeight);

			XAbsLayout buttonContainer = new XAbsLayout(ctx, (Hashtable) null);
			Hashtable option = (Hashtable) options.get("okButton");
			// Without an okButton option, a default button built through createButton with the
			// generalbutton.xml background is placed on the right, 100 wide, with 20 of margin on
			// each side.
			if (option == null) {
				option = new Hashtable();
				option.put("type", "button");
				option.put("title", "확인");
				option.put("textcolor", "0,0,0,1");
				option.put("backgroundimage", "generalbutton.xml");
				View okButton = createButton(ctx, option, this.dialog);
				buttonContainer.addViewToRight(okButton, 100,
						ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0, 20, 0);
			} else {
				View okButton = createButton(ctx, option, this.dialog);
				buttonContainer.addView(okButton, option);
			}

			// The cancel button comes from protocol.createDialogView, not createButton, so it is
			// not wired to ButtonListener here.
			option = (Hashtable) options.get("cancelButton");
			if (option == null) {
				Hashtable btnOptions = new Hashtable();
				btnOptions.put("textcolor", "0,0,0,1");
				btnOptions.put("type", "button");
				btnOptions.put("title", "취소");
				btnOptions.put("backgroundimage", "generalbutton.xml");
				View cancelButton = protocol.createDialogView(ctx, btnOptions, this.dialog);
				buttonContainer.addViewToLeft(cancelButton, 100,
						ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0, 20, 0);
			} else {
				View cancelButton = protocol.createDialogView(ctx, option, this.dialog);
				buttonContainer.addView(cancelButton, option);
			}

			// Under the left, right, top, bottom parameter order, the margins are left 0, right 0,
			// top 10 and bottom 5.
			this.addView(buttonContainer, (Hashtable) null,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 5);
		} catch (Exception e) {
			// Any failure while reading options or building views is rethrown as a plain Exception
			// prefixed with XCustomPicker, which drops the original exception type.
			throw new Exception("XCustomPicker:" + e.toString());
		}
	}
}
