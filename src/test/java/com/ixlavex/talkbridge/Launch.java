/*
 * Starts the app, loads the page, lets the main looper run 300 ms and runs any started services,
 * then prints the splash state and progress label, whether the web view is attached, the
 * no-network text, the screen colour and the keys of the manifestCache preferences, and finally
 * saves a PNG of the whole window.
 */
package com.ixlavex.talkbridge;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app under Robolectric, its host here, plays the page's part, and
 * prints what the screen shows. Not one of the tests: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        AppRun run = AppRun.start();
        run.loadPage();
        // Runs posted work due within 300 ms so the splash and loading steps have moved on before
        // the services are run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        run.runStartedServices();

        MainActivity a = run.activity;
        View splash = a.findViewById(R.id.splashScreen);
        WebViewExt webView = a.findViewById(R.id.foregoundServiceWebView);
        System.out.println("splash screen:        " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", progress label " + ((TextView) a.findViewById(R.id.splashStartingLabelProgress)).getText());
        // True only if the web view exists and its direct parent is contentMiddle.
        System.out.println("web view attached:    " + (webView != null && webView.getParent() == a.findViewById(R.id.contentMiddle))
                + ", page " + run.pageUrl);
        System.out.println("no-network text:      " + (a.findViewById(R.id.networkUnavaliable).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The cast assumes the background is a ColorDrawable; any other drawable throws
        // ClassCastException here.
        System.out.println("screen colour:        #" + Integer.toHexString(((ColorDrawable) a.findViewById(R.id.theScreen).getBackground()).getColor()));
        System.out.println("web cache:            " + a.getSharedPreferences("manifestCache", 0).getAll().keySet());

        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:           target/launch.png");
    }
}
