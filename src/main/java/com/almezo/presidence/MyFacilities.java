/*
 * Lists facilities fetched from the server as a JSON array and lets the user step through their
 * booked sessions and cancel the one shown. JSON_HTTP_CALL sends a Volley GET with the session
 * cookies appended as query parameters, and ParseJSonResponse turns each row into a DataAdapter2
 * card plus one entry in each of several parallel lists that are indexed by adapter position.
 * Tapping a card sends that row's entries to FacilitiesDetails. Rows with a non-null id_facilities
 * count as bookings, and status_id picks which one the header shows; the two image buttons shift
 * status_id and fetch again. The cancel button posts through HttpClientAsyncTask, whose reply
 * comes back in processFinish, which restarts the activity on success.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
 * Implements AsyncResponse so that HttpClientAsyncTask can hand the reply to the cancel request
 * back to processFinish.
 */
public class MyFacilities extends AppCompatActivity implements AsyncResponse {

    View view;
    private FragmentDrawer drawerFragment;
    /**
     * One card per row of the last reply, in reply order, given to RecyclerViewAdapter2.
     */
    List<DataAdapter2> ListOfdataAdapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView.Adapter recyclerViewadapter;
    /**
     * Adapter position of the last tapped card, used as the index into every ...ForClick list.
     */
    int RecyclerViewItemPosition;
    /**
     * Reassigned from MyGlobal.getGlobalVarValue on each fetch, so the base URL is read fresh
     * every time.
     */
    String HTTP_JSON_URL = "";
    /**
     * Keys read from each row object of the reply; the suffixed ones hold the extra image URLs and
     * the four description fields.
     */
    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";
    String Image_URL_JSON1 = "image_url1";
    String Image_URL_JSON2 = "image_url2";
    String Image_URL_JSON3 = "image_url3";
    String Image_Name_JSON1 = "image_days";
    String Image_Name_JSON2 = "image_time";
    String Image_Name_JSON3 = "image_status";
    String Image_Name_JSON4 = "image_charge";
    JsonArrayRequest RequestOfJSonArray;
    RequestQueue requestQueue;
    /**
     * Parallel lists rebuilt on each parse; entries are appended in row order so each index
     * matches a card position.
     */
    ArrayList<String> ImageIdArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;
    ArrayList<String> ImageStatusArrayListForClick;
    ArrayList<String> InformationArrayListForClick;
    ArrayList<String> ImageRuleArrayListForClick;
    ArrayList<String> StatusArrayListForClick;
    private Toolbar mToolbar;
    private SwipeRefreshLayout swipeContainer;
    private ImageView close_button_notify;
    private ImageView close_button_notify2;
    private TextView sample_text_notify;
    private TextView sample_text_notify2;
    private TextView sample_text_status;
    private TextView button_notify;

    /**
     * status_id is the index, counted among booked rows only, of the booking shown in the header,
     * with 0 being the first. status_count counts booked rows during a parse. curId is the
     * id_facilities of the shown booking, sent by the cancel button, and stays "0" until a booking
     * is shown.
     */
    int status_id=0;
    int status_count =0;
    String curId = "0";

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Finishing and restarting with the same intent gives a fresh activity whenever it comes back
     * from being stopped, so the list is fetched again and status_id starts again at 0.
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
        setContentView(R.layout.activity_my_facilities);

        // Both images stay hidden until a parse finds booked rows after or before the one shown.
        close_button_notify =(ImageView)findViewById(R.id.close_button_notify);
        close_button_notify2 =(ImageView)findViewById(R.id.close_button_notify2);
        close_button_notify.setVisibility(View.INVISIBLE);
        close_button_notify2.setVisibility(View.INVISIBLE);

