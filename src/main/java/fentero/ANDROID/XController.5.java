package fentero.ANDROID;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// ViewController
public abstract class XController {

	
	protected String currentKey = null;
	
	private String identifier = null;
	

	// testViewCondition
	// variables start with "@"
	// IS:=
	// NOT:!=
	public boolean testViewCondition(String controlString, Hashtable data) {
		try {
			if(controlString == null || controlString.length() <= 0) return true;
			
			int f = 0;
			String v1 = null;
			String v2 = null;
			
			// "!=" must be tested before "=", since "a!=b" also contains "=" and would otherwise
			// split into "a!" and "b", inverting the result.
			f = controlString.indexOf("!=");
			if(f >= 0) {
				v1 = controlString.substring(0, f).trim();
				v2 = controlString.substring(f + "!=".length()).trim();
				
				if(v1.indexOf("@") >= 0) v1 = (String)replaceVariables(data, v1, true);
				if(v2.indexOf("@") >= 0) v2 = (String)replaceVariables(data, v2, true);

				if(v2.equals(v1) == false) return true;
				return false;
			} 
			
			f = controlString.indexOf("=");
			// f > 0 rather than >= 0: a leading "=" has no left side and is not treated as a
			// condition, so the view shows.
			if(f > 0) {
				v1 = controlString.substring(0, f).trim();
				v2 = controlString.substring(f + 1).trim();
				
				if(v1.indexOf("@") >= 0) v1 = (String)replaceVariables(data, v1, true);
				if(v2.indexOf("@") >= 0) v2 = (String)replaceVariables(data, v2, true);

				if(v2.equals(v1) == false) return false;
				return true;
			}
			
			return true;
		}
		catch(Exception e) {
			MANAGER.log("testViewCondition error:" + e.toString() + ":" + controlString + ":" + data);
		}

		return true;
	}
	
	/**
	 * Only strings that start exactly with "#IMPORT:" load a plist; a missing plist yields null,
	 * and any error returns the original value.
	 */
	private Object resolveImport(Object data, Hashtable conditions, boolean conditionRead) throws Exception {
		try {
			if(MANAGER.isKindOfClass(data, "String") == false) return data;
			
			String str = (String) data;
			if(str.indexOf("#IMPORT:") != 0) return data;
			
			Hashtable importedData = MANAGER.loadPlist(str.substring("#IMPORT:".length()), true);
			if(importedData == null) return null;
			
			Hashtable r = (Hashtable) applyVariables(importedData, conditions, conditionRead);
			
			return r;
		}
		catch(Exception e) {
			MANAGER.log("getImport error:" + e.toString() + ":" + data);
		}

		return data;
	}
	
	
	public Object applyAllVariables(Object controlObj, Hashtable data) throws Exception {
		return applyVariables(controlObj, data, false);
	}
		
