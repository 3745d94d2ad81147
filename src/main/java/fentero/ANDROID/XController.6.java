package fentero.ANDROID;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.json.JSONObject;

public abstract class XController {

	Object[] objects;

	public Context act = null;

	protected String currentKey = null;
	protected Hashtable actionTable = null;

	protected Hashtable variables = null;

	private String identifier = null;

	protected final TextView buildTextView(View cell, Context act,
			Hashtable propTable, Hashtable values) throws Exception {

		XTextView textRef = null;

		if (cell == null) {
			textRef = new XTextView(act);
		} else {
			textRef = (XTextView) cell;
		}

		int color;

		if ((color = MANAGER.getColor(propTable, "textcolor")) != -1) {
			textRef.setTextColor(color);
		} else {
			textRef.setTextColor(MANAGER.getColor("0,0,0,1"));
		}

		// Opaque white is 0xFFFFFFFF, which is -1 as an int and matches the not-found value, so an
		// explicit white falls into the else branch, which sets the same white.
		if ((color = MANAGER.getColor(propTable, "backgroundcolor")) != -1) {
			textRef.setBackgroundColor(color);
		} else {
			textRef.setBackgroundColor(0xFFFFFFFF);
		}
		Drawable leftDrawable = null;
		Drawable rightDrawable = null;
		String leftImage = (String) MANAGER.getProp(propTable, "leftImage");
		String rightImage = (String) MANAGER.getProp(propTable, "rightImage");
		if (leftImage != null) {
			leftDrawable = getImage(leftImage);
		}

		if (rightImage != null) {
			rightDrawable = getImage(rightImage);
		}
		
		// This is set on every call, so a reused cell loses old drawables when no image is given.
		textRef.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);

		String title = (String) MANAGER.getProp(propTable, "title");
		String fileName = (String) MANAGER.getProp(propTable, "fileName");

		if (title == null) {
			title = (String) MANAGER.getProp(propTable, "text");
		}

		if (title != null && values != null)
			title = (String) replaceVariables(values, title, true);
		if (title != null) {
			title = expandInlineVariables(title);
			textRef.setText(title);
		}
		float fontSize = MANAGER.getReal(propTable, "fontsize",
				MANAGER.defaultFontSize);

		textRef.scaleFontSize = (String) (MANAGER.getProp(propTable,
				"scaleFontSize"));

		String font = (String) MANAGER.getProp(propTable, "font");
		String isBold = (String) MANAGER.getProp(propTable, "bold"); // NO YES
		String assetFont = (String) MANAGER.getProp(propTable, "assetfont");

		Typeface typeface;
		boolean _isBold = false;
		if (isBold != null && isBold.equals("YES")) {
			_isBold = true;
			textRef.setPaintFlags(textRef.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);
		}

		if (font != null) {
			typeface = Typeface.createFromFile(font);
			// Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL.
			textRef.setTypeface(Typeface.create(typeface, _isBold ? 1 : 0));
		} else if (assetFont != null) {
			typeface = MANAGER.getFontAsset(assetFont);
			textRef.setTypeface(Typeface.create(typeface, _isBold ? 1 : 0));
		}

		textRef.setTextSize(fontSize);

		Double lineNumObj;
		lineNumObj = MANAGER.getDouble(propTable, "lineNum");

		// "lineNum" takes precedence over "linenum".
		if (lineNumObj == null) {
			lineNumObj = MANAGER.getDouble(propTable, "linenum");

		}
		if (lineNumObj != null) {
			textRef.setLines(lineNumObj.intValue());
		}
		String valOfProperty;
		valOfProperty = (String) MANAGER.getProp(propTable, "truncate");
		if (valOfProperty != null) {
			// Any truncate value forces a single line, even one that matches no ellipsize mode
			// below.
			textRef.setTransformationMethod(new SingleLineTransformationMethod());

			if (valOfProperty.equals("END"))
				textRef.setEllipsize(TextUtils.TruncateAt.END);
			else if (valOfProperty.equals("MARQUEE")) {
				textRef.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			} else if (valOfProperty.equals("MIDDLE")) {
				textRef.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else if (valOfProperty.equals("START")) {
				textRef.setEllipsize(TextUtils.TruncateAt.START);
			}
		}

		// The file content is set after the title, so it replaces the title.
		if (fileName != null) {
			String str = MANAGER.readFile(fileName);
			textRef.setText(str);
		}

		return textRef;

	}

