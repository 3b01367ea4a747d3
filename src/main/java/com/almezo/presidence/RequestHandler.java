package com.almezo.presidence;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a map as a form and returns the reply body, or "" when the request fails.
 */
public class RequestHandler {

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        ContentValues form = new ContentValues();
        for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
            form.put(entry.getKey(), entry.getValue());
        }
        return HttpClientAsyncTask.post(requestURL, form, null);
    }
}
