/*
 * Loads the signed-in user's community entries from the server with Volley, shows them as cards in
 * a RecyclerView, and opens CommunityDetails when a card is tapped. JSON_HTTP_CALL builds a GET
 * URL from the global base URL and the stored cookies. The response goes to ParseJSonResponse,
 * which rebuilds the card list and a set of parallel string lists that the tap handler reads by
 * adapter position. An entry carrying id_community sets curId and reveals the booking notice and
 * its button. The button sends a status update through HttpClientAsyncTask, whose reply arrives in
 * processFinish. After a successful update, and on every onRestart, the activity finishes and
 * relaunches itself with its own intent, which reloads the list.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyComminuty extends AppCompatActivity implements AsyncResponse {

    private SwipeRefreshLayout swipeContainer;
    /**
     * Replaced by a new request on every JSON_HTTP_CALL, so it always refers to the latest load.
     */
    JsonArrayRequest RequestOfJSonArray ;
    RecyclerView.LayoutManager layoutManagerOfrecyclerView;
    RecyclerView.Adapter recyclerViewadapter;

    private Toolbar mToolbar;

    RequestQueue requestQueue;
    List<DataAdapter2> ListOfdataAdapter;

    RecyclerView recyclerView;

    String HTTP_JSON_URL = "";
    /**
     * These lists are recreated on each response and filled together per JSON element in
     * ParseJSonResponse; the tap handler reads them at the tapped adapter position to fill the
     * CommunityDetails extras.
     */
    ArrayList<String> ImageIdArrayListForClick;
    ArrayList<String> ImageTitleNameArrayListForClick;

    /**
     * Index-aligned with the cards: 0 holds image_url, and 1 to 4 hold image_price, image_contact,
     * image_unit and image_phone.
     */
    ArrayList<String> ImageTitleNameArrayListForClick0;
    ArrayList<String> ImageTitleNameArrayListForClick1;
    ArrayList<String> ImageTitleNameArrayListForClick2;
    ArrayList<String> ImageTitleNameArrayListForClick3;
    ArrayList<String> ImageTitleNameArrayListForClick4;

    /**
     * "0" for an entry that has an id_community, "1" for one that does not; sent as the "status"
     * extra.
     */
    ArrayList<String> ImageStatusArrayListForClick;

    /**
     * Keys read from each object in the server's JSON array; optString turns a missing key into an
     * empty string.
     */
    String Image_Name_JSON = "image_title";
    String Image_URL_JSON = "image_url";
    String Image_URL_JSON1 = "image_url1";

    String Image_URL_JSON2 = "image_url2";
    String Image_URL_JSON3 = "image_url3";

    String Image_Name_JSON1 = "image_price";
    String Image_Name_JSON2 = "image_contact";
    String Image_Name_JSON3 = "image_unit";

    String Image_Name_JSON4 = "image_phone";

    private FragmentDrawer drawerFragment;

    private TextView sample_text_notify;
    private TextView sample_text_notify2;
    private TextView button_notify;
    View view;

    int RecyclerViewItemPosition;
    /**
     * Stays "0" until a response contains an entry with id_community. After that it holds that
     * entry's id_community, and the notify button sends it as "id".
     */
    String curId = "0";

    /**
     * The page argument is ignored; every swipe simply repeats the full load.
     */
    public void fetchTimelineAsync(int page) {
        JSON_HTTP_CALL();
    }

    public void onResume() {
        super.onResume();  // Always call the superclass method first
    }


    @Override
    public void onRestart() {
        // Relaunching with the same intent recreates the screen when the user comes back, for
        // example from CommunityDetails, so onCreate fetches the list again and the notice
        // reflects any change.
        super.onRestart();
        // Reload the activity to refresh the list
        finish();

        startActivity(getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_comminuty);

        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);

        // A pull-to-refresh gesture reloads the list; the spinner is cleared by ParseJSonResponse
        // or by the error listener.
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

        // The notice texts and button start hidden and become visible only when a loaded entry has
        // an id_community.
        sample_text_notify = (TextView) findViewById(R.id.textView13);
        sample_text_notify2 = (TextView) findViewById(R.id.textView14);
        sample_text_notify.setVisibility(View.INVISIBLE);
        sample_text_notify2.setVisibility(View.INVISIBLE);

        button_notify = (TextView) findViewById(R.id.mco_button);
        button_notify.setVisibility(View.INVISIBLE);

        // Sends a one-element array such as [{"status":"3","id":"42"}] as the "data" parameter
        // with widget "update_community", together with the stored cookies, to the base URL plus
        // "?q=mobile_api2". The reply comes back through processFinish because this activity is
        // the delegate.
        button_notify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                JSONArray json_array = new JSONArray();
                JSONObject postData = new JSONObject();

                try {
                    postData.put("status", "3");
                    postData.put("id",curId);
                    json_array.put(postData);
                }catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClientAsyncTask asyncTask = new HttpClientAsyncTask();
                asyncTask.delegate = MyComminuty.this;

                ContentValues cv_params = new ContentValues();
                cv_params.put("widget", "update_community");
                cv_params.put("data", json_array.toString());

                MyGlobal appState = ((MyGlobal)getApplicationContext());
                ContentValues cookies = appState.getCookies();

                String url = appState.getGlobalVarValue();

                asyncTask.setContext(MyComminuty.this);
                asyncTask.setCookies(cookies);
                asyncTask.setParams(cv_params);
                asyncTask.execute(url+"?q=mobile_api2");

            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview1);

        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);

        // The spinner shows during the first load, which starts immediately below.
        swipeContainer.setRefreshing(true);

        JSON_HTTP_CALL();

        // The gesture detector reports true only for a single tap that lifts, so scrolls and
        // flings never open details. onInterceptTouchEvent always returns false, so the
        // RecyclerView keeps handling scrolling itself.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            GestureDetector gestureDetector = new GestureDetector(MyComminuty.this, new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return true;
                }

            });

            @Override public boolean onInterceptTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent) {

                view = Recyclerview.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if(view != null && gestureDetector.onTouchEvent(motionEvent)) {

                    // The adapter position indexes the parallel lists filled by ParseJSonResponse,
                    // so a tap before the first response arrives finds those lists still null.
                    RecyclerViewItemPosition = Recyclerview.getChildAdapterPosition(view);

                    // NEW_TASK is set because the intent is started from the row view's context
                    // rather than directly from the activity.
                    Intent i = new Intent(view.getContext(), CommunityDetails.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // "para" carries the entry id; "url" and description1 to 4 carry the main
                    // image URL, price, contact, unit and phone.
                    i.putExtra("para",ImageIdArrayListForClick.get(RecyclerViewItemPosition));
                    i.putExtra("title",ImageTitleNameArrayListForClick.get(RecyclerViewItemPosition));
                    i.putExtra("url",ImageTitleNameArrayListForClick0.get(RecyclerViewItemPosition));
                    i.putExtra("description1",ImageTitleNameArrayListForClick1.get(RecyclerViewItemPosition));
                    i.putExtra("description2",ImageTitleNameArrayListForClick2.get(RecyclerViewItemPosition));
                    i.putExtra("description3",ImageTitleNameArrayListForClick3.get(RecyclerViewItemPosition));
                    i.putExtra("description4",ImageTitleNameArrayListForClick4.get(RecyclerViewItemPosition));
                    i.putExtra("status",ImageStatusArrayListForClick.get(RecyclerViewItemPosition));

                    view.getContext().startActivity(i);

                }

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

        // Every cookie is appended as key=value&. For example, cookies a=1 and b=2 give
        // "?q=mobile_api2&widget=mycommunity&a=1&b=2&" after the base URL. A null cookie value
        // becomes the text "null" through string concatenation.
        String param_value = "?q=mobile_api2&widget=mycommunity&";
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

        // Volley delivers both callbacks on the main thread, so ParseJSonResponse and the error
        // path can touch views directly.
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
                Toast.makeText(MyComminuty.this, "Error Loading From Server", Toast.LENGTH_SHORT).show();
                swipeContainer.setRefreshing(false);
            }
        });

        // One queue is created lazily and reused across refreshes; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);

        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, -1, 1f);

        RequestOfJSonArray.setRetryPolicy(policy);

        requestQueue.add(RequestOfJSonArray);
    }

    /**
     * Every list is replaced rather than cleared, so a refresh never appends duplicates. One card
     * is added per array element, even when reading that element throws.
     */
    public void ParseJSonResponse(JSONArray array){

        ListOfdataAdapter = new ArrayList<>();
        ImageIdArrayListForClick = new ArrayList<>();
        ImageTitleNameArrayListForClick = new ArrayList<>();

        ImageTitleNameArrayListForClick0 = new ArrayList<>();
        ImageTitleNameArrayListForClick1 = new ArrayList<>();
        ImageTitleNameArrayListForClick2 = new ArrayList<>();
        ImageTitleNameArrayListForClick3 = new ArrayList<>();
        ImageTitleNameArrayListForClick4 = new ArrayList<>();

        ImageStatusArrayListForClick = new ArrayList<>();

        for(int i = 0; i<array.length(); i++) {

            DataAdapter2 GetDataAdapter2 = new DataAdapter2();

            try {

                JSONObject json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));

                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));

                GetDataAdapter2.setImageUrl(json.optString(Image_URL_JSON));

                // The slider images always start with image_url, followed by image_url1 to 3 only
                // when they are non-blank after trimming. For example, image_url1 " " and
                // image_url2 "b.jpg" give [image_url, "b.jpg"].
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add(json.optString(Image_URL_JSON));

                if (!json.optString(Image_URL_JSON1).trim().equals("")){
                    arrayList.add(json.optString(Image_URL_JSON1));
                }
                if (!json.optString(Image_URL_JSON2).trim().equals("")){
                    arrayList.add(json.optString(Image_URL_JSON2));
                }
                if (!json.optString(Image_URL_JSON3).trim().equals("")){
                    arrayList.add(json.optString(Image_URL_JSON3));
                }
                String[] strings = new String[arrayList.size()];
                strings = arrayList.toArray(strings);

                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));

                GetDataAdapter2.setImages(strings);

                ImageIdArrayListForClick.add(json.optString("id"));

                ImageTitleNameArrayListForClick0.add(json.optString(Image_URL_JSON));
                ImageTitleNameArrayListForClick1.add(json.optString(Image_Name_JSON1));
                ImageTitleNameArrayListForClick2.add(json.optString(Image_Name_JSON2));
                ImageTitleNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageTitleNameArrayListForClick4.add(json.optString(Image_Name_JSON4));

                // The "null" fallback makes a missing key behave like a JSON null. When several
                // entries carry id_community, the last one wins for curId and the notice text.
                if (!"null".equals(json.optString("id_community", "null"))){
                    curId = json.optString("id_community");
                    sample_text_notify.setText("Next Booked Session ("+json.optString("image_title")+")");
                    sample_text_notify2.setText(json.optString("showdate"));
                    sample_text_notify.setVisibility(View.VISIBLE);
                    sample_text_notify2.setVisibility(View.VISIBLE);
                    button_notify.setVisibility(View.VISIBLE);

                    ImageStatusArrayListForClick.add("0");
                } else {
                    ImageStatusArrayListForClick.add("1");
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }

            ListOfdataAdapter.add(GetDataAdapter2);
        }

        // A new adapter with the cardview4 layout is created for each response instead of updating
        // the old one.
        recyclerViewadapter = new RecyclerViewAdapter2(ListOfdataAdapter, this, R.layout.cardview4);

        recyclerView.setAdapter(recyclerViewadapter);
        swipeContainer.setRefreshing(false);

        // The badge is updated after every successful load.
        MyGlobal appState = ((MyGlobal)getApplicationContext());
        appState.updateBadge();
    }

    @Override
    public void processFinish(String output){
        Boolean status = false;

        try {

            JSONObject obj = new JSONObject(output);
            JSONArray jsonArray = obj.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject object = jsonArray.getJSONObject(0);
                JSONArray names = object.names();

                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    String value = object.optString(key);

                    if (key.equals("status") && value.equals("true")){
                        status = true;
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        if (!status) {
            // "Yes" only shows a toast and "No" just closes the dialog; neither one resends the
            // update.
            new AlertDialog.Builder(this)
                    .setTitle("System Fail To Update")
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(MyComminuty.this, "System Failed To Update", Toast.LENGTH_SHORT).show();
                        }})
                    .setNegativeButton("No", null).show();
        } else {
            Toast.makeText(this, "Uploaded To Server", Toast.LENGTH_SHORT).show();
            // Relaunching reloads the list, so the notice and button reflect the updated booking.
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers once the activity is gone; a queue is only created after a
        // load has started.
        if (requestQueue != null) requestQueue.stop();
    }

}
