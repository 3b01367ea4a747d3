/*
 * Shows one facility's details, taken from the launching intent's extras, and lets the user book
 * it with a party size, purpose, date and time. onCreate fills the text and image views. Depending
 * on the display option, it may call load_available, which posts an available_date request; its
 * reply fills selectableDays, and the date picker opened from editText3 offers only those days.
 * The booking button posts add_facilities. The shared action_id field decides whether
 * processFinish reads a reply as booking dates (2) or as a booking result (1), and each request's
 * delegate sets it again before forwarding.
 */
package com.almezo.presidence;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As the OnDateSetListener, the activity gets the day picked in the date dialog through onDateSet.
 * As the AsyncResponse, processFinish gets the replies that the HttpClientAsyncTask delegates
 * forward.
 */
public class FacilitiesDetails extends AppCompatActivity implements  DatePickerDialog.OnDateSetListener,AsyncResponse {
    private TextView myTextView;
    private TextView myTextView1;
    private TextView myTextView2;
    private TextView myTextView3;
    private NetworkImageView VollyImageView;
    private NetworkImageView VollyImageView1;
    private TextView myTextView4;
    private TextView infoTextView;
    private EditText editText1,editText2,editText3,editText4;
    private LinearLayout booking_form;
    /**
     * Comes from the "para" extra and is sent as "id" in both requests; the value "0" makes newId
     * true.
     */
    String curID = "";
    /**
     * Each of these is overwritten from the intent extras in onCreate, so the defaults only hold
     * before that runs.
     */
    String  Title = "",
            Description1 = "",
            Description2= "",
            Description3= "",
            Description4= "",
            myUrl= "" ,
            status= "0",
            image_info= "",
            information= "",
            display_status="";
    Boolean newId = true;
    private TextView textview;
    private DatePickerDialog date1;
    private TimePickerDialog time1;
    /**
     * Pattern yyyy-MM-dd, used by onDateSet to write the picked day into editText3, whose text is
     * sent as the booking "date".
     */
    private SimpleDateFormat dateFormatter;
    ImageLoader imageLoader;
    ImageLoader imageLoader1;
    /**
     * These dates go to setSelectableDays, so they are the only days the date picker will offer.
     * The list fills from the available_date reply.
     */
    private List<Calendar> selectableDays = new ArrayList<Calendar>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facilities_details);
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText) findViewById(R.id.editText2);

        // onCreate expects the launching intent to carry these extras; para, status and
        // display_option are compared with equals below, so they must be present.
        Bundle bundle = getIntent().getExtras();
        String para = bundle.getString("para");
        Title = bundle.getString("title");
        Description1 = bundle.getString("description1");
        Description2 = bundle.getString("description2");
        Description3 = bundle.getString("description3");
        Description4 = bundle.getString("description4");
        status = bundle.getString("status");
        myUrl = bundle.getString("url");
        image_info = bundle.getString("information_picture");
        information = bundle.getString("information");
        display_status = bundle.getString("display_option");
        mydesc = new ContentValues();
        curID = para;
        // curID "0" gives newId true, and any other id gives false.
        if(curID.equals("0")){
            newId = true;
        } else {
            newId = false;
        }
        ImageView img_back = (ImageView)findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }
        );

        myTextView = (TextView)findViewById(R.id.myTextView); // Title
        infoTextView = (TextView)findViewById(R.id.myTextView2); // Information
        myTextView1 = (TextView)findViewById(R.id.textView1); // Description 3
        myTextView2 = (TextView)findViewById(R.id.textView2); // Description 2
        myTextView3 = (TextView)findViewById(R.id.textView3); // Description 1
        myTextView4 = (TextView)findViewById(R.id.textView4); // Description 4
        VollyImageView = (NetworkImageView) findViewById(R.id.VolleyImageView); //Image URL
        VollyImageView1 = (NetworkImageView) findViewById(R.id.VolleyImageView1); //Image URL
        booking_form = (LinearLayout) findViewById(R.id.booking_form);
        editText3 = (EditText) findViewById(R.id.editText3);
        editText4 = (EditText) findViewById(R.id.editText4);

        // Must run after editText3 and editText4 are looked up just above, because it attaches
        // focus listeners to those two fields.
        setDateTimeField();
        myTextView.setText(Title);
        myTextView1.setText(Description3);
        myTextView2.setText(Description2);
        myTextView3.setText(Description1);
        myTextView4.setText(Description4);

        // Both loaders come from the same ImageAdapter instance, one for the facility image and
        // one for the information picture.
        imageLoader = ImageAdapter.getInstance(getBaseContext()).getImageLoader();

        // The listener shows loading3 while the image downloads and the platform alert icon if the
        // load fails.
        imageLoader.get(myUrl, ImageLoader.getImageListener(VollyImageView,R.drawable.loading3,android.R.drawable.ic_dialog_alert)); // initialise

        VollyImageView.setImageUrl(myUrl, imageLoader); //  assign url to imageloader
        imageLoader1 = ImageAdapter.getInstance(getBaseContext()).getImageLoader(); // loader for the information picture
        // The information picture is requested for every display option, but it is only bound to
        // VollyImageView1 for options "1" and "2".
        imageLoader1.get(image_info,
                ImageLoader.getImageListener(VollyImageView1,
                        R.drawable.loading3,
                        android.R.drawable.ic_dialog_alert)
        );
        textview = (TextView) findViewById(R.id.btn_textview);
        // "1" shows info and picture and hides the form. "2" shows info and picture and loads the
        // selectable dates. "3" shows no info text but loads the dates. Any other value shows no
        // info text. Only "2" and "3" fill selectableDays.
        if(display_status.equals("1")) {
            infoTextView.setText(information);
            booking_form.setVisibility(View.INVISIBLE);
            VollyImageView1.setImageUrl(image_info, imageLoader1);
        }
        else if(display_status.equals("2")) {
            infoTextView.setText(information);
            VollyImageView1.setImageUrl(image_info, imageLoader1);
            load_available(); // loading selectable days
        }
        else if(display_status.equals("3")) {
            infoTextView.setText("");
            load_available();
        }
        else {
            infoTextView.setText("");
        }

        if(image_info.equals("")) {
        }
        // A status of "0" hides the booking button, so no booking can be sent; any other value
        // leaves it visible.
        if(status.equals("0")) {
            textview.setVisibility(View.INVISIBLE);
        }
        textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // action_id must be set before the request so the reply is parsed as a booking
                // result. Each request's delegate sets action_id to its own kind again when its
                // reply arrives, so a reply is handled as the kind of request it answers.
                action_id = 1;
                // The request data is a one-element JSON array holding an object with id,
                // no_of_pax, purpose, date and time, each taken as the raw text of its field, e.g.
                // [{"id":"7","no_of_pax":"4","purpose":"party","date":"2020-01-05","time":"14:30"}].
                JSONObject parent = new JSONObject();
                JSONArray mData = new JSONArray();
                try
                {
                    parent.put("id",curID);
                    parent.put("no_of_pax",editText1.getText().toString());
                    parent.put("purpose",editText2.getText().toString());
                    parent.put("date",editText3.getText().toString());
                    parent.put("time",editText4.getText().toString());
                    mData.put(parent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                HttpClientAsyncTask task = new HttpClientAsyncTask();
                task.delegate = new AsyncResponse() {
                    @Override
                    public void processFinish(String output) {
                        action_id = 1;
                        FacilitiesDetails.this.processFinish(output);
                    }
                };
                // "widget" tells the server which action to run; "data" carries the JSON array as
                // a string.
                ContentValues params = new ContentValues();
                params.put("widget","add_facilities");
                params.put("data",mData.toString());
                // The base URL and session cookies are held by the application object, so the
                // request carries the current login session.
                MyGlobal controller = (MyGlobal)getApplicationContext();
                ContentValues cookies = controller.getCookies();
                String baseurl = controller.getGlobalVarValue();
                task.setContext(FacilitiesDetails.this);
                task.setCookies(cookies);
                task.setParams(params);
                // The reply comes back through the delegate above, which then calls processFinish
                // on this activity.
                task.execute(baseurl+"?q=mobile_api2");
                }
            }
        );
    }

    /**
     * Asks the server for this facility's bookable dates. processFinish adds them to selectableDays
     * when action_id is 2.
     */
    private void load_available(){
        // Set before the request is built, so processFinish reads the reply as a date list; the
        // delegate sets it to 2 again when the reply arrives.
        action_id = 2 ;
        JSONObject parent = new JSONObject();
        JSONArray mData = new JSONArray();
        try
        {
            // Only the facility id is sent; the server replies with the dates open for that
            // facility.
            parent.put("id",curID);
            mData.put(parent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        HttpClientAsyncTask task = new HttpClientAsyncTask();
        task.delegate = new AsyncResponse() {
            @Override
            public void processFinish(String output) {
                action_id = 2;
                FacilitiesDetails.this.processFinish(output);
            }
        };
        ContentValues params = new ContentValues();
        params.put("widget","available_date");
        params.put("data",mData.toString());
        MyGlobal controller = (MyGlobal)getApplicationContext();
        ContentValues cookies = controller.getCookies();
        String baseurl = controller.getGlobalVarValue();
        task.setContext(FacilitiesDetails.this);
        task.setCookies(cookies);
        task.setParams(params);
        task.execute(baseurl+"?q=mobile_api2");
    }

    /**
     * Both pickers open on focus gain rather than on click, so leaving a field and returning to it
     * opens its picker again.
     */
    private void setDateTimeField() {
        editText3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    try {
                        Calendar now = Calendar.getInstance();
                        // The picker opens on today's date.
                        DatePickerDialog dpd = DatePickerDialog.newInstance(
                                FacilitiesDetails.this,
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH)
                        );
                        dpd.setVersion(DatePickerDialog.Version.VERSION_1);
                        // The list is copied when the picker opens, so dates that arrive from the
                        // available_date reply later only show up the next time the field gains
                        // focus.
                        Calendar[] days = new Calendar[selectableDays.size()];
                        days = selectableDays.toArray(days);
                        dpd.setSelectableDays(days);

                        dpd.show(getFragmentManager(), "Datepickerdialog");
                    } catch (Exception e) {

                    }
                }
            }
        });
        editText4.setOnFocusChangeListener(new View.OnFocusChangeListener() { // Startime

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    TimePickerDialog mTimePicker;
                    mTimePicker = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            // selectedHour is 0 to 23 even though the dialog shows a 12-hour
                            // clock, so the field always holds zero-padded 24-hour text, e.g. 2:05
                            // PM becomes "14:05".
                            editText4.setText( String.format(Locale.US, "%02d",selectedHour) + ":" + String.format(Locale.US, "%02d",selectedMinute));
                        }
                    }, hour, minute, false);// 12-hour clock
                    mTimePicker.show();
                }
            }
        });
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based like Calendar.MONTH, so it passes straight to set. Only the
        // date part reaches the formatter, so the time of day kept from now has no effect on the
        // text.
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, monthOfYear, dayOfMonth);
        editText3.setText(dateFormatter.format(newDate.getTime()));
    }
    /**
     * Starts at 0, which matches neither branch of processFinish, so a reply is only parsed after
     * one of the two requests has set it.
     */
    public int action_id = 0;
    public ContentValues mydesc;
    @Override
    public void processFinish(String output){
        // Becomes true only when a reply object has a "status" key whose text is exactly "true".
        Boolean myBoolean = false ;
        String key;
        if(action_id == 1){
            try
            {
                // The reply is an object with a "data" array. For a booking, only the first
                // element's "status" is read, and optString gives "true" for a JSON boolean as
                // well as for a string.
                JSONObject jObject = new JSONObject(output);
                JSONArray jLogin = jObject.optJSONArray("data");
                if(jLogin!=null && jLogin.length() > 0) {
                    JSONObject e = jLogin.getJSONObject(0);
                    JSONArray keysj = e.names();
                    for (int i = 0; i < keysj.length(); ++i) {
                        key = keysj.getString(i);
                        String v = e.optString(key);
                        if(key.equals("status")){
                            if(v.equals("true")) {
                                myBoolean = true;
                            }

                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // False when the status is missing or not "true", when the reply does not parse, or
            // when "data" is empty. "Yes" only shows a toast and "No" just closes the dialog; the
            // activity stays open either way, so the user can change the date and book again.
            if(!myBoolean){
                new AlertDialog.Builder(this)
                        .setTitle("Booking Is not allowed on this date")
                        .setMessage("Continue?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(FacilitiesDetails.this, "Booking Is not allowed on this date", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
            else {
                // A successful booking closes the activity.
                Toast.makeText(this, "Uploaded To Server", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (action_id == 2){

            try
            {
                JSONObject jObject = new JSONObject(output);
                JSONArray jLogin = jObject.optJSONArray("data");
                if(jLogin!=null && jLogin.length() > 0) {
                    // Every element of the date reply is read, and each "date" key it holds adds
                    // one selectable day.
                    for(int x = 0; x < jLogin.length(); x++) {
                        JSONObject e = jLogin.getJSONObject(x);
                        JSONArray keysj = e.names();
                        for (int i = 0; i < keysj.length(); ++i) {
                            key = keysj.getString(i);
                            String v = e.optString(key);
                            if(key.equals("status")){
                                if(v.equals("true")) {
                                    myBoolean = true;
                                }
                            }else if(key.equals("date")){
                                // Dates must be in MM/dd/yyyy form. A date that fails to parse
                                // throws ParseException into the catch below, which skips the rest
                                // of the reply, but the days already added stay in the list.
                                SimpleDateFormat sdfs = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                                java.util.Date d2 = sdfs.parse(v);
                                // The parsed date sits at local midnight, and the picker compares
                                // selectable days by day.
                                Calendar cDate = Calendar.getInstance();
                                cDate.setTime(d2);
                                // Days are only appended here and never cleared.
                                selectableDays.add(cDate);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
