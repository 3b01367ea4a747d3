/*
 * Shows one circular received through intent extras: a title, a description, a person name and up
 * to two images. Each non-empty image URL is fetched through the ImageLoader from ImageAdapter
 * into its NetworkImageView, and the back image closes the activity.
 */
package com.almezo.presidence;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CircularDetails extends AppCompatActivity {
    String curID = "";
    String Title = "";
    String Description = "";
    String myUrl = "",myUrl2 = "";
    String Person = "";
    /**
     * Set from para: true for "0", false for any other id.
     */
    Boolean newId=true;

    private TextView myTextView;
    private TextView myTextView2;
    private TextView ImageNameTextView1;
    private NetworkImageView VollyImageView;
    private NetworkImageView VollyImageView1;
    ImageLoader imageLoader,imageLoader2;
    public ContentValues mydesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circular_details);
        /**
         * Retrieving Details
         */
        String para = getIntent().getExtras().getString("para");
        // The para, url and url2 extras must be present, since equals is called on their values
        // below.
        Title = getIntent().getExtras().getString("title");
        Description = getIntent().getExtras().getString("description");
        myUrl = getIntent().getExtras().getString("url");
        myUrl2 = getIntent().getExtras().getString("url2");
        Person = getIntent().getExtras().getString("person");

        mydesc=new ContentValues();

        curID=para;

        if (curID.equals("0"))
            newId=true;
        else
            newId=false;

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                CircularDetails.this.finish();
            }
        });

        myTextView = (TextView) findViewById(R.id.myTextView);
        myTextView2 = (TextView) findViewById(R.id.myTextView2);
        VollyImageView = (NetworkImageView)findViewById(R.id.VolleyImageView);
        VollyImageView1 = (NetworkImageView)findViewById(R.id.VolleyImageView1);
        ImageNameTextView1 = (TextView) findViewById(R.id.textView1);

        myTextView.setText(Title);
        myTextView2.setText(Description);

        // An empty URL skips loading; otherwise the listener shows loading3 while the request is
        // pending and the system alert icon on error, and setImageUrl then binds the view to the
        // same URL.
        if(!myUrl.equals("")) {

            imageLoader = ImageAdapter.getInstance(getBaseContext())
                    .getImageLoader();
            imageLoader
                    .get(myUrl,
                            ImageLoader.getImageListener(
                                    VollyImageView,
                                    R.drawable.loading3,
                                    android.R.drawable.ic_dialog_alert));

            VollyImageView.setImageUrl(myUrl, imageLoader);
        }

        if(!myUrl2.equals("")) {

            // The second image is loaded the same way, from its own URL into its own view, with a
            // loader taken from ImageAdapter again.
            imageLoader2 = ImageAdapter.getInstance(getBaseContext())
                    .getImageLoader();
            imageLoader2
                    .get(myUrl2,
                            ImageLoader.getImageListener(
                                    VollyImageView1,
                                    R.drawable.loading3,
                                    android.R.drawable.ic_dialog_alert));

            VollyImageView1.setImageUrl(myUrl2, imageLoader2);
        }

        // The person extra is shown whether or not any image loaded.
        ImageNameTextView1.setText(Person);
    }
}