	/**
	 * Returns a new Hashtable built from a shallow copy, so keys skipped below keep their original
	 * value in the result, and controlObj itself is never modified. Errors are rethrown with the
	 * key, step marker and raw value to locate the failing entry.
	 */
	protected final Object applyVariables(Object controlObj, Hashtable data, boolean conditionRead) throws Exception {
		Object rvalue = null;
		String tryIndex = "01";
		String key = "";
		int applied = 0;
		int applyMode = 0;
		
		try {

			if(controlObj == null) return null;
			
			// variable list
			if(data == null) data = new Hashtable();
			
			if(controlObj == null) return null;

			if(MANAGER.isKindOfClass(controlObj, "Hashtable")) {
				Hashtable table = new Hashtable((Hashtable)controlObj);
				
				
				String applyValue = (String) table.get("applyVariables");
				// "YES" forces substitution into every nested table and array, including action
				// entries; "NO" keeps nested tables exactly as written.
				if(applyValue != null && applyValue.equals("YES")) {
					// applyVariables값이 YES이면 하위 항목까지 변수대입한다.
					conditionRead = true;
					applyMode = 1;
					applied = 1;
				}
				else if(applyValue != null && applyValue.equals("NO")) {
					conditionRead = false;
					applyMode = -1;
				}

				Enumeration controlKeyObj = ((Hashtable)controlObj).keys();
				String applyType = (String) (((Hashtable)controlObj).get("type"));
				
				String saveParamAs = (String) (((Hashtable)controlObj).get("saveParameterAs"));
				String saveParamToDB = (String) (((Hashtable)controlObj).get("saveParameterToDB"));
				String updateParamToDB = (String) (((Hashtable)controlObj).get("updateParameterToDB"));

				Object value = null;
				
				
				if(applyType == null) applyType = "";
				
				while(controlKeyObj.hasMoreElements()) {
					tryIndex = "00";
					key = (String) controlKeyObj.nextElement();
					if(key.indexOf("case_") == 0) continue;
					
					value = ((Hashtable)controlObj).get(key);
					rvalue = value;
					if(value == null) continue;
					
		
					// WARNING:: 변수등을 사용할수 없는 key들..
					
					if(key.equals("eachAction") || key.equals("sourceRecord") || key.equals("objectkey") || key.equals("sequence")) {
						table.put(key, value);
						continue;
					}
					
					if(key.equals("components") && applyType.equals("event") == false) {
						table.put(key, value);
						continue;
					}
					
					
					if(key.equals("itemLayout") || key.equals("actionSelector") || key.equals("layoutSelector") || key.equals("sectionLayoutSelector")) { // skip.
						table.put(key, value);
						continue;
					}
					
					if(key.equals("selector") || key.equals("iterator") || key.equals("target")) {
						table.put(key, value);
						continue;
					}
					
					
					// condition type의 extra는 건드리지 않음.
					if(applyType.equals("condition") && key.equals("extra")) {
						table.put(key, value);
						continue;
					}
					
					if(applyType.equals("callAction") && key.equals("name")) { // skip.
						table.put(key, value);
						continue;
					}					

					if(MANAGER.saveParameterAtActionTime && key.equals("extra") && (saveParamAs != null || saveParamToDB != null || updateParamToDB != null)) {
						table.put(key, value);
						continue;
					}					
					
					if(MANAGER.isKindOfClass(value, "String")) { // variable substitution
						
						// case_로 시작하는 값들은 selectScript아래 참조로 연결 시켜준다.
						if(((String)value).indexOf("{$") >= 0 || key.equals("sequence") || key.equals("target") || key.equals("arraySource") || key.equals("viewCondition") || key.equals("fieldName")) {
						}
						else {
							String s = (String)(((Hashtable)controlObj).get(key));
							if(s != null && s.indexOf("{@") >= 0) {
								Object ro = replaceVariables(data, s, true);

								// selectScript picks the table stored under "case_" plus the
								// resolved value, processes it and merges it in, so its keys
								// overwrite same-named siblings. With no matching case, nothing is
								// merged and selectScript keeps its raw text.
								if(key.equals("selectScript")) {
									if(ro != null) {
										String selectCaseKey = "case_" + ro;
										Object caseObj = ((Hashtable)controlObj).get(selectCaseKey);
										
										if(caseObj != null) {
											table.putAll((Hashtable) applyVariables((Hashtable) caseObj, data, conditionRead));
										}
									}
								}
								else {
									if(ro == null) {
										// A substitution that yields null stores an empty string,
										// so the key is never dropped.
										table.put(key, "");
									}
									else {
										table.put(key, resolveImport(ro, data, conditionRead));
									}
								}
							}
							else if(s != null && s.indexOf("@") == 0) {
								// A string starting with "@" is replaced by the variable's value,
								// which need not be a String; if the lookup gives null the literal
								// string is kept.
								Object rvalue2 = getTargetValue(s, data); // 문장 전체가 변수의 값으로 대체됨.
								if(rvalue2 != null) {
									table.put(key, resolveImport(rvalue2, data, conditionRead));
								}
								else {
									table.put(key, resolveImport(value, data, conditionRead));	
								}
							}
							else {
								table.put(key, resolveImport(value, data, conditionRead));
							}
						}
					}
					else if(MANAGER.isKindOfClass(value, "Hashtable")) {
						if(applied == 0 && (applyMode == -1 || (MANAGER.applySubactionAtActionTime && key.equals("extra") == false && (applyType.equals("manager") || applyType.equals("custom") || applyType.equals("useAdapter"))))) {
							table.put(key, value);
						}
						else {
							// 외부 plist 삽입 처리.
							
							String subType = (String) (((Hashtable)value).get("type"));
							// An import entry loads the named plist and resolves it against its
							// own extra.parameter table, not the caller's data; the parameter
							// table itself is resolved against the caller's data first.
							if(subType != null && subType.equals("import")) {
								String subPlist = (String) ((Hashtable)value).get("plist");
								
								if(subPlist != null) {
									Hashtable subData = MANAGER.loadPlist(subPlist, true);
									
									Hashtable extraT = (Hashtable)((Hashtable)value).get("extra");
									Hashtable parameterP = null;
									
									if(extraT != null) parameterP = (Hashtable)extraT.get("parameter");
									
									
									if(parameterP != null) {
										parameterP = (Hashtable)applyAllVariables(parameterP, data); // parameter 설정 
									}
									
									value = applyAllVariables((Hashtable)processMacro(subData, parameterP, 0), parameterP);
								}
							}
							
							
							String xtype = "";
							
							if(subType != null) xtype = subType;
							
							String checkKey = key.toLowerCase();
								
							// 액션의 일부로 쓰이는 항목들은 아직 변수처리를 하지 않도록 함.
							if(applyMode == 0 && conditionRead == false) {
								if(checkKey.indexOf("objectkey") >= 0 || checkKey.indexOf("action") >= 0 ||  xtype.equals("custom") || xtype.equals("manager") || xtype.equals("alert") || xtype.equals("actionsheet") || key.equals("template")) {
									table.put(key, value);
								}
								else {
									// A table that contains itself as a direct value is copied
									// as-is instead of being recursed into.
									if (value != controlObj) {
										table.put(key, applyVariables((Hashtable) value, data, conditionRead));
									} else {
										table.put(key, value);
									}
								}
							}
							else {
								if (value != controlObj) {
									table.put(key, applyVariables((Hashtable) value, data, conditionRead));
								} else {
									table.put(key, value);
								}
							}

						}
					}
					else if (MANAGER.isKindOfClass(value, "Ljava")) {
						tryIndex = "04";
						if (
							applied == 0 && 
							MANAGER.applySubactionAtActionTime && key.equals("extra") == false && 
							(applyType.equals("manager") || applyType.equals("custom") || applyType.equals("useAdapter"))
						) 
						{
							table.put(key, value);
						} else if(conditionRead == false && key.toLowerCase().indexOf("action") >= 0) {
							table.put(key, value);
						} else {
							// The array is rebuilt: tables recurse, strings get substitution,
							// other elements pass through unchanged.
							Vector tempObj = new Vector();
							for(int i = 0; i < ((Object[])value).length; i++) {
								if(MANAGER.isKindOfClass(((Object[])value)[i], "Hashtable")) {
									tempObj.add(applyVariables((Hashtable)((Object[])value)[i], data, conditionRead));
								}
								else if(MANAGER.isKindOfClass(((Object[])value)[i], "String")) {
									tempObj.add(replaceVariables(data, (String)(((Object[])value)[i]), true));
								}
								else {
									tempObj.add(((Object[])value)[i]);
								}
							}
							
							
							table.put(key, tempObj.toArray());
						}
					}
					else {
						table.put(key, value);
					}
					
					// A "Log" key is written to the console after substitution and then removed
					// from the result.
					if (key.equals("Log")) {
						MANAGER.logToConsole(table.get(key));
						table.remove(key);
					}
					
				}
				
				return table;
			}
			
			// Values that are neither tables nor strings are returned unchanged.
			if(MANAGER.isKindOfClass(controlObj, "String") == false) return controlObj;

			return replaceVariables(data, (String)controlObj, true);
		}
		catch(Exception e) {
			throw(new Exception("applyAllVariables " + key + ":" + tryIndex + ":" + rvalue + ":" + e.toString()));
		}
	}
	
	
	protected final TextView createLabel(View parent, Context context, Hashtable parameter, Hashtable data) {
		// A non-null parent is reused as the label itself and must be an XTextView.
		XTextView label = ((parent == null ? new XTextView(context) : (XTextView)parent));
		label.parameter = parameter;
			
		applyLabelStyle(label, parameter, data);
		
		int rotateInterval = 1000;
		// rotateInterval is given in seconds, e.g. 1.5 becomes 1500 ms; the default is 1000 ms.
		if(parameter.get("rotateInterval") != null) rotateInterval = (int)(MANAGER.getDouble(parameter, "rotateInterval") * 1000);
		
		Object rotateText = MANAGER.getProp(parameter, "rotateText");
		if(rotateText != null && MANAGER.isKindOfClass(rotateText, "Ljava")) {
			int rotateNum = MANAGER.getInt(parameter, "rotateNum", 1);
			label.rotateText((Object[])rotateText, rotateInterval, rotateNum);
		}
		
		return label;
	}
	
	
	
