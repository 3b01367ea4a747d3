package com.almezo.presidence;

import android.content.ContentValues;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a map as a form and returns the reply body, or "" when the request fails.
 */
public class RequestHandler {

    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            ContentValues form = new ContentValues();
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                form.put(entry.getKey(), entry.getValue());
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(MyGlobal.getQuery(form).getBytes("UTF-8"));
            os.close();
            return MyGlobal.convertInputStreamToString(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
