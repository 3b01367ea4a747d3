/*
 * Shows a pull-to-refresh list of entries fetched as a JSON array from the server, and lets the
 * user answer an attendance prompt for one of them. JSON_HTTP_CALL sends a Volley request with the
 * stored cookies and hands the reply to ParseJSonResponse. That method rebuilds the adapter rows
 * and a set of parallel string lists, shows the alert banner and buttons, and may open
 * CircularDetails once for the id passed in "para". Tapping a row opens CircularDetails with that
 * row's values taken from the same parallel lists. The two buttons post an add_attend request
 * through HttpClientAsyncTask with this activity as delegate, and processFinish handles the reply
 * text.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so the attendance tasks started by the two buttons can report their
 * reply to processFinish.
 */
public class MyCircular extends AppCompatActivity implements AsyncResponse{

    // Widget
    private SwipeRefreshLayout swipeContainer;
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;
    private TextView sample_text_notify;
    private TextView sample_text_notify2;
    private TextView myc_button_1;
    private TextView myc_button_2;
    /**
     * Read by processFinish. Both button handlers set it to 0, so a successful reply always takes
     * the toast-and-restart branch there.
     */
    public int action_id = 0;
    /**
     * Id of the alert row whose "attend" is "0", set while parsing. Both buttons send it. It stays
     * "0" until such a row is seen.
     */
    String curId = "0";

    /**
     * Id to open automatically after the first load, taken from the "para" extra.
     * ParseJSonResponse resets it to "0" after opening that entry, so a later refresh does not
     * open it again.
     */
    String next_id = "0";

    // Place Picture and Name
    List<DataAdapter> ListOfdataAdapter;

    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView.Adapter recyclerViewadapter;

    /**
     * Parallel lists filled per row by ParseJSonResponse, all indexed like the adapter rows:
     * title, image_url, image_person, image_text, image_person twice more, and image_url1. The
     * click handler and the auto-open code read the same index from several lists.
     */
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;

    ArrayList<String> ImageTitleNameArrayListForClick5;

    /**
     * Shared by the tap handler, which stores the tapped adapter position, and ParseJSonResponse,
     * which resets it to -1 and then stores the index of the row matching next_id.
     */
    int RecyclerViewItemPosition ;

    String HTTP_JSON_URL = "";
    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";

    /**
     * JSON1, JSON3 and JSON4 all name "image_person", so desc1, desc3 and desc4 of each row
     * receive the same value.
     */
    String Image_Name_JSON1 = "image_person";
    String Image_Name_JSON2 = "image_text";
    String Image_Name_JSON3 = "image_person";
    String Image_Name_JSON4 = "image_person";

    View view;
    // Http Connection
    JsonArrayRequest RequestOfJSonArray ;
    RequestQueue requestQueue ;

    /**
     * The page argument is ignored; each refresh reloads the whole list.
     */
    public void fetchTimelineAsync(int page) {
        // Send the network request to fetch the updated data
        JSON_HTTP_CALL();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_circular);

        // If hasExtra is true, the extras bundle exists, so getExtras() is non-null here.
        if (getIntent().hasExtra("para")) {
            next_id = this.getIntent().getExtras().getString("para");
        }else
            next_id= "0";

