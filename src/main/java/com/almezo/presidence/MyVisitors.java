/*
 * Loads a visitor list from the server's mobile_api2 endpoint as a JSON array and shows it as
 * cards in a RecyclerView. Tapping a card opens VisitorDetails for that row. JSON_HTTP_CALL sends
 * a Volley request with the stored cookies as query parameters. ParseJSonResponse rebuilds the
 * rows, plus parallel string lists indexed by row position that the touch listener reads. A row
 * whose image is the base URL's arrival_status0 picture fills a next-visitor banner and sets
 * curId, which the close button posts as an update_visitor change through HttpClientAsyncTask.
 * processFinish handles that reply, and pull to refresh, onRestart and a successful update all
 * reload the list.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncResponse so the close-button update has processFinish to report its reply to.
 */
public class MyVisitors extends AppCompatActivity implements AsyncResponse {

    private FragmentDrawer drawerFragment;

    private Toolbar mToolbar;

    private SwipeRefreshLayout swipeContainer;

    private ImageView myv_bg;
    private ImageView myv_bg0;
    private ImageView myv_bg00;
    private ImageView myv_bg1;
    private ImageView myv_highlight1;
    private ImageView myv_sample_text;
    private ImageView myv_close_button;
    private ImageView myv_button;
    private ImageView myv_visitor_information;
    private ImageView myv_hamburger_icon;

    private ImageView myv_search_icon;

    private TextView new_visitor;
    private TextView sample_text_notify;
    private TextView sample_text_notify2;


    RecyclerView recyclerView;

    RecyclerView.Adapter recyclerViewadapter;

    RecyclerView.LayoutManager layoutManagerOfrecyclerView;

    List<DataAdapter> ListOfdataAdapter;

    JsonArrayRequest RequestOfJSonArray;

    RequestQueue requestQueue;

    /**
     * Base server address from MyGlobal, set on each JSON_HTTP_CALL. ParseJSonResponse compares
     * image URLs against it, so it must be filled before a reply is parsed.
     */
    String HTTP_JSON_URL = "";

    /**
     * Adapter position of the last tapped row, used as the index into every ForClick list.
     */
    int RecyclerViewItemPosition ;


    /**
     * Parallel lists filled row by row in ParseJSonResponse, so index i holds row i's title, image
     * URL, four descriptions, id and status.
     */
    ArrayList<String> ImageTitleNameArrayListForClick ;
    ArrayList<String> ImageTitleNameArrayListForClick0 ;
    ArrayList<String> ImageTitleNameArrayListForClick1 ;
    ArrayList<String> ImageTitleNameArrayListForClick2 ;
    ArrayList<String> ImageTitleNameArrayListForClick3 ;
    ArrayList<String> ImageTitleNameArrayListForClick4 ;
    ArrayList<String> ImageIdArrayListForClick ;
    ArrayList<String> ImageStatusArrayListForClick ;

    /**
     * JSON keys read for each row: the card title is visitor_vehicle_no, and the four descriptions
     * are visitor_ic, image_date, image_pax and image_time.
     */
    String Image_Name_JSON = "visitor_vehicle_no";
    String Image_URL_JSON = "image_url";
    String Image_Name_JSON1 = "visitor_ic";
    String Image_Name_JSON2 = "image_date";
    String Image_Name_JSON3 = "image_pax";
    String Image_Name_JSON4 = "image_time";
    /**
     * Id of the visitor in the next-visitor banner, which the close button sends. It stays "0"
     * until a reply has a not-yet-arrived row, and ParseJSonResponse never resets it.
     */
    String curId = "0";

    /**
     * Row view under the latest intercepted touch, or null when the touch lands outside every row.
     */
    View view;