	protected final void applyLabelStyle(TextView label, Hashtable desc, Hashtable data) {
		try {
			int color = -1;
		
	
			// -1 means "not set" here; opaque white is also -1 as a colour int, so it takes the
			// black default.
			color = MANAGER.getColor(desc, "textcolor");
			if(color != -1) label.setTextColor(color);
			else label.setTextColor(MANAGER.getColor("0,0,0,1"));
		
			color = MANAGER.getColor(desc, "backgroundcolor");
			if(color != -1) label.setBackgroundColor(color);
			else label.setBackgroundColor(0x00000000);
		
			// The background image is read from data, not from desc.
			Object object = MANAGER.getProp(data, "backgroundimage");
			if(object != null) {
				label.setBackgroundDrawable(resolveDrawable(object, true));
			}
		
			// SHADOW
			color = MANAGER.getColor(desc, "shadowcolor");
			float[] formation = MANAGER.getFloatArray(desc, "shadowdirection");
			
			// The three values are radius, dx and dy, in setShadowLayer order.
			if(color != -1 && formation != null && formation.length >= 3) label.setShadowLayer((float) formation[0], (float) formation[1], (float) formation[2], color);
						
			
			
			formation = MANAGER.getFloatArray(desc, "linespacing");
			if(formation != null) {
				label.setLineSpacing(formation[0], formation[1]);
			}
			
			Object sobject = (String) MANAGER.getProp(desc, "title");
			if(sobject == null) sobject = (String) MANAGER.getProp(desc, "text");
		
			// A literal backslash-n in the config becomes a real line break before substitution.
			String tstring = (sobject == null ? null : MANAGER.replaceStr((String)sobject, "\\n", "\n"));
	
			if(tstring != null && data != null) tstring = (String) replaceVariables(data, tstring, true);
			
			String linkfy = MANAGER.getStr(desc, "linkfy");
			
			if(linkfy != null && tstring != null) {
				SpannableString s = SpannableString.valueOf(tstring);
				
				// 0xf combines web URLs, email addresses, phone numbers and map addresses, i.e.
				// Linkify.ALL. Linked text is appended to existing text, not set, and skips inline
				// expansion.
				int mask = 0xf;
				
				//분석범위 지정
				Linkify.addLinks(s, mask);
				
				label.append(s);
			}
			else if(tstring != null) {
				label.setText(expandInlineVariables(tstring));
			}
			
			
			String tempstring = null;
			Object lobject = (String) MANAGER.getProp(desc, "font");

			float[] insets = MANAGER.getFloatArray(desc, "padding");
			if(insets != null) {
				// Order is left, top, right, bottom, scaled per axis; four values are required.
				label.setPadding((int)MANAGER.scaleX(insets[0]), (int)MANAGER.scaleY(insets[1]), (int)MANAGER.scaleX(insets[2]), (int)MANAGER.scaleY(insets[3]));
			}
			
			boolean bold = false;
			String tboldstring = (String) MANAGER.getProp(desc, "bold");
				
			if(tboldstring != null && tboldstring.equals("YES")) {
				bold = true;
				label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}

			try {
				tempstring = (String) MANAGER.getProp(desc, "assetfont");

				if(lobject != null) {
					if(((String)lobject).indexOf("monospace") >= 0) label.setTypeface(Typeface.MONOSPACE);
					else if(((String)lobject).indexOf("sans") >= 0) label.setTypeface(Typeface.SANS_SERIF);
					else if(((String)lobject).indexOf("serif") >= 0) label.setTypeface(Typeface.SERIF);
				}
				else if(tempstring != null) {
					label.setTypeface(Typeface.create(MANAGER.getFontAsset(tempstring), (bold == true ? Typeface.BOLD : Typeface.NORMAL)));
				}
			}
			catch(Exception e) {
				MANAGER.log("FONTERROR " + e.toString());
			}
			
			label.setTextSize(MANAGER.getReal(desc, "fontsize", MANAGER.defaultFontSize));
			
			
			
			Double linenum = MANAGER.getDouble(desc, "lineNum");
			if(linenum == null) linenum = MANAGER.getDouble(desc, "linenum");
			
			if(linenum != null) {
				label.setMaxLines(linenum.intValue());
			}
			else {
				int[] pos = MANAGER.getIntArray(desc, "pos"); 
				
				if(pos != null && pos.length >= 4) {
					// For versionNum <= 0 the pos indices for width and height are swapped. Size
					// is applied only when no line count is given.
					if(MANAGER.versionNum <= 0) {
						label.setWidth(pos[3]);
						label.setHeight(pos[2]);
					}
					else {
						label.setWidth(pos[2]);
						label.setHeight(pos[3]);
					}
					
				}				
			}
			
			String breakMode = (String)MANAGER.getProp(desc, "breakMode"); // 줄바꿈등을 설정한다.
			if(breakMode != null) {
				label.setSingleLine(true);
				if(breakMode.equals("wordwrap")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("charwrap")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("clip")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("headtrunc")) label.setEllipsize(TextUtils.TruncateAt.START);
				else if(breakMode.equals("tailtrunc")) label.setEllipsize(TruncateAt.END);
				else if(breakMode.equals("middletrunc")) label.setEllipsize(TruncateAt.MIDDLE);
				else label.setEllipsize(TruncateAt.START);
			}
			
			String truncate = (String) MANAGER.getProp(desc, "truncate"); // 문자열 확장시 말줄임을 설정한다.
			// Runs after breakMode, so its ellipsize setting wins when both are present.
			if(truncate != null) {
				label.setSingleLine(true);
				if(truncate.equals("END")) label.setEllipsize(TruncateAt.END);
				else if(truncate.equals("MARQUEE")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(truncate.equals("MIDDLE")) label.setEllipsize(TruncateAt.MIDDLE);
				else if(truncate.equals("START")) label.setEllipsize(TruncateAt.START);
				else label.setEllipsize(TruncateAt.END);
			}
			
			String textAlign = (String) MANAGER.getProp(desc, "align");		
			if(textAlign == null) textAlign = (String) MANAGER.getProp(desc, "textalign");
	
			String verticalTextAlign = (String) MANAGER.getProp(desc, "valign");
			
			
			if(textAlign == null && MANAGER.isKindOfClass(label, "XButton")) textAlign = "center";
			if(verticalTextAlign == null && MANAGER.isKindOfClass(label, "XButton")) verticalTextAlign = "center";
			
			
			// With no wrapping, truncation or line count given, the label is one line ending in an
			// ellipsis.
			if(breakMode == null && truncate == null && linenum == null) {
				label.setSingleLine(true);
				label.setEllipsize(TruncateAt.END);
			}

			int flag = 0;
			
			if(textAlign == null || textAlign.equals("left")) flag |= Gravity.LEFT; // No Align
			else if(textAlign.equals("right")) flag |= Gravity.RIGHT;
			else if(textAlign.equals("center")) flag |= Gravity.CENTER_HORIZONTAL;
			else if(textAlign.equals("fill")) flag |= Gravity.FILL_HORIZONTAL;
			
			
			if(verticalTextAlign == null) {
				DELEGATE delegate = getAppDelegate();
				
				if(delegate.labelDefaultVAlign != null) {
					verticalTextAlign = delegate.labelDefaultVAlign;
				}
			}			
			
			if(verticalTextAlign == null || verticalTextAlign.equals("center")) flag |= Gravity.CENTER_VERTICAL;
			else if(verticalTextAlign.equals("top")) flag |= Gravity.TOP;
			else if(verticalTextAlign.equals("bottom")) flag |= Gravity.BOTTOM;
			else if(verticalTextAlign.equals("fill")) flag |= Gravity.FILL_VERTICAL;
		

			// Reached only if both alignments are unrecognized; the existing gravity is then kept.
			if(flag == 0) return;
			

			label.setGravity(flag);
		}
		catch(Exception e) {
			// An exception stops styling midway; settings already applied stay on the label.
			MANAGER.log("XController.createlabel:" + e.toString());
		}
	}
	
}
