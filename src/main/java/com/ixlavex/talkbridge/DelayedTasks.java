/*
 * Runs named callbacks once, after a delay, on the main thread. A static map keeps at most one
 * pending callback per name, so a new schedule or a cancel replaces or drops the earlier one.
 */
package com.ixlavex.talkbridge;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class DelayedTasks {
    static Map<String, Runnable> pendingTasks = new HashMap<String, Runnable>();
    static Handler handler = new Handler(Looper.getMainLooper());

    public static void schedule(final String name, final Callable<Void> task, int timeout) {
        cancel(name);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clears its own map entry before running, so the task may reschedule itself under
                // the same name; exceptions are only printed.
                DelayedTasks.cancel(name);
                try {
                    task.call();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        pendingTasks.put(name, runnable);
        handler.postDelayed(runnable, timeout);
    }

    public static void cancel(String name) {
        Runnable oldTask = pendingTasks.get(name);
        if ( oldTask != null ) {
            handler.removeCallbacks(oldTask);
            pendingTasks.remove(name);
        }
    }
}
