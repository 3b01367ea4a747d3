/*
 * Shows a community item from intent extras and lets the user send a booking for it. The item id
 * and the head count typed in editText1 are posted as widget add_community, with cookies and the
 * base URL from MyGlobal and this activity as the task's delegate and context. processFinish reads
 * the reply: an accepted booking shows a toast and closes the activity, while any other reply
 * shows a dialog and keeps it open. The booking button is hidden when the status extra is "0".
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityDetails extends AppCompatActivity  implements AsyncResponse {

    String curID = "";
    String Title = "";
    String Description1 = "";
    String Description2 = "";
    String Description3 = "";
    String Description4 = "";
    String myUrl = "";
    /**
     * Default only; onCreate overwrites it with the status extra, which must be present for the
     * equals check below.
     */
    String status = "0";
    Boolean newId=true;

    private TextView myTextView,myTextView1,myTextView2,myTextView3,myTextView4;
    private EditText editText1,editText2;
    private TextView textview;
    private NetworkImageView VollyImageView;
    ImageLoader imageLoader;
    public ContentValues mydesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_details);
        editText1= (EditText) findViewById(R.id.editText1);
        editText2= (EditText) findViewById(R.id.editText2);
        /**
         * Retrieving Details
         */
        String para = getIntent().getExtras().getString("para");
        // The para extra must be present, since curID.equals is called on it below.
        Title = getIntent().getExtras().getString("title");
        Description1 = getIntent().getExtras().getString("description1");
        Description2 = getIntent().getExtras().getString("description2");
        Description3 = getIntent().getExtras().getString("description3");
        Description4 = getIntent().getExtras().getString("description4");
        status = getIntent().getExtras().getString("status");
        myUrl = getIntent().getExtras().getString("url");

        mydesc=new ContentValues();

        curID=para;

        // para "0" marks a new item; newId is false for any other id.
        if (curID.equals("0"))
            newId=true;
        else
            newId=false;

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                CommunityDetails.this.finish();
            }
        });

        myTextView = (TextView) findViewById(R.id.myTextView);
        myTextView1 = (TextView) findViewById(R.id.textView1);
        myTextView2 = (TextView) findViewById(R.id.textView2);
        myTextView3 = (TextView) findViewById(R.id.textView3);
        myTextView4 = (TextView) findViewById(R.id.textView4);
        VollyImageView = (NetworkImageView)findViewById(R.id.VolleyImageView);

        myTextView.setText(Title);
        // The description order is crossed: description3 fills textView1 and description1 fills
        // textView3, while description2 and description4 keep their matching views.
        myTextView1.setText(Description3);
        myTextView2.setText(Description2);
        myTextView3.setText(Description1);
        myTextView4.setText(Description4);

        /**
         * Volley Image setting
         */
        imageLoader = ImageAdapter.getInstance(getBaseContext()).getImageLoader();
        // Unlike CircularDetails, the image is requested even when url is empty; the launcher icon
        // shows while loading and the system alert icon on error.
        imageLoader.get(myUrl,
                ImageLoader.getImageListener(
                        VollyImageView,
                        R.mipmap.ic_launcher,
                        android.R.drawable.ic_dialog_alert));

        VollyImageView.setImageUrl(myUrl, imageLoader);
        textview= (TextView) findViewById(R.id.btn_textview);

        if(status.equals("0"))
        {
            // INVISIBLE keeps the button's space in the layout, and the click listener below is
            // still attached.
            textview.setVisibility(View.INVISIBLE);
        }
        textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONObject jsoData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {

                    /*
                    Build the booking request for the server
                     */

                    jsoData.put("id", curID);
                    // no_of_pax is the raw text of editText1, sent as a string such as "4"; curID
                    // is the para extra, and both go in a one-element array.
                    jsoData.put("no_of_pax", editText1.getText().toString());
                    jsonArray.put(jsoData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClientAsyncTask task = new HttpClientAsyncTask();
                task.delegate = CommunityDetails.this;

                ContentValues post = new ContentValues();
                post.put("widget", "add_community");
                post.put("data", jsonArray.toString());

                MyGlobal controller = (MyGlobal)getApplicationContext();

                ContentValues cookies = controller.getCookies();
                String baseurl = controller.getGlobalVarValue();

                task.setContext(CommunityDetails.this);
                task.setCookies(cookies);
                task.setParams(post);
                // This request uses the q=mobile_api2 query, with the same base URL and cookies as
                // the other uploads.
                task.execute(baseurl + "?q=mobile_api2");

            }
        });
    }
    /**
     * The booking counts as accepted only when the first object of the data array has status
     * "true": {"data":[{"status":"true"}]} and {"data":[{"status":true}]} both pass, since
     * optString renders the boolean as "true", while "false", an empty or missing array, or
     * unparsable output leave isAllow false.
     */
    @Override
    public void processFinish(String output){

        JSONObject jsonResponse = null;
        JSONArray jsonMainNode = null;
        Boolean isAllow = false;
        try {
            jsonResponse = new JSONObject(output);

            jsonMainNode = jsonResponse.optJSONArray("data");

            if(jsonMainNode != null) {
                int lengthJsonArr = jsonMainNode.length();
                if(lengthJsonArr > 0) {
                    JSONObject child = jsonMainNode.getJSONObject(0);
                    JSONArray nameArray = child.names();
                    for(int k = 0; k < nameArray.length(); k++) {
                        String key = nameArray.getString(k);
                        String value = child.optString(key);
                        if(key.equals("status")) {
                            if(value.equals("true")) {
                                isAllow = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * If isAllow = true
         * then continue booking
         * else show dialogue
         */
        if(!isAllow){
            // On rejection the activity stays open; Yes only shows a short toast repeating the
            // message, and No just closes the dialog.
            new AlertDialog.Builder(this).setTitle("Booking Is not allowed on this date").setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(CommunityDetails.this,"Booking Is not allowed on this date", Toast.LENGTH_SHORT).show();
                        }}).setNegativeButton("No",null).show();
        }else{
            Toast.makeText(this,"Uploaded To Server",Toast.LENGTH_SHORT).show();
            // Only an accepted booking closes the activity.
            finish();
        }

    }
}
