/*
 * Checks the order in which App gets its config. A download from the test site server fills the
 * config and saves "android_prelunchcfg.json". With the proxy pointed at a closed port, the saved
 * copy is still read. Once that file is deleted, the app's built-in copy is used.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void configComesFromTheSiteThenTheSavedCopyThenTheApp() throws Exception {
        AppRun.startSite();
        App app = (App) RuntimeEnvironment.getApplication();
        app.downloadConfig();
        app.loadConfig();
        assertEquals("#1E3A5F", app.config.getString("das_thscrkol"));
        File saved = new File(app.getFilesDir(), "android_prelunchcfg.json");
        assertTrue(saved.exists());

        // Port 0 takes a free port, and closing it leaves nothing listening there, so the second
        // download cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        app.downloadConfig();
        app.loadConfig();
        assertEquals("the saved copy without a server", "#1E3A5F", app.config.getString("das_thscrkol"));

        // Without the saved file, loadConfig falls back to the app's own copy.
        saved.delete();
        app.loadConfig();
        assertEquals("the app's own copy", "#000000", app.config.getString("das_thscrkol"));
        assertEquals("email;public_profile", app.config.getString("fb_permissions"));
    }
}
