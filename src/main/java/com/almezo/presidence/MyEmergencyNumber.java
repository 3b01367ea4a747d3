/*
 * Loads a list of emergency contacts from the server with Volley, shows them in a RecyclerView,
 * and dials the number on the card the user taps. JSON_HTTP_CALL builds the request URL from the
 * global base URL and the stored cookies. ParseJSonResponse turns each JSON element into a card
 * and keeps a parallel list of phone numbers indexed by adapter position. On a tap, the touch
 * listener shows the number in a toast, then places the call when CALL_PHONE is granted or asks
 * for that permission when it is not.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEmergencyNumber extends AppCompatActivity {

    private SwipeRefreshLayout swipeContainer;
    JsonArrayRequest RequestOfJSonArray ;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView.Adapter recyclerViewadapter;

    private Toolbar mToolbar;

    RequestQueue requestQueue;
    List<DataAdapter> ListOfdataAdapter;

    RecyclerView recyclerView;

    String HTTP_JSON_URL = "";
    /**
     * Each entry's image_phone value, in element order, read by the tap handler at the tapped
     * adapter position.
     */
    ArrayList<String> ImageTitleNameArrayListForClick;

    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";
    /**
     * All four description keys are image_phone, so every card's four description fields carry the
     * same phone value.
     */
    String Image_Name_JSON1 = "image_phone";
    String Image_Name_JSON2 = "image_phone";
    String Image_Name_JSON3 = "image_phone";
    String Image_Name_JSON4 = "image_phone";

    private FragmentDrawer drawerFragment;

    View view;
    int RecyclerViewItemPosition;

    /**
     * The page argument is ignored; a swipe just reloads everything.
     */
    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_emergency_number);

        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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
            public void onClick(View v) {
                finish();
            }
        });


        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // The spinner shows during the initial load and is cleared by either response callback.
        swipeContainer.setRefreshing(true);

        JSON_HTTP_CALL();

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            GestureDetector gestureDetector = new GestureDetector(MyEmergencyNumber.this, new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }

            });

            @Override public boolean onInterceptTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent) {

                view = Recyclerview.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                // Only a completed single tap over a row counts, because onSingleTapUp returns
                // true; scroll gestures pass through.
                if(view != null && gestureDetector.onTouchEvent(motionEvent)) {

                    RecyclerViewItemPosition = Recyclerview.getChildAdapterPosition(view);

                    Toast.makeText(MyEmergencyNumber.this, ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition), Toast.LENGTH_LONG).show();

                    // Dial the tapped number directly
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The stored string goes into the URI unchanged; for example, "999" becomes
                    // tel:999.
                    callIntent.setData(Uri.parse("tel:"+ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition)));
                    // Without the call permission the call would throw: ask for it instead, and
                    // the next tap calls.
                    if (ActivityCompat.checkSelfPermission(MyEmergencyNumber.this,
                            android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                        startActivity(callIntent);
                    else
                        ActivityCompat.requestPermissions(MyEmergencyNumber.this, new String[]{android.Manifest.permission.CALL_PHONE}, 1);

                }

                // Returning false leaves scrolling and other touches to the RecyclerView.
                return false;
            }

            @Override public void onTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

    }

    public void JSON_HTTP_CALL(){

        MyGlobal appState = ((MyGlobal)getApplicationContext());

        HTTP_JSON_URL = appState.getGlobalVarValue();

        // Cookies are appended the same way as in the community screen: each becomes key=value&,
        // and a null value becomes the text "null".
        String param_value = "?q=mobile_api2&widget=emergency_number&";
        ContentValues cookies = appState.getCookies();
        Set<Map.Entry<String, Object>> s= cookies.valueSet();
        Iterator itr = s.iterator();

        // Append every cookie as a query parameter
        while(itr.hasNext())
        {
            Map.Entry entry = (Map.Entry)itr.next();
            String key = entry.getKey().toString();
            Object obj_val = entry.getValue();

            String value = obj_val == null ? null : obj_val.toString();

            param_value = param_value + key+'='+value+'&';
        }

        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL+param_value,new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response)
            {
                ParseJSonResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The error text comes from a string resource, and stopping the spinner lets the
                // user swipe to retry.
                Toast.makeText(MyEmergencyNumber.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                swipeContainer.setRefreshing(false);
            }
        });

        // One queue is created lazily and reused across refreshes until onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        // No retries are made; after a failure, another swipe is the way to reload.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, -1, 1f);

        RequestOfJSonArray.setRetryPolicy(policy);

        requestQueue.add(RequestOfJSonArray);
    }

    /**
     * Both lists are replaced on each response. A card is added for every array element, even if
     * reading that element throws partway through.
     */
    public void ParseJSonResponse(JSONArray array){

        ImageTitleNameArrayListForClick = new ArrayList<>();

        ListOfdataAdapter = new ArrayList<>();

        for(int i = 0; i<array.length(); i++) {

            DataAdapter GetDataAdapter2 = new DataAdapter();

            try {

                JSONObject json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));

                // The title comes from image_title, while the number to dial comes from
                // image_phone.
                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON1));

                GetDataAdapter2.setImageUrl(json.optString(Image_URL_JSON));

                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));


            } catch (JSONException e) {

                e.printStackTrace();
            }

            ListOfdataAdapter.add(GetDataAdapter2);
        }

        // A fresh adapter with the cardview5 layout is created for each load.
        recyclerViewadapter = new RecyclerViewAdapter(ListOfdataAdapter, this, R.layout.cardview5);

        recyclerView.setAdapter(recyclerViewadapter);
        swipeContainer.setRefreshing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestQueue is null if no load ever started, so the check avoids a
        // NullPointerException.
        if (requestQueue != null) requestQueue.stop();
    }

}
