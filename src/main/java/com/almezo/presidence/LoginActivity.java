/*
 * Posts the typed user name and password to the login widget and reads the reply in processFinish.
 * A refused or failed login shows a dialog and leaves the user on this screen. A good reply
 * replaces the local user row, copies the session into MyGlobal and opens MenuActivity. The
 * cookies set here travel as a Cookie header on later HttpClientAsyncTask posts.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the user name and password to the login widget. On success the user row is stored in the
 * local user table, MyGlobal gets the session as BootCompleteReceiver builds it, and the menu opens.
 */
public class LoginActivity extends AppCompatActivity implements AsyncResponse {

    private EditText user_name, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final MyGlobal globalVar = ((MyGlobal) getApplicationContext());
        // Reset from resources on each create, so the login URL and every later request URL are
        // built on this base.
        globalVar.setGlobalVarValue(getString(R.string.base_url));

        user_name = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password1);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form field data carries a one-element array, e.g.
                // [{"user_name":"u","password":"p"}].
                JSONObject jsonobj = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    jsonobj.put("user_name", user_name.getText().toString());
                    jsonobj.put("password", password.getText().toString());
                    array.put(jsonobj);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                HttpClientAsyncTask mytask = new HttpClientAsyncTask();
                mytask.delegate = LoginActivity.this;

                ContentValues params = new ContentValues();
                params.put("widget", "login");
                params.put("data", array.toString());

                // With a context set, the task shows a progress dialog until the reply arrives.
                mytask.setContext(LoginActivity.this);
                mytask.setCookies(globalVar.getCookies());
                mytask.setParams(params);
                mytask.execute(globalVar.getGlobalVarValue() + "?q=mobile_api2");
            }
        });

        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    @Override
    public void processFinish(String output) {

        JSONObject user = null;
        // Kept when the post fails: the task then hands "", new JSONObject("") throws, and the
        // catch leaves user null.
        String errorMsg = getString(R.string.error_network);

        try {
            // Only the first element of the reply's data array is read, and any further elements
            // are ignored.
            JSONArray optJsonArray = new JSONObject(output).optJSONArray("data");
            if (optJsonArray != null && optJsonArray.length() > 0) {
                JSONObject zero = optJsonArray.getJSONObject(0);
                // The server's message replaces the default even when status is not "true", so a
                // refusal shows the server's text.
                errorMsg = zero.optString("message", errorMsg);
                // optString turns a JSON true into "true", so both true and "true" pass; "false",
                // a missing status or anything else is a failure.
                if (zero.optString("status").equals("true")) {
                    user = zero;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (user == null) {
            final String dialogMessage = errorMsg;
            // The title carries the message. Yes only toasts the same message and No just closes
            // the dialog, so in both cases the user stays here.
            new AlertDialog.Builder(this)
                    .setTitle(errorMsg)
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(LoginActivity.this, dialogMessage, Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            return;
        }

        DataHandler dhandle = new DataHandler(this);
        // open must come before the table calls and close after insertData.
        dhandle.open();
        dhandle.dumpBase();
        dhandle.createBase();
        dhandle.setTblName(DataHandler.TABLE_NAME);
        dhandle.clearParams();
        // optString gives "" for a missing key, so every column is written even when the reply
        // leaves one out.
        for (String column : new String[]{"id_workflow_account", "user_name", "lot_number", "user_id", "auth", "md5_auth", "bluetooth_printer"}) {
            dhandle.setParams(column, user.optString(column));
        }
        dhandle.insertData();
        dhandle.close();

        MyGlobal controller = (MyGlobal) getApplicationContext();
        controller.setName(user.optString("user_name"));
        controller.setUserid(user.optString("user_id"));
        controller.setLot(user.optString("lot_number"));
        // The reply's auth becomes user_tmp_auth, md5_auth becomes user_tmp_id and
        // id_workflow_account keeps its name. HttpClientAsyncTask joins them as key=value pairs
        // separated by "; ".
        ContentValues cookies = new ContentValues();
        cookies.put("user_tmp_auth", user.optString("auth"));
        cookies.put("user_tmp_id", user.optString("md5_auth"));
        cookies.put("id_workflow_account", user.optString("id_workflow_account"));
        controller.setCookies(cookies);

        startActivity(new Intent(this, MenuActivity.class));
        // Finishing removes the login screen, so Back from the menu does not return to it.
        finish();
    }
}
