/*
 * Shows alerts in a swipe-to-refresh list, fetched as a JSON array from the server base address
 * kept in MyGlobal. onCreate sends the user to login when that address is empty. Otherwise
 * JSON_HTTP_CALL queues a Volley GET, and its reply goes to ParseJSonResponse, which rebuilds
 * parallel string lists indexed by adapter position. A touch listener on the list reads those
 * lists: a tap opens the screen matching the row's workflow code, while a tap near the right edge
 * posts a removal through HttpClientAsyncTask. processFinish gets that post's reply and reloads
 * the list on success or shows a dialog otherwise.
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
 * Implementing AsyncResponse lets HttpClientAsyncTask hand its reply to processFinish once this
 * activity is set as its delegate.
 */
public class MyAlert extends AppCompatActivity  implements AsyncResponse
{

    RequestQueue requestQueue ;

    /**
     * Filled from MyGlobal on each JSON_HTTP_CALL and stays empty until the first call.
     */
    String HTTP_JSON_URL = "" ;

    /**
     * JSON keys read from each alert object; the same key feeds both the adapter row and the
     * matching click list.
     */
    String Image_Name_JSON  = "title";
    String Image_Name_JSON1 = "html";
    String Image_Name_JSON2 = "created";
    String Image_Name_JSON3 = "id_workflow_eng";
    String Image_Name_JSON4 = "read";

    JsonArrayRequest RequestOfJSonArray ;

    RecyclerView recyclerView ;

    RecyclerView.LayoutManager layoutManagerOfrecyclerView ;

    RecyclerView.Adapter recyclerViewadapter ;

    /**
     * Parallel lists with one entry per row, in reply order. ID holds "id", Click1 "html", Click2
     * "created", Click3 "id_workflow_eng", Click4 "read" and Click5 "id2". They are null until the
     * first reply is parsed.
     */
    ArrayList<String> ImageNameArrayListForClickID;
    ArrayList<String> ImageTitleNameArrayListForClick;
    ArrayList<String> ImageNameArrayListForClick1;
    ArrayList<String> ImageNameArrayListForClick2;
    ArrayList<String> ImageNameArrayListForClick3;
    ArrayList<String> ImageNameArrayListForClick4;
    ArrayList<String> ImageNameArrayListForClick5;

    List<DataAdapter> ListOfdataAdapter ;
    /**
     * Adapter position of the last tapped row, used as the index into the parallel lists.
     */
    int RecyclerViewItemPosition ;
    View view ;
    private SwipeRefreshLayout swipeContainer;
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;


    /**
     * The page argument is not used; every refresh reloads the whole list.
     */
    public void fetchTimelineAsync(int page) {
        // Send the network request to fetch the updated data
        JSON_HTTP_CALL();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alert);




