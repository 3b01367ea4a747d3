/*
 * Shows the user's maintenance fee records, fetched with a Volley GET from the base URL with
 * widget=myfees and the session cookies appended as query parameters. Each object in the returned
 * JSON array becomes a DataAdapter row, shown through RecyclerViewAdapter3 with the cardview7
 * layout. A record with a real bal value reveals the balance labels and sets curId.
 * Swipe-to-refresh repeats the whole fetch. Returning to the screen restarts the activity, so it
 * always shows a fresh fetch.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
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

public class MyMaintainancefee extends AppCompatActivity {

    RecyclerView.Adapter recyclerViewadapter;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView recyclerView;
    /**
     * Row models for the list; each fetch builds a new list.
     */
    List<DataAdapter> ListOfdataAdapter;
    RequestQueue requestQueue;
    JsonArrayRequest RequestOfJSonArray;
    String HTTP_JSON_URL = "";
    /**
     * JSON keys read from each record. Each of these and "id" must be present, or getString throws
     * and the rest of that record is skipped.
     */
    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";
    String Image_Name_JSON1 = "image_days";
    String Image_Name_JSON2 = "image_fee";
    String Image_Name_JSON3 = "bal";
    String Image_Name_JSON4 = "pdf";

    private Toolbar mToolbar;
    /**
     * Per-record lists filled in response order, so index i describes row i as long as every
     * record parses fully. A record that fails partway leaves the lists filled before the failure
     * one entry longer than the rest.
     */
    ArrayList<String> ImageIdArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;
    /**
     * Per record: 0 when bal holds a value, 1 when it is null or the text null.
     */
    ArrayList<String> ImageStatusArrayListForClick;
    private SwipeRefreshLayout swipeContainer;


    private ImageView button_notify;

    /**
     * Adapter position of the last row tapped once, set by the touch listener.
     */
    int RecyclerViewItemPosition;

    /**
     * The row view under the latest intercepted touch, or null over empty space.
     */
    View view;

    private TextView sample_text_notify;
    private TextView sample_text_notify2;

    private FragmentDrawer drawerFragment;

    /**
     * id of the last record with a balance. Only parsing writes it, so it keeps its old value
     * across refreshes that find none.
     */
    String curId="0";

    /**
     * Re-fetches the whole list through JSON_HTTP_CALL, whose listeners stop the swipe spinner on
     * success or failure.
     */
    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Coming back to this screen finishes this instance and starts a new one from the same intent,
     * so onCreate runs again with a fresh fetch.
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
        setContentView(R.layout.activity_my_maintainancefee);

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

        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sample_text_notify = (TextView) findViewById(R.id.textView11);
        sample_text_notify2 = (TextView) findViewById(R.id.textView12);

        // The balance labels stay hidden until a record with a balance is parsed.
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);

        button_notify = (ImageView) findViewById(R.id.mym_button);
        button_notify.setVisibility(View.INVISIBLE);
        button_notify.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Opens a fixed external login page in whichever app handles the link;
                            // the catch keeps the screen alive if no app can.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://s.hongleongconnect.my/rib/app/fo/login?t=1#1"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        // A fixed size lets the list skip re-measuring itself when its contents change.
        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(MyMaintainancefee.this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // Shows the spinner for the first load; the success and error listeners both clear it.
        swipeContainer.setRefreshing(true);

        JSON_HTTP_CALL();

        recyclerView.addOnItemTouchListener(
                new RecyclerView.OnItemTouchListener() {
                    GestureDetector gestureDetector = new GestureDetector(MyMaintainancefee.this, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent motionEvent) {
                            return true;
                        }
                    });

                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                        // Runs for every touch. The position is taken only when the gesture
                        // detector reports a single tap up on a row, and returning false passes
                        // the touch on to the row.
                        view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                        if (view != null && gestureDetector.onTouchEvent(motionEvent)) {
                            RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);
                        }
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean b) {

                    }
                }
        );
    }


    /**
     * Replaces every list before the request, so a refresh never appends to old rows. Cookies are
     * appended as raw query pairs: cookie sid=abc gives ?q=mobile_api2&widget=myfees&sid=abc&,
     * with no URL encoding and a trailing &. A null value becomes the text null.
     */
    public void JSON_HTTP_CALL() {
        ListOfdataAdapter = new ArrayList<>();
        ImageIdArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick0 = new ArrayList<>();
        ImageTitleNameArrayListForClick1 = new ArrayList<>();
        ImageTitleNameArrayListForClick2 = new ArrayList<>();
        ImageTitleNameArrayListForClick3 = new ArrayList<>();
        ImageTitleNameArrayListForClick4 = new ArrayList<>();
        ImageStatusArrayListForClick = new ArrayList<>();

        final MyGlobal globalVariable = (MyGlobal) getApplicationContext();

        HTTP_JSON_URL = globalVariable.getGlobalVarValue();

        String my_combi ="?q=mobile_api2&widget=myfees&";

        // Get the cookies
        ContentValues my_cookies = globalVariable.getCookies();

        for (Map.Entry<String, Object> entry : my_cookies.valueSet()) {
            String k = entry.getKey().toString();
            Object value = entry.getValue();
            String v = value == null ? null : value.toString();
            my_combi = my_combi + k + "=" + v + "&";
        }

        // The reply must be a top-level JSON array. Anything else, or a network failure, goes to
        // the error listener, which shows a toast and stops the spinner.
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL + my_combi,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ParseJSonResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Toast.makeText(MyMaintainancefee.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        swipeContainer.setRefreshing(false);
                    }
                });

        // One queue serves every call, including each refresh; it is stopped at destroy.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MyMaintainancefee.this);

        // Set a retry policy with no socket timeout
        int socketTimeout = 0;
        // Volley adds one to the attempt count before comparing it with the maximum, so a maximum
        // of -1 allows no retry after the first failure.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RequestOfJSonArray.setRetryPolicy(policy);

        requestQueue.add(RequestOfJSonArray);
    }

    /**
     * Adds a row for each record even when a field fails, so the row count equals the array
     * length. A partly read record keeps only the fields set before the failing key.
     */
    public void ParseJSonResponse(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            DataAdapter adapter2 = new DataAdapter();
            JSONObject json = null;

            try {
                json = array.getJSONObject(i);
                adapter2.setImageTitle(json.getString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.getString(Image_Name_JSON));
                adapter2.setImageUrl(json.getString(Image_URL_JSON));
                adapter2.setImageDesc1(json.getString(Image_Name_JSON1));
                adapter2.setImageDesc2(json.getString(Image_Name_JSON2));
                adapter2.setImageDesc3(json.getString(Image_Name_JSON3));
                adapter2.setImageDesc4(json.getString(Image_Name_JSON4));
                ImageIdArrayListForClick.add(json.getString("id"));
                ImageTitleNameArrayListForClick0.add(json.getString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.getString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.getString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.getString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.getString(Image_Name_JSON4));

                // getString returns the text null for a JSON null, so both a null bal and the
                // string null mean nothing is owed. With several owing records, the labels and
                // curId come from the last one; bal 150.00 shows RM 150.00.
                if(!json.getString(Image_Name_JSON3).equals("null")){
                    curId = json.getString("id");

                    sample_text_notify2.setText("RM " + json.getString(Image_Name_JSON3));
                    sample_text_notify.setVisibility(View.VISIBLE);
                    sample_text_notify2.setVisibility(View.VISIBLE);
                    ImageStatusArrayListForClick.add("0");

                }else {
                    ImageStatusArrayListForClick.add("1");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            ListOfdataAdapter.add(adapter2);
        }

        // A new adapter on each parse replaces the previous list.
        recyclerViewadapter = new RecyclerViewAdapter3(ListOfdataAdapter, this, R.layout.cardview7);

        recyclerView.setAdapter(recyclerViewadapter);

        // Stop refresh animation
        swipeContainer.setRefreshing(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further queued requests run once the screen is gone.
        if (requestQueue != null) requestQueue.stop();
    }
}
