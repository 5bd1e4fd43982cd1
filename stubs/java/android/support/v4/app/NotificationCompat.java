/*
 * Stand-in for the support library's NotificationCompat, under the short member names that
 * NotificationHelper calls. A thin layer over android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Auto cancel. */
        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Small icon. */
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Ticker. */
        public Builder c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Content intent. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Sound. */
        public Builder a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** Vibration pattern. */
        public Builder a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** LED colour, on and off times. */
        public Builder a(int argb, int onMs, int offMs) {
            builder.setLights(argb, onMs, offMs);
            return this;
        }

        /** Number. */
        public Builder b(int number) {
            builder.setNumber(number);
            return this;
        }

        /** Large icon. */
        public Builder a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
