/*
 * Works like the form-post task but sends a GET: fetch runs on the background thread, and deliver
 * passes the body, or null on failure, to the callback on the UI thread.
 */
package com.ixlavex.talkbridge;

import android.os.AsyncTask;

public class StringRequestTask extends AsyncTask {
  
    StringResultCallback callback;
    String url;
    int timeout = 0;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetch(params);
    }
    
    @Override 
    protected void onPostExecute(Object result) {
        deliver((String) result);
    }
    
    StringRequestTask(String fileUrl, StringResultCallback callback, int timeout){
        this.url = fileUrl;
        this.callback = callback;
        this.timeout = timeout;
    }
    
    /**
     * Makes the request with the connection's default timeouts.
     */
    StringRequestTask(String fileUrl, StringResultCallback callback){
    	this(fileUrl, callback, 0);
    }
    
    protected String fetch(Object... params) {
        HttpClient client = HttpClient.get(url, timeout);
        // The callback is still invoked with null when the request fails, so it must handle that
        // case.
        return (client.success) ? client.body.toString() : null;
    }
    
    protected void deliver(String result){
        if (callback!=null){
            callback.onResult(result);
        }
    }
    
    public interface StringResultCallback{
        public void onResult(String data);
    }
    
}
