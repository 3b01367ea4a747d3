/*
 * Shows one feedback form, fills it from the server, and sends new or edited feedback along with
 * photo data. When the view is created, the fragment clears MyGlobal's five upload slots, wires
 * the date picker and both buttons, and then calls load_feedback. The get_feedback reply fills the
 * fields, the record id and the button visibility. Only after that reply does JSON_HTTP_CALL fetch
 * that record's photo URLs into the ViewPager. Every HttpClientAsyncTask reply ends in
 * processFinish, where the shared action_id field (1 for submit or update, 2 for load) decides how
 * the reply is parsed.
 */
package com.almezo.presidence;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFeedback extends Fragment implements AsyncResponse {
    View rootView;
    View view;

    private EditText editText1;
    private EditText editText2;
    private EditText editText3;
    private TextView feedbackText;
    private EditText editText5;
    private TextView fb_submit_button;
    private TextView fb_submit_button2;
    private TextView feedback_response;
    private TextView feedback_header;
    private Bitmap bitmap;

    /**
     * Chooses the branch in processFinish: 1 reads a submit or update result and 2 reads the
     * loaded feedback record. At 0, its starting value, a reply matches neither branch and is
     * ignored.
     */
    int action_id = 0;
    /**
     * Server id of the loaded feedback record. It stays "0" until a get_feedback reply carries an
     * "id" key, and it is sent both as id_myfeedback in the update request and in the photo query.
     */
    private String myID = "0";

    public static final String TAG = "MY MESSAGE";
    JsonArrayRequest RequestOfJSonArray ;

    ViewPager viewPager;
    ArrayList<String> ImageArrayListForClick;
    MyCustomPagerAdapter myCustomPagerAdapter ;
    RequestQueue requestQueue ;

    /**
     * Fetches the photo list for the record in myID with a Volley GET and hands the array to
     * ParseJSonResponse. It is called from the finally block of the get_feedback reply, so myID
     * has already been taken from that reply when the URL is built. Each call starts a fresh URL
     * list, so photos from an earlier call are dropped.
     */
    public void JSON_HTTP_CALL(){
        ImageArrayListForClick = new ArrayList<>();
        MyGlobal myGlobal= ((MyGlobal) rootView.getContext().getApplicationContext());
        String cUrl = myGlobal.getGlobalVarValue();
        String comp = "?q=mobile_api2&widget=myfeedback_photo&id_myfeedback="+myID;
        ContentValues cookies = myGlobal.getCookies() ;
        Iterator<Map.Entry<String, Object>> cercaValues = cookies.valueSet().iterator();

        while (cercaValues.hasNext()) {
            Map.Entry<String, Object> entry1 = cercaValues.next();
            Object eVal = entry1.getValue();
            // Cookie pairs are appended without URL encoding, and a null value becomes the text
            // "null" through string concatenation. With myID "7" and one cookie user_tmp_auth=a,
            // comp ends as ?q=mobile_api2&widget=myfeedback_photo&id_myfeedback=7&user_tmp_auth=a.
            comp = comp+"&" + entry1.getKey().toString() + "="+ (eVal == null ? null : eVal.toString());

        }
        String mUrl = cUrl+comp;

        RequestOfJSonArray = new JsonArrayRequest(mUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ParseJSonResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // The queue is created on the first call and reused by later calls; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(rootView.getContext());
        // A timeout of 0 reaches HttpURLConnection as "no timeout", and a retry count below zero
        // means the first failure is not retried.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(0, -1, 1.0f);
        RequestOfJSonArray.setRetryPolicy(retryPolicy);
        requestQueue.add(RequestOfJSonArray);

    }

    /**
     * Appends each element's media_url to ImageArrayListForClick and, after every element,
     * rebuilds the adapter from the whole list. After the loop the pager therefore holds all URLs
     * in server order. An element without media_url throws JSONException, which is printed and
     * that element is skipped. An empty array leaves the pager untouched.
     */
    public void ParseJSonResponse(JSONArray array)
    {
        for(int i = 0; i<array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                // Add the image URL to our array
                ImageArrayListForClick.add(json.getString("media_url"));

                // Class MyCustomPagerAdapter is called to configure the ViewPager
                String[] StrP = ImageArrayListForClick.toArray(new String[ImageArrayListForClick.size()]);
                viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
                myCustomPagerAdapter = new MyCustomPagerAdapter(rootView.getContext(), StrP);
                viewPager.setAdapter(myCustomPagerAdapter);



            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private ImageView fb_browse_button;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_my_feedback, container, false);
        MyGlobal myGlobal = ((MyGlobal) rootView.getContext().getApplicationContext());
        // The submit handler reads these five slots. Clearing them here means only values stored
        // after this view was created are sent, and a slot left alone goes out as an empty string.
        myGlobal.setUpload_photo1("");
        myGlobal.setUpload_photo2("");
        myGlobal.setUpload_photo3("");
        myGlobal.setUpload_photo4("");
        myGlobal.setUpload_photo5("");

        ImageView imgMenu=(ImageView) rootView.findViewById(R.id.img_back);
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        editText1 = (EditText) rootView.findViewById(R.id.editText1);

        editText2 = (EditText) rootView.findViewById(R.id.editText2);

        editText3 = (EditText) rootView.findViewById(R.id.editText3);

        // Its text is sent as the "feedback" field.
        feedbackText = (TextView) rootView.findViewById(R.id.editText4);
        // Formats dates as a four-digit year, two-digit month and two-digit day joined by hyphens.
        // Locale.US keeps the digits ASCII whatever the device language is.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        editText5 = (EditText) rootView.findViewById(R.id.editText5);
        // Must run after editText5 is found, because it attaches the focus listener to that field.
        setDateTimeField();

        feedback_response = (TextView) rootView.findViewById(R.id.feedback_response);
        feedback_header = (TextView) rootView.findViewById(R.id.feedback_header);
        // Both stay hidden until a get_feedback reply contains a "response" key.
        feedback_response.setVisibility(View.INVISIBLE);
        feedback_header.setVisibility(View.INVISIBLE);


        fb_browse_button = (ImageView) rootView.findViewById(R.id.fb_browse_button);
        fb_browse_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses startActivity rather than a for-result call, so this fragment receives
                // nothing back directly; any photos come through the MyGlobal upload slots.
                Intent intent2 = new Intent(rootView.getContext(),MyGalleryUpload.class);
                startActivity(intent2);
            }
        });

        // Feedback click event handling.
        fb_submit_button = (TextView) rootView.findViewById(R.id.fb_submit_button);
        fb_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds data as a one-element JSON array holding the form fields. If a put fails,
                // the finally block still sends whatever the array holds at that point.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonObject.put("name",editText1.getText().toString());
                    jsonObject.put("unit_no",editText2.getText().toString());
                    jsonObject.put("subject",editText3.getText().toString());
                    jsonObject.put("feedback",feedbackText.getText().toString());
                    jsonObject.put("date_feedback",editText5.getText().toString());
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // let's try to get the data sent to us from the server
                    MyGlobal myGlobal = ((MyGlobal) rootView.getContext().getApplicationContext());
                    HttpClientAsyncTask hatask = new HttpClientAsyncTask();
                    // The delegate sets action_id again when the reply arrives, so it is read
                    // as a submit result even if another request has started since.
                    hatask.delegate = new AsyncResponse() {
                        @Override
                        public void processFinish(String output) {
                            action_id = 1;
                            MyFeedback.this.processFinish(output);
                        }
                    };
                    // Set before execute so that the submit reply is read by the action_id 1
                    // branch.
                    action_id = 1;
                    ContentValues cv = new ContentValues();
                    cv.put("widget", "add_feedback");
                    // Each slot holds whatever was stored in MyGlobal since onCreateView reset it
                    // to "".
                    cv.put("image1", myGlobal.getUpload_photo1());
                    cv.put("image2", myGlobal.getUpload_photo2());
                    cv.put("image3", myGlobal.getUpload_photo3());
                    cv.put("image4", myGlobal.getUpload_photo4());
                    cv.put("image5", myGlobal.getUpload_photo5());
                    cv.put("data",jsonArray.toString());

                    ContentValues cookies = myGlobal.getCookies() ;
                    String mUrl = myGlobal.getGlobalVarValue();
                    hatask.setContext(rootView.getContext());
                    hatask.setCookies(cookies);
                    hatask.setParams(cv);
                    // Posts to the base URL with q=mobile_api2; the widget value in cv chooses the
                    // server action.
                    hatask.execute(mUrl + "?q=mobile_api2");

                }
            }
        });

        // Feedback click event handling.
        fb_submit_button2 = (TextView) rootView.findViewById(R.id.fb_submit_button2);
        // Starts hidden. The get_feedback reply hides it again whenever status is "1".
        fb_submit_button2.setVisibility(View.INVISIBLE);
        fb_submit_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                try {
                    // Holds "0" unless a get_feedback reply has set it.
                    jsonObject.put("id_myfeedback",myID);
                    jsonObject.put("name",editText1.getText().toString());
                    jsonObject.put("unit_no",editText2.getText().toString());
                    jsonObject.put("subject",editText3.getText().toString());
                    jsonObject.put("feedback",feedbackText.getText().toString());
                    jsonObject.put("date_feedback",editText5.getText().toString());
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // let's try to get the data sent to us from the server
                        HttpClientAsyncTask hatask = new HttpClientAsyncTask();
                        hatask.delegate = new AsyncResponse() {
                            @Override
                            public void processFinish(String output) {
                                action_id = 1;
                                MyFeedback.this.processFinish(output);
                            }
                        };
                        action_id = 1;
                        ContentValues cv = new ContentValues();
                        cv.put("widget", "update_feedback");
                        // Unlike a new submit, an update sends one Base64 JPEG under "image"
                        // instead of the five slots, or "" while no bitmap is held.
                        cv.put("image", bitmap == null ? "" : getStringImage(bitmap));
                        cv.put("data", jsonArray.toString());
                        MyGlobal myGlobal = ((MyGlobal) rootView.getContext().getApplicationContext());
                        ContentValues cookies = myGlobal.getCookies();
                        String mUrl = myGlobal.getGlobalVarValue();
                        hatask.setContext(rootView.getContext());
                        hatask.setCookies(cookies);
                        hatask.setParams(cv);
                        hatask.execute(mUrl + "?q=mobile_api2");
                }
            }
        });


        // Started last, after every view field is assigned, because the reply handler writes to
        // those fields.
        load_feedback();
        return rootView;
    }

    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;
    private SimpleDateFormat dateFormatter;

    /**
     * Makes editText5 open a date picker whenever it gains focus, and writes the chosen date back
     * through dateFormatter. The focus listener refers to datePicker before it is assigned below.
     * This works because focus can only change after this method has returned.
     */
    private void setDateTimeField() {
            editText5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    datePicker.show();
                }
            }
        });

        // The picker opens on today's date. Calendar months are zero-based both in get and in the
        // set inside onDateSet, so the month passes through unchanged.
        Calendar newCalendar = Calendar.getInstance();
        datePicker = new DatePickerDialog(rootView.getContext(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                editText5.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }


    /**
     * Requests the current feedback record with widget get_feedback and data [{}], a one-element
     * array holding an empty object. Its delegate routes the reply into branch 2 of processFinish,
     * which fills the form and then starts the photo fetch.
     */
    private void load_feedback (){
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // let's try to get the data sent to us from the server
            HttpClientAsyncTask hatask = new HttpClientAsyncTask();
            hatask.delegate = new AsyncResponse() {
                @Override
                public void processFinish(String output) {
                    action_id = 2;
                    MyFeedback.this.processFinish(output);
                }
            };
            action_id = 2;
            ContentValues cv = new ContentValues();
            cv.put("widget", "get_feedback");
            cv.put("data",jsonArray.toString());
            MyGlobal myGlobal = ((MyGlobal) rootView.getContext().getApplicationContext());
            ContentValues cookies = myGlobal.getCookies() ;
            String mUrl = myGlobal.getGlobalVarValue();
            hatask.setContext(rootView.getContext());
            hatask.setCookies(cookies);
            hatask.setParams(cv);
            hatask.execute(mUrl + "?q=mobile_api2");

        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 40 out of 100 and Base64-encodes the bytes.
     * Base64.DEFAULT wraps its output with line breaks, so the returned text contains newline
     * characters.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }


    private static final String UPLOAD_URL ="";
    public static final String UPLOAD_KEY = "image";
    /**
     * Encodes the bitmap field off the UI thread and posts it under UPLOAD_KEY through
     * RequestHandler.sendPostRequest. A progress dialog is shown in onPreExecute and dismissed in
     * onPostExecute, both of which run on the UI thread, and the returned string is shown as a
     * toast.
     */
    private void uploadImage(){
        //Showing the progress dialog
        class UploadImage extends AsyncTask<Bitmap,Void,String> {
            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is indeterminate and can be cancelled by the user. Cancelling only
                // closes the dialog, and the upload carries on.
                loading = ProgressDialog.show(rootView.getContext(), "Uploading Image", "Please wait...",true,true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                Toast.makeText(rootView.getContext(),s,Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);

                HashMap<String,String> data = new HashMap<>();
                data.put(UPLOAD_KEY, uploadImage);

                String result = rh.sendPostRequest(UPLOAD_URL,data);

                return result;
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    /**
     * Parses the JSON reply to whichever request last set action_id. Both branches look only at
     * the first object of the reply's "data" array.
     */
    @Override
    public void processFinish(String output) {
        Boolean status=false;
        if(action_id == 1) {
            try {
                JSONObject jsonObject = new JSONObject(output);

                JSONArray jsonData = jsonObject.optJSONArray("data");
                if (jsonData != null && jsonData.length() > 0) {
                    JSONObject explrObject = jsonData.getJSONObject(0);
                    JSONArray names = explrObject.names();
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        String val = explrObject.optString(key);
                        // optString also turns a JSON boolean true into "true", so both forms
                        // count as success. Any other value, a missing key or a reply that fails
                        // to parse leaves status false.
                        if(key.equals("status") && val.equals("true")){
                            status =true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                //DialogBox Here
                if(status.equals(false)){
                    new AlertDialog.Builder(rootView.getContext())
                            .setTitle("Feedback unavailable to submit.")
                            .setMessage("Continue?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Toast.makeText(rootView.getContext(), "Booking Is not allowed on this date", Toast.LENGTH_SHORT).show();
                                        }
                                    })
                            .setNegativeButton("No", null)
                            .show();
                }
                else{
                    Toast.makeText(rootView.getContext(), "Uploaded To Server" , Toast.LENGTH_SHORT).show();
                    startActivity (new Intent(rootView.getContext(), MenuActivity.class));
                }
            }
        }
        else if(action_id == 2){
            try {
                JSONObject jsonObject = new JSONObject(output);

                JSONArray jsonData = jsonObject.optJSONArray("data");
                if (jsonData != null && jsonData.length() > 0) {
                    JSONObject explrObject = jsonData.getJSONObject(0);
                    JSONArray names = explrObject.names();
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        String val = explrObject.optString(key);
                        // A status of "1" shows the submit button and hides the update button. Any
                        // other value hides the submit button and leaves the update button as it
                        // was.
                        if(key.equals("status")){
                            if (val.equals("1")){
                                fb_submit_button.setVisibility(View.VISIBLE);
                                fb_submit_button2.setVisibility(View.INVISIBLE);
                                status = true;
                            }
                            else{
                                fb_submit_button.setVisibility(View.INVISIBLE);
                            }

                        }
                        else{
                            // Keys are handled one at a time in the object's key order, and keys
                            // not matched below are ignored.
                            if(key.equals("response")){
                                feedback_response.setText(val);
                                feedback_header.setVisibility(View.VISIBLE);
                                feedback_response.setVisibility(View.VISIBLE);
                            }
                            else {
                                if(key.equals("subject")){
                                    editText3.setText(val);
                                }
                                else {
                                    if(key.equals("feedback")){
                                        feedbackText.setText(val);
                                    }
                                    else {
                                        if(key.equals("unit_no")){
                                            editText2.setText(val);
                                        }
                                        else {
                                            if(key.equals("date_feedback")){
                                                editText5.setText(val);
                                            }
                                            else {
                                                if(key.equals("id")){
                                                    // Kept for the update request and for the photo
                                                    // query started in finally.
                                                    myID=val;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An empty object makes names() return null, so the loop throws and ends up here;
                // finally still runs.
                e.printStackTrace();
            } finally {
                ((MyGlobal) rootView.getContext().getApplicationContext()).updateBadge();
                // Runs whether or not parsing succeeded, so the photo query is always sent, with
                // myID still "0" if no id arrived.
                JSON_HTTP_CALL();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Volley queue's dispatchers, so photo requests still waiting are no longer
        // processed after the fragment is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
