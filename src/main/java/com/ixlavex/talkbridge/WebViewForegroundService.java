/*
 * Long-lived service that owns the app's single WebViewExt and decides when to destroy it. The
 * first onStartCommand creates or attaches the view. Binds cancel its destruction and unbinds
 * schedule it under the DelayedTasks key "unbinded-activity". Destruction proceeds only while
 * nothing is bound, no talk is active and no activity is attached, or rebind is set. Page scripts
 * reach the service through dispatch, which moves each event onto the service handler for
 * handleEvent, and broadcasts update network state and react to finished page loads.
 */
package com.ixlavex.talkbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewForegroundService extends AppContext implements BridgeListener {

    /**
     * Static handle set in onCreate and onStartCommand and cleared in onDestroy; callers such as
     * WebViewExt check it for null first.
     */
    public static WebViewForegroundService instance = null;

    public int appVersionCode = 9999;
    protected boolean started = false;
    protected boolean netAvailable = true;
    protected boolean talking = false;
    protected boolean cacheServiceStarted = false;

    public WebViewExt webView = null;

    /**
     * Delays before an idle view is destroyed: 20 minutes (1,200,000 ms) normally, 30 minutes
     * (1,800,000 ms) after a talk ends.
     */
    protected int unbindTimeoutMs = 20 * 60 * 1000;
    protected int lateUnbindTimeoutMs = 30 * 60 * 1000;

    @Override
    public void onCreate() {
        // Set before super.onCreate runs, so the instance is already visible during it;
        // appVersionCode stays 9999 if the package lookup fails.
        instance = this;
        super.onCreate();

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionCode = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
        // false only drops the reference without destroying the view.
        unbindWebView(false);
    }

    @Override
    public void shutdown() {
        super.shutdown();

        WebViewExt w = getWebView();
        if ( w != null && w.fbBridge != null && w.fbBridge.fb != null )
            w.fbBridge.fb.release();

        unbindWebView(true);
    }

    protected void unbindWebView(boolean destroy) {
        // With destroy, the main screen is told the view is detached before it is destroyed; the
        // field is cleared either way.
        if ( webView != null && destroy ) {
            if ( MainActivity.instance != null )
                ((MainScreenController)MainActivity.instance.controller)
                        .setWebViewAttached(false);

            webView.destroyWebView();
        }
        webView = null;
    }

    public WebViewExt getWebView() {
        return webView;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        instance = this;

        // Setup runs once per service object: foreground is updated with true, then with false
        // unless rebind is set, and a view is created or reused.
        if ( ! started ) {
            updateForeground(true, false);
            if ( ! rebind )
                updateForeground(false, false);

            attachWebView(null);
            started = true;
        }

        return START_STICKY;
    }

    @Override
    protected IBinder handleBind() {
        IBinder result = super.handleBind();
        cancelUnbind();
        return result;
    }

    @Override
    protected boolean handleUnbind() {
        boolean result = super.handleUnbind();
        scheduleUnbind(false, false);
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Under complete memory pressure while not alive, the view is destroyed at once rather
        // than after the timeout, unless the guard in scheduleUnbind blocks it.
        if ( ! alive && level >= TRIM_MEMORY_COMPLETE )
            scheduleUnbind(true, false);
    }

    private void scheduleUnbind( boolean immediate, boolean late ) {
        int timeout = late ? lateUnbindTimeoutMs : unbindTimeoutMs;

        WebViewExt w = getWebView();
        // A loaded page whose JavaScript engine never reported initialization is destroyed
        // immediately instead of waiting.
        if ( w != null && w.isReady() && ! w.jsInitialized )
            immediate = true;

        // The guard also blocks immediate destruction: while talking, even a memory-trim call
        // leaves the view alone.
        if ( bound || talking || ( activityAttached && ! rebind ) ) {
            return;
        }

        // Rescheduling under the same key resets the timer; the callback rechecks the guard
        // because state may change during the 20 or 30 minutes.
        if ( ! immediate )
            DelayedTasks.schedule("unbinded-activity", new Callable() {
                public Void call() {
                    // Double-check if unbinded
                    if ( ! bound && ! talking &&
                            ( ! activityAttached || rebind ) ) {

                        unbindWebView(true);
                    }
                    return null;
                }
            }, timeout );
        else
            unbindWebView(true);
    }

    public void cancelUnbind() {
        DelayedTasks.cancel("unbinded-activity");
    }

    /**
     * With null, an existing view is announced via "wv-avaliable" with its ready state, or a new
     * one is built, loaded and announced via "wv-created". With a different view, the old one is
     * destroyed and the new one is asked for its talk state. Passing the current view changes only
     * attachState.
     */
    public void attachWebView (WebViewExt newView) {
        attachState.clear();

        if ( webView != null ) {
            if ( newView == null )
                broadcast("wv-avaliable", "loaded", webView.isReady() );
            else if ( webView != newView )
                unbindWebView(true);
        }

        if ( webView == null ) {
            if ( newView != null ) {
                webView = newView;
                webView.askTalkState();
            }
            else {
                webView = new WebViewExt(this, null, android.R.attr.webViewStyle);
                webView.initialize();

                webView.loadPage("https://chatapp.example");
                broadcast("wv-created");
            }
        }
    }

    public void startCacheService() {
        // cacheServiceStarted limits this to one start per service object, and only on API 11+
        // while the network is available.
        if ( netAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                ! WebViewCacheService.running && ! cacheServiceStarted ) {

            startService(new Intent(this, WebViewCacheService.class));
            cacheServiceStarted = true;
        }
    }

    @Override
    public void onBroadcastReceived(Intent intent) {
        // Assumes the intent carries extras; this class reacts first, then the superclass handles
        // the same intent.
        String event = intent.getExtras().getString("type");

        if ( event != null )
            switch ( event ) {
                case "net-avaliable":
                    netAvailable = true;
                    break;

                case "net-unavaliable":
                    netAvailable = false;
                    break;

                // Once the page reports loading finished, the cache service starts and the inviter
                // cookie is passed to the page.
                case "wv-loading-finish":
                    startCacheService();

                    injectInviterCookie();
                    break;
            }

        super.onBroadcastReceived(intent);
    }

    @Override
    public void dispatch (final String eventName, final JSONObject data) {
        // handleEvent runs later on the service handler's thread, not the caller's; JSON errors
        // are printed.
        handler.post( new Runnable() {
            public void run() {
                try {
                    handleEvent(eventName, data);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void handleEvent(String name, JSONObject data) throws JSONException {
        switch ( name ) {
            case "turn-off":
                if ( MainActivity.instance != null )
                    MainActivity.instance.exitApp();

                shutdown();
                break;

            case "talk-started":
                // A talk keeps the view alive: foreground is raised and any pending destruction is
                // cancelled.
                updateForeground(true, false);

                talking = true;
                cancelUnbind();
                break;

            case "talk-ended":
                if ( ! rebind )
                    updateForeground(false, false);

                talking = false;
                // After a talk, the view is kept for the longer 30-minute delay.
                scheduleUnbind(false, true);
                talkCache.stopTalk();
                break;

            case "notification":
                if ( MainActivity.instance == null || ! MainActivity.instance.visible ) {
                    // Waits 150 ms under a fixed key, so a burst of notifications within that
                    // window produces only the last one; shown only when the main activity is
                    // absent or hidden.
                    DelayedTasks.schedule("notification-from-js", new Callable() {
                        public Void call() {
                            try {
                                notificationHelper.incrementAndNotify(true,
                                        data.getString("ticker"),
                                        data.getString("title"),
                                        data.getString("subtitle")
                                );
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, 150);
                }
                break;

            case "play-ringtone":
                // Skipped only when the page asks for focused-only playback and the main activity
                // is absent or hidden.
                if ( data.has("appFocusedOnly") && data.getBoolean("appFocusedOnly") &&
                        ( MainActivity.instance == null || ! MainActivity.instance.visible ) ) {
                    break;
                }

                notificationHelper.playSound();
                break;

            case "engine-js-initialized":
                onEngineInitialized();
                break;
        }


        // Up to API 13, the page can ask for the soft keyboard to be hidden from the view's
        // window.
        if (webView != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
            switch (name) {
                case "hide-soft-keyboard":
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    if ( imm != null )
                        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                    break;
            }

    }

    void injectInviterCookie() {
        if ( MainActivity.instance == null )
            return;

        String cookie = MainActivity.instance.linkPath;
        // A missing link path or the literal "false" means there is no cookie to pass.
        if ( cookie == null || cookie.equals("false") || webView == null )
            return;

        // Becomes window["mobileAppInviterCookie"] in the page, as a quoted string.
        webView.setJsVariable("mobileAppInviterCookie", cookie);
    }

    void onEngineInitialized() {
        WebViewExt w = getWebView();
        // Marking initialization stops scheduleUnbind from forcing immediate destruction of this
        // view.
        if ( w != null )
            w.jsInitialized = true;

        // A normal delayed unbind follows only if the main activity is absent or visible.
        if ( MainActivity.instance == null || MainActivity.instance.visible )
            scheduleUnbind(false, false);
    }
}
