/*
 * A SAX handler that builds nested Hashtables from plist XML. Dicts become Hashtables and arrays
 * become Object[] values; string, integer and real become String, Integer and Double, and
 * true/false become YES/NO. Parallel stacks save the enclosing dict, key, array, key path and
 * in-array flag when a dict or array starts, and restore them when it ends, so every start must be
 * matched by its end. Each dict outside an array also records its keys, in document order, as a
 * comma-separated order entry. After parsing, getPList returns the dict opened under root, or null
 * when there is none.
 */
package fentero.ANDROID;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PLISTHANDLER extends DefaultHandler {
	
	//===========================================================
	// Fields
	//===========================================================

	private Stack keyStack;
	/**
	 * Parent dicts of open dicts and arrays, restored as each one ends.
	 */
	private Stack dictStack;
	/**
	 * Holds YES or NO for each open dict or array, telling whether its parent was an array, so
	 * endElement can restore inArray.
	 */
	private Stack arrayFlagStack;
	/**
	 * Saves the enclosing dict's key path when a nested dict or array starts, so that its own keys
	 * collect from an empty path.
	 */
	private Stack nameStack;

	private Stack arrayStack;
	
	private Hashtable plist;
	private boolean inArray;
	
	private Hashtable currentDict;
	private Vector currentArray;

	private String currentKey;
	private String currentValue;
	/**
	 * Collects string text across several characters callbacks; integer, real and key text go to
	 * currentValue instead.
	 */
	private StringBuffer textBuffer;
	private boolean inText;
	private boolean inString;

	/**
	 * Comma-separated keys stored so far in the current dict, e.g. title,items,; it becomes that
	 * dict's order entry.
	 */
	private String keyPath;

	private Hashtable previousDict;	

	public Hashtable getPList() {
		return plist;
	}

     //===========================================================
 	// Methods
 	//===========================================================

	@Override
	public void startDocument() throws SAXException {
		// Initialize fields when XML document begins
		plist = null;
		// Resetting every stack here lets the same handler object parse another document.
		keyStack = new Stack(); // for key name
		dictStack = new Stack(); // for dict
		arrayFlagStack = new Stack(); // for was array
		nameStack = new Stack(); // for name of hashtable

		arrayStack = new Stack(); // for array Stack
		inArray = false;
	
		inText = false;

		keyPath = "";
		inString = false;
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, final String qName, final Attributes atts) throws SAXException {   
		MANAGER.log("STAG " + localName);	
		// Tags are matched on localName, so the parser must report local names, which SAX does
		// only with namespace processing on.
		if (localName.equals("plist")) {
			
			// The plist element opens a wrapper dict with the pending key root; the first
			// top-level dict is stored in it under root.
			currentKey = "root";
			currentDict = new Hashtable();
    	    // key는 stack에 넣지 않는다.
			
    	// dict가 떨어져 있는 경우는 모든 현재의 내용을 stack에 집어넣기
		} else if (localName.equals("dict")) {
			// plist에 들어있는 새로운 dict
			if (inArray == false) {
				// <key>dict</key><dict>에 의한 새로운 dict
				nameStack.push(keyPath);
				keyPath = "";
				
				dictStack.push(currentDict);
				if (currentKey != null) {
					keyStack.push(currentKey);
					// currentKey에 해당하는 새로운 루트 셋팅
					Hashtable newDict = new Hashtable();
					currentDict.put(currentKey, newDict);

					// The result is whichever dict is opened under the key root, normally the
					// first top-level dict.
					if (currentKey.equals("root")) this.plist = newDict;
					currentKey = null;

					currentDict = newDict;
					
				} 

			} else {		
				// <array><dict> 형태에 의한 새로운 dict
				arrayStack.push(currentArray);
				currentArray = null;
				
				currentDict = new Hashtable();
			}
			if (inArray) arrayFlagStack.push("YES");
			else arrayFlagStack.push("NO");
			// Inside the new dict, values are stored under keys again rather than added to the
			// array.
			inArray = false;

			return;
		} else if (localName.equals("array")) {
			// The enclosing dict, key and key path are all saved, so the array's values go only
			// into currentArray until it ends.
			nameStack.push(keyPath);
			keyPath = "";
			
			// an array inside an array keeps the outer one on the stack
			if (inArray) arrayStack.push(currentArray);
			arrayFlagStack.push(inArray ? "YES" : "NO");
			currentArray = new Vector();
	
			dictStack.push(currentDict);
			currentDict = null;

			keyStack.push(currentKey);
			currentKey = null;
			inArray = true;

		} else if (localName.equals("string")) {
			// string sets inString so its text is buffered in full; integer, real and key keep
			// only a single chunk in currentValue.
			inText = true;
			inString = true;
		} else if (localName.equals("integer")) {
			inText = true;
		} else if (localName.equals("real")) {
			inText = true;
		} else if (localName.equals("key")) {
			inText = true;
			inString = false;
		}
    }
    
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName)
			throws SAXException {
		try {
        	MANAGER.log("ETAG " + localName);
        
        	if (localName.equals("plist")) {
        		if (plist == null) {
        			MANAGER.log("PARSING FAILED");
        		}
        		return;
        	} else if (localName.equals("dict")) {
        		// The flag pushed at the start says whether this dict sits in an array. If so, the
        		// dict is appended to the restored array; otherwise the parent dict is restored.
        		String flag = (String)arrayFlagStack.pop();
        		if (flag.equals("YES")) inArray = true;
        		else inArray = false;
        	
				if (inArray == true) {
					// array 자식
					currentArray = (Vector)arrayStack.pop();
					currentArray.add(currentDict);
					currentKey = null;
				} else {
					if (!dictStack.empty()) {
						
						currentKey = (String)keyStack.pop();
						// Example: a dict holding keys a then b ends with order a,b,. The root
						// dict gets an order entry as well.
						currentDict.put("order",keyPath);
						
						previousDict = (Hashtable)dictStack.pop();
						// For the root dict the parent is not restored, so currentDict remains the
						// result dict.
						if (currentKey.equals("root") == false && previousDict != null && currentKey != null) {
							currentDict = previousDict;
							keyPath = (String) nameStack.pop();
							// The parent's path resumes with this dict's key appended, so the
							// parent's order lists the key where it appeared.
							keyPath += currentKey + ",";
						}
					}
					currentKey = null;
				}
        		return;
        		
        	} else if (localName.equals("array")) {
				inArray = arrayFlagStack.pop().equals("YES");
				currentDict = (Hashtable)dictStack.pop();
        		currentKey = (String)keyStack.pop();
        		
				keyPath = (String) nameStack.pop();
        		
				if (inArray) {
					// an array inside an array is an element of the outer one
					Vector inner = currentArray;
					currentArray = (Vector)arrayStack.pop();
					// A nested array is added to the outer one as an Object[], the same form
					// arrays take inside dicts.
					currentArray.add(inner.toArray());
				}
        		// An array directly in a dict has a saved key; an array inside an array saved null
        		// and was already added above.
        		if (currentKey != null) {
        			// Array를 삽입			
        			currentDict.put(currentKey, currentArray.toArray());
					keyPath += currentKey + ",";
        		}
        		
        		currentKey = null;
				return;
        	} else if (localName.equals("string")) {
				
				String data = "";
        		// An empty string element delivers no text, so it is stored as an empty string.
        		if (textBuffer != null) data = textBuffer.toString();
        		
        		if (inArray == true) {
        			currentArray.add(data);
        		} else {
        			if (currentKey != null) {

        				currentDict.put(currentKey, data);
						keyPath += currentKey + ",";
        				
        			} else {
        				MANAGER.log("string data null error "+ currentKey + ":" + data);
        			}
        			currentKey = null;
        		}

				inText = false;
				inString = false;
				textBuffer = null;
        		return;
        	
        	} else if (localName.equals("integer")) {
        		if (inArray == true) {
        			
        			if (currentValue != null) {
        				// Integer.parseInt throws on a decimal or stray whitespace; the catch
        				// below turns that into a SAXException naming the tag.
        				currentArray.add(new Integer(Integer.parseInt(currentValue)));
        			} else {
        				MANAGER.log("integer data null error");
        			}
        		} else {

        			// In a dict, an empty integer value is skipped, but its key is still cleared.
        			if (currentValue != null && currentValue.length() > 0) {

        				currentDict.put(currentKey, new Integer(Integer.parseInt(currentValue)));
						keyPath += currentKey + ",";						
        			}
        			currentKey = null;
        		}

				inText = false;
        		return;
        	} else if (localName.equals("real")) {
        		if (inArray == true) {
        			
        			if (currentValue != null) {
        				currentArray.add(new Double(Double.parseDouble(currentValue)));
        			} else {
        				MANAGER.log("real data null error");
        			}
        		} else {

        			
        			if (currentValue != null && currentValue.length() > 0) {

        				currentDict.put(currentKey, new Double(Double.parseDouble(currentValue)));
						keyPath += currentKey + ",";						
        			}
        			currentKey = null;
        		}

				inText = false;
        		return;
        	} else if (localName.equals("true") || localName.equals("false")) {
        		// a boolean is kept as YES or NO, as the app keeps the booleans of JSON values
        		String data = localName.equals("true") ? "YES" : "NO";
        		if (inArray == true) {
        			currentArray.add(data);
        		} else if (currentKey != null) {
        			currentDict.put(currentKey, data);
        			keyPath += currentKey + ",";
        		}
        		currentKey = null;
        		return;
        	}
        	else if (localName.equals("key")) {
				// Key text normally arrives through currentValue, since inString is off. Clearing
				// currentValue afterwards keeps the key text from being read as the next number.
				String data = currentValue;
				if (textBuffer != null) data = textBuffer.toString();
				// A key that arrives while another is still pending pushes the older one onto
				// keyStack.
				if (currentKey != null) keyStack.push(currentKey);
				currentKey = data;
				currentValue = null;
				inText = false;
				inString = false;
				textBuffer = null;
				return;
			} 
        } catch (Exception e) {
        	// Parse, cast and empty-stack errors all surface as a SAXException that carries the
        	// tag name.
        	throw new SAXException("ETAG:" + localName + ":" + e.toString());
        }

	}

	/**
	 * Only text inside string, integer, real or key elements is kept; whitespace between tags is
	 * dropped because inText is false there.
	 */
	public void characters(char[] ch, int start, int length){
		if (inText) {
			if (inString) {
				if (textBuffer == null) textBuffer = new StringBuffer();
    			textBuffer.append(ch,start,length);				
			} else {
				// Each call replaces currentValue, so for numbers and keys only the last chunk
				// delivered survives.
				currentValue = new String(ch, start, length);
			}
		}
    }	
	
}
