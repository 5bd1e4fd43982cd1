/*
 * Base service that creates the talk cache, a main-thread handler and the notification helper, and
 * trades events with the rest of the app as broadcasts on EVENT_ACTION limited to this package.
 * Incoming events reach onBroadcastReceived, which does nothing here and is there for subclasses
 * to override. Connectivity changes from NetworkReceiver go out as "net-avaliable" or
 * "net-unavaliable". Binding sets bound and activityAttached and returns a ServiceBinder that
 * hands back this service. Unbinding clears both flags and returns true, so a client that binds
 * again comes through onRebind. updateForeground moves the service into or out of the foreground,
 * and shutdown leaves it before stopping the service.
 */
package com.ixlavex.talkbridge;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The service side of the app: talk cache, notifications, binding, and the events it sends to
 * and receives from the activity as broadcasts within this app.
 */
public abstract class AppContext extends Service {
    public static final String EVENT_ACTION = "com.ixlavex.szobcy.activity_intent_event";

    public static AppContext context = null;

    public TalkCache talkCache;
    public Handler handler;
    public NotificationHelper notificationHelper;

    protected boolean bound = false;
    protected boolean rebind = false;
    /**
     * True while the service is in the foreground.
     */
    protected boolean alive = false;
    protected boolean activityAttached = false;
    protected Map<String, Object> attachState = new HashMap<String, Object>();

    protected NetworkReceiver networkReceiver;
    protected BroadcastReceiver eventReceiver;

    public class ServiceBinder extends Binder {
        public AppContext getService() {
            return AppContext.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Work posted to this handler runs on the main thread, whichever thread posts it.
        handler = new Handler(Looper.getMainLooper());
        talkCache = new TalkCache(this);
        notificationHelper = new NotificationHelper();

        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onBroadcastReceived(intent);
            }
        };
        // The flags argument exists from API 33 on; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, new IntentFilter(EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, new IntentFilter(EVENT_ACTION));
        }

        networkReceiver = new NetworkReceiver();
        networkReceiver.addListener(new NetworkReceiver.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                broadcast(connected ? "net-avaliable" : "net-unavaliable");
            }
        });
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Both receivers registered in onCreate have to be unregistered before the service ends,
        // or Android reports them as leaked.
        unregisterReceiver(eventReceiver);
        unregisterReceiver(networkReceiver);
        // This is sent after eventReceiver is unregistered, so this service does not receive its
        // own "fs-destroyed"; other EVENT_ACTION receivers in the app do.
        broadcast("fs-destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return handleBind();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return handleUnbind();
    }

    /**
     * A client binding again gets the binder it already has; only this is called.
     */
    @Override
    public void onRebind(Intent intent) {
        // The binder handleBind makes is dropped here; only its flag updates matter.
        handleBind();
    }

    protected IBinder handleBind() {
        bound = true;
        activityAttached = true;
        // Each bind makes a new ServiceBinder, and every one returns this same service.
        return new ServiceBinder();
    }

    protected boolean handleUnbind() {
        bound = false;
        activityAttached = false;
        return true;
    }

    /**
     * In the foreground the service shows NotificationHelper's notification; leaving it, the
     * notification stays only when keepNotification is true.
     */
    public void updateForeground(boolean foreground, boolean keepNotification) {
        if (foreground) {
            startForeground(notificationHelper.notificationId, notificationHelper.getBuilder().build());
        } else {
            // For example, keepNotification false calls stopForeground(true), which removes the
            // notification.
            stopForeground(!keepNotification);
        }
        alive = foreground;
    }

    /**
     * Sends an event to this app: "type" plus name, value pairs as typed extras.
     */
    public void broadcast(String type, Object... params) {
        Intent intent = new Intent(EVENT_ACTION);
        // setPackage keeps the broadcast to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("type", type);
        IoHelper.putTypedExtras(intent, params);
        sendBroadcast(intent);
    }

    public void sendEvent(String type, Object... params) {
        broadcast(type, params);
    }

    public void onBroadcastReceived(Intent intent) {
    }

    public void shutdown() {
        // The service leaves the foreground and drops its notification before stopSelf.
        updateForeground(false, false);
        stopSelf();
    }
}
