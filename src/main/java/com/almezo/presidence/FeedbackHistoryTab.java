/*
 * Shows the signed-in user's feedback history as a card list with pull-to-refresh. onCreateView
 * sets up the swipe container and RecyclerView, shows the refresh spinner and calls
 * JSON_HTTP_CALL. That method builds a GET URL from the MyGlobal base URL, the myfeedback_history
 * widget and every stored cookie, then queues it on a Volley queue. ParseJSonResponse turns each
 * element of the returned array into a DataAdapter2, binds a new adapter, stops the spinner and
 * asks MyGlobal to update its badge. Swiping calls fetchTimelineAsync, which repeats the same full
 * load.
 */
package com.almezo.presidence;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class FeedbackHistoryTab extends Fragment {
    /**
     * The page argument is not used; each call reloads the whole list.
     */
    public void fetchTimelineAsync(int page) {
        // Send the network request to fetch the updated data
        JSON_HTTP_CALL();
    }

    @Override public void onResume() {
        super.onResume();
    }

    private SwipeRefreshLayout swipeContainer;

    View view;
    View v1;
    RecyclerView recyclerView ;
    /**
     * Filled with the base URL from MyGlobal on every JSON_HTTP_CALL.
     */
    String HTTP_JSON_URL = "";
    /**
     * These hold JSON key names read from each element of the response array, not values.
     */
    String Image_Name_JSON = "subject";
    String Image_URL_JSON = "images";
    String Image_URL_JSON1 = "images1";
    String Image_URL_JSON2 = "images2";
    String Image_URL_JSON3 = "images3";
    String Image_Name_JSON1 = "date_feedback";
    String Image_Name_JSON2 = "unit_no";
    String Image_Name_JSON3 = "status2";
    String Image_Name_JSON4 = "feedback";
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView.Adapter recyclerViewadapter;

    /**
     * Parallel lists with one value per parsed element, in response order; JSON_HTTP_CALL replaces
     * them with empty lists each time it runs.
     */
    ArrayList<String> ImageIdArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;
    ArrayList<String> ImageStatusArrayListForClick;

    List<DataAdapter2> ListOfdataAdapter;

    /**
     * The adapter position of the row last tapped, set by the touch listener in onCreateView.
     */
    int RecyclerViewItemPosition;

    JsonArrayRequest RequestOfJSonArray;
    String curId = "0";
    RequestQueue requestQueue;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v1 = inflater.inflate(R.layout.activity_feedback_history_tab, container, false);
        swipeContainer = (SwipeRefreshLayout) v1.findViewById(R.id.swipeContainer);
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



        recyclerView = (RecyclerView) v1.findViewById(R.id.recyclerview1);
        recyclerView.setHasFixedSize(true);
        layoutManagerOfrecyclerView = new LinearLayoutManager(v1.getContext());
        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);
        // The spinner shows during the first load and is cleared by ParseJSonResponse on success
        // or by the error listener on failure.
        swipeContainer.setRefreshing(true);
        JSON_HTTP_CALL();

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // onSingleTapUp returns true only for a tap, so the listener records a row position on
            // taps but not on scrolls or flings.
            GestureDetector gestureDetector = new GestureDetector(v1.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }

            });
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (view != null && gestureDetector.onTouchEvent(motionEvent)) {
                    RecyclerViewItemPosition = recyclerView.getChildAdapterPosition(view);
                }
                // Returning false never claims the gesture, so rows and scrolling still get every
                // touch.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {

            }
        });

        return v1;
    }

    public void JSON_HTTP_CALL(){
        // Fresh lists on every call, so a refresh rebuilds the rows instead of adding to the
        // previous ones.
        ListOfdataAdapter = new ArrayList<>();
        ImageIdArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick0 = new ArrayList<>();
        ImageTitleNameArrayListForClick1 = new ArrayList<>();
        ImageTitleNameArrayListForClick2 = new ArrayList<>();
        ImageTitleNameArrayListForClick3 = new ArrayList<>();
        ImageTitleNameArrayListForClick4 = new ArrayList<>();
        ImageStatusArrayListForClick = new ArrayList<>();

        MyGlobal controller = ((MyGlobal)v1.getContext().getApplicationContext());
        HTTP_JSON_URL = controller.getGlobalVarValue();
        // Each cookie is appended as key=value& with no encoding, and a null value becomes the
        // text "null". For example, the cookie uid=5 gives
        // "?q=mobile_api2&widget=myfeedback_history&uid=5&".
        String query = "?q=mobile_api2&widget=myfeedback_history&";
        for (Map.Entry<String, Object> entry : controller.getCookies().valueSet())
        {
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            String value2 = value == null ? null : value.toString();
            query = query + key + "=" + value2 + "&";
        }
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL+query,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    ParseJSonResponse(response);
                }
            },
            new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(v1.getContext(),"Error Loading From Server",Toast.LENGTH_SHORT).show();
                    swipeContainer.setRefreshing(false);
                }
            }
        );

        // The queue is created once and reused by every refresh until onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(v1.getContext());
        int timeoutMs = 0;
        // no retries
        DefaultRetryPolicy policys = new DefaultRetryPolicy(timeoutMs, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RequestOfJSonArray.setRetryPolicy(policys);
        requestQueue.add(RequestOfJSonArray);
    }

    public void ParseJSonResponse(JSONArray array){
        // A JSONException is caught per element, and the adapter item is added after the try
        // block, so an element with a missing key still gives a row, holding only the fields set
        // before the failure.
        for(int i = 0; i < array.length(); i++) {
            DataAdapter2 GetDataAdapter2 = new DataAdapter2();
            try {
                JSONObject json = array.getJSONObject(i);
                GetDataAdapter2.setImageTitle(json.getString(Image_Name_JSON));
                ImageTitleNameArrayListForClick.add(json.getString(Image_Name_JSON));
                GetDataAdapter2.setImageUrl(json.getString(Image_URL_JSON));
                List<String> list = new ArrayList<>();
                // The "images" URL is always first; images1 to images3 are added only when they
                // are non-blank after trimming. For example, images1 "a.jpg", images2 " " and
                // images3 "" give [images, "a.jpg"].
                list.add(json.getString(Image_URL_JSON));
                if(!json.getString(Image_URL_JSON1).trim().equals("")) {
                    list.add(json.getString(Image_URL_JSON1));
                }
                if(!json.getString(Image_URL_JSON2).trim().equals("")) {
                    list.add(json.getString(Image_URL_JSON2));
                }
                if(!json.getString(Image_URL_JSON3).trim().equals("")) {
                    list.add(json.getString(Image_URL_JSON3));
                }

                String[] out = new String[list.size()];
                out = list.toArray(out);
                GetDataAdapter2.setImageDesc1(json.getString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.getString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.getString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.getString(Image_Name_JSON4));
                GetDataAdapter2.setImages(out);

                ImageIdArrayListForClick.add(json.getString("id"));
                ImageTitleNameArrayListForClick0.add(json.getString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.getString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.getString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.getString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.getString(Image_Name_JSON4));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            ListOfdataAdapter.add(GetDataAdapter2);
        }
        // A new adapter is created with the cardview4 layout on every load, replacing the one
        // bound before.
        recyclerViewadapter = new RecyclerViewAdapter2(ListOfdataAdapter, v1.getContext(), R.layout.cardview4);
        recyclerView.setAdapter(recyclerViewadapter);
        // Stops the spinner whether it came from the first load or from a swipe.
        swipeContainer.setRefreshing(false);
        ((MyGlobal)v1.getContext().getApplicationContext()).updateBadge();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no more requests on it are processed after the fragment
        // is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }
}
