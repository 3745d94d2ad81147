package fentero.ANDROID;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Hashtable;
import java.util.Vector;

// Reads and writes values by key, expands variables inside strings, and evaluates filter expressions.
public abstract class XController {
	Object[] objects;
	protected String identifier=null;
	
	protected Hashtable variables=null; // global variables for this controller
	private String text=null;
	
	protected final void setTargetValue(String key, Object value, Hashtable data) {
		try {
			// A leading '@' is optional; "@a.b" and "a.b" address the same target.
			if(key.indexOf("@")==0) key=key.substring(1);
			String[] keyChunks=splitTopLevel(key);
				String[] tokens=parseToken(keyChunks[0]);
				if(tokens.length>1) {
					// The extra true argument is passed only on writes.
					Object o=getTargetObject(keyChunks[0],data,true);
					if(MANAGER.isKindOfClass(o,"XSearchBar")) {
						// search bars are left unchanged
					} else
					if(MANAGER.isKindOfClass(o,"Ljava")&&keyChunks.length>1) {
						int index=0; 
						// For arrays the second top-level chunk is the element index.
						index=MANAGER.parseInt(keyChunks[1]);
						Object[] oo=(Object[])o;
						oo[index]=value;
						
					} else
					if(MANAGER.isKindOfClass(o,"XEditText"))  {
						((XEditText)o).setText((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"XTextView"))  {
						((XTextView)o).setText((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"XSwitch")) { // set the required button to the value
						((XSwitch)o).setSwitchValue((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"ImageView"))  {
					  ((ImageView)o).setBackgroundDrawable(getImage((String)value));
                    } else
					if(MANAGER.isKindOfClass(o,"Hashtable")) {
						
					   Hashtable XList=(Hashtable)o;
					   // The last key token names the entry to store.
					   XList.put(tokens[tokens.length-1],value);
					} else if(MANAGER.isKindOfClass(o,"XLIST"))  {
                       ((XLIST)o).setRecordValue(tokens[tokens.length-2],tokens[tokens.length-1],value);
					}
				} else {
					// Single-token keys are written only to the passed data, never to the
					// controller variables.
					if(data!=null) {
					   data.put(key,value);
					}
				}
		} catch(Exception e) {
			MANAGER.log("setTargetValue "+e.toString());
		}
	}
	
	protected final Object getTargetValue(String key, Hashtable data) {
		String location="01";
		try {
			String subPath=null;
			if(key.indexOf("@")==0) key=key.substring(1);
			
			String[] keyChunks=splitTopLevel(key);
			

			String[] tokens=parseToken(keyChunks[0]);
			
			// subPath is everything after the first top-level chunk and its one-character
			// separator.
			if(keyChunks.length>1) {
				subPath=key.substring(keyChunks[0].length()+1);
			}
			
			Object result=null; 
			
			if(tokens.length>1) {
				
				Object o=getTargetObject(keyChunks[0],data);
				
				// The subpath "object" returns the resolved object itself, skipping the type
				// conversions below.
				if(subPath!=null&&subPath.equals("object")) {
					result=o;
					subPath=null;
				} else
				if(MANAGER.isKindOfClass(o,"XSwitch")) 
					result=((XSwitch)o).getSwitchValue();
				else
				
				if(MANAGER.isKindOfClass(o,"XSearchBar")) {
					
				} else
				if(MANAGER.isKindOfClass(o,"XEditText")) {
					result=((XEditText)o).getText().toString();
				} else 
				if(MANAGER.isKindOfClass(o,"TextView")) {
					result=((TextView)o).getText().toString();
				} else 
				if(MANAGER.isKindOfClass(o,"Hashtable")) {
					result=o;
				} else 
				if(MANAGER.isKindOfClass(o,"XLIST")) {
					result=((XLIST)o).records;
				} else 
				if(MANAGER.isKindOfClass(o,"XSlider")) {
					result=((XSlider)o).getSliderValue();
				} else
				if(MANAGER.isKindOfClass(o,"XTREE")) {
					result=((XTREE)o).attributes.get("subfolders");
				} else 
				if(MANAGER.isKindOfClass(o,"Integer")) {
					// Numbers are returned as strings so later filters can parse them.
					result=""+((Integer)o).intValue();
				} else 
				if(MANAGER.isKindOfClass(o,"Double")) {
					result=""+((Double)o).doubleValue();
				} else 
				if(MANAGER.isKindOfClass(o,"Float")) {
					result=""+((Float)o).floatValue();
				} else
				result=o;
				
			} else {  // look in local vars
				
				// consider global vars
				if(data!=null) {
	               // Single-token keys check the passed data first, then the controller variables.
	               result=data.get(keyChunks[0]);
				}
				if(result==null) {
					if(variables!=null) {
			           result=variables.get(keyChunks[0]);
					}
				}
			}
			
			
			
			if(result!=null&&MANAGER.isKindOfClass(result,"Ljava")) {
				
				if(subPath!=null) {
					// "index=N" returns one element; N is parsed as a float and truncated.
					if(subPath.indexOf("index=")>=0) {
						
						int index=0;
						String[] keyChunks1=subPath.split("[=]"); 
						index=(int)MANAGER.parseFloat(keyChunks1[1]);
						Object o=((Object[])result)[index];
						return o;
					}
					Object[] XList=(Object[])result;
					// Otherwise the subpath is a comma list of "field" or "field=value"; rows are
					// kept only if every "field=value" matches, and only the listed fields that
					// exist are copied.
					String[] rows=subPath.split(",");
					Vector results=new Vector();
					
					for(int rowNum=0;rowNum<XList.length;rowNum++) {
						
						Hashtable row=(Hashtable)XList[rowNum];
						Hashtable resultR=new Hashtable();
						boolean add=true;
						
						for(int k=0;k<rows.length;k++) {
							String rowState=rows[k];
							
							String[] rowStates=rowState.split("=");
							
							if(rowStates.length<2) {
								Object o=row.get(rowStates[0]);
								if(o!=null) 
								resultR.put(rowStates[0],o);
								
							} else {
								// keep the row only if the field matches
								Object o=row.get(rowStates[0]);
								if(o!=null) {
									if(((String)o).equals(rowStates[1])) {
										resultR.put(rowStates[0],o);
									} else {
										add=false;
									}
								} else {
									add=false;
								}
							}
						}
						
						if(add) {
							results.add(resultR);
						}
					}
					
					
					// Returns an Object[] of Hashtables, possibly empty.
					return results.toArray();
					
				}
			}
			
			if(MANAGER.isKindOfClass(result,"String")) {
				if(subPath!=null) {
					return filterValue(subPath,(String)result,data,false);
				}
				return result;
			}
			if(subPath==null) return result;
			// check nested var
			return filterValue(subPath,(String)result,data,false);
			
		} catch(Exception e) {
			MANAGER.log("getTargetValue "+key+":"+location+":"+e.toString());
			// Any failure during lookup yields null.
			return null;
		}
	}
	
	/**
	 * Splits on '.' only outside () and {}, dropping whitespace there; e.g. "a . b(c.d).e" gives
	 * ["a","b(c.d)","e"]. A newline at depth 0 always ends a token, even an empty one.
	 */
	public String[] parseToken(String key) {
		Vector v=new Vector();
		int brackets=0;
		StringBuffer sb=new StringBuffer(128);
		int length=key.length();
		int i=0;
		int characterCount=0;
		
		for(;i<length;i++) {
			char c=key.charAt(i);
			if(c=='.'&&brackets<=0) {
				// we have a complete key
				if(characterCount>0) {
	                v.add(sb.toString());
	                sb=new StringBuffer(128);
	                characterCount=0;
				}
				
				continue; // skip delimiter
			}
			
			if(c=='(') brackets++; else
			if(c==')') brackets--; else
			if(c=='{') brackets++; else
			if(c=='}') brackets--;
			
			if(brackets<=0&&("\n \t \r".indexOf(c))>=0) {
				if(brackets==0&&c=='\n') { // break at newline
		            v.add(sb.toString());
		            sb=new StringBuffer(128);
		            characterCount=0;
				}
				
			} else {
	            sb.append(c);
	            characterCount++;
			}
			
		}
		
		if(characterCount>0) {
            v.add(sb.toString());
		}
		
		String[] array=new String[v.size()];
        v.toArray(array);
		
		return array;
	}
	
	public String makeString(Object o) {
		if(o==null) return "";
		if(MANAGER.isKindOfClass(o, "Ljava")) {
			Object[] array=(Object[])o;
			String s="(";
			int i=0;
			
			while(i<array.length) {
				o=array[i];
				// Elements must be non-null; [1,2] renders as "(1,2,)" with a trailing comma.
				s+=o.toString()+",";
				i++;
			}
			
			return s+")";
		}
		
		return o.toString();
	}
	
	// applies each comma-separated filter (arithmetic, comparisons, case changes, defaults, base64) to the value
	protected final Object filterValue(String filter,String value,Hashtable data,boolean useKeyIfNull) {
		try {
			String[] filters=splitTopLevel(filter);
			for(int i=0;i<filters.length;i++) {
				String term=filters[i];
				// An operand containing '.' keeps the float result, otherwise it is truncated to
				// int: "7" with "/=2" gives "3", with "/=2.0" gives "3.5".
				if(term.indexOf("+=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)+MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)+MANAGER.parseFloat(term));
				} else if(term.indexOf("-=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)-MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)-MANAGER.parseFloat(term));
				} else if(term.indexOf("*=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)*MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)*MANAGER.parseFloat(term));
				} else if(term.indexOf("/=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					try {
						if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)/MANAGER.parseFloat(term));
						else value=""+(int)(MANAGER.parseFloat(value)/MANAGER.parseFloat(term));
					} catch(Exception e) {
						value="0";
					}
				} else if(term.indexOf("?<=")==0) {
					// A null value is compared as 10000000000 here and in "?<", "?>" and "?=";
					// "?>=" uses -10000000000.
					if(value==null) value="10000000000";
					term=term.substring(3);
					String[] options=parseOption(term);
					// With three options the result is options[1] or options[2]; otherwise the
					// result is "YES" or "NO".
					if(options.length>=3) {
						if(Double.parseDouble(value)<=Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)<=Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?<")==0) {
					term=term.substring(2);
					String[] options=parseOption(term);
					if(value==null) value="10000000000";
					if(options.length>=2) {
						if(Double.parseDouble(value)<Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)<Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?>=")==0) {
					if(value==null) value="-10000000000";
					term=term.substring(3);
					String[] options=parseOption(term);
					if(options.length>=3) {
						try {
							if(Double.parseDouble(value)>=Double.parseDouble((String)replaceVariables(data,options[0],false)))
								value=(String)replaceVariables(data,options[1],false);
							else
								value=(String)replaceVariables(data,options[2],false);
						} catch(Exception e) {
							value=(String)replaceVariables(data,options[2],false);
						}
					} else {
						value=Double.parseDouble(value)>=Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?>")==0) {
					if(value==null) value="10000000000";
					term=term.substring(2);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(Double.parseDouble(value)>Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)>Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?=")==0) {
					if(value==null) value="10000000000";
					term=term.substring(2);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(Double.parseDouble(value)==Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)==Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?")==0) {
					if(value==null) value="";
					term=term.substring(1);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(value!=null) {
							if(value.equals((String)replaceVariables(data,options[0],false)))
								value=(String)replaceVariables(data,options[1],false);
							else
								value=(String)replaceVariables(data,options[2],false);
						} else {
							value=(String)replaceVariables(data,options[2],false);
						}
					} else if(value!=null) {
						value=value.equals((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					} else {
						value="NO";
					}
				}
				
				// This second chain runs after the operator chain on the same term, so one term
				// can both compare and change case.
				if(term.indexOf("applyVar")>=0) {
					value=MANAGER.replaceStr(value,"#","@");
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("upperCase")>=0) {
					value=value.toUpperCase();
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("lowerCase")>=0) {
					value=value.toLowerCase();
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("default=")>=0) {
					if(value==null||value.length()==0) {
						// Only the text between the first and second '=' is used: "default=a=b"
						// gives "a".
						String[] parts=term.split("=");
						if(parts.length>1) value=parts[1];
						else value="";
					}
				} else if(term.indexOf("format=base64")>=0&&value!=null&&value.length()>0) {
					// Returning here skips the remaining filters and the app delegate hook.
					return BASE64.encode(value);
				}
				
				// The delegate gets the unmodified filter text, not the variable-expanded term.
				value=getAppDelegate().filterString(filters[i],value,data);
			}
			return value;
		} catch(Exception e) {
			MANAGER.log("FILTER ERROR "+e.toString()+":"+filter+":"+value);
			// On failure the value as filtered so far is returned.
			return value;
		}
	}
	
	protected final Object resolveVariables(Hashtable data,String value) {
		return replaceVariables(data,value,true);
	}
	
	/**
	 * A is a character code: 123 ('{') matches only when followed by '@', 64 matches a bare '@'.
	 * Matches inside parentheses are skipped; -1 means none.
	 */
	public int getVariableStart(String key,int start,int A) {
		int index1=-1;
		int i=start;
		int length=key.length();
		char[] chars=new char[length];
		key.getChars(0,key.length(),chars,0);
		int clusureCount=0;
		while(i<length) {
			char c=chars[i];
			if(c=='(') clusureCount++; else
			if(c==')') clusureCount--; else
			if(c==A&&clusureCount==0) {
				if(A==123) { // { = 123
					if(i+1<length&&'@'==chars[i+1]) {
						return i;
					}
				} else if(A==64) { // @ = 64
					return i;
				}
			}
			i++;
		}
		return index1; // no variable start found
	}
	
	// finds the '}' closing the variable that opens at start, skipping nested {@...}
	private static int findClosingBrace(String str,int start) {
		int braces=0;
		int i=start+1;
		int len=str.length();
		char[] chars=new char[len];
		str.getChars(0,str.length(),chars,0);
		while(i<len) {
			if(chars[i]=='{'&&i<len-1&&chars[i+1]=='@') braces++;
			else if(chars[i]=='}'&&braces==0) return i;
			else if(chars[i]=='}') braces--;
			
			i++;
		}
		return -1;
	}
	
	protected final Object replaceVariables(Hashtable data,String value,boolean useKeyIfNull) {
		try {
			
			// An empty table lets lookups fall through to the controller variables instead of
			// failing on null data.
			if(data==null) data=new Hashtable();
			
			// find start of variable , move to end of variable, then set token
			// variable is contained within {@ and }
			int at=value.indexOf("@");
			int startV=getVariableStart(value,0,123);
			int len=-1;
			if(startV>=0) {
				len=findClosingBrace(value,startV);
			}
			
			// A value starting with '@' is a whole-value reference handled below, not an inline
			// one; e.g. "Hi {@name}!" with name=Bob gives "Hi Bob!".
			if(at!=0&&len>startV&&startV>=0) { // test for inline variable
				String key=value.substring(startV+2,len);
				
				// Nested references are resolved first, so "{@{@k}}" looks up the key named by the
				// value of k.
				if(key.indexOf("{@")>=0) { // drill through nested variables
					key=(String)replaceVariables(data,key,useKeyIfNull);
				}
				
				Object o=getTargetValue(key,data);
				
				if(useKeyIfNull) {
					if(o==null) o="{@"+key+"}";
				} else
				if(o==null) o="";
				
				
				// The remainder is always expanded with useKeyIfNull=true, so unresolved variables
				// after the first keep their "{@key}" text whatever the caller asked.
				value=value.substring(0,startV)  // return up to variable, then recursively expand the rest
				      + o // variable value
				      + replaceVariables(data,value.substring(len+1),true); 
			} else if(getVariableStart(value,0,64)==0) {
				String s=value.substring(1);
				Object o=getTargetValue(s,data);
				if(o!=null&&MANAGER.isKindOfClass(o,"String")) return (String)o;
				if(o!=null) return o;
				if(useKeyIfNull) return value;
				return "";
			} else {
				return value;
			}
		} catch(Exception e) {
			MANAGER.log("replaceVariables error:"+e.toString()+":"+value);
		}
		return value;
	}
	
	protected final String expandInlineVariables(String value) {
		
		if(value==null)  return null;
		
		// strips inline variables such as {@._pathName}
		
		int index0=value.indexOf("{@");
		
		int len=findClosingBrace(value,index0);
		
		if(len>index0&&index0>=0) { // test for inline variable
			
			String variableName=value.substring(index0+2,len);
			
			// Strips every {@...} without looking it up: "a{@x}b" gives "ab".
			return value.substring(0,index0) // keep text up to the variable, then strip the rest recursively
			        + expandInlineVariables(value.substring(len+1));
		}
		
		index0=value.indexOf("@");
		
		// A value starting with '@' is a whole reference and strips to "".
		if(index0==0) return "";
		
		return value;
	}
	
}
