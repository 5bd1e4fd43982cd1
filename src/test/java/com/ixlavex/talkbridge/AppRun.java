package com.ixlavex.talkbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import site.SiteServer;

/**
 * Test helper: does Android's part of starting the app under Robolectric, and the page's part
 * where a test needs it.
 */
class AppRun {
    /**
     * One server shared by all tests in the JVM, built on first use.
     */
    static SiteServer site;

    ActivityController<MainActivity> activityController;
    ServiceController<WebViewForegroundService> serviceController;
    MainActivity activity;
    WebViewForegroundService service;
    /** The URL the web view loaded when the service announced it. */
    String pageUrl;

    /** The site stand-in answers, and the device's external storage is mounted. */
    static void startSite() throws Exception {
        if (site == null) site = new SiteServer(SiteServer.SAMPLES);
        // Runs on every call, even when the server already exists.
        site.useAsProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the app from its launcher; the site stand-in answers. */
    static AppRun start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Robolectric hands a bound connection the binder known when bindService is called, so the
     * service is made and its binder set before the activity binds; it is started after the
     * activity is up.
     */
    static AppRun start(Intent intent) throws Exception {
        startSite();
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, WebViewForegroundService.class);
        AppRun run = new AppRun();
        // Registered before the service exists so its first events are caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent event) {
                if ("wv-created".equals(event.getStringExtra("type")))
                    run.pageUrl = shadowOf(WebViewForegroundService.instance.webView).getLastLoadedUrl();
            }
        }, new IntentFilter(AppContext.EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        run.serviceController = Robolectric.buildService(WebViewForegroundService.class, serviceIntent).create();
        run.service = run.serviceController.get();
        // The binder comes from calling onBind directly, so handleBind has already set bound and
        // activityAttached.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebViewForegroundService.class), run.service.onBind(serviceIntent));
        run.activityController = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible();
        run.activity = run.activityController.get();
        // Flags 0, startId 1.
        run.serviceController.startCommand(0, 1);
        idle();
        return run;
    }

    /** The page's part: progress up to 100, then the page finished. */
    void loadPage() {
        WebViewExt webView = service.webView;
        // 50 then 100 stands in for a load in progress, then complete.
        webView.getWebChromeClient().onProgressChanged(webView, 50);
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        idle();
        webView.getWebViewClient().onPageFinished(webView, "https://chatapp.example");
        idle();
    }

    /** Runs started intent services (the web cache). */
    void runStartedServices() {
        Intent intent;
        // Drains the queue; started intents for other services are dropped without running.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (WebViewCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<WebViewCacheService> cache = Robolectric.buildService(WebViewCacheService.class, intent).create();
                cache.get().onHandleIntent(intent);
                cache.destroy();
            }
        }
    }

    /** Waits for the AsyncTasks started so far, then runs what they posted. */
    static void idle() {
        // SERIAL_EXECUTOR runs tasks in order, so once the marker finishes every task queued
        // before it has; tasks queued later are not awaited.
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            marker.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Then runs what those tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
