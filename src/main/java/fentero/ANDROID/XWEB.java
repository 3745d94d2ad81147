/*
 * Shows an HTML page in a web view inside a form. initWithPlist builds the layout with the web
 * view, reads the entity and "htmlUrl", and starts a data load through a "dataProvider", or calls
 * afterLoadData directly when there is no layout plist. afterLoadData takes the loaded data as
 * variables, resolves the title, the prompt, local variables and the landscape layout, loads the
 * HTML with variables substituted, and then draws the layout's components. sendEvent lets the form
 * handle an event first and passes only unhandled ones to the web view.
 */
package fentero.ANDROID;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.Hashtable;

public class XWEB extends XFORM {
    public XWEB( Context context, Hashtable data, Hashtable parent ) throws Exception {
        super( context, data, parent );
    }

    public XWEB( Context context, String plistUrl, Hashtable extra ) throws Exception {
        super( context, plistUrl, extra );
    }

    public XWEB( Context context, String plistUrl, Hashtable extra, Hashtable plistData ) throws Exception {
        super( context, plistUrl, extra, plistData );
    }

    public XWEB( Context context, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav ) throws Exception {
        super( context, plistUrl, extra, plistData, nav );
    }

    public XWEB( Context context, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav, Hashtable launch ) throws Exception {
        super( context, plistUrl, extra, plistData, nav, launch );
    }

    @Override
    public boolean sendEvent( Hashtable action ) throws Exception {
        // Returns true when the form handled the event, otherwise whatever the web view answers.
        boolean bRet = super.sendEvent( action );
        if ( !bRet ) {
            return webView.sendEvent( action );
        }
        return true;
    }

    @Override
    public void afterLoadData( Object oData, Hashtable dataProvider ) throws Exception {
        MANAGER.log( "XWEB AFTERLOAD " + view );

        responseData = (Hashtable) oData;

        if ( plist != null ) {
            if ( dataProvider != null ) {
                // A provider template is filled from the loaded data and replaces it as the
                // response.
                Hashtable providerTemplate = (Hashtable) dataProvider.get( "template" );
                if ( providerTemplate != null ) {
                    responseData = (Hashtable) applyAllVariables( providerTemplate, responseData );
                    MANAGER.log( "TEMPLATE " + providerTemplate + ":" + responseData );
                }
                MANAGER.log( "TEMPLATE " + providerTemplate );
            }

            // A null load keeps the earlier variables.
            if ( responseData != null )
                variables = responseData;

            title = (String) MANAGER.getProp( plist, "title" );
            titleFrame = MANAGER.getIntArray( plist, "titlePos" );
            // apply all variables in the title
            if ( title != null ) {
                title = (String) resolveVariables( variables, title );
                title = expandInlineVariables( title );
            }

            prompt = (String) MANAGER.getProp( plist, "prompt" ); // prompt

            // fall back to the global style's prompt
            if ( prompt == null && MANAGER.gStyle != null ) {
                prompt = (String) MANAGER.gStyle.get( "prompt" );
                // "$page" in the global style stands for this page's plistUrl.
                if ( prompt != null && prompt.equals( "$page" ) ) {
                    prompt = plistUrl;
                }
            }
            // substitute all variables
            if ( prompt != null )
                prompt = (String) resolveVariables( variables, prompt );
            // A prompt that resolves to "none" or to empty text means no prompt.
            if ( prompt != null && ( prompt.equals( "none" ) || prompt.length() == 0 ) )
                prompt = null;
            // substitution of local variables
            Object pdata = plist.get( "localVariables" );
            if ( pdata != null ) {

                // localVariables may be an XML string, which is parsed first, or a dictionary;
                // either way variables are applied and the result becomes lData.
                if ( MANAGER.isKindOfClass( pdata, "String" ) ) {
                    XMLPROP parser = new XMLPROP( (String) pdata );

                    pdata = parser.getPlist();
                    pdata = applyAllVariables( (Hashtable) pdata, variables );
                } else {
                    pdata = applyAllVariables( (Hashtable) pdata, variables );
                }
                lData = (Hashtable) pdata;
            }
            pdata = plist.get( "landscapeLayout" );
            pdata = applyAllVariables( (Hashtable) pdata, variables );
            layoutTable = (Hashtable) pdata;
        }

        try {
            // The HTML file is read only when no HTML is set yet.
            if ( htmlUrl != null && html == null ) {
                html = MANAGER.readFile( htmlUrl );

            }
            String htmlData = html;
            String charset = "utf-8";

            WebSettings webSettings = webView.getSettings();
            if ( plist != null ) {
                String scaleFit = (String) MANAGER.getProp( plist, "scalePageToFit" );
                
                // -1 is the default, so without "initialScale" the scale is left as it is.
                int initialScale = MANAGER.getInt( plist, "initialScale", -1 );
                if ( initialScale >= 0 ) {
                    webView.setInitialScale( initialScale );
                }

                String supportZoom = (String) MANAGER.getProp( plist, "supportZoom" );
                String zoomDensity = (String) MANAGER.getProp( plist, "zoomDensity" );
                // Built-in zoom controls are on when "supportZoom" is missing or "YES".
                if ( supportZoom == null || supportZoom.equals( "YES" ) ) {
                    webView.getSettings().setSupportZoom( true );
                    webView.getSettings().setBuiltInZoomControls( true );
                }
                if ( zoomDensity != null ) {
                    if ( zoomDensity.equals( "FAR" ) ) {
                        webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR );
                    }else if ( zoomDensity.equals( "MEDIUM" ) ) {
                        webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
                    }else if ( zoomDensity.equals( "CLOSE" ) ) {
                        webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.CLOSE );
                    }
                }

                // Comes after initialScale, so "YES" overrides it with 0, the web view's default
                // scale.
                if ( scaleFit != null && scaleFit.equals( "YES" ) ) {
                    webSettings.setUseWideViewPort( true );
                    webView.setInitialScale( 0 );
                }

                // A missing "character-encoding" yields null, which is reset to utf-8 below.
                charset = (String) MANAGER.getProp( plist, "character-encoding" );
            }