	public void setObjectValues(Hashtable values) {

		// Removes "order" from the caller's table. Both keys and values are resolved, so the
		// target name itself may be computed.
		values.remove("order");

		Enumeration e = values.keys();
		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();

			if (key.equals("_tagId"))
				continue;

			String exp = (String) values.get(key);

			String target = (String) replaceVariables(variables, key, true);

			Object newVal = replaceVariables(variables, exp, true);
			setTargetValue(target, (String) newVal, variables);

		}

	}

	protected static ViewGroup buildButtonLayout(View tvcell, Context act,
			Hashtable propTable) {

		XLinearLayout linearBottomLayout = null;
		// buttons are stored in an array

		if (tvcell == null) {
			linearBottomLayout = new XLinearLayout(act);
		} else {
			linearBottomLayout = (XLinearLayout) tvcell;
		}

		linearBottomLayout.setOrientation(LinearLayout.HORIZONTAL);

		String key = "button";
		Object[] buttonArray = (Object[]) MANAGER.getProp(propTable, key);

		for (int btnIndex = 0; btnIndex < buttonArray.length; btnIndex++) {
			Hashtable btnTable = (Hashtable) buttonArray[btnIndex];
			CheckBox button = new CheckBox(act);
			button.setText((String) btnTable.get("title"));
			linearBottomLayout.addView(button);
		}

		return linearBottomLayout;

	}

	/**
	 * Works on a copy of the top-level table, so its keys can be rewritten while enumerating.
	 * Nested tables and table elements of arrays are handled recursively, and non-table array
	 * elements are kept as they are.
	 */
	protected final Object makeVariablesBlank(Object obj) throws Exception {

		if (obj == null) {
			return null;
		}

		try {

			if (obj == null) {
				return null;
			}

			else if (MANAGER.isKindOfClass(obj, "Hashtable")) {
				Hashtable hash = (Hashtable) obj;
				Hashtable newHash = new Hashtable(hash);
				Enumeration keyList = newHash.keys();
				while (keyList.hasMoreElements()) {
					String key = (String) keyList.nextElement();
					Object element = newHash.get(key);
					if (element != null) {
						if (element.getClass().getName().indexOf("String") >= 0) {
							String str = (String) newHash.get(key);
							str = expandInlineVariables(str);
							newHash.put(key, str);
						} else if (element.getClass().getName()
								.indexOf("Hashtable") >= 0) {
							newHash.put(key,
									makeVariablesBlank((Hashtable) element));
						} else if (element.getClass().getName()
								.indexOf("Ljava") >= 0) {
							// object arrays: blank every nested table
							Object[] objArray = (Object[]) element;
							Vector objList = new Vector();
							for (int count = 0; count < objArray.length; count++) {
								if (MANAGER.isKindOfClass(objArray[count],
										"Hashtable")) {
									objList.add(makeVariablesBlank((Hashtable) objArray[count]));
								} else {
									objList.add(objArray[count]);
								}
							}
							newHash.put(key, objList.toArray());
						}
					}
				}
				return newHash;
			} else if (MANAGER.isKindOfClass(obj, "String")) {
				String str = (String) obj;
				str = expandInlineVariables(str);
				return str;
			} else {
				return obj;
			}
		} catch (Exception err) {
			// Any failure is rethrown with this method's name prefixed.
			throw new Exception("makeVariablesBlank " + err.toString());

		}
	}

	private Object resolveReference(String key) {

		if (key != null) {

			// "$name" becomes "self.name" before lookup, while "$a.b" is looked up as given. A key
			// without a leading '$' is returned as a literal.
			if (key.indexOf("$") == 0) {
				key = key.substring(1);
				// unqualified names refer to this controller
				if (key.indexOf(".") < 0) {
					key = "self." + key;
				}

				Object value = getTargetValue(key, variables);
				return value;
			} else {
				return key;
			}
		}
		return null;
	}

	protected final String evaluateSwitch(Hashtable condTable) {

		DELEGATE delegate = null;

		delegate = getAppDelegate();
		return delegate.testSwitch(condTable);
	}

	protected final boolean evaluateCondition(Hashtable condTable) {

		Object obj1 = condTable.get("arg1");
		Object obj3 = condTable.get("arg3");
		// Only String/String pairs are compared here; any other pair goes to the delegate.
		if (MANAGER.isKindOfClass(obj1, "String") && MANAGER.isKindOfClass(obj3, "String")) {

		} else {
			DELEGATE delegate = null;
			delegate = getAppDelegate();
			return delegate.testCondition(condTable);
		}
		String left = (String) condTable.get("arg1");
		String cond = (String) condTable.get("arg2");
		String right = (String) condTable.get("arg3");

		if (left == null) {
			left = "";
		}
		if (cond == null) {
			cond = "";
		}
		if (right == null) {
			right = "";
		}

		// These compare strings lexicographically, not numerically, so "10" is less than "9".
		if (cond.equals("lt")) {
			if (left.compareTo(right) < 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("leq")) {
			if (left.compareTo(right) <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("geq")) {
			if (left.compareTo(right) >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("gt")) {
			if (left.compareTo(right) > 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("equal")) {

			if (left.compareTo(right) == 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("notequal")) {
			if (left.compareTo(right) != 0) {
				return true;
			} else {
				return false;
			}

		} else if (cond.equals("strlen")) {

			// true if the length of arg1 is below the number in arg3
			int len = MANAGER.parseInt(right);
			if (left.length() < len) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("isEmpty")) {
			if (left.length() == 0) {
				return true;
			} else {
				return false;
			}
		}
		// An unknown or missing arg2 also falls back to the delegate.
		DELEGATE delegate = null;
		delegate = getAppDelegate();
		return delegate.testCondition(condTable);

	}

	/**
	 * The selector is the text between the first '(' and the next ')', or the whole expression
	 * when '(' is missing or first. "(name=x)" returns the index of the first table whose "name"
	 * entry is the String "x", or -1 if there is none. Anything else is parsed as a numeric index.
	 */
	private static int findArgumentIndex(String expr, Object[] array) {
		int lIdx = expr.indexOf("(");
		int rIdx = expr.indexOf(")", lIdx);
		String elementStr = null;
		if (lIdx > 0 && rIdx > 0) {
			elementStr = expr.substring(lIdx + 1, rIdx);
		} else {
			elementStr = expr;
		}

		// "key=value" selects the first table whose key holds that value
		int equalIdx = elementStr.indexOf("=");
		if (equalIdx > 0) {

			String[] arr = elementStr.split("=");
			for (int index = 0; index < array.length; index++) {
				Object obj = array[index];
				if (MANAGER.isKindOfClass(obj, "Hashtable")) {
					Hashtable table = (Hashtable) obj;
					Object value = table.get(arr[0]);
					if (value == null) {
						continue;
					}
					if (MANAGER.isKindOfClass(value, "String")) {
						if (value.equals(arr[1])) {
							return index;
						}
					}
				}
			}

			return -1;
		}

		return MANAGER.parseInt(elementStr);
	}

	/**
	 * Any exception, including one from a null actionTable, is swallowed, so pausing never throws.
	 * Without an "onPause" entry nothing runs.
	 */
	public void doOnPause() {

		Hashtable actionTransTable = null;
		try {
			actionTransTable = (Hashtable) actionTable.get("onPause");
			if (actionTransTable == null)
				return;
			doAction(act, actionTransTable);

		} catch (Exception e) {

		}
	}

	/**
	 * The JSON is cut at the first ')' after the first '(', so it cannot itself contain ')'.
	 * Returns null when there are no brackets or '(' is the first character; a JSON parse error
	 * propagates.
	 */
	private static Hashtable parseJsonArgs(String expr) throws Exception {
		final String leftBrace = "(";
		final String rightBrace = ")";

		int lIdx = expr.indexOf(leftBrace);
		int rIdx = expr.indexOf(rightBrace, lIdx);
		if (lIdx > 0 && rIdx > 0) {
			String jsonStr = expr.substring(lIdx + 1, rIdx);
			JSONObject json = new JSONObject(jsonStr);
			Hashtable table = MANAGER.parseJSON(json);
			return table;
		}
		return null;
	}

	/**
	 * Hashtable enumeration order is unspecified, so values that refer to one another may or may
	 * not see each other's new values.
	 */
	protected final void putAllValues(Hashtable args) {
		Enumeration enu = args.keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			Object val = args.get(key);
			setVariable(key, val);
		}
	}

	protected final void setVariable(String key, Object val) {

		// Strings are resolved against the current variables before the table is created on first
		// use.
		if (MANAGER.isKindOfClass(val, "String")) {
			val = replaceVariables(variables, (String) val, true);
		}

		if (variables == null)
			variables = new Hashtable();

		setTargetValue(key, val, variables);

	}

	public Object getTargetObject(String target, Hashtable values)
			throws Exception {
		return getTargetObject(target, values, false);
	}

	/**
	 * Strips one outer pair only when '{' is the first character, dropping the last character
	 * whatever it is, then splits on ':' at bracket depth zero. For example, "{a:(b:c):d}" gives
	 * "a", "(b:c)", "d", and "a::b" gives "a", "", "b". A trailing ':' adds no empty piece, and an
	 * empty result returns null.
	 */
	private static String[] splitTopLevel(String args) {
		// strips enclosing braces, then splits on ':' outside of brackets

		int start = args.indexOf("{");
		if (start == 0) {
			int end = args.length() - 1;
			args = args.substring(1, end);
		}

		int index;
		char c;
		char buffer[] = new char[2400];
		int bufferIndex = 0;
		int nestedC = 0;
		Vector targetBuilder = new Vector();

		int argLen = args.length();

		for (index = 0; index < argLen; index++) {
			c = args.charAt(index);

			if ((c == ':') && nestedC <= 0) {
				if (nestedC == 0 && c == ':') {
					targetBuilder.add(new String(buffer, 0, bufferIndex));
					bufferIndex = 0;
				}
				continue;
			}

			if (c == '(' || c == '{' || c == '[') {
				nestedC++;
			} else if (c == ')' || c == '}' || c == ']') {
				nestedC--;
			}

			buffer[bufferIndex] = c;

			bufferIndex++;
		}

		if (bufferIndex > 0) {
			targetBuilder.add(new String(buffer, 0, bufferIndex));
		}

		if (index < args.length()) {
			targetBuilder.add(args.substring(index));
		}

		if (targetBuilder.size() > 0) {
			String[] array = new String[targetBuilder.size()];
			Object tmpArray[] = targetBuilder.toArray();
			for (index = 0; index < tmpArray.length; index++) {
				array[index] = (String) tmpArray[index];
			}
			return array;
		}
		return null;

	}

	/**
	 * Commas split only at depth one, inside the first bracket level. Text before the first '(',
	 * the opening '(' itself and the closing bracket are never buffered. For example,
	 * "f(a,(b,c),d)" resolves "a", "(b,c)" and "d" separately, and "f()" gives an empty array.
	 */
	private Object[] splitAndResolveArgs(String args, Hashtable values) {
		// splits the outer argument list on ',' and resolves each argument
		int index;
		char c;
		char buffer[] = new char[1024];
		int bufferIndex = 0;
		int nestedC = 0;
		Vector targetBuilder = new Vector();

		int argLen = args.length();

		for (index = 0; index < argLen; index++) {
			c = args.charAt(index);

			if ((c == ',') && nestedC <= 1)
			{
				if (nestedC == 1) {
					String exp = new String(buffer, 0, bufferIndex);
					Object obj = replaceVariables(values, exp, true);
					targetBuilder.add(obj);
					bufferIndex = 0;
				}
				continue;
			}

			if (c == '(' || c == '{' || c == '[') {

				nestedC++;

			} else if (c == ')' || c == '}' || c == ']') {

				nestedC--;

			}

			if (nestedC > 0) {
				if (!(c == '(' && nestedC == 1)) { // skip the opening parenthesis
					buffer[bufferIndex] = c;
					bufferIndex++;
				}
			}
		}

		if (bufferIndex > 0) {

			String exp = new String(buffer, 0, bufferIndex);
			Object obj = replaceVariables(values, exp, true);
			targetBuilder.add(obj);
		}

		return targetBuilder.toArray();

	}

	private Object resolveParenthesizedValue(String exp, Hashtable values) {
		Vector list = new Vector();

		Object value = null;

		int leftBracket = exp.indexOf("(");
		int rightBracket = exp.lastIndexOf(")");

		if (leftBracket >= 0 && rightBracket > leftBracket) {
			String function = exp.substring(leftBracket + 1, rightBracket);

			value = replaceVariables(values, function, true);

			return value;
		}
		return null;
	}

}
