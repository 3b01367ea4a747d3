/*
 * Collects registration details from a form, sends them as an "add_user" request through
 * HttpClientAsyncTask, and reports the outcome when the task calls back into processFinish. The
 * form values and the owner_tenant flag are packed into one JSON object inside a one-element
 * array. The residence-type spinner keeps that flag current. The array is posted with the workflow
 * id and the cookies held by MyGlobal. processFinish reads the first row of the response's data
 * array for a status and a message, then either finishes the activity or shows a dialog, leaving
 * the form open for another attempt.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements AsyncResponse {

    private EditText fullname, contact_number, email, user_name, password1, password2,lot_number;
    /**
     * 1 for Owner and 0 for Tenant; it starts at 0 and is sent in string form, for example "1".
     */
    int owner_tenant = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        fullname = (EditText) findViewById(R.id.fullname);
        contact_number = (EditText) findViewById(R.id.contact_number);
        email = (EditText) findViewById(R.id.email);
        user_name = (EditText) findViewById(R.id.user_name);
        password1 = (EditText) findViewById(R.id.password1);
        password2 = (EditText) findViewById(R.id.password2);
        lot_number = (EditText) findViewById(R.id.lot_number);

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button regButton = (Button) findViewById(R.id.register_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonobj = new JSONObject();
                JSONArray array = new JSONArray();

                try {
                    jsonobj.put("email", email.getText().toString());
                    jsonobj.put("fullname", fullname.getText().toString());
                    jsonobj.put("contact_number", contact_number.getText().toString());
                    jsonobj.put("user_name", user_name.getText().toString());
                    jsonobj.put("password1", password1.getText().toString());
                    jsonobj.put("password2", password2.getText().toString());
                    jsonobj.put("lot_number", lot_number.getText().toString());
                    jsonobj.put("owner_tenant", String.valueOf(owner_tenant));

                    // The server receives an array holding one object. If a put throws, the
                    // exception is printed and the request is still sent with an array that may be
                    // empty.
                    array.put(jsonobj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A new task is created per click because an AsyncTask instance can run only once;
                // repeated taps each send their own request.
                HttpClientAsyncTask mytask = new HttpClientAsyncTask();
                // Lets the task hand its response text back to processFinish on this activity.
                mytask.delegate = RegisterActivity.this;

                ContentValues params = new ContentValues();
                // Requires the application class to be MyGlobal, otherwise the cast throws.
                MyGlobal globalVar = ((MyGlobal) getApplicationContext());
                String workflowId = globalVar.getWorkflowId();

                params.put("id_workflow_account", workflowId);
                params.put("widget", "add_user");
                params.put("data", array.toString());

                ContentValues cookies = globalVar.getCookies();
                String myUrl = globalVar.getGlobalVarValue() + "?q=mobile_api2";

                // All settings are applied before execute, which starts the request.
                mytask.setContext(RegisterActivity.this);
                mytask.setCookies(cookies);
                mytask.setParams(params);
                mytask.execute(myUrl);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.residence_type);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {

                // Only the exact labels "Tenant" and "Owner" change the flag; any other label
                // keeps the previous value.
                String spinnervalue = parent.getItemAtPosition(position).toString();

                if (spinnervalue.equals("Tenant")) {
                    owner_tenant = 0;
                } else if (spinnervalue.equals("Owner")) {
                    owner_tenant = 1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void processFinish(String output) {

        // The defaults mean failure with the network error text. They stand whenever the response
        // is not JSON, lacks a non-empty data array, or its first row has no status or message
        // key.
        Boolean status = false;
        String errorMsg = getString(R.string.error_network);

        try {
            JSONObject mainObject = new JSONObject(output);
            JSONArray optJsonArray = mainObject.optJSONArray("data");

            if(optJsonArray != null && optJsonArray.length()>0){

                if (optJsonArray.length() > 0) {
                    int pos = 0;
                    // Only the first row is read; later rows are ignored.
                    JSONObject row = optJsonArray.getJSONObject(pos);
                    JSONArray jsonArray = row.names();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getString(i);
                        // optString turns a JSON boolean true into "true", so both true and "true"
                        // count as success; any other value, such as "false" or "1", leaves status
                        // false.
                        String value = row.optString(key);

                        if (key.equals("status")) {
                            if (value.equals("true")) {
                                status = true;
                            }
                        } else if (key.equals("message")) {
                            errorMsg = value;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, {"data":[{"status":"false","message":"User exists"}]} lands here with that
        // message as the dialog title. The activity stays open so the form can be edited and sent
        // again, and "Yes" only repeats the message in a toast.
        if (!status) {

            final String dialogMessage = errorMsg;
            new AlertDialog.Builder(this)
                    .setTitle(errorMsg)
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(RegisterActivity.this, dialogMessage, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        } else {
            // On success, the server's message is shown (or the network error text if none came
            // back) before the activity closes.
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();

            finish();

        }
    }
}
