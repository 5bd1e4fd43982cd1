package com.ixlavex.talkbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Listeners are held until the receiver is discarded; there is no way to remove one.
     */
    protected List<ConnectivityListener> listeners = new ArrayList();
    /**
     * Null until the first broadcast settles the state, so listeners are not called with a guessed
     * value.
     */
    protected Boolean connected = null;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored altogether.
        if (intent != null && intent.getExtras() != null) {
            NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                this.connected = Boolean.valueOf(true);
            } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                this.connected = Boolean.valueOf(false);
            }
            notifyListeners();
        }
    }

    public void notifyListeners() {
        for (ConnectivityListener listener : this.listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(ConnectivityListener listener) {
        if (!(this.connected == null || listener == null)) {
            listener.onConnectivityChanged(this.connected.booleanValue());
        }
    }

    /**
     * A new listener gets the current state at once if it is known.
     */
    public void addListener(ConnectivityListener listener) {
        this.listeners.add(listener);
        notifyListener(listener);
    }
}