            if ( charset == null )
                charset = "utf-8";

            webSettings.setSavePassword( false );
            webSettings.setSaveFormData( false );

            webSettings.setJavaScriptEnabled( true );

            // Zoom support ends up on whatever "supportZoom" says; only the built-in controls
            // depend on it.
            webView.getSettings().setSupportZoom( true );

            htmlData = (String)resolveVariables( variables, htmlData );
            String shortPlist = "";
            // Example: "pages/a/b.html" has its last slash at 7, giving "pages/a/"; "b.html" and
            // "/b.html" give "", so relative links resolve against the asset root.
            int pos = htmlUrl.lastIndexOf( "/" );
            if ( pos > 0) {
                shortPlist = htmlUrl.substring( 0, pos + 1 );
            }
            // The base URL is the page's address as well, so the web view knows it for the app's own.
            webView.loadDataWithBaseURL( "file:///android_asset/"  + shortPlist, htmlData, "text/html", charset, "file:///android_asset/"  + shortPlist );
        } catch ( Exception ex ) {
            // Any failure while loading the HTML is only logged; components are still drawn below.
            MANAGER.log( "INIT XWEB ERROR:" + ex.toString() );
        }

        if ( plist != null ) {
            // Drawn after the HTML is loaded, with the response data as their data.
            objects = this.drawComponents( act, view, plist, entityPlist, responseData );
        }

        MANAGER.setPos( webView, 0f, 0f, MANAGER.vWidth, MANAGER.vHeight );

    }

    @Override
    public void initWithPlist()  throws Exception {
        MANAGER.log( "initWithPlist" );

        // The web view is created here because afterLoadData configures and loads it.
        view = new XAbsLayout( act, plist, this );
        webView = new XWebView( act, this );

        ( (XAbsLayout) view ).addView( webView, MANAGER.vWidth, MANAGER.vHeight );

        if ( plist != null ) {
            Object pd = null;

            // entity passed to the constructor takes precedence over the layout's "entity".
            if ( entity == null )
                entity = (String) plist.get( "entity" );

            if ( entity != null ) {
                XMLPROP parser = new XMLPROP( entity );
                entityPlist = parser.getPlist();
            }
            htmlUrl = (String) plist.get( "htmlUrl" );

            // The layout is set up before the data load starts.
            initLayout();

            pd = plist.get( "dataProvider" );
            // A data provider in the layout plist wins over one in the entity.
            if ( pd == null && entityPlist != null ) {
                pd = entityPlist.get( "dataProvider" );
            }
            loadWithAction( (Hashtable) pd, "loadData" );
        } else {
            afterLoadData( null,null );
        }

    }
}