        // Moves to the next booking: status_id goes up by one and the list is fetched again, and
        // the parse shows the booked row whose index equals the new value. Example: with three
        // bookings and status_id 0, a tap makes it 1, so the second booking is shown and both
        // images become visible.
        close_button_notify.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    close_button_notify.setVisibility(View.INVISIBLE);
                    close_button_notify2.setVisibility(View.INVISIBLE);
                    status_id=status_id+1;
                    JSON_HTTP_CALL();
                }
            });

        // Moves to the previous booking by lowering status_id before fetching again; this image is
        // only made visible when a booked row lies before the one shown, so it does not go below
        // 0.
        close_button_notify2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    close_button_notify.setVisibility(View.INVISIBLE);
                    close_button_notify2.setVisibility(View.INVISIBLE);
                    status_id=status_id-1;
                    JSON_HTTP_CALL();
                }
            });

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // A pull to refresh goes back to the first booking; fetchTimelineAsync ignores its page
        // argument.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

        ImageView btnBack = (ImageView)findViewById(R.id.img_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The header views stay hidden until a booked row matches status_id in a parse.
        sample_text_notify =(TextView)findViewById(R.id.textView7);
        sample_text_notify2 =(TextView)findViewById(R.id.textView8);
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);
        sample_text_status =(TextView)findViewById(R.id.sample_text_status);
        sample_text_status.setVisibility(View.INVISIBLE);

        button_notify =(TextView)findViewById(R.id.myf_button);
        button_notify.setVisibility(View.INVISIBLE);
        // Cancels the shown booking by posting a one-element array [{"status":"3","id":curId}] as
        // data with widget update_facilities to the base URL plus ?q=mobile_api2, together with
        // the session cookies. Status 3 is the value the parse shows as CANCELLED.
        button_notify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                JSONObject obj = null;
                JSONArray array = new JSONArray();
                try {
                    obj = new JSONObject();
                    obj.put("status", "3");
                    obj.put("id", curId);
                    array.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The task reports back through delegate, so it must be set before execute for
                // processFinish to run.
                HttpClientAsyncTask asyncTask = new HttpClientAsyncTask();
                asyncTask.delegate = MyFacilities.this;

                ContentValues params = new ContentValues();
                params.put("widget", "update_facilities");
                params.put("data", array.toString());

                MyGlobal myVariable = (MyGlobal) MyFacilities.this.getApplicationContext();
                ContentValues cookies = myVariable.getCookies();
                String url = myVariable.getGlobalVarValue();
                asyncTask.setContext(MyFacilities.this);
                asyncTask.setCookies(cookies);
                asyncTask.setParams(params);
                asyncTask.execute(url + "?q=mobile_api2");
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(MyFacilities.this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // The spinner is shown until ParseJSonResponse or the error listener turns it off.
        swipeContainer.setRefreshing(true);
        JSON_HTTP_CALL();

        // Opens the details screen on a single tap over a card, without consuming the touch.
        recyclerView.addOnItemTouchListener(

                new RecyclerView.OnItemTouchListener() {

                    // Returns true only for a single tap up, so scrolls and flings do not open the
                    // details.
                    GestureDetector gestureDetector = new GestureDetector(MyFacilities.this, new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onSingleTapUp(MotionEvent motionEvent) {

                            return true;
                        }

                    });

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent) {

                        // Stored in the view field and used only for this touch.
                        view = Recyclerview.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                        if (view != null && gestureDetector.onTouchEvent(motionEvent)) {
                            RecyclerViewItemPosition = Recyclerview.getChildAdapterPosition(view);
                            Intent intent = new Intent(view.getContext(), FacilitiesDetails.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Every extra is read at the same position from the parallel lists.
                            // The status extra is "0" for a booked row and "1" for one with no
                            // booking.
                            intent.putExtra("para", ImageIdArrayListForClick.get(RecyclerViewItemPosition));
                            intent.putExtra("title", ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));
                            intent.putExtra("url", ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));
                            intent.putExtra("description1", ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
                            intent.putExtra("description2", ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));
                            intent.putExtra("description3", ImageTitleNameArrayListForClick3.get(RecyclerViewItemPosition));
                            intent.putExtra("description4", ImageTitleNameArrayListForClick4.get(RecyclerViewItemPosition));
                            intent.putExtra("status", ImageStatusArrayListForClick.get(RecyclerViewItemPosition));
                            intent.putExtra("information", InformationArrayListForClick.get(RecyclerViewItemPosition));
                            intent.putExtra("information_picture", ImageRuleArrayListForClick.get(RecyclerViewItemPosition));
                            intent.putExtra("display_option", StatusArrayListForClick.get(RecyclerViewItemPosition));
                            view.getContext().startActivity(intent);
                        }

                        // Returning false leaves the event to the RecyclerView, so scrolling keeps
                        // working after a tap is handled.
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent){

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept){}
                });
    }

    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    ///////////////////// GET DATA //////////////////////
    public void JSON_HTTP_CALL(){

        // Builds the GET URL from the base URL and every cookie, each name and value passed
        // through Uri.encode. Example: a cookie sid with value "a b" gives
        // "?q=mobile_api2&widget=myfacilities&sid=a%20b&", ending with a trailing &.
        MyGlobal myVariable = (MyGlobal) this.getApplicationContext();
        HTTP_JSON_URL = myVariable.getGlobalVarValue();

        String param = "";
        String parameters = "?q=mobile_api2&widget=myfacilities&";
        ContentValues cookies = myVariable.getCookies();
        Object value = "";
        // Session cookies are passed as query parameters
        for (Map.Entry<String, Object> entry : cookies.valueSet()) {
            param = Uri.encode(entry.getKey());
            value = entry.getValue();
            param = param + "=" + Uri.encode(String.valueOf(value));
            parameters = parameters + param + "&";
        }

        // A reply goes to ParseJSonResponse; a failure shows the network error toast and stops the
        // spinner so the screen is not left refreshing.
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL + parameters,
                new Response.Listener<JSONArray>(){
                    @Override
                    public void onResponse(JSONArray response) {
                        ParseJSonResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MyFacilities.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                swipeContainer.setRefreshing(false);
            }
        });
        // The queue is created on the first fetch, reused by later ones, and stopped in onDestroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MyFacilities.this);
        // A timeout of 0 and a retry limit below zero mean Volley sends the request once and does
        // not retry it after a failure.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, -1,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        RequestOfJSonArray.setRetryPolicy(policy);
        requestQueue.add(RequestOfJSonArray);
    }

    ///////////// PARSE JSON + ADD TO LIST /////////////////
    public void ParseJSonResponse(JSONArray array){
        // All row lists are replaced as each reply is parsed, with the adapter below, so positions
        // always refer to the cards shown.
        ListOfdataAdapter = new ArrayList<>();
        ImageIdArrayListForClick = new ArrayList<String>();
        ImageTitleNameArrayListForClick = new ArrayList<String>();
        ImageTitleNameArrayListForClick0 = new ArrayList<String>();
        ImageTitleNameArrayListForClick1 = new ArrayList<String>();
        ImageTitleNameArrayListForClick2 = new ArrayList<String>();
        ImageTitleNameArrayListForClick3 = new ArrayList<String>();
        ImageTitleNameArrayListForClick4 = new ArrayList<String>();
        ImageStatusArrayListForClick = new ArrayList<String>();
        InformationArrayListForClick = new ArrayList<String>();
        ImageRuleArrayListForClick = new ArrayList<String>();
        StatusArrayListForClick = new ArrayList<String>();

        // The booking count and both images are reset before the loop, so their state comes only
        // from this reply.
        status_count=0;
        close_button_notify.setVisibility(View.INVISIBLE);
        close_button_notify2.setVisibility(View.INVISIBLE);

        for(int i = 0; i < array.length(); i++) {
            DataAdapter2 GetDataAdapter2 = new DataAdapter2();

            JSONObject json = null;
            try {
                json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));
                GetDataAdapter2.setImageUrl(json.optString(Image_URL_JSON));
                // The main image URL always comes first, even when it is empty; the three extra
                // URLs are added only when they are not blank after trimming. Example: url1
                // "a.jpg", url2 " " and url3 "" give [image_url, "a.jpg"].
                List<String> ArrayListString = new ArrayList<String>();
                ArrayListString.add(json.optString(Image_URL_JSON));
                if(!json.optString(Image_URL_JSON1).trim().equals("")) {
                    ArrayListString.add(json.optString(Image_URL_JSON1));
                }
                if(!json.optString(Image_URL_JSON2).trim().equals("")) {
                    ArrayListString.add(json.optString(Image_URL_JSON2));
                }
                if(!json.optString(Image_URL_JSON3).trim().equals("")) {
                    ArrayListString.add(json.optString(Image_URL_JSON3));
                }
                String[] ArrayString = ArrayListString.toArray(new String[ArrayListString.size()]);
                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));
                GetDataAdapter2.setImages(ArrayString);

                // The row id, not id_facilities, is what the details screen gets as para.
                ImageIdArrayListForClick.add(json.optString("id"));
                ImageTitleNameArrayListForClick0.add(json.optString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.optString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.optString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.optString(Image_Name_JSON4));

                InformationArrayListForClick.add(json.optString("information"));
                ImageRuleArrayListForClick.add(json.optString("information_picture"));
                StatusArrayListForClick.add(json.optString("display_option"));

                // optString returns "null" for a JSON null or a missing key, so a row whose
                // id_facilities is null or absent counts as not booked.
                if (!"null".equals(json.optString("id_facilities", "null"))){
                    // Traced with status_id 1 and booked rows B0, B1 and B2: at B0 the count is 0,
                    // below 1, so the previous image shows; at B1 the count equals 1, so the
                    // header shows B1; at B2 the count is 2, above 1, so the next image shows.
                    if (status_count<status_id){
                        close_button_notify2.setVisibility(View.VISIBLE);
                    }
                    // Only the booked row at index status_id fills the header and sets curId,
                    // which is the booking the cancel button acts on.
                    if (status_count==status_id) {
                        curId = json.optString("id_facilities");
                        sample_text_notify.setText("Next Booked Session (" + json.optString("image_title") + ")");
                        sample_text_notify2.setText(json.optString("showdate"));
                        sample_text_notify.setVisibility(View.VISIBLE);
                        sample_text_notify2.setVisibility(View.VISIBLE);

                        sample_text_status.setVisibility(View.VISIBLE);
                        button_notify.setVisibility(View.VISIBLE);
                        // Status codes 0 to 3 map to the labels below; any other value leaves the
                        // label text as it was.
                        if (json.optString("status").equals("0")){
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

                    // "0" marks a booked row. "1" marks a row with no booking.
                    ImageStatusArrayListForClick.add("0");

                    // Checked before the increment, so it asks whether this booking comes after
                    // the one shown.
                    if (status_count>status_id){
                        close_button_notify.setVisibility(View.VISIBLE);
                    }
                    // Counts only booked rows, so status_id indexes bookings, not cards.
                    status_count++;
                }
                else{
                        ImageStatusArrayListForClick.add("1");
                }


            } catch (JSONException e) {
                // Keys are read with optString, so only a row that is not a JSON object throws
                // here. Its card is still added, empty.
                e.printStackTrace();
            }
            // The card is added even when reading the row threw, so the number of cards always
            // equals the number of rows.
            ListOfdataAdapter.add(GetDataAdapter2);
        }

        // A new adapter replaces the old one on each parse rather than updating it, so each
        // refresh rebuilds all cards.
        recyclerViewadapter = new RecyclerViewAdapter2(ListOfdataAdapter, this, R.layout.cardview8);

        recyclerView.setAdapter(recyclerViewadapter);
        // Now we call setRefreshing(false) to signal refresh has finished
        swipeContainer.setRefreshing(false);

        ((MyGlobal) this.getApplicationContext()).updateBadge();
    }

    /**
     * Success needs data[0].status to be the string "true", and data[0].message replaces the
     * default network error text. Example: {"data":[{"status":"true","message":"Updated"}]} shows
     * "Updated" and reloads the screen. An empty reply, one that is not JSON, or an empty data
     * array keeps status false and the default message.
     */
    @Override
    public void processFinish(String result) {

        Boolean status = false;
        String msg = getString(R.string.error_network);
        JSONObject obj = null;
        JSONArray  datas = null;
        JSONObject data = null;

        try {
            obj = new JSONObject(result);
            if (obj != null) {
                datas = obj.optJSONArray("data");
                if (datas != null && datas.length() > 0) {
                    data = datas.getJSONObject(0);
                    JSONArray names=data.names();
                    String key="";
                    String value="";

                    // Each key of the first data object is checked by name, so their order in the
                    // reply does not matter.
                    for (int j=0; j<names.length(); j++) {

                        key=names.getString(j);
                        value=data.optString(key);

                        if (key.equals("status")) {
                            if (value.equals("true")) {
                                status = true;
                            }
                        } else if (key.equals("message")) {
                            msg = value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure a dialog titled with the message asks "Continue?"; "Yes" only shows the same
        // message as a toast and sends nothing again.
        if (!status) {
            final String finalMsg = msg;
            new AlertDialog.Builder(MyFacilities.this)
                    .setTitle(msg)
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(MyFacilities.this, finalMsg, Toast.LENGTH_SHORT).show();
                        }})
                    .setNegativeButton("No", null).show();
        }
        else
        {
            Toast.makeText(MyFacilities.this, msg, Toast.LENGTH_SHORT).show();

            // Restarting reloads the list, so the cancelled booking shows its new status and
            // status_id starts again at 0.
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Stopping the queue halts its dispatchers, so requests still queued are not processed after
     * the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) requestQueue.stop();
    }
}
