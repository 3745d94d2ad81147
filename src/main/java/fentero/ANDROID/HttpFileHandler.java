/*
 * Serves requests from an embedded HTTP server. Only GET, HEAD and POST are accepted, and only
 * requests that carry a body are dispatched. Dispatch works by substring matches on the request
 * URI, leading to storing text or images through MANAGER.dbAdapter, stopping the app, debug-client
 * registration, posting state, returning action or plist XML, or forwarding the headers as a
 * Message to MANAGER.activityDelegateHandler. The body is Base64-decoded once, and every branch
 * shares that text. Branches that write their own XML set handled; every other path, including all
 * GET and HEAD requests, ends with a fixed CONNECTED plist reply.
 */
package fentero.ANDROID;

import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class HttpFileHandler implements HttpRequestHandler {
	private String    action; 
    public HttpFileHandler(String action) {
        super();
    }
 
    public void handle(
            final HttpRequest request, 
            final HttpResponse response, 
            final HttpContext context) throws HttpException, IOException {
        boolean handled = false;
 
        // Upper-casing with Locale.ENGLISH keeps the check independent of the device locale, so a
        // lower-case post is accepted as POST.
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }
        String target = request.getRequestLine().getUri();
 
        // The request headers become a Hashtable; its action entry carries the argument for most
        // of the commands below.
        Hashtable headers = MANAGER.headerToHashtable(request.getAllHeaders());
        // Only entity-enclosing requests reach the dispatch below; GET and HEAD go straight to the
        // default reply.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
        	byte[] data = EntityUtils.toByteArray(entity);
        	System.out.println("Incoming entity content (bytes): " + data.length);
            String str = "";
			try {
				// The body is expected to be Base64 text. A decode failure is logged and leaves
				// str empty, so the text branches then save or forward an empty string.
				if (data != null && data.length > 0) {
					str = new String(BASE64.decode(new String(data)));
				}
			}
			catch (Exception e) {
				MANAGER.log("RECEIVE ERROR "+e.toString());
			}
			String webCommand = target;
        	String actionName = (String) headers.get("action");
        	MANAGER.log("INCOMMING:"+webCommand + ":" + actionName);
            // Branches are tried in order on substrings of the URI, so a target that contains both
            // upload and imageup is treated as upload.
            if (webCommand.indexOf("upload") >= 0) {
            	MANAGER.dbAdapter.saveText(actionName, MANAGER.replaceStr(str,"'","''"));
            } else if (webCommand.indexOf("imageup") >= 0) {
            	// Images are saved from the raw body bytes, not from the decoded text.
            	MANAGER.dbAdapter.saveImage(actionName,data);
            } else if (webCommand.indexOf("stop") >= 0) {
            	System.out.println("REQUEST STOP");
            	MANAGER.exit();
            } else {
            	// publish saves the text and still falls through to the checks below; the empty
            	// publish branch further down only keeps it out of the action-event call.
            	if (webCommand.indexOf("publish") >= 0) {
            		MANAGER.dbAdapter.saveText(actionName,MANAGER.replaceStr(str,"'","''"));
            	}
            	if (webCommand.indexOf("checkclient") >= 0) {
            		
            		// 클라이언트 체크
            		action = (String) headers.get("action");
            		try {
            			// The action header holds a dotted address, and cutting at the last dot
            			// gives its prefix, e.g. a.b.c.d gives a.b.c. A header with no dot makes
            			// substring throw, and the catch below logs it.
            			int ipend = action.lastIndexOf(".");
            			String ipbase = action.substring(0,ipend);
		     
		            	// If this is the same client, device info is sent again. If the connected
		            	// server's address contains the same prefix, the request is only logged.
		            	// Otherwise connectDebugServerHandler is asked to connect through a what=0
		            	// Message that carries the address.
		            	if (action != null && MANAGER.debugServer != null && action.equals(MANAGER.debugServer)) {
		            		// 이미 접속된 클라이언트
		            		 MANAGER.postDeviceInfo(MANAGER.debugServer);
		            	} else if (MANAGER.debugServer != null && MANAGER.debugServer.indexOf(ipbase) >= 0) {
		            		MANAGER.log("ALREADY DEBUGSERVER CONNECTED "+MANAGER.debugServer);
		            	} else {
			        		if (MANAGER.connectDebugServerHandler != null) {
				    			Message msg = Message.obtain();
				    			msg.what = 0;
				    			msg.obj = action;            
				    			MANAGER.connectDebugServerHandler.sendMessage(msg);
			        		}
		            	}
		            	           	
	            	} catch (Exception e) {
	            		MANAGER.log("CHECK CLIENT EXCEPTION " + e.toString());
	            		
	            	}
            	} else if (webCommand.indexOf("requestStateInfo") > 0) {
	            	// 1. 클라이언트의 요구에 따른 보내는 처리
	            	DELEGATE activity = (DELEGATE)MANAGER.getTopActivity();
		            PROTO con = (PROTO) activity.rootNavigator.getTopController();
	            	MANAGER.log("TOPCON:"+con);
	            	MANAGER.postStateInfo(MANAGER.debugServer, con);
	            	MANAGER.postActionInfo(MANAGER.debugServer);            		
            	} else if (webCommand.indexOf("requestActionInfo") > 0) {
     		        String act = (String) headers.get("action");
     		        MANAGER.log("requestActionInfo " + act);
            		try {
            			// The action header must be an integer id, which is boxed to Integer for
            			// the actionInfo lookup. A bad number or a missing entry is logged and
            			// answered with the default reply.
            			int action_id = Integer.parseInt(act);
	         			final String xml = MANAGER.plistToXml((Hashtable) MANAGER.actionInfo.get(action_id));
	        		    // EntityTemplate calls writeTo when the response is sent. The writer is
	        		    // flushed but not closed, so its buffered UTF-8 text reaches the stream
	        		    // while the stream stays with the server.
	        		    final EntityTemplate body = new EntityTemplate(new ContentProducer() {
	         
	        		        public void writeTo(final OutputStream outstream) throws IOException {
	        		            OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
	        		            writer.write(xml);
	        		            writer.flush();
	        		        }
	         
	        		    });
	        		    body.setContentType("text/xml; charset=UTF-8");
	        		    response.setEntity(body);
	        		    handled = true;
	    
            		} catch (Exception e) {
            			MANAGER.log("rquestAction " + e.toString());
            		}
            	} else if (webCommand.indexOf("requestPlist") > 0) {
     		        String act = (String) headers.get("action");
     		        MANAGER.log("requestPlist " + act);
            		try {
     		            // A cached plist XML string is used when present; otherwise the plist is
     		            // loaded by name and converted.
     		            String plist_xml = (String)MANAGER.plistInfo.get(act);
     		            if (plist_xml == null) {
     		            	plist_xml = MANAGER.plistToXml(MANAGER.loadPlist(act,true));
     		            }
     		            final String xml = plist_xml;
	        		    final EntityTemplate body = new EntityTemplate(new ContentProducer() {
	        		        public void writeTo(final OutputStream outstream) throws IOException {
	        		            OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
	        		            writer.write(xml);
	        		            writer.flush();
	        		        }
	        		    });
	        		    body.setContentType("text/xml; charset=UTF-8");
	        		    response.setEntity(body);
	        		    handled = true;
    
            		} catch (Exception e) {
            			MANAGER.log("rquestAction " + e.toString());
            		}
            	} else if (webCommand.indexOf("publish") > 0) {
	            } else {
	            	// Action Event Call
	            	try {
		        		if (MANAGER.activityDelegateHandler != null) {
				        	// The decoded body is added to the headers under return, and the whole
				        	// table goes to activityDelegateHandler as a what=0 Message. With no
				        	// handler set, the request is dropped without a log.
				        	headers.put("return",str);
				            Message msg = Message.obtain();
				    		msg.what = 0;
				    		msg.obj = headers;            
				    		MANAGER.activityDelegateHandler.sendMessage(msg);
		        		}
	            	} catch (Exception e) {
	            		MANAGER.log(e.toString());
	            	}		 
	            }
            	
            }
 
        }
 
        // Reached whenever no branch produced XML, including the failures logged above, so the
        // client always gets a body.
        if (!handled) {        	
    		final String message = "<plist><dict><key>_state_</key><string>CONNECTED</string></dict></plist>";
    		
		    final EntityTemplate body = new EntityTemplate(new ContentProducer() {
     
		        public void writeTo(final OutputStream outstream) throws IOException {
		            OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
		            writer.write(message);
		            writer.flush();
		        }
     
		    });
		    body.setContentType("text/xml; charset=UTF-8");
	        response.setEntity(body);
        }
    }
}
