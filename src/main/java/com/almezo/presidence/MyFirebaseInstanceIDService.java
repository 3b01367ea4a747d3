/*
 * Sends the device's Firebase messaging token to the server whenever the token is refreshed or
 * refreshToken is called. setToken wraps the token as [{"token": ...}] under widget update_token
 * and posts it through HttpClientAsyncTask with this service as the delegate. The reply comes back
 * to processFinish, which checks the first data object for status "1".
 */
package com.almezo.presidence;

import android.content.ContentValues;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService implements AsyncResponse {

    /**
     * Reads the current token on demand; a null token is dropped inside setToken.
     */
    public void refreshToken(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        setToken(refreshedToken);
    }

    private void setToken( String token) {
        // No token yet: nothing is sent, as in MyGlobal.refreshToken; the next refresh sends it.
        if (token == null) return;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("token", token);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // let's try to get the data sent to us from the server
            HttpClientAsyncTask hatask = new HttpClientAsyncTask();
            // This service is the delegate, so the server reply reaches processFinish below.
            hatask.delegate = this;
            // This is the only value that processFinish acts on.
            action_id = 1;
            ContentValues cv = new ContentValues();
            cv.put("widget", "update_token");
            cv.put("data", jsonArray.toString());
            MyGlobal myGlobal = (MyGlobal) getApplicationContext();
            ContentValues cookies = myGlobal.getCookies();
            String mUrl = myGlobal.getGlobalVarValue();
            hatask.setContext(this);
            hatask.setProgress(false);
            hatask.setCookies(cookies);
            hatask.setParams(cv);
            hatask.execute(mUrl + "?q=mobile_api2");
        }
    }

    /**
     * Joins all lines without separators, so "a\nb" becomes "ab". It reads with the platform
     * default charset and closes the stream only after the whole read succeeds.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * Builds a form-encoded string, encoding keys and values as UTF-8 and joining pairs with &.
     * For example, {widget=update_token} gives widget=update_token, and an empty set gives an
     * empty string.
     */
    private static String getQuery(ContentValues cVals) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<Map.Entry<String, Object>> cercaValues = cVals.valueSet().iterator();

        while (cercaValues.hasNext()) {
            Map.Entry<String, Object> entry1 = cercaValues.next();

            String k = entry1.getKey().toString();
            Object eVal = entry1.getValue();

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(k, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(eVal == null ? null : eVal.toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Set to 1 by setToken before each request; processFinish parses a reply only in that case.
     */
    public int action_id = 0;
    @Override
    public void processFinish(String output) {
        Boolean status=false;
        // A reply that is exactly [] is skipped before any JSON parsing.
        if(action_id == 1 && !output.equals("[]")) {
            try {
                JSONObject jsonObject = new JSONObject(output);

                JSONArray jsonData = jsonObject.optJSONArray("data");
                if (jsonData != null && jsonData.length() > 0) {
                    JSONObject explrObject = jsonData.getJSONObject(0);
                    JSONArray names = explrObject.names();
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        String val = explrObject.optString(key);
                        if(key.equals("status") && val.equals("1")){
                            status =true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onTokenRefresh() {
        setToken(FirebaseInstanceId.getInstance().getToken());
    }
}
