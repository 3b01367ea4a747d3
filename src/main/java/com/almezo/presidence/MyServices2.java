/*
 * Shows a list of services and a banner for one of them, loading both from a JSON endpoint whose
 * base address and cookies come from the MyGlobal application object. onCreate binds the views and
 * starts the first load. JSON_HTTP_CALL sends a Volley GET, and ParseJSonResponse rebuilds the
 * card list, the parallel click lists and the banner. Rows carrying id_services are counted in
 * order, and status_id picks which of them the banner shows; the next and previous arrows change
 * status_id and reload. The cancel button posts an update through HttpClientAsyncTask, and
 * processFinish reads the reply, restarting the screen on success.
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
 * Implements AsyncResponse so the reply to the cancel request arrives in processFinish.
 */
public class MyServices2 extends AppCompatActivity implements AsyncResponse {

    RecyclerView recyclerView;
    View view;
    /**
     * Adapter position of the last tapped card, used as the index into every click list.
     */
    int RecyclerViewItemPosition;

    RecyclerView.LayoutManager layoutManagerOfrecyclerView;

    RecyclerView.Adapter recyclerViewadapter;

    List<DataAdapter> ListOfdataAdapter;

    JsonArrayRequest RequestOfJSonArray ;

    RequestQueue requestQueue ;

    /**
     * These click lists run parallel to ListOfdataAdapter: entry i of each holds one field of card
     * i, so a tap at position i reads all of them with the same index.
     */
    ArrayList<String> ImageIdArrayListForClick;

    ArrayList<String> ImageTitleNameArrayListForClick ;

    ArrayList<String> ImageTitleNameArrayListForClick0 ;

    ArrayList<String> ImageTitleNameArrayListForClick1 ;

    ArrayList<String> ImageTitleNameArrayListForClick2 ;

    ArrayList<String> ImageTitleNameArrayListForClick3 ;

    ArrayList<String> ImageTitleNameArrayListForClick4 ;

    /**
     * Holds "0" for rows that have id_services and "1" for rows that do not; it is passed to
     * ServicesDetails as status.
     */
    ArrayList<String> ImageStatusArrayListForClick ;


    /**
     * Base address, read again from MyGlobal on each JSON_HTTP_CALL.
     */
    String HTTP_JSON_URL="";

    /**
     * JSON keys read from each row; each key feeds both the card and the matching click list.
     */
    String Image_Name_JSON = "image_title";

    String Image_URL_JSON = "image_url";

    String Image_Name_JSON1 = "image_days";

    String Image_Name_JSON2 = "image_time";

    String Image_Name_JSON3 = "image_jobscope";

    String Image_Name_JSON4 = "image_price";

    /**
     * status_id is the position, counted only among rows with id_services, of the row shown in the
     * banner; status_count counts those rows during a parse. Example: with three such rows and
     * status_id 1, the first row shows the previous arrow, the second fills the banner and the
     * third shows the next arrow.
     */
    int status_id=0;
    int status_count=0;

    private ImageView close_button_notify;

    private ImageView close_button_notify2;

    private TextView sample_text_notify;

    private TextView sample_text_notify2;

    private TextView button_notify;

    private TextView sample_text_status;

    private SwipeRefreshLayout swipeContainer;


    /**
     * id_services of the banner row, sent as id when cancelling; stays "0" until a parse finds a
     * banner row.
     */
    String curId = "0";

    /**
     * The page argument is not used; every refresh reloads the whole list.
     */
    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to this screen, for example from ServicesDetails, replaces it with a new instance
     * started from the same intent, so the list is fetched again.
     */
    @Override
    public  void onRestart() {
        super.onRestart();
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_services2);

        close_button_notify = (ImageView) findViewById(R.id.close_button_notify);

        close_button_notify2 = (ImageView) findViewById(R.id.close_button_notify2);

        // Both arrows start hidden; ParseJSonResponse decides which to show once rows are known.
        close_button_notify.setVisibility(View.INVISIBLE);
        close_button_notify2.setVisibility(View.INVISIBLE);

        close_button_notify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The arrows are hidden before the reload, so they come back only as the new parse
                // decides.
                close_button_notify.setVisibility(View.INVISIBLE);
                close_button_notify2.setVisibility(View.INVISIBLE);

                // Show the next service
                status_id++;

