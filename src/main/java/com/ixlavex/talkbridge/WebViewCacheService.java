/*
 * Mirrors every resource listed in a remote text manifest into private files, and records metadata
 * for each path in the "manifestCache" preferences. onHandleIntent downloads the manifest and
 * stops if it matches the last stored copy. Otherwise it parses the lines into ManifestEntry
 * objects and fetches each one through downloadEntry, retrying failures once. Only when all of
 * them succeed does it commit the metadata and the new manifest text, delete cache files and
 * "path:" keys that are no longer referenced, and return. running is true while a request is being
 * handled.
 */
package com.ixlavex.talkbridge;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class WebViewCacheService extends IntentService {
    /**
     * Gates the verbose logs; the failure messages for a bad manifest download or read are logged
     * regardless.
     */
    protected static boolean debugLogging = false;
    /**
     * Static, so other components can check it. It is set at the start of each request and cleared
     * in onDestroy.
     */
    public static boolean running = false;

    /**
     * Built lazily in ensureCacheDir, because getFilesDir needs the service's context, which is
     * not attached yet in the constructor.
     */
    File cacheDir = null;
    SimpleDateFormat timestampFormat = null;
    boolean connected = false;

    @SuppressLint("SimpleDateFormat")
    public WebViewCacheService() {
        super("WebViewCacheService");

        // Formats the "up-time" field in the device's local time zone.
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    protected void ensureCacheDir(){
        if(cacheDir == null) cacheDir = new File(getFilesDir() + File.separator +"webviewCache" + File.separator);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        running = true;
        checkWifiConnection();
        if(debugLogging) Log.v("TalkBridgeCache","Caching started");
        if(debugLogging) Log.v("TalkBridgeCache","Downloading manifest.androidcache");
        SharedPreferences sharedPref = getSharedPreferences("manifestCache", MODE_PRIVATE);
        // The stored manifest is updated only after a fully successful run, so a failed run is
        // attempted again in full next time.
        String oldManifest = sharedPref.getString("lastManifestString", "");

        ArrayList<ManifestEntry> entries = new ArrayList<ManifestEntry>();
        ArrayList<ManifestEntry> undownloadedEntries = new ArrayList<ManifestEntry>();
        Map<String ,JSONObject> downloaded = new HashMap<String, JSONObject>();

        /// Download and parse manifest
        HttpClient mainResponse = HttpClient.get("http://talkbridge.example/manifest.androidcache");
        if(mainResponse.success) {
            String currentManifest = mainResponse.body.toString();
            if(oldManifest.equals(currentManifest)){
                if(debugLogging) Log.v("TalkBridgeCache","Nothing new.. finished.");
                mainResponse.close();
                return;
            }
            BufferedReader bufReader = new BufferedReader(new StringReader(currentManifest));
            String line;
            try {
                while ((line=bufReader.readLine())!=null) {
                    line = line.trim();
                    // if empty or comment - skip;
                    if (line.startsWith("#") || line.length() == 0) continue;
                    // A line may be "path", "mime path" or "mime path suffix". For example,
                    // "text/css /style.css" gives type text/css and path /style.css. A line with
                    // four or more words aborts the whole run and stores nothing.
                    String[] words = line.split("[ \\t]+");
                    String curPath;
                    String curMimeType;
                    String expectedSuffix;

                    if (words.length == 1) {
                        curPath = words[0].trim();
                        curMimeType = "";
                        expectedSuffix = null;
                    } else if (words.length == 2) {
                        curPath = words[1].trim();
                        curMimeType = words[0].trim();
                        expectedSuffix = null;
                    } else if (words.length == 3) {
                        curPath = words[1].trim();
                        curMimeType = words[0].trim();
                        expectedSuffix = words[2].trim();
                    } else {
                        if(debugLogging) Log.v("TalkBridgeCache","Incorrect line in manifest.. finished.");
                        mainResponse.close();
                        return;
                    }
                    if (curPath.length() != 0) {
                        // The root path, written as either slash, is always cached as text/html,
                        // whatever type the manifest gave.
                        if (curPath.length() == 1 && (curPath.equals("/") || curPath.equals("\\"))) {
                            curMimeType = "text/html";
                        }
                        entries.add(new ManifestEntry(curPath, curMimeType, expectedSuffix));
                    }
                }
            }catch (IOException e) {
                e.printStackTrace();
                Log.v("TalkBridgeCache","Something went wrong.. finished.");
                mainResponse.close();
                return;
            }
            mainResponse.close();

            /// Download resources...
            if(debugLogging) Log.v("TalkBridgeCache","Download resources from manifest.androidcache");
            boolean error = false;
            ensureCacheDir();
            if(!cacheDir.exists()) cacheDir.mkdirs();

            // The first pass drains entries and moves each failure to undownloadedEntries. After
            // that, the failures are retried once. A failure during the retry sets error, clears
            // every result and stops. Failed retries are not queued again, so each entry is tried
            // at most twice and the loop ends.
            while(entries.size() > 0 || (undownloadedEntries.size() > 0 && !error)){
                ArrayList<ManifestEntry> currentEntries;

                if(entries.size() > 0) currentEntries = entries;
                else {
                    if(debugLogging) Log.v("TalkBridgeCache","Download resources from manifest.androidcache (retry undownloaded)");
                    currentEntries = undownloadedEntries;
                }

                while(currentEntries.size() > 0){
                    ManifestEntry entry = currentEntries.remove(0);
                    JSONObject json = downloadEntry(entry);
                    if(json != null) {
                        downloaded.put(entry.path,json);
                    }else {
                        // Compares references to tell the first pass from the retry pass.
                        if(currentEntries == entries){
                            undownloadedEntries.add(entry);
                        }else {
                            error = true;
                            downloaded.clear();
                            break;
                        }
                    }
                }
            }

            // On error, the old preferences and lastManifestString stay in place. Files written
            // during this run stay in the cache directory until a later successful run removes
            // every unreferenced file.
            if(!error) {
                // store the downloaded entries
                if(debugLogging) Log.v("TalkBridgeCache","Applying new data...");

                SharedPreferences.Editor se = sharedPref.edit();
                for(Map.Entry<String,JSONObject> entry: downloaded.entrySet()){
                    // Each cached path is stored as "path:" plus the path, with its metadata JSON
                    // as the value.
                    se.putString("path:" + entry.getKey(), entry.getValue().toString());
                }
                se.putString("lastManifestString", currentManifest);
                // The new metadata is committed before any file is deleted, so the stored entries
                // point to the new files by the time the old ones disappear.
                se.commit();
                if(debugLogging) Log.v("TalkBridgeCache","Removing old data...");
                // Every download writes a file under a new random name, so this removes every file
                // left from earlier runs along with any stray files.
                for(final File file: cacheDir.listFiles()){
                    String name = file.getName();
                    boolean isInMap = false;

                    // check whether the file is still referenced
                    for(Map.Entry<String,JSONObject> entry: downloaded.entrySet()){
                        try {
                            if(entry.getValue().getString("filename").equals(name)) {
                                isInMap = true;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if(!isInMap){
                        file.delete();
                    }
                }

                // Looks for entries that shall get removed
                Map<String, ?> allEntries = sharedPref.getAll();
                SharedPreferences.Editor spe = sharedPref.edit();
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    if(entry.getKey().startsWith("path:") && !downloaded.containsKey(entry.getKey().substring(5))){
                        spe.remove(entry.getKey());
                    }
                }
                spe.commit();
            }
            if(debugLogging) Log.v("TalkBridgeCache","Caching finished");
            return;

        }else {
            Log.v("TalkBridgeCache","Wasn't able to download manifest.. finished.");
            mainResponse.close();
        }
    }

    /**
     * Saves one resource under a new random ".cache" file name. When the entry has an expected
     * suffix, the body is checked before writing and the saved file is checked again after, and a
     * mismatch in either returns null. Returns the metadata JSON, or null on any HTTP, I/O or JSON
     * failure.
     */
    protected JSONObject downloadEntry(ManifestEntry manifest){
        String urlPath = manifest.path;
        String mimeType = manifest.mimeType;

        String expectedSuffix = manifest.expectedSuffix;

        String url = "http://talkbridge.example" + urlPath;

        try {
            String fileName = UUID.randomUUID() + ".cache";
            File aFile = new File(cacheDir.getAbsolutePath() + File.separator + fileName);
            HttpClient res = HttpClient.get(url);
            if(res.success){
                if(expectedSuffix != null && !res.body.toString("UTF-8").endsWith(expectedSuffix)){
                    res.close();
                    return null;
                }

                if(!aFile.exists()) aFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(aFile);
                res.body.writeTo(fos);
                fos.close();
                res.close();

                if(expectedSuffix != null && !IoHelper.readFileText(aFile,"UTF-8").endsWith(expectedSuffix)){
                    try{
                        aFile.delete();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }

                // When the manifest's type does not match the MIME pattern, the response's content
                // type is used instead.
                if(!UrlPatterns.MIME_TYPE_PATTERN.matcher(mimeType).matches()){
                    mimeType = res.contentType;
                }

                JSONObject json = new JSONObject();
                json.put("path", urlPath);
                json.put("filename", fileName);
                json.put("a-file-path", aFile.getAbsolutePath());
                json.put("mime-type", mimeType);

                java.util.Calendar cal = java.util.Calendar.getInstance();
                String uptime = timestampFormat.format(cal.getTime());
                json.put("up-time", uptime);
                return json;
            }else return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs ping once against a fixed host and blocks until it exits. Exit code 0 means true; any
     * exception leaves the result false.
     */
    public boolean hasInternetAccess() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process pingProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = pingProcess.waitFor();
            result = exitValue == 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets connected to true only on an active Wi-Fi network that also passes the ping. Mobile
     * data and a missing network both count as not connected.
     */
    public void checkWifiConnection(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if( info != null && info.getType() == ConnectivityManager.TYPE_WIFI){
            if(hasInternetAccess()){
                connected = true;
                if(debugLogging) Log.v("TalkBridgeCache","Have Wifi Connection");
            }else {
                connected = false;
                if(debugLogging) Log.v("TalkBridgeCache","Have Wifi, but not online.");
            }
        }else{
            connected = false;
            if(debugLogging) Log.v("TalkBridgeCache","Don't have Wifi Connection");
        }
    }

    /**
     * expectedSuffix stays null unless the manifest line had three words.
     */
    private class ManifestEntry{
        public String path;
        public String mimeType;
        public String expectedSuffix = null;
        ManifestEntry(String p, String mt, String es){
            path = p;
            mimeType = mt;
            expectedSuffix = es;
        }
    }
}
