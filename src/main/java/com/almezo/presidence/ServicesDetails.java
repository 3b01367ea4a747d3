/*
 * Displays one service from the launching Intent's extras, fetches the dates on which it can be
 * booked, and posts a booking with the chosen date and time. onCreate reads the extras, starts the
 * dates request, binds the views and wires up the date field, the time field and the booking
 * button. Both server replies come back into processFinish, which reads the shared action_id to
 * decide how to parse them. The date picker stays closed until the dates reply has been handled,
 * because start_calander is false until then.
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one service, loads its bookable dates, and sends the chosen date and time as a booking.
 * Both requests answer through processFinish, which picks its parser from action_id. Each request's
 * delegate sets action_id to its own kind again before handing its reply on.
 */
public class ServicesDetails extends AppCompatActivity  implements  AsyncResponse,DatePickerDialog.OnDateSetListener {
    /**
     * Holds the "para" extra: the service id sent in both requests. A value of "0" sets newId to
     * true.
     */
    String curID = "";
    String Title = "";
    String Description1 = "";
    String Description2 = "";
    String Description3 = "";
    String Description4 = "";
    String myUrl = "";
    /**
     * A value of "0" hides the booking button in onCreate.
     */
    String status = "0";
    Boolean newId = true;
    /**
     * A value of 1 means a booking reply and 2 means a dates reply. processFinish ignores output
     * for any other value.
     */
    public int action_id = 0;
    /**
     * Gates the date picker. It becomes true once the dates reply has been processed, even if that
     * reply failed to parse.
     */
    public Boolean start_calander = false;
    private android.app.DatePickerDialog date1;
    private TimePickerDialog time1;
    private EditText editText5, editText6;
    private TextView textview;
    /**
     * Formats the picked date as a four-digit year, a two-digit month and a two-digit day joined
     * by hyphens. This is the text sent as "date" in a booking.
     */
    private SimpleDateFormat dateFormatter;
    private TextView myTextView,myTextView1
            ,myTextView2,myTextView3,myTextView4;
    /**
     * Only ever added to, by the dates reply. Its contents are the days the picker offers.
     */
    private List<Calendar> selectableDays = new ArrayList<>();
    public ContentValues mydesc;
    private NetworkImageView VollyImageView;
   ImageLoader imageLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_details);
        // Each of these extras must be present in the launching Intent. "status" and "para" are
        // compared with equals right away.
        String para = getIntent().getExtras().getString("para");
        Title = getIntent().getExtras().getString("title");
        Description1 = getIntent().getExtras().getString("description1");
        Description2 = getIntent().getExtras().getString("description2");
        Description3 = getIntent().getExtras().getString("description3");
        Description4 = getIntent().getExtras().getString("description4");
        status = getIntent().getExtras().getString("status");
        myUrl = getIntent().getExtras().getString("url");
        mydesc = new ContentValues();
        curID = para;
        if(curID.equals("0")) {
            newId = true;
        }
        else newId = false;

        // Sent before the views are bound. Its answer arrives later and only fills selectableDays and
        // start_calander.
        load_available();

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        myTextView = (TextView) findViewById(R.id.myTextView);
        myTextView1 = (TextView) findViewById(R.id.textView1);
        myTextView2 = (TextView) findViewById(R.id.textView2);
        myTextView3 = (TextView) findViewById(R.id.textView3);
        myTextView4 = (TextView) findViewById(R.id.textView4);
        VollyImageView = (NetworkImageView) findViewById(R.id.VolleyImageView);

        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        editText5 = (EditText) findViewById(R.id.editText5);
        editText6 = (EditText) findViewById(R.id.editText6);

        // Focus is taken before setDateTimeField installs the focus listener, so the time picker
        // does not pop up at launch.
        editText6.requestFocus();
        setDateTimeField();

        myTextView.setText(Title);
        // The descriptions are placed crosswise: Description3 goes to textView1 and Description1
        // goes to textView3, while 2 and 4 keep their own numbers.
        myTextView1.setText(Description3);
        myTextView2.setText(Description2);
        myTextView3.setText(Description1);
        myTextView4.setText(Description4);
        imageLoader = ImageAdapter.getInstance(getBaseContext()).getImageLoader();
        // Fetches the image with a listener that shows the launcher icon while loading and the
        // alert icon on error. setImageUrl then binds the same URL to the NetworkImageView.
        imageLoader.get(myUrl, ImageLoader.getImageListener(VollyImageView, R.mipmap.ic_launcher,
                android.R.drawable.ic_dialog_alert));
        VollyImageView.setImageUrl(myUrl, imageLoader);

        textview = (TextView) findViewById(R.id.btn_textview);
        // INVISIBLE keeps the button's space in the layout while hiding it and its click.
        if (status.equals("0"))
            textview.setVisibility(View.INVISIBLE);


        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks a booking. Its delegate sets action_id = 1 again when the reply arrives, so
                // processFinish reads it as a booking result.
                action_id = 1;
                JSONObject json_obj = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                // Builds a one-element array holding {id, date, time}. The texts are taken as they
                // stand, so empty fields are sent as empty strings.
                try {
                    json_obj.put("id", curID);

                    json_obj.put("date", editText5.getText().toString());
                    json_obj.put("time", editText6.getText().toString());

                    jsonArray.put(json_obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClientAsyncTask task_obj = new HttpClientAsyncTask();
                task_obj.delegate = new AsyncResponse() {  //for response
                    @Override
                    public void processFinish(String output) {
                        action_id = 1;
                        ServicesDetails.this.processFinish(output);
                    }
                };

                ContentValues myParams = new ContentValues();
                // "add_service" selects the booking call. "data" carries the array as a JSON
                // string.
                myParams.put("widget", "add_service");
                myParams.put("data", jsonArray.toString());

                // The application object supplies the session cookies and the base URL.
                // "?q=mobile_api2" is appended to form the endpoint shared with load_available.
                MyGlobal vg = (MyGlobal) getApplicationContext();
                ContentValues my_cooks = vg.getCookies();
                String my_url = vg.getGlobalVarValue() + "?q=mobile_api2";

                // Context, cookies and params must be set before execute, which starts the
                // request.
                task_obj.setContext(ServicesDetails.this);
                task_obj.setCookies(my_cooks);
                task_obj.setParams(myParams);
                task_obj.execute(my_url);

            }
        });

    }
    private void load_available() {
        action_id = 2;
        JSONObject json_obj = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {
            json_obj.put("id", curID);
            jsonArray.put(json_obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpClientAsyncTask task_obj = new HttpClientAsyncTask();
        task_obj.delegate = new AsyncResponse() {  //for response
            @Override
            public void processFinish(String output) {
                action_id = 2;
                ServicesDetails.this.processFinish(output);
            }
        };

        ContentValues myParams = new ContentValues();
        // "available_date2" asks for the bookable dates. Only the service id is sent.
        myParams.put("widget", "available_date2");
        myParams.put("data", jsonArray.toString());

        MyGlobal vg = (MyGlobal) getApplicationContext();
        ContentValues my_cooks = vg.getCookies();
        String my_url = vg.getGlobalVarValue() + "?q=mobile_api2";

        task_obj.setContext(ServicesDetails.this);
        task_obj.setCookies(my_cooks);
        task_obj.setParams(myParams);
        task_obj.execute(my_url);


    }

    private void setDateTimeField() {

        editText5.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus gained before the dates reply has arrived is ignored. Because no new focus
                // change happens while the field keeps focus, the user must move away and come
                // back to open the picker.
                if(b && start_calander)
                {
                    try {
                        Calendar now = Calendar.getInstance();
                        // The picker opens on today's year, month and day, all taken from the
                        // device clock.
                        DatePickerDialog dpd = DatePickerDialog.newInstance(
                                ServicesDetails.this,
                                now.get(Calendar.YEAR),
                                now.get(Calendar.MONTH),
                                now.get(Calendar.DAY_OF_MONTH));
                        dpd.setVersion(DatePickerDialog.Version.VERSION_1);
                        // These days are the only ones the picker lets the user select.
                        dpd.setSelectableDays(selectableDays.toArray(new Calendar[selectableDays.size()]));
                        dpd.show(ServicesDetails.this.getFragmentManager(), "Datepickerdialog");
                    }
                    catch (Exception ex) {}
                }
            }
        });

         editText6.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    Calendar mcurrentTime = Calendar.getInstance();
                    int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    int minute = mcurrentTime.get(Calendar.MINUTE);
                    // The picker starts at the current hour and minute. Its last argument, false,
                    // selects the 12-hour display.
                    TimePickerDialog mTimePicker = new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener(){
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                            // Writes the 24-hour value padded to two digits whatever the display
                            // mode. For example, hour 9 and minute 5 become "09:05", and hour 21
                            // and minute 30 become "21:30".
                            editText6.setText( String.format(Locale.US, "%02d", hourOfDay) + ":" + String.format(Locale.US, "%02d", minute));
                        }
                    }, hour, minute, false);
                    mTimePicker.show();
                }
            }
        });
        // The time field has focus from onCreate, so a tap on it gains no focus: a click then opens
        // the picker.
        editText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the same focus listener directly with hasFocus true, so the time picker
                // opens.
                v.getOnFocusChangeListener().onFocusChange(v, true);
            }
        });

    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // getInstance keeps the current time of day, but only the date part is formatted.
        // monthOfYear is zero-based as in Calendar, so 0 is written as "01".
        Calendar newDate = Calendar.getInstance();
        newDate.set(year, monthOfYear, dayOfMonth);
        editText5.setText(dateFormatter.format(newDate.getTime()));
    }


    @Override
    public void processFinish(String output) {
        // Starts as a failure carrying the network error text. A reply that is not JSON, or that
        // has no "data", therefore ends in the error dialog.
        Boolean status_state = false;
        String messag = getString(R.string.error_network);
        if(action_id == 1)
        {
            try {
                JSONObject myObject = new JSONObject(output);
                JSONArray json_grades = myObject.optJSONArray("data");
                // Only the first element of "data" is read for a booking. Its "status" and
                // "message" keys decide the outcome.
                if(json_grades != null && json_grades.length() > 0)
                {
                    JSONObject myData = json_grades.getJSONObject(0);

                    JSONArray jsonArr = myData.names();
                    for(int i = 0 ; i < jsonArr.length() ; i++)
                    {
                        String key = jsonArr.getString(i);// getting the property name
                        String value = myData.optString(key);
                        //getting values with property names
                        if(key.equals("status")) {
                            // Success requires the text "true". optString also turns a JSON
                            // boolean true into "true".
                            if(value.equals("true"))
                                status_state = true;
                        }
                        else if(key.equals("message")) {
                            messag = value;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Handling messages ....
            if(!status_state) {
                final String message = messag;
                AlertDialog builder1 = new AlertDialog.Builder(ServicesDetails.this)
                        .setTitle(messag)
                        .setMessage("Continue?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(ServicesDetails.this, message,  Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
            else {
                // On success the server's message is shown and the screen closes.
                Toast.makeText(this, messag,  Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        else if(action_id == 2)
        {
            try {
                JSONObject myObject = new JSONObject(output);
                JSONArray json_grades = myObject.optJSONArray("data");
                // Every element may carry a "date". A date that fails to parse ends the loop,
                // but the days already added stay in selectableDays.
                if(json_grades != null && json_grades.length() > 0) {
                    for (int i = 0; i < json_grades.length(); i++) {
                        JSONObject myData = json_grades.getJSONObject(i);

                        JSONArray jsonArr = myData.names();
                        for (int j = 0; j < jsonArr.length(); j++) {
                            String key = jsonArr.getString(j);// getting the property name
                            String value = myData.optString(key);
                            //getting values with property names
                            if (key.equals("status")) {
                                if (value.equals("true"))
                                    status_state = true;
                            } else if (key.equals("date")) {
                                // Server dates are read as month, day and four-digit year
                                // separated by slashes. The Calendar keeps the current time of
                                // day.
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                                Date date = sdf.parse(value);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                selectableDays.add(cal);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Set even after a parse failure, so the picker then opens with only the days added
            // before the error.
            start_calander = true;
        }

    }
}