                // The reload parses the whole list again with the new status_id; nothing else is
                // shifted here.
                JSON_HTTP_CALL();
            }

        });

        close_button_notify2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                close_button_notify.setVisibility(View.INVISIBLE);
                close_button_notify2.setVisibility(View.INVISIBLE);

                // Show the previous service
                status_id--;

                JSON_HTTP_CALL();
            }

        });

        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh sends the banner back to the first service before reloading.
                status_id=0;
                fetchTimelineAsync(0);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        sample_text_notify = (TextView) findViewById(R.id.sample_text_notify);
        sample_text_notify2 = (TextView) findViewById(R.id.sample_text_notify2);

        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);

        sample_text_status = (TextView) findViewById(R.id.sample_text_status);

        sample_text_status.setVisibility(View.INVISIBLE);

        button_notify = (TextView) findViewById(R.id.button_notify);

        button_notify.setVisibility(View.INVISIBLE);

        button_notify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                JSONObject jsonObject =null;
                // The body is a one-element array holding status "3" and curId as id.
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonObject = new JSONObject();
                    // Mark the current service as cancelled
                    jsonObject.put("status", "3");
                    jsonObject.put("id", curId);
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClientAsyncTask asyncTask=new HttpClientAsyncTask();

                // With this activity as delegate, processFinish below reads the server's reply.
                asyncTask.delegate = MyServices2.this;

                // Request parameters
                ContentValues contentValues=new ContentValues();

                // Sent as the widget and data parameters to the same mobile_api2 endpoint the list
                // uses.
                contentValues.put("widget", "update_service");
                contentValues.put("data", jsonArray.toString());

                // If we have some assigned cookies
                MyGlobal g = (MyGlobal) getApplicationContext();
                ContentValues cookies = g.getCookies();

                String url = g.getGlobalVarValue() + "?q=mobile_api2";

                asyncTask.setContext(MyServices2.this);
                asyncTask.setCookies(cookies);
                asyncTask.setParams(contentValues);

                // This URL carries no cookies; they reach the task through setCookies, while
                // JSON_HTTP_CALL puts them in the query instead.
                asyncTask.execute(url);

            }

        });

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                finish();

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        // Fixed size means the RecyclerView's own size does not change with the adapter's content.
        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // swipe container : small signal
        swipeContainer.setRefreshing(true);

        // Called only after every view above is bound, since the response and error handlers use
        // the swipe container, the arrows, the banner texts and the recycler view; either handler
        // turns off the spinner switched on above.
        JSON_HTTP_CALL();

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // Because onSingleTapUp returns true, the detector reports true only for the event
            // that ends a single tap, not for scrolls or the first touch.
            GestureDetector gestureDetector = new GestureDetector(MyServices2.this, new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                // A touch outside any card gives a null view and is ignored.
                if(view!=null && gestureDetector.onTouchEvent(motionEvent)) {

                    RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);

                    Intent intent = new Intent(view.getContext(), ServicesDetails.class);

                    // NEW_TASK lets the view's context start the activity even when that context
                    // is not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Extras come from the click lists at the tapped position; para is the row's
                    // id.
                    intent.putExtra("para",ImageIdArrayListForClick.get(RecyclerViewItemPosition));

                    intent.putExtra("title",ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));

                    intent.putExtra("url",ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));

                    intent.putExtra("description1",ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));

                    intent.putExtra("description2",ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));

                    intent.putExtra("description3",ImageTitleNameArrayListForClick3.get(RecyclerViewItemPosition));

                    intent.putExtra("description4",ImageTitleNameArrayListForClick4.get(RecyclerViewItemPosition));

                    intent.putExtra("status",ImageStatusArrayListForClick.get(RecyclerViewItemPosition));

                    view.getContext().startActivity(intent);

                }
                // Always false, so the RecyclerView keeps handling the touch and scrolling still
                // works; the tap is only observed here.
                return false;

            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

        });

    }

    private FragmentDrawer drawerFragment;

    private Toolbar mToolbar;

    public void JSON_HTTP_CALL(){

        MyGlobal g = (MyGlobal) getApplicationContext();

        HTTP_JSON_URL = g.getGlobalVarValue();

        String url ="?q=mobile_api2";

        url = url + "&widget=myservices&";

        ContentValues cookies = g.getCookies();

        // Pass the cookies as query parameters
        for(Map.Entry<String, Object> entry :  cookies.valueSet())
        {
            String key = entry.getKey().toString();

            Object value = entry.getValue();

            // With one cookie sid=abc the relative part becomes
            // ?q=mobile_api2&widget=myservices&sid=abc& and the trailing & stays in place.
            String param = key +'=' + value + '&';

            url = url + param;

        }

        // Volley expects the body to be a JSON array; a body that is not one goes to the error
        // listener rather than to ParseJSonResponse.
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL+url,

                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray array) {

                        ParseJSonResponse(array);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On error the old list and banner stay as they were; only the spinner
                        // stops.
                        Toast.makeText(MyServices2.this, R.string.error_network, Toast.LENGTH_SHORT).show();

                        swipeContainer.setRefreshing(false);
                    }
                });

        // One queue is created on first use and reused for later calls; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        // With a maximum retry count of -1, a failed attempt is not retried.
        DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(0, -1, 1.0f);
        RequestOfJSonArray.setRetryPolicy(defaultRetryPolicy);
        requestQueue.add(RequestOfJSonArray);

    }

    public void ParseJSonResponse(JSONArray array){

        // Every list is rebuilt from scratch, so the response fully replaces the previous data and
        // the click lists match the new cards.
        ListOfdataAdapter = new ArrayList<>();

        ImageIdArrayListForClick = new ArrayList<>();

        ImageTitleNameArrayListForClick = new ArrayList<>();

        ImageTitleNameArrayListForClick0 = new ArrayList<>();

        ImageTitleNameArrayListForClick1 = new ArrayList<>();

        ImageTitleNameArrayListForClick2 = new ArrayList<>();

        ImageTitleNameArrayListForClick3 = new ArrayList<>();

        ImageTitleNameArrayListForClick4 = new ArrayList<>();

        ImageStatusArrayListForClick = new ArrayList<>();

        // Reset so the banner counting starts from the first service on each parse.
        status_count=0;

        // Hidden first, then shown below only if an earlier or later service turns up.
        close_button_notify.setVisibility(View.INVISIBLE);
        close_button_notify2.setVisibility(View.INVISIBLE);

        for(int i = 0; i<array.length(); i++) {

            DataAdapter GetDataAdapter2 = new DataAdapter();

            JSONObject json = null;

            try {

                json = array.getJSONObject(i);

                // optString gives an empty string for a missing key instead of throwing.
                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));

                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));

                GetDataAdapter2.setImageUrl(json.optString(Image_URL_JSON));

                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));

                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));

                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));

                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));

                ImageIdArrayListForClick.add(json.optString("id"));
                ImageTitleNameArrayListForClick0.add(json.optString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.optString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.optString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.optString(Image_Name_JSON4));

                // optString falls back to the text "null" when id_services is missing, so only
                // rows that carry it take part in the banner counting.
                if(!"null".equals(json.optString("id_services", "null"))) {

                    // An earlier service exists, so the previous arrow is shown.
                    if(status_count<status_id) {

                        close_button_notify2.setVisibility(View.VISIBLE);

                    }

                    // This row is the selected service: its id becomes curId and it fills the
                    // banner, the date line, the status and the cancel button.
                    if (status_count == status_id) {

                        curId = json.optString("id_services");

                        sample_text_notify.setText("Next " + json.optString("image_title") + " Service");

                        sample_text_notify2.setText(json.optString("showdate"));

                        sample_text_notify.setVisibility(View.VISIBLE);
                        sample_text_notify2.setVisibility(View.VISIBLE);

                        button_notify.setVisibility(View.VISIBLE);

                        sample_text_status.setVisibility(View.VISIBLE);
                        // Status codes map as 0 pending, 1 approved, 2 closed, 3 cancelled; any
                        // other value leaves the text as it was.
                        if (json.optString("status").equals("0")) {
                            sample_text_status.setText("PENDING");
                        }
                        else if (json.optString("status").equals("1")) {
                            sample_text_status.setText("APPROVED");
                        }
                        else if (json.optString("status").equals("2")) {
                            sample_text_status.setText("CLOSED");
                        }
                        else if (json.optString("status").equals("3")) {
                            sample_text_status.setText("CANCELLED");
                        }

                    }

                    ImageStatusArrayListForClick.add("0");

                    // A later service exists, so the next arrow is shown.
                    if(status_count>status_id) {

                        close_button_notify.setVisibility(View.VISIBLE);

                    }

                    // Counted after the checks, so the comparisons above use this row's own
                    // position.
                    status_count++;

                }
                else{
                    ImageStatusArrayListForClick.add("1");
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

            ListOfdataAdapter.add(GetDataAdapter2);

        }

        // A new adapter is set on each load instead of updating the old one.
        recyclerViewadapter = new RecyclerViewAdapter(ListOfdataAdapter, this, R.layout.cardview2);

        recyclerView.setAdapter(recyclerViewadapter);

        swipeContainer.setRefreshing(false);

        MyGlobal g = (MyGlobal) getApplicationContext();

        // Runs after every successful load, once the new list is in place.
        g.updateBadge();

    }

    @Override
    public void processFinish(String response) {

        JSONArray arr;
        JSONObject obj = null;

        Boolean status=false;

        // Default shown when the reply cannot be read or carries no message.
        String message=getString(R.string.error_network);

        try {
            // Expects an object whose data array holds status and message; only the first element
            // of data is read.
            obj = new JSONObject(response);
            arr = obj.optJSONArray("data");
            if (arr != null && arr.length() > 0) {
                obj = arr.getJSONObject(0);
                JSONArray names = obj.names();
                for (int j = 0; j < names.length(); j++) {
                    String key = names.getString(j);
                    String value = obj.optString(key);
                    /* if key equals status */
                    if(key.equals("status")){
                        // Only the text true counts as success; any other value keeps status
                        // false.
                        if(value.equals("true")){
                            status=true;
                        }
                        /* if key equals message */
                    }else if(key.equals("message")){
                        message=value;
                    }
                }
            }
        } catch (Exception jsonException) {
            jsonException.printStackTrace();
        }

        // On failure a dialog titled with the message asks to continue; Yes only repeats the
        // message as a toast and No closes the dialog, so nothing is sent again.
        if(status==false) {
            final String message2 = message;
            new AlertDialog.Builder(this)
                    .setTitle(message)
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(MyServices2.this, message2, Toast.LENGTH_SHORT).show();
                        }})
                    .setNegativeButton("No", null).show();

        }
        else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            // On success the screen restarts with its own intent, which fetches the list again and
            // shows the new status.
            finish();
            startActivity(getIntent());

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue that JSON_HTTP_CALL created, if any load ever ran.
        if (requestQueue != null) requestQueue.stop();
    }

}