        // update data
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchTimelineAsync(0);
            }
        });


        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Assign Variable
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        sample_text_notify = (TextView)  findViewById(R.id.textView5) ;
        sample_text_notify2 = (TextView)  findViewById(R.id.textView6) ;
        // The banner and both buttons stay hidden until ParseJSonResponse finds a row with "alert"
        // equal to "1".
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);

        myc_button_1 = (TextView)  findViewById(R.id.myc_button_1) ;
        myc_button_2 = (TextView)  findViewById(R.id.myc_button_2) ;
        myc_button_1.setVisibility(View.INVISIBLE);
        myc_button_2.setVisibility(View.INVISIBLE);
        // Sends attend "1" for curId, as a one-element array such as [{"attend":"1","id":"42"}] in
        // the "data" parameter.
        myc_button_1.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray array = new JSONArray();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("attend", "1");
                    obj.put("id",  curId);
                    array.put(obj);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Resetting to 0 before sending means a successful reply restarts the activity,
                // which reloads the list and the button state.
                action_id = 0;
                HttpClientAsyncTask req = new HttpClientAsyncTask();
                req.delegate = MyCircular.this;
                ContentValues params = new ContentValues();
                params.put("widget", "add_attend");
                params.put("data", array.toString());

                MyGlobal mGlob = (MyGlobal) getApplicationContext();
                ContentValues cookies = mGlob.getCookies();
                String url = mGlob.getGlobalVarValue();


                req.setContext(MyCircular.this);
                req.setCookies(cookies);
                req.setParams(params);
                // Only q goes in the URL here; widget and data travel in the params set on the
                // task, with the application's cookies.
                req.execute(url + "?q=mobile_api2");

            }
        });
        // Same request as the first button but with attend "0".
        myc_button_2.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray array = new JSONArray();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("attend", "0");
                    obj.put("id",  curId);
                    array.put(obj);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                action_id = 0;
                HttpClientAsyncTask req = new HttpClientAsyncTask();
                req.delegate = MyCircular.this;
                ContentValues params = new ContentValues();
                params.put("widget", "add_attend");
                params.put("data", array.toString());

                MyGlobal mGlob = (MyGlobal) getApplicationContext();
                ContentValues cookies = mGlob.getCookies();
                String url = mGlob.getGlobalVarValue();


                req.setContext(MyCircular.this);
                req.setCookies(cookies);
                req.setParams(params);
                req.execute(url + "?q=mobile_api2");
            }
        });
        ImageView  img_back = (ImageView)  findViewById(R.id.img_back) ;
        img_back.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // at current Recycler view and layout

        recyclerView = (RecyclerView)findViewById(R.id.recyclerview1);

        // Row height does not depend on adapter content, so the list can skip re-measuring itself
        // when items change.
        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(MyCircular.this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // Shows the spinner for the first load. Both the success path in ParseJSonResponse and the
        // error listener clear it.
        swipeContainer.setRefreshing(true);
        JSON_HTTP_CALL();

        // Implement item click over recycler view
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // onSingleTapUp returns true only for a finished tap, so the handler below opens
            // details on taps and not on scrolls or flings.
            GestureDetector gestureDetector = new GestureDetector(MyCircular.this, new GestureDetector.SimpleOnGestureListener(){

                @Override public boolean onSingleTapUp(MotionEvent motionEvent) {

                    return true;
                }

            });

            @Override public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                // Kept in a field; it is null when the touch lands between rows, which skips the
                // navigation.
                view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if(view != null && gestureDetector.onTouchEvent(motionEvent)) {
                    //get item position
                    RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);

                    Intent intent = new Intent(view.getContext(), CircularDetails.class);
                    // NEW_TASK is set because the start goes through the row view's context rather
                    // than the activity reference.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("para",  "0");
                    // The adapter position indexes the parallel lists built by the last
                    // ParseJSonResponse, so the values match the tapped row.
                    intent.putExtra("title",  ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));

                    intent.putExtra("url", ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));
                    intent.putExtra("url2", ImageTitleNameArrayListForClick5.get(RecyclerViewItemPosition));

                    intent.putExtra("person", ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
                    intent.putExtra("description", ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));

                    view.getContext().startActivity(intent);
                }
                // Returning false never claims the gesture, so the RecyclerView still scrolls
                // normally after a tap is handled.
                return false;
            }

            @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        } );
    }


    /**
     * Rebuilds the base URL from the application object on every call, so a refresh picks up a
     * changed server address.
     */
    public void JSON_HTTP_CALL(){

        MyGlobal mGlob = (MyGlobal) getApplicationContext();
        HTTP_JSON_URL = mGlob.getGlobalVarValue();


        String parameters = "?q=mobile_api2&widget=mycircular&";
        // Send the stored cookies in the Cookie header
        ContentValues cookies = mGlob.getCookies();
        StringBuilder cookieBuilder = new StringBuilder();
        // Joins stored cookies into one header value. For entries sid=abc and lang=en this gives
        // "sid=abc; lang=en", in the set's iteration order. A null value is appended as the text
        // "null".
        for (Map.Entry<String, Object> entry : cookies.valueSet()){
            String key = entry.getKey().toString();
            String value = entry.getValue()!=null? entry.getValue().toString(): null;
            if (cookieBuilder.length() > 0) {
                cookieBuilder.append("; ");
            }
            cookieBuilder.append(key).append("=").append(value);
        }
        final String cookieHeader = cookieBuilder.toString();
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL + parameters,
                new Response.Listener<JSONArray>() {
                    @Override public void onResponse(JSONArray response) {

                        ParseJSonResponse(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // Showing error message if something goes wrong.

                        Toast.makeText(MyCircular.this, "Error Loading From Server", Toast.LENGTH_SHORT).show();

                        //update data
                        swipeContainer.setRefreshing(false);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from Volley's default headers and adds Cookie only when at least one
                // cookie was stored.
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                if (!cookieHeader.isEmpty()) {
                    headers.put("Cookie", cookieHeader);
                }
                return headers;
            }
        };


        // Creating Volley Newrequest queue for send request to server.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MyCircular.this);

        // Passes a zero initial timeout and a retry count of -1 to Volley's DefaultRetryPolicy.
        // The negative count leaves no retry after the first failure.
        DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RequestOfJSonArray.setRetryPolicy(mRetryPolicy);
        // Adding JSon array request inside request queue.
        requestQueue.add(RequestOfJSonArray);

    }

    /**
     * Builds new lists and a new adapter on each response, so a refresh replaces the shown rows
     * instead of appending to them.
     */
    public void ParseJSonResponse(JSONArray array){

        ImageTitleNameArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick0 = new ArrayList<>();
        ImageTitleNameArrayListForClick1 = new ArrayList<>();
        ImageTitleNameArrayListForClick2 = new ArrayList<>();
        ImageTitleNameArrayListForClick3 = new ArrayList<>();
        ImageTitleNameArrayListForClick4 = new ArrayList<>();

        ImageTitleNameArrayListForClick5 = new ArrayList<>();


        ListOfdataAdapter = new ArrayList<>();

        // No row matches next_id until one is found below.
        RecyclerViewItemPosition = -1;

        // An empty array leaves every list empty, shows an empty list, hides the spinner and skips
        // the auto-open.
        for(int i = 0; i < array.length(); i++) {

            DataAdapter AllBookDataAdapter = new DataAdapter();

            JSONObject json = null;
            try {

                // optString returns "" for a missing key, so every field list gets one entry per
                // row even when the server omits a key.
                json = array.getJSONObject(i);

                if (json.optString("id").equals(next_id)) {
                    RecyclerViewItemPosition = i;
                }

                AllBookDataAdapter.setImageTitle(json.optString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));


                AllBookDataAdapter.setImageUrl(json.optString(Image_URL_JSON));
                AllBookDataAdapter.setImageDesc1(json.optString(Image_Name_JSON1));
                AllBookDataAdapter.setImageDesc2(json.optString(Image_Name_JSON2));
                AllBookDataAdapter.setImageDesc3(json.optString(Image_Name_JSON3));
                AllBookDataAdapter.setImageDesc4(json.optString(Image_Name_JSON4));

                ImageTitleNameArrayListForClick0.add(json.optString(Image_URL_JSON));

                ImageTitleNameArrayListForClick1.add(json.optString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.optString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.optString(Image_Name_JSON4));

                ImageTitleNameArrayListForClick5.add(json.optString("image_url1"));

                // getString throws when "alert" is missing. This row's list entries are already
                // added, so the catch below only skips the banner handling. When several rows have
                // alert "1", the last one decides the banner text, the buttons and curId.
                if(json.getString("alert").equals("1")) {
                    sample_text_notify.setText( "Next " +json.getString("title"));
                    sample_text_notify2.setText(json.getString("showdate"));
                    sample_text_notify.setVisibility(View.VISIBLE);
                    sample_text_notify2.setVisibility(View.VISIBLE);
                    // The buttons appear only when this alert row's attend is "0"; otherwise both
                    // are hidden.
                    if (json.getString("attend").equals("0")) {
                        curId = json.getString("id");
                        myc_button_1.setVisibility(View.VISIBLE);
                        myc_button_2.setVisibility(View.VISIBLE);
                    } else {
                        myc_button_1.setVisibility(View.INVISIBLE);
                        myc_button_2.setVisibility(View.INVISIBLE);
                    }
                }


            }
            catch (JSONException e) {

                e.printStackTrace();
            }

            // Added outside the try, so each array index yields a card even when its JSON handling
            // failed.
            ListOfdataAdapter.add(AllBookDataAdapter);

        }

        recyclerViewadapter = new RecyclerViewAdapter(ListOfdataAdapter, this,R.layout.cardview3);

        recyclerView.setAdapter(recyclerViewadapter);

        //update data
        swipeContainer.setRefreshing(false);
        // Runs only when an id was passed in and found. For example, para "42" matching the row at
        // index 3 opens CircularDetails with index 3's title, urls, person and text. next_id then
        // drops to "0".
        if (!next_id.equals("0") && RecyclerViewItemPosition >= 0) {
            Intent intent = new Intent(MyCircular.this, CircularDetails.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("para", "0");
            intent.putExtra("title", ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));
            intent.putExtra("url", ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));

            intent.putExtra("url2", ImageTitleNameArrayListForClick5.get(RecyclerViewItemPosition));

            intent.putExtra("person", ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
            intent.putExtra("description", ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));
            startActivity(intent);
            next_id = "0";
        }

        MyGlobal mGlob = (MyGlobal) getApplicationContext();
        // Asks the application object to update its badge after each successful load.
        mGlob.updateBadge();
    }

    /**
     * Expects a reply such as {"data":[{"status":"true","message":"Saved"}]} and reads only the
     * first element of "data". status must be the text "true", and message replaces the default
     * network-error text.
     */
    @Override
    public void processFinish(String output) {
    Boolean isvalid = false;
        String message = getString(R.string.error_network);


        try {
            JSONObject jsonObj = new JSONObject(output);
            JSONArray jsonarry = jsonObj.optJSONArray("data");
            if (jsonarry != null && jsonarry.length() > 0) {
                JSONObject json = jsonarry.getJSONObject(0);
                JSONArray names = json.names();
                // An empty first object makes names() return null. The exception from
                // names.length() falls into the catch and leaves isvalid false with the default
                // message.
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    String value = json.optString(key);
                    if (key.equals("status")) {
                        if (value.equals("true"))
                            isvalid = true;

                    } else if (key.equals("message")) {
                        message = value;
                    }
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
        if (!isvalid) {
            // Final copy so the anonymous button listener can capture the message.
            final String message_local = message;
            // On an unparsable reply or status other than "true", shows the message as the dialog
            // title. "Yes" repeats it in a toast; "No" just closes the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(MyCircular.this)
                    //set title
                    .setTitle(message).setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    //set positive button
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //set what would happen when positive button is clicked
                            Toast.makeText(MyCircular.this, message_local, Toast.LENGTH_SHORT).show();
                        }
                    })
                    //set negative button
                    .setNegativeButton("No", null)
                    .show();

        } else if (action_id != 1 || output.equals("[]")) {
            // Restarts with the same intent, so onCreate runs again with the original "para" extra
            // and reloads everything.
            Toast.makeText(MyCircular.this, message, Toast.LENGTH_SHORT).show();
            finish();
            startActivity(getIntent());
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue that JSON_HTTP_CALL created, if any request
        // was ever sent.
        if (requestQueue != null) requestQueue.stop();
    }

}