        // The value from getGlobalVarValue is used later as the server base address. When it is
        // empty, the user is sent to LoginActivity and onCreate returns, so no view setup or
        // request runs.
        MyGlobal obj=(MyGlobal)getApplicationContext();
        String globalVar = obj.getGlobalVarValue();
        if(globalVar.equals(""))
        {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        obj.refreshToken();

// Lookup the swipe container view
         swipeContainer =(SwipeRefreshLayout) findViewById(R.id.swipeContainer);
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

        ImageView ivMenu = (ImageView) findViewById(R.id.img_back);
        ivMenu.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        finish();
                    }
                }
        );



        recyclerView = (RecyclerView)findViewById(R.id.recyclerview1);


        recyclerView.setHasFixedSize(true);

        layoutManagerOfrecyclerView = new LinearLayoutManager(MyAlert.this);

        recyclerView.setLayoutManager(layoutManagerOfrecyclerView);
        // Shows the spinner before the first load; ParseJSonResponse or the error listener turns
        // it off.
        swipeContainer.setRefreshing(true);

        JSON_HTTP_CALL();

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            // onSingleTapUp returns true, so onTouchEvent reports true only on the up event of a
            // single tap, while downs, moves and scrolls pass through.
            GestureDetector gestureDetector = new GestureDetector(MyAlert.this, new GestureDetector.SimpleOnGestureListener() {

                @Override public boolean onSingleTapUp(MotionEvent motionEvent) {

                    return true;
                }

            });

            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

            @Override public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}

            // Always returns false, so the RecyclerView still scrolls and its children still get
            // the touch; taps are only observed here.
            @Override public boolean onInterceptTouchEvent(RecyclerView Recyclerview, MotionEvent motionEvent) {
                view = Recyclerview.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                // A tap on the item body opens the related screen; a tap on the right edge removes the alert
                if(view != null && gestureDetector.onTouchEvent(motionEvent) && Recyclerview.getWidth()-50 > motionEvent.getX())
                {

                         // The adapter position matches the index in the parallel lists because
                         // ParseJSonResponse adds to each list and to the adapter in the same
                         // loop.
                         RecyclerViewItemPosition = Recyclerview.getChildAdapterPosition(view);

             // Branches on the row's id_workflow_eng string; any code not listed falls to default
             // and nothing happens.
             switch (ImageNameArrayListForClick3.get(RecyclerViewItemPosition)){
                case "219":
                    // An id2 of "0" opens MyCircular without extras; any other id2 is passed as
                    // the "para" extra.
                    if (ImageNameArrayListForClick5.get(RecyclerViewItemPosition).equals("0")){
                        Intent intent = new Intent(MyAlert.this, MyCircular.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Intent intent = new Intent(MyAlert.this, MyCircular.class);
                        intent.putExtra("para", ImageNameArrayListForClick5.get(RecyclerViewItemPosition));
                        startActivity(intent);
                        finish();
                    }
                    break;
                 case "220":
                    Intent intent1 = new Intent(MyAlert.this, MyServices2.class);
                    startActivity(intent1);
                    finish();
                    break;
                 case "221":
                     Intent intent11 = new Intent(MyAlert.this, MyFacilities.class);
                     startActivity(intent11);
                     finish();
                     break;
                 case "222":
                     Intent intent12 = new Intent(MyAlert.this, MyVisitors.class);
                     startActivity(intent12);
                     finish();
                     break;
                 // This case does not call finish, so this screen stays under MyMaintainancefee.
                 case "223":
                     Intent intent13 = new Intent(MyAlert.this, MyMaintainancefee.class);
                     startActivity(intent13);

                     break;
                 case "224":
                     Intent intent14 = new Intent(MyAlert.this, MyComminuty.class);
                     startActivity(intent14);
                     finish();
                     break;
                 case "225":
                     Intent intent15 = new Intent(MyAlert.this, MyEmergencyNumber.class);
                     startActivity(intent15);
                     finish();
                     break;
                 case "230":
                     Intent intent17 = new Intent(MyAlert.this, FeedbacksActivity.class);
                     startActivity(intent17);
                     finish();
                     break;

                default:
                    break;
            }
                    }
                else
                {
                    // Taps at or beyond 50 pixels from the right edge land here. With a width of
                    // 1080, x from 1030 on removes the alert, while x below 1030 took the branch
                    // above.
                    if(view != null && gestureDetector.onTouchEvent(motionEvent) && Recyclerview.getWidth()-50 <= motionEvent.getX()) {

                        RecyclerViewItemPosition = Recyclerview.getChildAdapterPosition(view);

                        // Builds the body as a one-element array; for example, id "57" gives
                        // [{"id":"57"}].
                        JSONObject jsObjectAlertMark = new JSONObject();
                        JSONArray jsArrayMarkList =  new JSONArray();
                        try{

                            jsObjectAlertMark.put("id" ,ImageNameArrayListForClickID.get(RecyclerViewItemPosition));
                            jsArrayMarkList.put(jsObjectAlertMark);

                        }
                        catch (Exception e)
                        {e.printStackTrace();}

                        // The post runs asynchronously, and its reply reaches processFinish
                        // through the delegate.
                        HttpClientAsyncTask asynctask=new HttpClientAsyncTask();
                        asynctask.delegate = MyAlert.this;//this is the delegate interface
                        ContentValues params = new ContentValues();
                        params.put("widget","remove_alert");
                        params.put("data",jsArrayMarkList.toString());

                        MyGlobal obj=(MyGlobal)getApplicationContext();
                        ContentValues cookies = obj.getCookies();
                        // This local variable shadows the field and is read fresh from MyGlobal.
                        String HTTP_JSON_URL = obj.getGlobalVarValue();
                        asynctask.setContext(MyAlert.this);
                        asynctask.setCookies(cookies);
                        asynctask.setParams(params);
                        asynctask.execute(HTTP_JSON_URL+"?q=mobile_api2");

                    }

                }
                return false;
            }

        });
    }


    /**
     * Builds a GET URL from the base address, fixed query parameters and the stored cookies, then
     * queues it. The reply replaces the list through ParseJSonResponse.
     */
    public void JSON_HTTP_CALL()
    {

        MyGlobal objTemp=(MyGlobal)getApplicationContext();
        HTTP_JSON_URL = objTemp.getGlobalVarValue();

        // Each cookie is appended as key=value&, so cookies {sid=abc} give
        // ?q=mobile_api2&widget=mynotification&sid=abc&, and the URL ends with &. String
        // concatenation writes a null value as the text null.
        String cookiesTemp = "?q=mobile_api2&widget=mynotification&";
        ContentValues cookies=objTemp.getCookies();
// Append the cookies to the request as query parameters.
        for (Map.Entry<String, Object> entry : cookies.valueSet()) {
            String strKey = entry.getKey().toString();
            Object objValue = entry.getValue();
            String strValue = null;
            if (objValue != null) {
                strValue = objValue.toString();
            }
            cookiesTemp = cookiesTemp + strKey + "=" + strValue + "&";
        }
        RequestOfJSonArray = new JsonArrayRequest(HTTP_JSON_URL + cookiesTemp,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        ParseJSonResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list keeps its previous rows and only the spinner is
                        // stopped.
                        Toast.makeText(MyAlert.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        swipeContainer.setRefreshing(false);
                    }
                });

        // One queue is created lazily and reused across refreshes; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(MyAlert.this);


        // With a timeout of 0 and a retry count below zero, Volley does not resend a failed
        // request, and the error goes to the listener after one attempt.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0,
                -1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        RequestOfJSonArray.setRetryPolicy(policy);

        // Adding JSonArrayRequest to Request Queue
        requestQueue.add(RequestOfJSonArray);
    }

    /**
     * Expects objects with "title", "id", "html", "created", "id_workflow_eng", "read" and "id2".
     * Each field is read with optString, so a missing key reads as "" and every list keeps one
     * entry per row.
     */
    public void ParseJSonResponse(JSONArray array){

        // Rebuilds every parallel list with the adapter, so a reload replaces the old rows instead
        // of appending to them, and a tap before the reply still finds the rows shown.
        ImageTitleNameArrayListForClick = new ArrayList<>();
        ImageNameArrayListForClickID = new ArrayList<>();
        ImageNameArrayListForClick1 = new ArrayList<>();
        ImageNameArrayListForClick2 = new ArrayList<>();
        ImageNameArrayListForClick3 = new ArrayList<>();
        ImageNameArrayListForClick4 = new ArrayList<>();
        ImageNameArrayListForClick5 = new ArrayList<>();
        ListOfdataAdapter = new ArrayList<>();

        // An empty array leaves every list empty and sets an adapter with no rows.
        for(int i = 0; i < array.length() ; i++) {

            DataAdapter GetDataAdapter2 = new DataAdapter();

            JSONObject json = null;
            try {

                json = array.getJSONObject(i);

                GetDataAdapter2.setImageTitle(json.optString(Image_Name_JSON));

                ImageTitleNameArrayListForClick.add(json.optString(Image_Name_JSON));

                ImageNameArrayListForClickID.add(json.optString("id"));

                ImageNameArrayListForClick1.add(json.optString(Image_Name_JSON1));

                ImageNameArrayListForClick2.add(json.optString(Image_Name_JSON2));
                ImageNameArrayListForClick3.add(json.optString(Image_Name_JSON3));
                ImageNameArrayListForClick4.add(json.optString(Image_Name_JSON4));
                ImageNameArrayListForClick5.add(json.optString("id2"));

                GetDataAdapter2.setImageDesc1(json.optString(Image_Name_JSON1));
                GetDataAdapter2.setImageDesc2(json.optString(Image_Name_JSON2));
                GetDataAdapter2.setImageDesc3(json.optString(Image_Name_JSON3));
                GetDataAdapter2.setImageDesc4(json.optString(Image_Name_JSON4));

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // The row is added even when its object could not be read.
            ListOfdataAdapter.add(GetDataAdapter2);

        }

        // A new adapter is set on each reply instead of updating the old one.
        recyclerViewadapter = new RecyclerViewAdapterAlert(ListOfdataAdapter, this, R.layout.cardview9);

        recyclerView.setAdapter(recyclerViewadapter);

        swipeContainer.setRefreshing(false);

        MyGlobal obj=(MyGlobal)getApplicationContext();
        obj.updateBadge();
    }
    /**
     * Handles the reply to the remove_alert post. status stays "false" unless data[0] has status
     * "true". msg starts as the network error text and is replaced by data[0].message when that
     * key is present.
     */
    @Override
    public void processFinish(String output)
    {
        String msg = this.getString(R.string.error_network);
        String status = "false";

        try
        {
            // Expects {"data":[{"status":"true","message":...}]} and reads only the first element.
            // A parse failure keeps the defaults, so the dialog path runs.
            JSONObject jObj = new JSONObject(output);
            JSONArray jArr = jObj.optJSONArray("data");
            if(null!= jArr && jArr.length()>0) {
                jObj = jArr.getJSONObject(0);
                JSONArray jsonArr = jObj.names();
                String key = "";
                String value = "";
                for (int i = 0; i < jsonArr.length(); i++) {
                    key = jsonArr.getString(i);
                    value = jObj.optString(key);
                    if (key.equals("status")) {
                        if(value.equals("true")){
                            status=value;
                            }
                        }
                    else if(key.equals("message")){
                            msg=value;
                        }
                    }
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // On failure, a dialog titled with the message asks Continue?; Yes only repeats the
        // message as a toast and No just dismisses. On success the list is fetched again.
        if(!status.equals("true")){
            final String message2 = msg;
            new AlertDialog.Builder(this)
                    .setTitle(msg)
                    .setMessage("Continue?")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(MyAlert.this,message2,Toast.LENGTH_SHORT).show();
                        }
                    })

                    // A null listener allows the button to dismiss the dialog and take no further action.
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }

        else
        { JSON_HTTP_CALL(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue so no further queued requests are dispatched once the activity is
        // destroyed.
        if (requestQueue != null) requestQueue.stop();
    }

}
