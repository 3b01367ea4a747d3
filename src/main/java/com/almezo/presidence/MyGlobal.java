/*
 * Holds process-wide session state for the app: server base URL, cookies, user identity and the
 * five Base64 photo strings filled by the upload screen. It sends two kinds of request through
 * HttpClientAsyncTask to the base URL plus "?q=mobile_api2": a push-token update and an
 * alert-count query. Each request sets action_id before it runs, and processFinish branches on
 * that value when the reply arrives. A confirmed token update made for a logout ends the process.
 * A confirmed alert reply sets the launcher badge through ShortcutBadger.
 */
package com.almezo.presidence;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGlobal extends Application implements AsyncResponse {

    /**
     * Server base URL; each request here appends "?q=mobile_api2" to it.
     */
    private String mGlobalVarValue = "";
    /**
     * Session cookies handed to each HttpClientAsyncTask; setCookies replaces the whole set rather
     * than merging into it.
     */
    private ContentValues mycookies = new ContentValues();
    /**
     * 1 after setToken was called with an empty token, 0 otherwise; processFinish reads it to end
     * the process once the server confirms.
     */
    private int logout = 0;
    /**
     * Base64 JPEG strings for the five gallery slots, filled in pick order by the upload screen;
     * an empty string means the slot has no photo yet.
     */
    private String upload_photo1 = "";
    private String upload_photo2 = "";
    private String upload_photo3 = "";
    private String upload_photo4 = "";
    private String upload_photo5 = "";

    private String name;
    private String userid;
    private String lot_number;

    /**
     * Set to 1 by setToken and to 3 by updateBadge just before each request, and set again by each
     * request's own delegate when its result arrives, so processFinish parses it as that request's.
     */
    public int action_id = 0;

    public void setUpload_photo1(String uploadPhoto1) {
        this.upload_photo1 = uploadPhoto1;
    }

    public void setUpload_photo2(String uploadPhoto2) {
        this.upload_photo2 = uploadPhoto2;
    }

    public void setUpload_photo3(String uploadPhoto3) {
        this.upload_photo3 = uploadPhoto3;
    }

    public void setUpload_photo4(String uploadPhoto4) {
        this.upload_photo4 = uploadPhoto4;
    }

    public void setUpload_photo5(String uploadPhoto5) {
        this.upload_photo5 = uploadPhoto5;
    }

    public String getUpload_photo1() {
        return upload_photo1;
    }

    public String getUpload_photo2() {
        return upload_photo2;
    }

    public String getUpload_photo3() {
        return upload_photo3;
    }

    public String getUpload_photo4() {
        return upload_photo4;
    }

    public String getUpload_photo5() {
        return upload_photo5;
    }


    public String getGlobalVarValue() {
        return mGlobalVarValue;
    }

    public ContentValues getCookies() {
        return mycookies;
    }

    public String getName() {
        return name;
    }

    public String getUserid() {
        return userid;
    }

    public String getLot() {
        return lot_number;
    }
    /**
     * Returns the same fixed value regardless of any state.
     */
    public String getWorkflowId() {
        return "10";
    }


    public void setCookies(ContentValues cookies) {
        mycookies = cookies;
    }

    public void setGlobalVarValue(String globalVarValue) {
        mGlobalVarValue = globalVarValue;
    }

    public void setName(String str_name) {
        name = str_name;
    }

    public void setUserid(String str_userid) {
        userid = str_userid;
    }

    public void setLot(String str_lot) {
        lot_number = str_lot;
    }


    /**
     * Posts a fixed notification with id 1, so each call replaces the previous one instead of
     * adding another.
     */
    public void sendNotification(View view) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_faq)
                .setContentTitle("My notification")
                .setContentText("Hello World!");
// Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// Builds the notification and issues it.
        mNotifyMgr.notify(1, mBuilder.build());
    }

    /**
     * getToken can return null before Firebase has issued a token; in that case nothing is sent.
     */
    public void refreshToken(){
        String token  = FirebaseInstanceId.getInstance().getToken();
        if(token!=null){
            setToken(token);
        }
    }

    /**
     * Asks the server for the alert count with widget=get_alert and no progress indicator. The
     * reply reaches the action_id 3 branch of processFinish, which sets the launcher badge.
     */
    public void updateBadge(){



        HttpClientAsyncTask asyncTask = new HttpClientAsyncTask();
        asyncTask.delegate = new AsyncResponse() {
            @Override
            public void processFinish(String output) {
                action_id = 3;
                MyGlobal.this.processFinish(output);
            }
        };
        action_id = 3;
        ContentValues Jparams = new ContentValues();
        Jparams.put("widget", "get_alert");

        // Get the cookies
        ContentValues my_cookies = getCookies();

        String my_url = getGlobalVarValue();

        asyncTask.setContext(this);
        asyncTask.setProgress(false);
        asyncTask.setCookies(my_cookies);
        asyncTask.setParams(Jparams);
        asyncTask.execute(my_url + "?q=mobile_api2");

    }

    /**
     * The token must not be null, since equals is called on it. logout is reset first, so only the
     * latest call decides whether a confirmed reply ends the process.
     */
    public void setToken(String token)  {

        logout = 0;

        // An empty token means the user is logging out
        if(token.equals("")){
            logout = 1;
        }

        // The token travels as a one-element JSON array in the data parameter; token abc gives
        // [{"token":"abc"}].
        JSONObject jsonobjToken = new JSONObject();
        JSONArray jsonArrayToken = new JSONArray();
        try {
            jsonobjToken.put("token", token);
            jsonArrayToken.put(jsonobjToken);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("tmclog", jsonArrayToken.toString());

        HttpClientAsyncTask asyncTask = new HttpClientAsyncTask();
        asyncTask.delegate = new AsyncResponse() {
            @Override
            public void processFinish(String output) {
                action_id = 1;
                MyGlobal.this.processFinish(output);
            }
        };
        action_id = 1;
        ContentValues Jparams = new ContentValues();
        Jparams.put("widget", "update_token");
        Jparams.put("data", jsonArrayToken.toString());

        // Get the cookies
        ContentValues my_cookies = getCookies();

        String my_url = getGlobalVarValue();


        asyncTask.setContext(this);
        asyncTask.setProgress(false);
        asyncTask.setCookies(my_cookies);
        asyncTask.setParams(Jparams);
        asyncTask.execute(my_url + "?q=mobile_api2");

    }


    /**
     * readLine drops line terminators, so a two-line body "a" and "b" comes back as "ab". The
     * stream is closed after the last line is read.
     */
    static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Joins URL-encoded key=value pairs with & in the set's iteration order. For example,
     * widget=get_alert and data=[1] give widget=get_alert&data=%5B1%5D, and an empty set gives an
     * empty string.
     */
    static String getQuery(ContentValues params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry : params.valueSet()) {
            String k = entry.getKey().toString();
            Object value = entry.getValue();
            String v = value == null ? null : value.toString();

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(k, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(v, "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Only the first object of the reply's data array is examined, and a status counts as sent
     * only when its text is exactly true.
     */
    @Override
    public void processFinish(String result) {

        JSONObject jobj = null;

        Boolean sent_status = false;

        int add_alert = 0;

        String mError = getString(R.string.error_network);

        // For token replies, an empty array "[]" is skipped before any parsing.
        if(action_id==1 && !result.equals("[]")){

            try {
                jobj = new JSONObject(result);
                JSONArray jsonArray = jobj.optJSONArray("data");

                if (jsonArray != null) {

                    int len = jsonArray.length();

                    if (len > 0) {
                        JSONObject childJSONObject = jsonArray.getJSONObject(0);
                        JSONArray names = childJSONObject.names();

                        for (int i = 0; i < names.length(); ++i) {
                            String key = names.getString(i);
                            String value = childJSONObject.optString(key);

                            if(key.equals("status")){
                                if(value.equals("true")){
                                    sent_status = true;
                                    // When the server confirms the empty token sent for a logout,
                                    // the whole process ends with exit code 0.
                                    if(logout==1){
                                        System.exit(0);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if(action_id==3){ // update alert
            // Alert replies have no "[]" check: a bare array is not a JSON object, so the
            // constructor throws, the catch logs it and no badge is set. For example,
            // {"data":[{"status":"true","count":"4"}]} sets the badge to 4.
            try {
                jobj = new JSONObject(result);
                JSONArray jsonArray = jobj.optJSONArray("data");

                if (jsonArray != null) {

                    int len = jsonArray.length();

                    if (len > 0) {
                        JSONObject childJSONObject = jsonArray.getJSONObject(0);
                        JSONArray names = childJSONObject.names();

                        for (int i = 0; i < names.length(); ++i) {
                            String key = names.getString(i);
                            String value = childJSONObject.optString(key);

                            if (key.equals("status")) {
                                if (value.equals("true")) {
                                    sent_status = true;
                                }
                            }
                            else if (key.equals("count")) {
                                // A non-numeric count throws NumberFormatException and the catch
                                // ends the loop. The badge step below still runs with whatever
                                // status and count were read before the failure.
                                add_alert = Integer.valueOf(value);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A status other than true leaves the badge untouched, whatever the count.
            if(sent_status) {
                ShortcutBadger.applyCount(getApplicationContext(), add_alert);
            }
        }
    }
}
