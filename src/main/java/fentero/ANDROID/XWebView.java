/*
 * Hosts pages in a JavaScript-enabled WebView and turns link clicks and page calls into app
 * actions. Every navigation passes through XWebViewClient.shouldOverrideUrlLoading, which hands
 * tel, mailto, openurl and launchweb links to the activity of protocol. On the app's own pages
 * only, it also turns /xform/, /xlist/, /xtree/, /xweb/, /xmap/ and /action/ links into
 * dictionaries for protocol.doAction. Pages call back through the object registered as "DM":
 * processAction runs a plist as an action, and sendData answers getInputText, which waits on the
 * shared receivedData field. Other code drives the view through sendEvent commands and the script
 * helpers.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Hashtable;

public class XWebView extends WebView implements XEventReceiver{
	
	public XWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		new Handler();
		this.context = context;
		// All three constructors install the same two clients and the same bridge object, so link
		// routing, alerts and page callbacks behave alike. Only the three-argument form also reads
		// credentials and headers.
		this.setWebViewClient(new XWebViewClient());
		this.setWebChromeClient(new MyWebChromeClient());
		this.getSettings().setJavaScriptEnabled(true);
		
        jsInterface = new DunamisJavaScriptInterface();
        this.addJavascriptInterface(jsInterface, "DM");
 	}
	
	public XWebView(Context context, PROTO proto) {
		super(context);
		new Handler();
		this.context = context;
		this.protocol = proto;
		this.setWebViewClient(new XWebViewClient());
		this.setWebChromeClient(new MyWebChromeClient());
		this.getSettings().setJavaScriptEnabled(true);
		
        jsInterface = new DunamisJavaScriptInterface();
        this.addJavascriptInterface(jsInterface, "DM");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Stops parent scroll containers from intercepting gestures that start inside the page, so
	    // the page keeps its own scrolling.
	    requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}

	PROTO protocol;
	Context context;

	// a page of the app itself: one of its assets (the base URL of its own HTML) or of its files
	boolean isOwnPage(String url) {
		// A null URL, such as before the first page has loaded, counts as not the app's own page.
		return url != null && (url.startsWith("file:///android_asset/") || url.startsWith("file://" + getContext().getFilesDir().getPath() + "/"));
	}
	
    private static Hashtable parseQuery(String query) {
    	// Pairs are split on '&' and then on the first '='. For example, "a=1&b=&=x&c" gives
    	// {a:"1", b:""}: "=x" is dropped because its '=' sits at index 0, and "c" has no '='. A
    	// repeated key keeps its last value.
    	String params[] = query.split("&");
    	Hashtable table = new Hashtable();
    	
    	for (int i = 0; i < params.length; i++) {
    		int index = 0;
    		if ((index = params[i].indexOf("=")) > 0) {
    			String value = params[i].substring(index +1);
        		table.put(params[i].substring(0,index),value);
    		}
    	}
    	return table;
    }
    
    /**
     * These are filled only from the "extra" map given to the three-argument constructor. The
     * headers go onto every navigation, and the username and password answer HTTP auth challenges.
     */
    Hashtable headers = null;
    String username = null;
    String password = null;
    
	public XWebView(Context context, PROTO proto, Hashtable map) {
		super(context);
		new Handler();
		this.context = context;
		this.protocol = proto;
		this.setWebViewClient(new XWebViewClient());
		this.setWebChromeClient(new MyWebChromeClient());
		this.getSettings().setJavaScriptEnabled(true);
		
        jsInterface = new DunamisJavaScriptInterface();
        this.addJavascriptInterface(jsInterface,"DM");
        
		Hashtable para;
		// The "extra" entry is optional; when it is absent, no headers or credentials are set and
		// links route normally.
		if ((para = (Hashtable)map.get("extra")) != null) {
			this.username = (String)para.get("username");
			this.password = (String)para.get("password");
			
			MANAGER.log("USER:" + this.username);
			this.headers = (Hashtable)para.get("Header");
		}
	}
	
    class XWebViewClient extends WebViewClient
    {
    	/**
    	 * Keeps the owning view so the routing code can reach its headers, credentials, protocol
    	 * and context.
    	 */
    	private XWebView webView;
    	
    	XWebViewClient() {
    		super();
    		webView = XWebView.this; 
    	}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	System.out.println("loadUrl " + url);
        	// When headers are set, every navigation is reloaded with them and none of the routing
        	// below runs.
        	if (webView.headers != null) {
        		view.loadUrl(url, webView.headers);
        		return true;
        	}
        	
        	// Unlike the checks below, this test is case-sensitive.
        	if (url.startsWith("tel:")) {
        		Intent   intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                XWebView.this.protocol.getActivity().startActivity(intent);
                
                return true;
        	} else
        	if (url.toLowerCase().startsWith("mailto:")) {
        		Intent   intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                XWebView.this.protocol.getActivity().startActivity(intent);
                
                return true;
        	} else
        	if (url.toLowerCase().startsWith("openurl:")) {
        		Intent   intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(8)));
                XWebView.this.protocol.getActivity().startActivity(intent);
                
                return true;
        	} else
        	if (url.toLowerCase().indexOf("/launchweb") >= 0) {
        		String uri = url.substring(url.toLowerCase().indexOf("/launchweb") + 11);
        		
        		Intent   intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                XWebView.this.protocol.getActivity().startActivity(intent);
                
                return true;
        	} else
        	if (!webView.isOwnPage(view.getUrl())) {
        		// a page from outside the app follows its links but runs no app action
        		view.loadUrl(url);
        		return true;
        	} else
            if (url.indexOf("/xform/") >= 0) {
            	String name = "xform";
            	// The name length plus 2 skips both slashes around "xform". For example,
            	// ".../xform/orders.plist?id%3D7" gives fname "orders.plist" and parms "id=7". The
            	// query is decoded before it is split, so an encoded '&' or '=' also acts as a
            	// separator. A '?' at index 0 is not split off and stays in fname.
            	String fname = url.substring(url.indexOf("/" + name + "/") + name.length() + 2);
            	String parms = null;
            	int i = fname.indexOf("?");
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	}
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	Hashtable dict = new Hashtable();
            	// The "type", "class" and "plist" keys, plus an optional "extra"/"parameter" map,
            	// are the shape passed to doAction here and in the xlist, xtree, xweb and xmap
            	// branches.
            	dict.put("type","activity");
            	dict.put("class",name.toUpperCase());
            	dict.put("plist",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            // A failing action is only logged; the link still counts as handled, so the view
	            // never loads it.
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else
            if (url.indexOf("/xlist/") >= 0) {
            	String name = "xlist";
            	String fname = url.substring(url.indexOf("/" + name + "/") + name.length() + 2);
            	String parms = null;
            	int i = fname.indexOf("?");
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	}
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	Hashtable dict = new Hashtable();
            	dict.put("type","activity");
            	dict.put("class",name.toUpperCase());
            	dict.put("plist",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else
            if (url.indexOf("/xtree/") >= 0) {
            	String name = "xtree";
            	String fname = url.substring(url.indexOf("/" + name + "/") + name.length() + 2);
            	String parms = null;
            	int i = fname.indexOf("?");
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	}
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	Hashtable dict = new Hashtable();
            	dict.put("type","activity");
            	dict.put("class",name.toUpperCase());
            	dict.put("plist",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else
            if (url.indexOf("/xweb/") >= 0) {
            	String name = "xweb";
            	String fname = url.substring(url.indexOf("/" + name + "/") + name.length() + 2);
            	String parms = null;
            	int i = fname.indexOf("?");
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	}
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	Hashtable dict = new Hashtable();
            	dict.put("type","activity");
            	dict.put("class",name.toUpperCase());
            	dict.put("plist",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else
            if (url.indexOf("/xmap/") >= 0) {
            	//put the link info into dictionary and call doAction
            	String name = "xmap";
            	String fname = url.substring(url.indexOf("/" + name + "/") + name.length() + 2);
            	String parms = null;
            	int i = fname.indexOf("?");
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	}
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	Hashtable dict = new Hashtable();
            	dict.put("type","activity");
            	// Same shape as the branches above, with the class given literally.
            	dict.put("class","XMAP");
            	dict.put("plist",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else
            if (url.indexOf("/action/") >= 0) {
            	String subName = "/action/";
            	String name = "callAction";
            	String fname = url.substring(url.indexOf(subName) + subName.length());
            	String parms = null;
            	int i = fname.indexOf("?");
            	// When a query follows, only the query is decoded; fname is decoded only when
            	// there is no '?'.
            	if (i > 0) {
            		parms = java.net.URLDecoder.decode(fname.substring(i + 1));
            		fname = fname.substring(0, i);
            	} else {
            		fname = java.net.URLDecoder.decode(fname);
            	}
            	// an inline plist dictionary is run directly as an action
            	if (fname != null && fname.indexOf("<dict>") >= 0) {
            		try {
                		if (fname.indexOf("<plist>") < 0)
                			fname = "<plist>" + fname + "</plist>";
                	
            			// An inline dictionary runs with protocol.act as its first argument, while
            			// the named action below runs with the view's context.
            			XMLPROP parser = new XMLPROP(new ByteArrayInputStream(fname.getBytes()));
            			Hashtable dict = parser.getPlist();
            			webView.protocol.doAction(webView.protocol.act,dict);
            		} catch (Exception ex) {
		            	MANAGER.log("XWEBVIEW " + ex.toString());
            		}
            		return true;
            	}
            	
            	Hashtable query = null;
            	if (parms != null) {
	            	query = parseQuery(parms);
            	}
            	
            	// For example, ".../action/save?x%3D1" gives {type:"callAction", name:"save",
            	// extra:{parameter:{x:"1"}}}.
            	Hashtable dict = new Hashtable();
            	dict.put("type",name);
            	dict.put("name",fname);
            	if (query != null) {
                	Hashtable extra = new Hashtable();
                	extra.put("parameter",query);
                	dict.put("extra",extra);
            	}
            	
	            try {
	            	webView.protocol.doAction(webView.context,dict);
	            } catch (Exception ex) {
	            	MANAGER.log("XWEBVIEW " + ex.toString());
	            }
	    		
	    		return true;
            } else 
            if (url.indexOf("/call?") >= 0) {
            	String subName = "/call?";
            	String fname = url.substring(url.indexOf(subName) + subName.length());
            	// Everything after "/call?" is decoded and placed inside the processAction call as
            	// a JavaScript expression. The page's result then comes back through the bridge's
            	// processAction.
            	String method = java.net.URLDecoder.decode(fname);

            	System.out.println("javascript:window.DM.processAction(" + method + ");");
            	
            	webView.loadUrl("javascript:window.DM.processAction(" + method + ");");
            	
            	return true;
            }
            
            // Any other link on an app page is loaded in this view instead of being left to the
            // WebView.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
          int keyCode = event.getKeyCode();
          // The left and right D-pad keys step through page history; returning false leaves every
          // other key to the view.
          if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && XWebView.this.canGoBack()) {
        	  XWebView.this.goBack();
        	  return true;
          } else
          if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && XWebView.this.canGoForward()) {
        	  XWebView.this.goForward();
        	  return true;
          }
          
          return false;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                               HttpAuthHandler handler, 
                                               String host, 
                                               String realm) {
        	// Without a username, the handler is not told to proceed.
        	MANAGER.log("onReceivedHttpAuthRequest USER:" + webView.username);
        	if (webView.username != null)
        		handler.proceed(webView.username, webView.password);        	
        }
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
    	if (value == null)
    		return null;
    	// Backslashes are doubled first so that the backslashes added for quotes and line breaks
    	// are not doubled again. For example, it's becomes it\'s.
    	return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void setInputText(String id, String text) {
    	String jscript = "var obj=document.getElementById('" + escapeJs(id) + "');obj.value='" + escapeJs(text) + "';";
    	System.out.println("setInputText " + id + "=" + text + ":" + jscript);
    	super.loadUrl("javascript:" + jscript);
    	return ;
    }
    
    public void executeScript(String jscript) {
    	super.loadUrl("javascript:" + jscript);
    	return ;
    }
    
    public String getInputText(String id) {
    	try {
	    	// Clearing the field before the script runs keeps an answer left from an earlier call
	    	// from being returned.
	    	jsInterface.receivedData = null;
	    	String jscript = "var obj=document.getElementById('" + id + "');window.DM.sendData(obj.value);";
	    	
	    	super.loadUrl("javascript:" + jscript);
			// the page answers through sendData; a missing element or a page that cannot answer
			// while this thread waits gives null after about two seconds
			for (int n = 0; jsInterface.receivedData == null && n < 200; n++) {
				Thread.sleep(10);
	            System.out.println(" getInputText sleep");
	        }
			
	    	return jsInterface.receivedData;
    	} catch(Exception ex) {
    		return null;
    	}
    }
    
    public void executeDunamisScript(String script) {
    	// Quotes are escaped and newlines dropped, then the whole text is URL-encoded. The
    	// javascript: URL decodes it back into a single-quoted argument for the page's
    	// doDunamisAction.
    	script = MANAGER.replaceStr(script,"'","\\'");
    	script = MANAGER.replaceStr(script,"\n","");
    	
    	String jscript = "doDunamisAction('" + URLEncoder.encode(script) + "')";
    	
    	MANAGER.log("executeWebViewAction:" + jscript);
    	super.loadUrl("javascript:" + jscript);
    }

  	public boolean sendEvent(Hashtable dict) throws Exception {
		String command = null;
		if ((command = (String)dict.get("command")) != null) {
			// The commands are tested one after another, not as alternatives; each dictionary
			// holds one command, so at most one branch matches.
			if (command.equals("goBack"))
				if (this.canGoBack())
					this.goBack();
			
			if (command.equals("goForward"))
				if (this.canGoForward())
					this.goForward();
					
			if (command.equals("openUrl")) {
				String url = (String)dict.get("url");
				Hashtable extra = null;
				// With an "extra" map, the URL is posted with the built parameters instead of
				// loaded. If "extra" holds no "parameter" map, nothing is loaded.
				if ((extra = (Hashtable)dict.get("extra")) != null) {
					Hashtable parameter = null;
					if ((parameter = (Hashtable)extra.get("parameter")) != null) {
						this.postUrl(url,protocol.buildPostParams(parameter).getBytes());
					}
				} else {
					this.loadUrl(url);
				}
			} 
			
			if (command.equals("javascript")) {
				String script = (String)dict.get("script");
				// URLEncoder writes spaces as '+', which a javascript: URL does not turn back into
				// spaces, so they are rewritten as %20.
				script = java.net.URLEncoder.encode(script).replace("+", "%20");
				this.loadUrl("javascript:" + script);
			} 
			if (command.equals("reload")) {
				this.reload();
			} 
        }
			
		// Always returns false, whatever command ran.
		return false;
	}
	
	/**
	 * Created once in each constructor and shared with getInputText, which reads its receivedData.
	 */
	private DunamisJavaScriptInterface jsInterface;
	
	class DunamisJavaScriptInterface {
		/**
		 * Volatile because sendData writes it on the bridge thread while getInputText polls it on
		 * the calling thread.
		 */
		volatile String receivedData;
		private XWebView webView;
		
        /** Instantiate the interface and keep a reference to the owning view */
        DunamisJavaScriptInterface()
        {
            webView = XWebView.this;
        }

        /**
         * Parses the given plist text and runs it as an action.
         */
        @android.webkit.JavascriptInterface
        public void processAction(String plist) {
        	// A bare "<dict>...</dict>" becomes "<plist><dict>...</dict></plist>", so callers may
        	// send either form.
        	if (plist.indexOf("<plist>") < 0)
        		plist = "<plist>" + plist + "</plist>";
        	
        	final Hashtable plistDict = MANAGER.parsePlistString(plist);
        	
        	System.out.println("processAction " + plist + ":" + plistDict);
        	
        	// JavaScript calls arrive on the page's own thread; the action runs on the UI thread, and
        	// only for a page of the app itself.
        	webView.post(new Runnable() {
        		public void run() {
        			// The page is checked when the runnable runs, so it is the URL showing at that
        			// moment that decides.
        			if (!webView.isOwnPage(webView.getUrl()))
        				return;
		        	try {
		    			webView.protocol.doAction(webView.context, plistDict);
		    		} catch (Exception ex) {
		    			System.out.println("WebView Action fail " + ex.toString());
		    		}
        		}
        	});
        }
        
        @android.webkit.JavascriptInterface
        public void sendData(String data) {
        	// Holds only the latest value; getInputText clears it before each request.
        	receivedData = data;
        }
	}
	
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
        {
                // The dialog cannot be cancelled, so the OK button is the only way to dismiss it,
                // and it always confirms the result. Returning true tells the WebView that the
                // alert was handled here.
                new AlertDialog.Builder(MANAGER.getAppDel())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                .setCancelable(false)
                .create()
                .show();


                return true;
        };
    }
}
