/*
 * Lets the user change their password and upload a profile picture. The browse button opens a
 * system image chooser, and onActivityResult stores the picked image in the shared bitmap field
 * and shows it in the preview. Both submit buttons send a form through HttpClientAsyncTask to the
 * base URL from MyGlobal, with its session cookies and this activity as delegate, so every reply
 * reaches processFinish. processFinish closes the screen when the server reports success and
 * otherwise shows an alert.
 */
package com.almezo.presidence;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityProfile extends AppCompatActivity implements AsyncResponse {
    private Toolbar mToolbar;

    private FragmentDrawer drawerFragment;
    //create bitmap variable to hold our image
    private Bitmap bitmap;
    private ImageView fb_browse_button;
    //constant to compare
    //the activity result code
    private int PICK_IMAGE_REQUEST = 1;

    //ImageView to set image selected from phone storage
    private ImageView imageView;
    private Uri filePath;
    //Views
    View view;
    private TextView fb_submit_button, fb_submit_button2;

    private EditText editText1;
    private TextView editText4;
    /**
     * Used only by uploadImage as the POST target.
     */
    private static final String UPLOAD_URL = "";
    /**
     * Form field name that uploadImage sends the Base64 image under.
     */
    public static final String UPLOAD_KEY = "image";
    public static final String TAG = "MY MESSAGE";


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView backbtn = (ImageView) findViewById(R.id.img_back);
        backbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }

        });

        //initialize views
        imageView = (ImageView) findViewById(R.id.imageView2);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText4 = (TextView) findViewById(R.id.editText4);

        //set the onclicklistener to imageview
        fb_browse_button = (ImageView) findViewById(R.id.fb_browse_button);
        fb_browse_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
        fb_submit_button = (TextView) findViewById(R.id.fb_submit_button);
        fb_submit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a one-element array, so typing abc sends data as [{"pwd":"abc"}].
                JSONArray Data = new JSONArray();

                try {
                    JSONObject Index = new JSONObject();
                    Index.put("pwd", editText1.getText().toString());
                    Data.put(Index);

                } catch (Exception e) {
                    // If building the object fails, the request still goes out with the array as
                    // it stands.
                    e.printStackTrace();
                }

                HttpClientAsyncTask task = new HttpClientAsyncTask();
                // The delegate makes the task hand its reply to processFinish on this activity.
                task.delegate = MainActivityProfile.this;
                ContentValues params = new ContentValues();
                params.put("widget", "update_profile");
                params.put("data", Data.toString());
                // Base URL and cookies come from the application object, so the request carries
                // the logged-in session, and the endpoint is that URL plus ?q=mobile_api2.
                MyGlobal g = ((MyGlobal) getApplicationContext());
                ContentValues cookies = g.getCookies();
                String url = g.getGlobalVarValue();
                task.setContext(MainActivityProfile.this);
                task.setCookies(cookies);
                task.setParams(params);
                task.execute(url + "?q=mobile_api2");
            }
        });
        fb_submit_button2 = (TextView) findViewById(R.id.fb_submit_button2);
        fb_submit_button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No picture picked, or it could not be read: shown as a refused upload.
                if (bitmap == null) {
                    processFinish("");
                    return;
                }

                // The photo request sends an empty array, "[]", as data, and the widget value
                // selects the server action.
                JSONArray Data = new JSONArray();

                HttpClientAsyncTask task = new HttpClientAsyncTask();
                task.delegate = MainActivityProfile.this;
                ContentValues params = new ContentValues();
                params.put("widget", "update_photo");
                // The JPEG and Base64 encoding run here on the UI thread, before the task starts.
                params.put("image", getStringImage(bitmap));
                params.put("data", Data.toString());
                MyGlobal g = ((MyGlobal) getApplicationContext());
                ContentValues cookies = g.getCookies();
                String url = g.getGlobalVarValue();
                task.setContext(MainActivityProfile.this);
                task.setCookies(cookies);
                task.setParams(params);
                task.execute(url + "?q=mobile_api2");
            }
        });
    }


    /*
     * This is the method responsible for image selection
     * from the phone storage
     * */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Wraps an ACTION_GET_CONTENT intent for any image type in a chooser, and the pick comes
        // back to onActivityResult under PICK_IMAGE_REQUEST.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    //this method will be called when the image is selected from storage
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass, so a cancelled pick or a result without a URI leaves both the
        // bitmap and the preview unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            //getting the image Uri
            filePath = data.getData();
            try {
                //getting bitmap object from uri
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);

                //setting bitmap object to image view
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                // If decoding fails, the previous bitmap, possibly null, is kept, and the photo
                // button then falls to its null check.
                e.printStackTrace();
            }
        }
    }

    /**
     * Compresses to JPEG at quality 40 out of 100, then Base64-encodes; with Base64.DEFAULT the
     * string contains line breaks.
     */
    public String getStringImage(Bitmap bmp) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Runs its own background task that posts the current bitmap as {image: Base64} through
     * RequestHandler and shows the server's reply as a toast.
     */
    private void uploadImage() {
        class UploadImage extends AsyncTask<Bitmap, Void, String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                //Showing the progress dialog
                loading = ProgressDialog.show(MainActivityProfile.this, "Uploading Image", "Please wait...", true, true);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);

                HashMap<String, String> data = new HashMap<>();

                data.put(UPLOAD_KEY, uploadImage);

                String result = rh.sendPostRequest(UPLOAD_URL, data);

                return result;
            }
        }

        UploadImage ui = new UploadImage();
        ui.execute(bitmap);
    }

    @Override
    public void processFinish(String output) {
        // Success needs a "data" array whose first object has a status that optString reads as
        // "true", so both {"data":[{"status":"true"}]} and a JSON boolean true pass, while
        // {"data":[]} or text that fails to parse leaves success false.
        Boolean success = false;

        try {
            JSONObject Response = new JSONObject(output);
            JSONArray Data = Response.optJSONArray("data");

            if (Data != null && Data.length() > 0) {

                JSONObject e = Data.getJSONObject(0);

                // An empty first object gives null names; the loop then throws, and the catch
                // turns that into a failure.
                JSONArray names = e.names();

                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    String value = e.optString(key);

                    if (key.equals("status") && value.equals("true")) {
                        success = true;
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // On failure the screen stays open so the user can submit again; Yes shows a toast and No
        // only closes the dialog.
        if (!success) {
            new AlertDialog.Builder(this)
                    .setTitle("Feedback unavailable to submit.")
                    .setMessage("Continue?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int whichButton) {
                            Toast.makeText(MainActivityProfile.this, "Booking Is not allowed on this date", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null).show();
        } else {
            Toast.makeText(this, "Uploaded To Server", Toast.LENGTH_SHORT).show();
            // On success the screen closes and returns to the one that opened it.
            finish();
        }
    }
}
