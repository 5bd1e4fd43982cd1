/*
 * Starts the whole app and drives the FacebookBridge of the service's web view, then reads the
 * page's answer from the last JavaScript the web view ran. After each test the current access
 * token is cleared, so the next test starts logged out.
 */
package com.ixlavex.talkbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookBridgeTest {
    AppRun run;
    FacebookBridge bridge;

    @Before
    public void start() throws Exception {
        run = AppRun.start();
        bridge = run.service.webView.fbBridge;
    }

    @After
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** The JSON the page got through facebookJavaRecvResponse. */
    JSONObject pageResponse() throws Exception {
        AppRun.idle();
        String js = MainActivityTest.lastJs(run.service.webView);
        // The 26 is the length of facebookJavaRecvResponse(" and so skips it; the argument ends at
        // the last ").
        String arg = js.substring(js.indexOf("facebookJavaRecvResponse(\"") + 26, js.lastIndexOf("\")"));
        // Reverses the string escaping: \" becomes " and then \\ becomes \, giving the JSON the
        // page received.
        return new JSONObject(arg.replace("\\\"", "\"").replace("\\\\", "\\"));
    }

    @Test
    public void userIdRequestAnswersThePageWithOrWithoutAToken() throws Exception {
        bridge.request("r1", "user-id");
        JSONObject response = pageResponse();
        assertEquals("r1", response.getString("requestID"));
        // With no token the answer has result code 400 and a userID, but no accessToken.
        assertEquals(400, response.getInt("resultCode"));
        assertTrue(response.has("userID"));
        assertTrue(!response.has("accessToken"));

        // Once a current token is set, the same request answers 200, gives user id "42" inside
        // addInfo and passes the token back.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", "42"));
        bridge.request("r2", "user-id");
        response = pageResponse();
        assertEquals("r2", response.getString("requestID"));
        assertEquals(200, response.getInt("resultCode"));
        assertEquals("42", new JSONObject(response.getString("addInfo")).getString("id"));
        assertEquals("token-1", response.getString("accessToken"));
    }

    @Test
    public void loginEndsCancelledAndTheSdkAsksForTheAppInfo() throws Exception {
        bridge.login();
        // The login already shows "cancel" here when login() returns, and no token has been set.
        assertEquals("cancel", bridge.fb.loginResult);
        assertNull(bridge.getAccessToken());

        // When the page reports that its Facebook object is ready, the bridge asks it through
        // window.facebookJavaAskForApplicationInfo().
        bridge.javascriptCFacebookObjectInitialized();
        AppRun.idle();
        assertTrue(MainActivityTest.lastJs(run.service.webView).contains("window.facebookJavaAskForApplicationInfo()"));
    }
}
