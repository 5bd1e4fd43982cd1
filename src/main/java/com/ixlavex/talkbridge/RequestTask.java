/*
 * Posts form parameters to a URL on a background thread, then hands the response body to a
 * callback on the UI thread, or null when the request did not succeed.
 */
package com.ixlavex.talkbridge;

import android.os.AsyncTask;

import java.util.HashMap;

public class RequestTask extends AsyncTask {
  
    RequestResultCallback callback;
    String url;
    int timeout = 0;
    HashMap<String, String> formParams;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetch(params);
    }
    
    @Override 
    protected void onPostExecute(Object result) {
        deliver((String) result);
    }
    
    RequestTask(String fileUrl, HashMap<String, String> formParams, RequestResultCallback callback, int timeout){
        this.url = fileUrl;
        this.callback = callback;
        this.timeout = timeout;
        this.formParams = formParams;
    }
    
    RequestTask(String fileUrl, HashMap<String, String> formParams, RequestResultCallback callback){
    	this(fileUrl, formParams, callback, 0);
    }
    
    protected String fetch(Object... params) {
        HttpClient client = HttpClient.post(url, formParams, timeout);
        // A failed request yields null, and deliver still passes that null to the callback.
        return (client.success) ? client.body.toString() : null;
    }
    
    protected void deliver(String result){
        // A null callback discards the result.
        if (callback!=null){
            callback.onResult(result);
        }
    }
    
    public interface RequestResultCallback{
        public void onResult(String data);
    }
    
}
