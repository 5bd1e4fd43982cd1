/*
 * Keeps a JSON key/value cache in one file at the external storage root and updates it through
 * AsyncTasks that run one at a time. submit queues a task built from name/value pairs. The static
 * pendingTasks list and running flag make the next task start only after the previous one's
 * onPostExecute. Each task reads the file in the background, applies its pairs and rewrites the
 * whole file, while readCache reads it synchronously on the caller's thread.
 */
package com.ixlavex.talkbridge;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonCacheTask extends AsyncTask {
    private static String cacheFileName = "androidszocache.data";

    /**
     * True from a task's onPreExecute until a finishing task finds the queue empty; enqueue starts
     * work only while it is false.
     */
    private static boolean running = false;
    private static ArrayList<JsonCacheTask> pendingTasks = new ArrayList<>();

    private HashMap<String, Object> params = null;
    private boolean readOnly = false;
    private JsonCallback callback = null;

    private static String readStream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        return sb.toString();
    }

    private static String readFile(File file) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        String result = readStream(fis);
        fis.close();
        return result;
    }

    /**
     * e.g. submit("lang", "en", "draft", null) sets lang and deletes draft in the stored object.
     */
    public static void submit(Object... params) {
        enqueue( new JsonCacheTask(params) );
    }

    /**
     * Returns an empty object when the file is absent, and null when storage is not mounted or the
     * content fails to read or parse.
     */
    public static JSONObject readCache() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = Environment.getExternalStorageDirectory();
            final File cacheFile = new File(root.getAbsolutePath(), cacheFileName);

            if ( ! cacheFile.exists() ) {
                return new JSONObject();
            }

            try {
                String content = readFile(cacheFile);
                if ( content != null )
                    return new JSONObject(content);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    private static void enqueue(JsonCacheTask task) {
        pendingTasks.add(task);

        if ( ! running )
            startNext();
    }

    private static boolean startNext() {
        boolean hasTask = pendingTasks.size() > 0;
        if ( hasTask ) {
            // execute calls onPreExecute at once on this thread, so running is already true when
            // startNext returns.
            JsonCacheTask task = pendingTasks.remove(0);
            task.execute(new Void[0]);

        }

        return hasTask;
    }

    public JsonCacheTask(Object... params) {
        this.readOnly = false;
        this.params = new HashMap<>();

        // Pairs are kept only for an even count of at least two; otherwise params stays empty and
        // the task writes nothing.
        if (params.length >= 2 && (params.length & 1) == 0) {
            for (int a = 0; a < params.length; a += 2)
                this.params.put(params[a].toString(), params[a + 1]);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return mergeAndWrite((Void[])objects);
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected void onPostExecute(Object jObj) {
        deliverResult((JSONObject)jObj);
    }

    protected void deliverResult(JSONObject result) {
        if ( this.readOnly && this.callback != null )
            this.callback.onResult(result);

        // Chains the queue: starts the next pending task, or clears running when none is left.
        if ( ! startNext() )
            running = false;
    }

    /**
     * Returns the read object only in read-only mode; a write task returns null in every case, and
     * errors are printed, not thrown.
     */
    protected JSONObject mergeAndWrite (Void... nothing) {
        String state = Environment.getExternalStorageState();
        boolean writeable = Environment.MEDIA_MOUNTED.equals(state);

        try {
            if (writeable) {
                JSONObject json = readCacheFile();
                if ( this.readOnly )
                    return json;

                if ( json != null && this.params.size() > 0 ) {
                    for ( Map.Entry<String, Object> entry : this.params.entrySet() ) {
                        // A null value deletes the key instead of storing it.
                        if ( entry.getValue() == null )
                            json.remove( entry.getKey() );
                        else
                            json.put( entry.getKey(), entry.getValue() );
                    }

                    writeCache(json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject readCacheFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        final File cacheFile = new File(root.getAbsolutePath(), cacheFileName);
        JSONObject json;

        if ( ! cacheFile.exists() )
            json = new JSONObject();

        else {
            json = new JSONObject();

            String content = readFile(cacheFile);
            if (content != null) {
                try {
                    // Unparseable content falls back to an empty object, so the next write
                    // replaces the file with only that task's pairs.
                    json = new JSONObject(content);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return json;
    }


    private void writeCache(JSONObject json) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath());
        final File cacheFile = new File(dir, cacheFileName);

        // append is false, so the file is overwritten with the whole object on one line.
        FileOutputStream fos = new FileOutputStream(cacheFile, false);
        PrintWriter out = new PrintWriter(fos);

        out.println(json.toString());
        out.flush();
        out.close();
        fos.close();
    }

    public interface JsonCallback {
        public void onResult(JSONObject json);
    }
}
