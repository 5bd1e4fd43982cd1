package com.ixlavex.talkbridge;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {
    /**
     * Base bitmap that the unread count is drawn onto.
     */
    protected int emptyIcon = R.mipmap.newmsgempty;
    protected Uri defaultSoundUri;
    protected PendingIntent pendingIntent;
    protected Intent contentIntent;
    protected Ringtone ringtone = null;
    protected Paint textPaint = null;
    protected String startTitle;
    protected String appTitle = "ChatNow";
    protected String appText = "Kliknij, aby otworzyć.";
    protected String lastText = "";
    protected String channelId = "main";
    protected Bitmap largeIcon;
    protected long[] vibratePattern = new long[]{250, 500};
    protected int unreadCount = 0;
    protected int newMessageIcon = R.mipmap.newmsg;
    public int notificationId = 999;
    protected int smallIcon = R.mipmap.ic_launcher;
    /**
     * Packed ARGB colour used for the notification LED.
     */
    protected int ledColor = -12596993;
    protected int ledOnMs = 1000;
    protected int ledOffMs = 1000;
    protected Uri silentSoundUri;
    protected NotificationManager notificationManager = null;
    /**
     * One builder per channel id, created lazily and reused, so settings persist between updates
     * unless they are overwritten.
     */
    protected Map<String, NotificationCompat.Builder> builders = new HashMap<String, NotificationCompat.Builder>();

    public NotificationHelper() {
        startTitle = "Uruchamianie ChatNow...";
        notificationManager = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        // 14 scaled by display density, so 28 px at a density of 2.0.
        textPaint.setTextSize((int) (14F * AppContext.context.getResources().getDisplayMetrics().density));
        textPaint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        largeIcon = BitmapFactory.decodeResource(AppContext.context.getResources(), emptyIcon);
        initSounds();
        initIntent();
        // Called only for its side effect of setting up the shared channel builder.
        createDefaultBuilder();
    }

    protected void initSounds() {
        silentSoundUri = Uri.parse("android.resource://" + AppContext.context.getPackageName() + "/raw/notsound");
        defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(AppContext.context, silentSoundUri);
    }

    protected void initIntent() {
        contentIntent = new Intent(AppContext.context, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        pendingIntent = PendingIntent.getActivity(AppContext.context, 0, contentIntent, 0);
    }

    public void playSound() {
        if (ringtone!=null) {
            ringtone.play();
        }
    }

    public NotificationCompat.Builder createDefaultBuilder() {
        NotificationCompat.Builder builder = builderFor(channelId);

        builder.setAutoCancel(true);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(appTitle).setContentText(appText).setTicker(startTitle);
        builder.setContentIntent(pendingIntent);

        return builder;
    }

    public NotificationCompat.Builder getBuilder() {
        return builderFor(channelId);
    }

    /**
     * A manual update turns on sound, vibration, LED, count and badge. Otherwise all of these are
     * cleared, so a quiet update never keeps alerts from an earlier one. A null tickerText leaves
     * lastText as it is.
     */
    public void updateNotification(final boolean manualUpdate, String tickerText, final String title, final String subText) {
        NotificationCompat.Builder builder = builderFor(channelId);
        if (tickerText!=null) {
            // a trailing space makes a repeated text differ from the previous one
            if (tickerText.equals(lastText)) {
               // Spaces pile up on repeats: the same text sent three times becomes "t", "t ", "t".
               tickerText+=" ";
            }
            lastText = tickerText;
        }

        builder.setContentTitle(title).setContentText(subText).setTicker(tickerText);
        builder.setContentIntent(pendingIntent);
        if (manualUpdate) {
            builder.setSound(silentSoundUri).setVibrate(vibratePattern);
            builder.setLights(ledColor,ledOnMs,ledOffMs);
            builder.setNumber(unreadCount);
            builder.setSmallIcon(newMessageIcon);
            if (unreadCount>0) {
                String count = ""+unreadCount;
                Resources res = AppContext.context.getResources();
                // The copy is mutable, so the count can be drawn without changing the cached
                // largeIcon. A null config falls back to ARGB_8888.
                Bitmap edited = largeIcon.copy((largeIcon.getConfig() == null)
                        ? Bitmap.Config.ARGB_8888
                        : largeIcon.getConfig(), true);
                Canvas canvas = new Canvas(edited);

                // Places the number near the bottom-right corner, shifted further left when it has
                // two or more digits. At a density of 2.0 on a 96 px icon, one digit starts at
                // x=63 and y=79.
                canvas.drawText(count, (int) (canvas.getWidth() - (count.length() == 1 ? 16.5 : 21) * res.getDisplayMetrics().density),(int) (canvas.getHeight()-8.5*res.getDisplayMetrics().density), textPaint);

                builder.setLargeIcon(edited);
            }
        } else {
            builder.setSound(null).setVibrate(null);
            builder.setLights(0,0,0);
            builder.setNumber(0);
            builder.setSmallIcon(smallIcon);
            builder.setLargeIcon(null);
        }
    }

    /**
     * Resets to the app title and prompt with all alerts cleared. It does not post.
     */
    public void showIdle() {
        updateNotification(false, null, appTitle, appText);
    }

    public void postNotification(){
        notificationManager.notify(notificationId, builderFor(channelId).build());
    }

    /**
     * The counter is increased only when incrementCounter is true, and that same flag decides
     * whether this update alerts.
     */
    public void incrementAndNotify(boolean incrementCounter, String tickerText, final String title, final String subText) {
        if (incrementCounter) {
            unreadCount++;
        }

        updateNotification(incrementCounter,tickerText, title, subText);
        postNotification();
    }

    /**
     * Clears the count and posts the idle notification under the same id, replacing the current
     * one.
     */
    public void reset() {
        unreadCount = 0;
        showIdle();
        postNotification();
    }

    /**
     * Never returns null; a new builder is created and stored on first use of an id.
     */
    public NotificationCompat.Builder builderFor(String id) {
        if (builders.get(id)==null) {
            builders.put(id,new NotificationCompat.Builder(AppContext.context));
        }
        return builders.get(id);
    }
}