    /**
     * Pull-to-refresh entry point; it reloads the whole list through JSON_HTTP_CALL regardless of
     * page.
     */
    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Returning to this activity after it was stopped replaces it with a fresh copy started from
     * the same intent. onCreate therefore runs again and the list is fetched anew.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        finish();
        startActivity(getIntent());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_visitors);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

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



        myv_bg1 = (ImageView) findViewById(R.id.myv_bg1);
        myv_highlight1 = (ImageView) findViewById(R.id.myv_highlight1);
        myv_bg0 = (ImageView) findViewById(R.id.myv_bg0);
        myv_sample_text = (ImageView) findViewById(R.id.myv_sample_text);
        myv_close_button = (ImageView) findViewById(R.id.myv_close_button);
        myv_button = (ImageView) findViewById(R.id.myv_button);
        myv_hamburger_icon = (ImageView) findViewById(R.id.myv_hamburger_icon);
        myv_search_icon = (ImageView) findViewById(R.id.myv_search_icon);
        new_visitor = (TextView) findViewById(R.id.btn_newvisitor);
        // Opens NewVisitor and finishes this screen, so it is not left on the back stack.
        new_visitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyVisitors.this, NewVisitor.class);
                startActivity(intent);
                finish();
            }
        });

        sample_text_notify = (TextView) findViewById(R.id.textView9);
        sample_text_notify2 = (TextView) findViewById(R.id.textView10);

        // The banner texts and close button start hidden; ParseJSonResponse shows them only when a
        // row has not arrived.
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);
        myv_close_button.setVisibility(View.INVISIBLE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        myv_close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a one-element array like [{"is_arrived":"3","id":curId}] as the data for
                // the update_visitor widget.
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    json.put("is_arrived", "3");
                    json.put("id", curId);
                    array.put(json);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // The request is sent from finally, so it goes out even if building the JSON
                    // failed. In that case the data is an empty array.
                    HttpClientAsyncTask asyncTask =	new	HttpClientAsyncTask();
                    // This activity is the delegate, and processFinish below parses the server's
                    // reply to this update.
                    asyncTask.delegate = MyVisitors.this;

                    ContentValues param = new ContentValues();
                    param.put("widget", "update_visitor");
                    param.put("data", array.toString());

                    MyGlobal g =(MyGlobal)getApplicationContext();
                    ContentValues cookies = g.getCookies();
                    String current_url = g.getGlobalVarValue();
                    asyncTask.setContext(MyVisitors.this);
                    asyncTask.setCookies(cookies);
                    asyncTask.setParams(param);
                    // Targets the base URL with only q=mobile_api2 in the query; widget and data
                    // travel in the params ContentValues.
                    asyncTask.execute(current_url + "?q=mobile_api2");
                }
            }
        });


        ImageView iv = (ImageView) findViewById(R.id.img_back);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(MyVisitors.this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // The spinner shows during the first load; ParseJSonResponse or the request's error
        // listener clears it.
        swipeContainer.setRefreshing(true);
        JSON_HTTP_CALL();

        //ADD ONITEM TOUCH LISTENER ON RECYCLERVIEW
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // onSingleTapUp returns true, so the detector's onTouchEvent is true only on the
            // finger lift that completes a tap. Scrolls and presses do not count.
            GestureDetector gestureDetector = new GestureDetector(MyVisitors.this, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }

            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (view != null && gestureDetector.onTouchEvent(motionEvent)) {
                    //Getting RecyclerView Clicked Item value .
                    RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);

                    //Creating Intent.
                    Intent intent = new Intent(view.getContext(), VisitorDetails.class);
                    // The tapped position indexes the parallel lists, which need one entry per
                    // adapter row; every field of that row goes to VisitorDetails as an extra.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("para", ImageIdArrayListForClick.get(RecyclerViewItemPosition));
                    intent.putExtra("title", ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));
                    intent.putExtra("url", ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));
                    intent.putExtra("description1", ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
                    intent.putExtra("description2", ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));
                    intent.putExtra("description3", ImageTitleNameArrayListForClick3.get(RecyclerViewItemPosition));
                    intent.putExtra("description4", ImageTitleNameArrayListForClick4.get(RecyclerViewItemPosition));
                    intent.putExtra("status", ImageStatusArrayListForClick.get(RecyclerViewItemPosition));
                    view.getContext().startActivity(intent);
                }

                // Returning false never claims the gesture, so the RecyclerView keeps scrolling
                // and this listener's onTouchEvent is not called.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    /**
     * Builds the list URL from MyGlobal's base address and cookies, then queues a Volley request
     * whose JSON array reply goes to ParseJSonResponse.
     */
    public void JSON_HTTP_CALL() {

        MyGlobal g =(MyGlobal)getApplicationContext();
        HTTP_JSON_URL = g.getGlobalVarValue();

        ContentValues cookies = g.getCookies();
        String paramStr = "?q=mobile_api2&widget=myvisitors&";


        // Append each cookie as a query parameter
        for (Map.Entry<String, Object> entry : cookies.valueSet()) {
            String paramName = entry.getKey().toString();
            Object paramVal = entry.getValue();
            String paramMyVal = (paramVal == null) ? null : paramVal.toString();
            // For cookies a=1 and b=2 the query becomes ?q=mobile_api2&widget=myvisitors&a=1&b=2&.
            // A null cookie value is written as the text null.
            paramStr = paramStr + paramName+"="+paramMyVal+"&";
        }


        // On failure the error listener only shows a toast and stops the spinner, so the rows
        // already shown stay as they are.
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL+paramStr,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray array) {
                        ParseJSonResponse(array);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // show error message if fails to retrieve json data from server
                        Toast.makeText(MyVisitors.this, R.string.error_network, Toast.LENGTH_SHORT).show();

                        swipeContainer.setRefreshing(false);
                    }
                });

        // The queue is made once and reused for every refresh; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MyVisitors.this);

        int MY_SOCKET_TIMEOUT_MS = 0;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RequestOfJSonArray.setRetryPolicy(retryPolicy);
        requestQueue.add(RequestOfJSonArray);
    }

    /**
     * Replaces the rows instead of appending: every list is created anew, so a refresh shows only
     * the latest reply.
     */
    public void ParseJSonResponse(JSONArray array) {

        ListOfdataAdapter = new ArrayList<>();
        ImageTitleNameArrayListForClick = new ArrayList<String>();
        ImageTitleNameArrayListForClick0 = new ArrayList<String>();
        ImageTitleNameArrayListForClick1 = new ArrayList<String>();
        ImageTitleNameArrayListForClick2 = new ArrayList<String>();
        ImageTitleNameArrayListForClick3 = new ArrayList<String>();
        ImageTitleNameArrayListForClick4 = new ArrayList<String>();
        ImageIdArrayListForClick = new ArrayList<String>();
        ImageStatusArrayListForClick = new ArrayList<String>();

        // Hidden again until this reply names a visitor who has not arrived.
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);
        myv_close_button.setVisibility(View.INVISIBLE);

        // A row missing any of the six keys or id throws JSONException, which is logged. The
        // DataAdapter filled so far is still added.
        for (int i = 0; i < array.length(); i++) {

            DataAdapter GetDataAdapter2 = new DataAdapter();

            JSONObject json = null;
            try {
                json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.getString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.getString(Image_Name_JSON));
                GetDataAdapter2.setImageUrl(json.getString(Image_URL_JSON));
                GetDataAdapter2.setImageDesc1(json.getString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.getString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.getString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.getString(Image_Name_JSON4));
                ImageIdArrayListForClick.add(json.getString("id"));

                ImageTitleNameArrayListForClick0.add(json.getString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.getString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.getString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.getString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.getString(Image_Name_JSON4));

                // A visitor that has not arrived yet is announced as the next one
                if(json.getString(Image_URL_JSON).equals(HTTP_JSON_URL + "img/arrival_status0.png")){
                    curId = json.getString("id");
                    sample_text_notify.setText("NEXT VISITOR "+json.getString("visitor_ic"));
                    sample_text_notify2.setText(json.getString("visitor_vehicle_no"));
                    sample_text_notify.setVisibility(View.VISIBLE);
                    sample_text_notify2.setVisibility(View.VISIBLE);
                    myv_close_button.setVisibility(View.VISIBLE);
                    // Status is "0" for a not-arrived row and "1" otherwise; VisitorDetails
                    // receives it as the status extra.
                    ImageStatusArrayListForClick.add("0");
                } else {
                    ImageStatusArrayListForClick.add("1");
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

            ListOfdataAdapter.add(GetDataAdapter2);

        }

        // A new adapter per reply binds the fresh list into cardview rows.
        recyclerViewadapter = new RecyclerViewAdapter(ListOfdataAdapter, this, R.layout.cardview);

        recyclerView.setAdapter(recyclerViewadapter);

        swipeContainer.setRefreshing(false);
        MyGlobal g =(MyGlobal)getApplicationContext();
        // The application's updateBadge runs after every list reply the parse reaches.
        g.updateBadge();
    }

    /**
     * Reads the update reply as {"data":[{...}]}, taking status and message from the first element
     * only. Status "true" shows the message and restarts the screen to reload the list. Anything
     * else shows an alert titled with the message. That includes text that is not JSON, since any
     * exception is caught, and the message falls back to the network error string.
     */
    @Override
    public void processFinish(String output) {
        Boolean is_ok = false;
        String message = getString(R.string.error_network);
        try {
            JSONObject jsonResponse = new JSONObject(output);
            final JSONArray array = jsonResponse.optJSONArray("data");
            if(array != null && array.length()>0) {
                JSONObject jsonObj = array.getJSONObject(0);
                JSONArray nameArray=jsonObj.names();
                for(int i=0;i<nameArray.length();i++){
                    String keystring = nameArray.getString(i);
                    String value = jsonObj.optString(keystring);
                    if(keystring.equals("status")) {
                        if (value.equals("true")) {
                            is_ok = true;
                        }
                    } else if(keystring.equals("message")) {
                        message = value;
                    }
                }
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        } finally {

            // Yes only repeats the message as a toast, and No just closes the dialog; neither
            // sends the update again.
            if(!is_ok){
                final String fmessage = message;
                new AlertDialog.Builder(this)
                        .setTitle(message)
                        .setMessage("Continue?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(MyVisitors.this, fmessage, Toast.LENGTH_SHORT).show();
                            }})
                        .setNegativeButton("No", null)
                        .show();

            }
            else
            {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                // Restarting with the same intent rebuilds the screen, so the list is fetched
                // again after the update.
                finish();
                startActivity(getIntent());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads once the screen is gone; the check covers a queue
        // that was never made.
        if (requestQueue != null) requestQueue.stop();
    }
}
