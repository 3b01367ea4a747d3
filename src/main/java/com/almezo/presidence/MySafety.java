/*
 * Shows a pull-to-refresh list of entries fetched as a JSON array over HTTP, and opens
 * SafetyDetails with the fields of the tapped entry. onCreate wires up the views and starts the
 * first fetch. JSON_HTTP_CALL builds the request URL from the base URL and cookies held by the
 * MyGlobal application object, then queues the request with Volley. ParseJSonResponse turns the
 * reply into DataAdapter2 rows plus parallel string lists and installs a new adapter. The touch
 * listener reads those lists by the tapped adapter position, and a swipe or a return to the
 * activity through onRestart repeats the fetch.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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

public class MySafety extends AppCompatActivity {

    private Toolbar mToolbar;
    private SwipeRefreshLayout swipeContainer;
    private FragmentDrawer drawerFragment;
    RecyclerView recyclerView;
    RecyclerView.Adapter recyclerViewadapter;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    List<DataAdapter2> ListOfdataAdapter;
    JsonArrayRequest RequestOfJSonArray;
    /**
     * Each of these lists gets one entry per parsed row, in reply order, so index n in any of them
     * belongs to the row the adapter shows at position n. The tap handler depends on that
     * alignment.
     */
    ArrayList<String> ImageIdArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;
    ArrayList<String> ImageStatusArrayListForClick;
    ArrayList<String>  InformationArrayListForClick;
    ArrayList<String>  ImageRuleArrayListForClick;
    ArrayList<String> StatusArrayListForClick;
    /**
     * Empty until JSON_HTTP_CALL reads the base URL from MyGlobal. It is reloaded on every call,
     * so a change to the global value takes effect from the next fetch.
     */
    String HTTP_JSON_URL = "";
    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";
    String Image_URL_JSON1 = "image_url1";
    String Image_URL_JSON2= "image_url2";
    String Image_URL_JSON3 = "image_url3";
    String Image_Name_JSON1 = "image_days";
    String Image_Name_JSON2 = "image_time";
    String Image_Name_JSON3 = "image_days";
    String Image_Name_JSON4 = "image_days";
    RequestQueue requestQueue;

    /**
     * Set by the touch listener to the most recently tapped child and its adapter position.
     */
    int RecyclerViewItemPosition;
    View view ;


    int status_id = 0;
    int status_count = 0;
    String curId = "0";

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onRestart() {
        super.onRestart();

        // Finishing and relaunching with the same intent rebuilds the screen through onCreate, so
        // coming back to this activity reloads the list from the server instead of showing the old
        // rows.
        MySafety.this.finish();
        startActivity(MySafety.this.getIntent());
    }
    public void fetchTimelineAsync(int page) {
        // Send the network request to fetch the updated data
        JSON_HTTP_CALL();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_safety);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                status_id = 0;
                fetchTimelineAsync(0);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        mToolbar = (Toolbar) findViewById(R.id.toolbar);



        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySafety.this.finish();
            }
        });



        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        recyclerView.setHasFixedSize(true);
        layoutManagerOfrecyclerView = new LinearLayoutManager(MySafety.this);
        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // The spinner is turned on by hand for the first load, because SwipeRefreshLayout shows it
        // by itself only on a user swipe. Both the success path and the error path turn it off.
        swipeContainer.setRefreshing(true);
        JSON_HTTP_CALL();
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // Because onSingleTapUp returns true, onTouchEvent reports true only for the up event
            // of a tap, so drags and flings do not open the details screen.
            GestureDetector gestureDetector = new GestureDetector(MySafety.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                // The child under the finger is looked up on every intercepted event, including
                // down and move events. Only the tap test below decides whether it is used.
                view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (view != null && gestureDetector.onTouchEvent(motionEvent)) {


                    //Getting clicked item position here in the below variable.
                    RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);

                    // Every extra is read from the parallel lists at the same position. For
                    // example, a tap on the third row sends element 2 of each list: the id as
                    // para, image_url as url and the active value as display_option.
                    Intent intent = new Intent(view.getContext(), SafetyDetails.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    //Sending user selected Record ID to the next activity as a String.
                    intent.putExtra("para", ImageIdArrayListForClick.get(RecyclerViewItemPosition));
                    intent.putExtra("title", ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));

                    intent.putExtra("url", ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));
                    intent.putExtra("description1", ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
                    intent.putExtra("description2", ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));
                    intent.putExtra("description3", ImageTitleNameArrayListForClick3.get(RecyclerViewItemPosition));
                    intent.putExtra("description4", ImageTitleNameArrayListForClick4.get(RecyclerViewItemPosition));

                    intent.putExtra("information", InformationArrayListForClick.get(RecyclerViewItemPosition));
                    intent.putExtra("information_picture", ImageRuleArrayListForClick.get(RecyclerViewItemPosition));
                    intent.putExtra("display_option", StatusArrayListForClick.get(RecyclerViewItemPosition));

                    view.getContext().startActivity(intent);
                }


                // Returning false leaves every event, taps included, to the RecyclerView so
                // scrolling keeps working. The listener only observes.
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


    public void JSON_HTTP_CALL(){

        // The application object must be a MyGlobal, since it supplies both the base URL and the
        // cookie values.
        MyGlobal globalVariable = (MyGlobal) getApplicationContext();
        HTTP_JSON_URL = globalVariable.getGlobalVarValue();

        String widgetid = "mysafety";
        // With base B and one cookie sid=abc, the loop below produces
        // B?q=mobile_api2&widget=mysafety&sid=abc&, trailing ampersand included.
        String postdata = "?q=mobile_api2&widget="+widgetid+"&";
        ContentValues entries = globalVariable.getCookies();

        // Append every stored cookie as a query parameter
        for (Map.Entry<String, Object> entry : entries.valueSet()) {
            Object value = entry.getValue();

            String temp_key = entry.getKey().toString();
            // Values are appended exactly as they are. A null value becomes the text null through
            // string concatenation.
            String temp_value = value == null ? null : value.toString();
            postdata += temp_key+"="+temp_value+"&";

        }

        // JSONARRAY Request
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL+postdata,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        ParseJSonResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the existing rows and lists stay as they were. Only the
                        // message is shown and the spinner stopped.
                        Toast.makeText(MySafety.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        swipeContainer.setRefreshing(false);

                    }
                });

        // Creating RequestQueue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MySafety.this);
        // One queue is reused across refreshes. The policy gives a zero initial timeout, a retry
        // count of -1 and a backoff multiplier of 1. With Volley's DefaultRetryPolicy a negative
        // count means a failed attempt goes straight to the error listener without being retried.
        DefaultRetryPolicy dp = new DefaultRetryPolicy(0,-1,1.0f);
        RequestOfJSonArray.setRetryPolicy(dp);
        // Adding request to request queue
        requestQueue.add(RequestOfJSonArray);

    }

    //JSONArray Response
    public void ParseJSonResponse(JSONArray array){
        // Starts with fresh lists, together with the new adapter, so each refresh replaces the rows
        // rather than appending to them, and a tap before the reply still finds the rows shown.
        ListOfdataAdapter = new ArrayList<>();


        ImageIdArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick0= new ArrayList<>();

        ImageTitleNameArrayListForClick1 = new ArrayList<>();
        ImageTitleNameArrayListForClick2 = new ArrayList<>();
        ImageTitleNameArrayListForClick3 = new ArrayList<>();
        ImageTitleNameArrayListForClick4 = new ArrayList<>();
        ImageStatusArrayListForClick = new ArrayList<>();

        InformationArrayListForClick = new ArrayList<>();
        ImageRuleArrayListForClick = new ArrayList<>();
        StatusArrayListForClick = new ArrayList<>();

        int i=0;
        status_count = 0;

        // Each array element yields one row, in array order, so adapter position i corresponds to
        // element i.
        while(i < array.length()){

            DataAdapter2 GetDataAdapter2 = new DataAdapter2();

            // A missing key reads as "", so every list gains one entry for each row added below.
            try {

                // Getting json inside the array
                JSONObject json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));

                GetDataAdapter2.setImageUrl(json.optString(Image_URL_JSON));
                ArrayList<String> imagesList = new ArrayList<String>();
                // The main image_url always comes first, even when blank. The three extra URLs are
                // kept only when non-blank after trimming. For example, image_url=a.jpg,
                // image_url1 set to a single space and image_url2=b.jpg give [a.jpg, b.jpg].
                imagesList.add(json.optString(Image_URL_JSON));


                if(!json.optString(Image_URL_JSON1).trim().equals(""))
                    imagesList.add(json.optString(Image_URL_JSON1));

                if(!json.optString(Image_URL_JSON2).trim().equals(""))
                    imagesList.add(json.optString(Image_URL_JSON2));

                if(!json.optString(Image_URL_JSON3).trim().equals(""))
                    imagesList.add(json.optString(Image_URL_JSON3));


                // Copying into an array sized to the list gives the row an image set of one to
                // four entries.
                String[] images = new String[imagesList.size()];
                images = imagesList.toArray(images);

                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));

                GetDataAdapter2.setImages(images);

                ImageIdArrayListForClick.add(json.optString("id"));

                ImageTitleNameArrayListForClick0.add(json.optString(Image_URL_JSON));

                ImageTitleNameArrayListForClick1.add(json.optString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.optString(Image_Name_JSON2 ));
                ImageTitleNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.optString(Image_Name_JSON4));
                InformationArrayListForClick.add(json.optString("information"));
                ImageRuleArrayListForClick.add(json.optString("information_picture"));
                // The active value is passed on unchanged as display_option for the details
                // screen.
                StatusArrayListForClick.add(json.optString("active"));


            } catch (JSONException e) {

                e.printStackTrace();
            }

            ListOfdataAdapter.add(GetDataAdapter2);
            i ++ ;

        }


        // The adapter is built with this activity as its context and cardview8 as the row layout,
        // over the list filled above.
        recyclerViewadapter = new RecyclerViewAdapter2(ListOfdataAdapter, this, R.layout.cardview8);

        recyclerView.setAdapter(recyclerViewadapter);


        // Stopping the spinner and calling updateBadge happen only after a reply has been parsed.
        // The error path does not call updateBadge.
        swipeContainer.setRefreshing(false);

        MyGlobal globalV = (MyGlobal) getApplicationContext();
        globalV.updateBadge();




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Halts the queue's dispatcher threads when the activity goes away. The null check covers
        // the case where no fetch created the queue.
        if (requestQueue != null) requestQueue.stop();
    }

}
