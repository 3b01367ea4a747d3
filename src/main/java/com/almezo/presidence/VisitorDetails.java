/*
 * Shows one visitor's details, received as intent extras, and posts an arrival-state change for
 * that visitor to the server. onCreate reads the extras, fills the text views, loads the picture
 * through the shared Volley ImageLoader, and shows either two action buttons or a third one
 * depending on the status extra. Each button sends a one-row JSON array with the visitor id and an
 * is_arrived code through HttpClientAsyncTask, using cookies and the base URL held by the MyGlobal
 * application object. The task hands the reply back to processFinish, which either closes the
 * screen on success or shows an alert.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorDetails extends AppCompatActivity implements AsyncResponse{
    private EditText editText1;
    private EditText editText2;
    private TextView myTextView;
    private TextView textview;
    private TextView textview1;
    private TextView textview2;
    private NetworkImageView VollyImageView;
    private TextView myTextView1;
    private TextView myTextView2;
    private TextView myTextView3;
    private TextView myTextView4;
    ImageLoader imageLoader ;
    /**
     * Holds the "para" extra; the value "0" sets newId to true, any other value sets it to false.
     */
    String curID = "";
    String Title = "";
    String Description1 = "";
    String Description2 = "";
    String Description3 = "";
    String Description4 = "";
    String myUrl = "";
    /**
     * Decides which action buttons are visible; it is compared with "0" in onCreate.
     */
    String status = "0";
    Boolean newId = true;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_details);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText)findViewById(R.id.editText2);
        String para = getIntent().getExtras().getString("para");
        Title = getIntent().getExtras().getString("title");
        Description1 = getIntent().getExtras().getString("description1");
        Description2 = getIntent().getExtras().getString("description2");
        Description3 = getIntent().getExtras().getString("description3");
        Description4 = getIntent().getExtras().getString("description4");
        status = getIntent().getExtras().getString("status");
        myUrl=getIntent().getExtras().getString("url");
        // The "para" extra must be present, because equals is called on it directly below.
        curID = para;
        if (curID.equals("0")) {
            newId = true;
        }else{
            newId = false;
        }
        View b = findViewById(R.id.img_back);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        myTextView = (TextView) findViewById(R.id.myTextView);
        myTextView1 = (TextView) findViewById(R.id.textView1);
        myTextView2 = (TextView) findViewById(R.id.textView2);
        myTextView3 = (TextView) findViewById(R.id.textView3);
        myTextView4 = (TextView) findViewById(R.id.textView4);

        VollyImageView = (NetworkImageView) findViewById(R.id.VolleyImageView);
        myTextView.setText(Title);
        // The descriptions are not placed in order: Description3 goes to textView1 and
        // Description1 goes to textView3, while Description2 and Description4 keep their
        // positions.
        myTextView1.setText(Description3);
        myTextView2.setText(Description2);
        myTextView3.setText(Description1);
        myTextView4.setText(Description4);
        imageLoader =    ImageAdapter.getInstance(getBaseContext()).getImageLoader();
        // Requests the image with a listener that shows the launcher icon while loading and the
        // alert icon on error. Then setImageUrl binds the NetworkImageView to the same URL through
        // the same loader.
        imageLoader.get(myUrl,
                ImageLoader.getImageListener(VollyImageView, R.mipmap.ic_launcher, android.R.drawable.ic_dialog_alert));
        VollyImageView.setImageUrl(myUrl, imageLoader);

        textview = (TextView) findViewById(R.id.btn_textview);
        textview1 = (TextView) findViewById(R.id.btn_textview1);
        textview2 = (TextView) findViewById(R.id.btn_textview2);
        // When status is "0", the first two buttons are shown and the third is hidden. Any other
        // value does the reverse. INVISIBLE keeps each hidden button's layout space, so the screen
        // layout does not shift.
        if (status.equals("0")){
            textview.setVisibility(View.VISIBLE);
            textview1.setVisibility(View.VISIBLE);
            textview2.setVisibility(View.INVISIBLE);
        }else{
            textview.setVisibility(View.INVISIBLE);
            textview1.setVisibility(View.INVISIBLE);
            textview2.setVisibility(View.VISIBLE);
        }
        // Sends is_arrived "3" for this visitor. The other two listeners are identical except for
        // the code.
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                JSONArray ja = new JSONArray();
                JSONObject row = new JSONObject();
                // If a put fails, the stack trace is printed and the request is still sent,
                // carrying whatever the array holds by then.
                try {
                    row.put("id", curID);
                    row.put("is_arrived", "3");
                    ja.put(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A new task is created on every click, because an AsyncTask instance can be
                // executed only once.
                HttpClientAsyncTask ht = new HttpClientAsyncTask();
                // Setting the delegate routes the server reply to processFinish on this activity.
                ht.delegate = VisitorDetails.this;
                ContentValues params = new ContentValues();
                params.put("widget", "update_visitor");
                params.put("data", ja.toString());
                MyGlobal g = ((MyGlobal) VisitorDetails.this.getApplicationContext());
                ContentValues c = g.getCookies();
                String mainUrl = g.getGlobalVarValue();
                ht.setContext(VisitorDetails.this);
                ht.setCookies(c);
                ht.setParams(params);
                ht.execute(mainUrl + "?q=mobile_api2");
            }
        });
        // Sends is_arrived "1"; this listener is visible together with the first one only when
        // status is "0".
        textview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                JSONArray ja = new JSONArray();
                JSONObject row = new JSONObject();
                try {
                    row.put("id", curID);
                    row.put("is_arrived", "1");
                    ja.put(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpClientAsyncTask ht = new HttpClientAsyncTask();
                ht.delegate = VisitorDetails.this;
                ContentValues params = new ContentValues();
                params.put("widget", "update_visitor");
                params.put("data", ja.toString());
                MyGlobal g = ((MyGlobal) VisitorDetails.this.getApplicationContext());
                ContentValues c = g.getCookies();
                String mainUrl = g.getGlobalVarValue();
                ht.setContext(VisitorDetails.this);
                ht.setCookies(c);
                ht.setParams(params);
                ht.execute(mainUrl + "?q=mobile_api2");
            }
        });
        // Sends is_arrived "2"; this is the only button shown when status is not "0".
        textview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                JSONArray ja = new JSONArray();
                JSONObject row = new JSONObject();
                try {
                    row.put("id", curID);
                    row.put("is_arrived", "2");
                    ja.put(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpClientAsyncTask ht = new HttpClientAsyncTask();
                ht.delegate = VisitorDetails.this;
                ContentValues params = new ContentValues();
                params.put("widget", "update_visitor");
                params.put("data", ja.toString());
                MyGlobal g = ((MyGlobal) VisitorDetails.this.getApplicationContext());
                ContentValues c = g.getCookies();
                String mainUrl = g.getGlobalVarValue();
                ht.setContext(VisitorDetails.this);
                ht.setCookies(c);
                ht.setParams(params);
                ht.execute(mainUrl + "?q=mobile_api2");
            }
        });
    }

    @Override
    public void processFinish(String result){
        final String jsonStr = result;
        Boolean isOK = false;
        // The network-error text is kept as the message if parsing fails or the row has no
        // "message" key.
        String message = getString(R.string.error_network);
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray ja = jObject.optJSONArray("data");
            if (ja != null && ja.length() > 0) {
                JSONObject row = ja.getJSONObject(0);
                // names() returns null for an empty row. The resulting exception is caught below,
                // so the reply counts as a failure.
                JSONArray keys = row.names();
                for (int j = 0; j < keys.length(); ++j) {
                    String key = keys.getString(j); // Here's your key
                    String value = row.optString(key); // Here's your value
                    if (key.equals("status")) {
                        // Only the exact text "true" counts as success. optString also turns a
                        // JSON boolean true into "true".
                        if (value.equals("true")) {
                            isOK = true;
                        }
                    } else if (key.equals("message")) {
                        message = value;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure, the dialog is titled with the message. "Yes" repeats the message as a toast
        // and "No" simply dismisses the dialog. In both cases the activity stays open, so the user
        // can press a button again.
        if (!isOK) {
            // A final copy is needed because message is reassigned above and so cannot be captured
            // by the anonymous listener.
            final String dialogMessage = message;
            new AlertDialog.Builder(this)
                    .setTitle(message)
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(VisitorDetails.this, dialogMessage, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            Toast.makeText(VisitorDetails.this, message, Toast.LENGTH_SHORT).show();
            // Closing the screen after success returns the user to the screen that started this
            // activity.
            finish();
        }
    }
}
