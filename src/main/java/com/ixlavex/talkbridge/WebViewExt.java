/*
 * The app's main WebView. setupWebView layers JavaScript, a tagged user agent, no caching, no
 * zoom, a version-specific background and two JavaScript bridge objects on top of WebViewFixed's
 * setup. Java code then drives the page by building JavaScript strings and posting them to the UI
 * thread as javascript: URLs. The public fields carry page state; the foreground service sets
 * jsInitialized and reads ready through isReady.
 */
package com.ixlavex.talkbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewExt extends WebViewFixed {

    public boolean destroyed = false;
    public JsBridge bridge;
    public FacebookBridge fbBridge;
    public boolean ready = false;
    public int loadProgress = 0;
    public boolean configured = false;
    public boolean loadingFinished = false;
    public long lastActivity = 0;
    public boolean jsInitialized = false;

    public boolean isReady() {
        return ready;
    }

    public WebViewExt(Context context) {
        super(context, null);
    }

    public WebViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebViewExt(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public void initialize() {
        setupWebView();
    }

    /**
     * Clears history and navigates to about:blank before destroy releases the view; the object
     * must not be used afterwards, which the destroyed flag records.
     */
    public void destroyWebView() {
        clearHistory();

        loadUrl("about:blank");
        destroy();

        destroyed = true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setupWebView() {
        super.setupWebView();

        getSettings().setJavaScriptEnabled(true);


        {
            // Appends a fixed app tag and the SDK level to the default user agent, e.g. ending in
            // "android-sdk-19" on API 19.
            String versionName = "android-sdk-" + Build.VERSION.SDK_INT;
            String uaPostfix= "chatapp-official-app-android-v21 " + versionName;
            String userAgent = getSettings().getUserAgentString() + " " + uaPostfix;

            getSettings().setUserAgentString(userAgent);
        }
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);

        // Background: fully transparent below API 16, alpha 1 from API 19 on, and alpha 0 for APIs
        // 16 to 18.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
            setBackgroundColor(Color.TRANSPARENT);
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                )
            setBackgroundColor(Color.argb(1, 0, 0, 0));
        else
            setBackgroundColor(Color.argb(0, 0, 0, 0));

        setScrollBarStyle(
                WebView.SCROLLBARS_OUTSIDE_OVERLAY
        );


        WebViewClient wvClient = null;

        // CachedWebViewClient is used from API 11 on; older versions fall back to
        // LinkWebViewClient.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            wvClient = new CachedWebViewClient(this);
        }

        if ( wvClient == null )
            wvClient = new LinkWebViewClient();

        setWebViewClient(wvClient);
        setWebChromeClient(new DialogChromeClient());

        bridge = new JsBridge(this);
        fbBridge = new FacebookBridge();

        // Page scripts see these objects as window.appBridge and window.fbAppBridge.
        addJavascriptInterface(bridge, "appBridge");
        addJavascriptInterface(fbBridge, "fbAppBridge");

        setId(R.id.foregoundServiceWebView);
    }

    public void loadPage(String url) {
        loadUrl(url);
    }

    public void notifyLoadingFinished() {
        // Only report once the page is ready and mostly loaded
        if ( ready && this.loadProgress >= 85 && WebViewForegroundService.instance != null )
            WebViewForegroundService.instance.broadcast( "wv-loading-finish" );
    }

    /**
     * Loading a javascript: URL executes the code in the current page; evaluateJsOnUi posts this
     * call to the view's thread.
     */
    public void evaluateJs(String js) {
        loadUrl("javascript:" + js);
    }

    public void evaluateJsOnUi(final String js) {
        post( new Runnable() {
            @Override
            public void run() {
                evaluateJs(js);
            }
        } );
    }

    /**
     * Strings are quoted, with backslashes, quotes and line breaks escaped; other arguments are
     * inserted as their toString. e.g. callJsFunction("f", "a\"b", 3) yields if ( typeof(window.f)
     * == "function" ) { window.f("a\"b",3); }, so a missing function is silently skipped.
     */
    public void callJsFunction(String name, Object... args) {
        String paramsJS = "";
        if ( args != null )
            for (int a = 0; a < args.length; ++a) {
                if ( args[a] instanceof String )
                    paramsJS += "\"" + args[a].toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
                else
                    paramsJS += args[a].toString();

                if ( a < args.length - 1 )
                    paramsJS += ",";
            }

        String js = "if ( typeof(window." + name + ") == \"function\" )" +
                " { window." + name + "(" + paramsJS + "); }";

        evaluateJsOnUi(js);
    }

    public void setJsVariable(String name, Object value) {
        String nameEscaped = name.replace("\\", "\\\\").replace("\"", "\\\"");
        String valueEscaped = value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");

        String js;

        // Only an exact String is quoted; any other value is inserted raw, e.g. setJsVariable("n",
        // 5) gives window["n"] = 5;. value must be non-null.
        if ( value.getClass() == String.class )
            js = "window[\"" + nameEscaped + "\"] = \"" + valueEscaped + "\";";
        else
            js = "window[\"" + nameEscaped + "\"] = " + valueEscaped + ";";

        this.evaluateJsOnUi(js);
    }

    public void triggerJqueryEvent(String eventName) {
        // The event name is inserted without escaping, so it must not contain quotes.
        String js = "if ( $ ) { $(\"body\").trigger(\"" + eventName + "\"); }";
        evaluateJsOnUi(js);
    }

    public void sendJavaResponse(String response) {
        callJsFunction("facebookJavaRecvResponse", response);
    }

    public void askApplicationInfo () {
        callJsFunction("facebookJavaAskForApplicationInfo");
    }

    public void askTalkState() {
        triggerJqueryEvent("app-ask-talk-state");
    }

    public void pressBackButton() {
        triggerJqueryEvent("back-button");
    }
}
