package com.almezo.presidence;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * POSTs the params as a form to the url given to execute, with the cookies in a Cookie header, and
 * hands the reply body to delegate.processFinish on the UI thread. A failed request hands "" so
 * each caller shows its own error.
 */
public class HttpClientAsyncTask extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    private Context context;
    private boolean progress = true;
    private ContentValues cookies = new ContentValues();
    private ContentValues params = new ContentValues();
    private ProgressDialog dialog;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
    }

    public void setCookies(ContentValues cookies) {
        this.cookies = cookies;
    }

    public void setParams(ContentValues params) {
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        if (context != null && progress) {
            dialog = ProgressDialog.show(context, "", "Please wait...", true);
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        return post(urls[0], params, cookies);
    }

    /**
     * POSTs the params as a form, with the cookies, if any, in a Cookie header. Returns the reply
     * body, or "" when the request fails. RequestHandler posts through it too.
     */
    static String post(String url, ContentValues params, ContentValues cookies) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (cookies != null) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, Object> entry : cookies.valueSet()) {
                    if (cookie.length() > 0) {
                        cookie.append("; ");
                    }
                    cookie.append(entry.getKey()).append("=").append(entry.getValue());
                }
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            OutputStream os = conn.getOutputStream();
            os.write(MyGlobal.getQuery(params).getBytes("UTF-8"));
            os.close();
            return MyGlobal.convertInputStreamToString(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (delegate != null) {
            delegate.processFinish(result);
        }
    }
}
