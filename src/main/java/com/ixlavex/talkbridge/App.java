/*
 * Keeps the app-wide JSON configuration in config. downloadConfig fetches the config over HTTP,
 * waiting at most timeoutMillis for it, and saves it to a private file. loadConfig then fills
 * config from the first source that works: the saved file, then a bundled raw resource with the
 * same base name, then a set of hard-coded defaults. The caller must run downloadConfig before
 * loadConfig so that a fresh download is the one loadConfig reads.
 */
package com.ixlavex.talkbridge;

import android.app.Application;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    /**
     * Serves both as the request task's own timeout, cast to int, and as the bound on the blocking
     * wait for its result.
     */
    final long timeoutMillis = 2000L;
    /**
     * Names the private file that downloadConfig writes and loadConfig reads; with its extension
     * removed, it also names the raw resource fallback.
     */
    final String configFileName = "android_prelunchcfg.json";
    /**
     * Stays null until loadConfig assigns it.
     */
    public JSONObject config;
    private String configText = "proguard";
    public void onCreate(){
        super.onCreate();

    }

    /**
     * Blocks the caller until the request task returns or the wait ends. Any exception from the
     * wait or the write is caught and logged, and the file is then left as it was.
     */
    public void downloadConfig() {
        try {
            String cfgJsonStr = (String)(new StringRequestTask("http://talkbridge.example/" + configFileName,null,(int)timeoutMillis)).execute().get(timeoutMillis, TimeUnit.MILLISECONDS);
            if(cfgJsonStr != null) {
                try {
                    // Parsing here works as validation: text that is not a JSON object throws
                    // before anything is written. The file gets the original string, not this
                    // re-serialized form.
                    configText = new JSONObject(cfgJsonStr).toString();
                    // write to storage
                    FileOutputStream outputStream;

                    outputStream = openFileOutput(configFileName, MODE_PRIVATE);
                    // getBytes uses the platform default charset.
                    outputStream.write(cfgJsonStr.getBytes());
                    outputStream.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each source returns as soon as its text parses. A missing or malformed saved file falls
     * through to the bundled resource, and that resource falls through to the defaults.
     */
    public void loadConfig(){
        configText = configText.substring(1);

        // try to load
        try{
            FileInputStream fis = openFileInput(configFileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are joined with no separator. JSON strings cannot hold raw newlines, so this
            // only removes whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            String content = sb.toString();
            config = new JSONObject(content);
            return;
        }catch (Exception e){
            e.printStackTrace();
        }

        // get from apk
        String configName = configFileName.substring(0, configFileName.lastIndexOf('.'));
        InputStream inputStream = getResources().openRawResource(getResources().getIdentifier(
                configName, "raw", getPackageName()));
        try{
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            String content = sb.toString();
            config = new JSONObject(content);
            return;
        }catch (Exception e){
            e.printStackTrace();
        }

        // load some fallback
        config = new JSONObject();
        try {
            config.put("fb_app_id", "YOUR_FACEBOOK_APP_ID");
            config.put("fb_permissions", "email;public_profile");
            config.put("fb_ctkn", true);
            config.put("das_thscrkol", "#000000");
            config.put("das_mode", 0);
            config.put("das_apdl_bom", true);
            config.put("das_del",30);
            config.put("das_dp",8);
            config.put("das_andapi",true);
            config.put("das_andapival",13);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
