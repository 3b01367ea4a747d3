/*
 * Shows one detail screen from values passed in the starting intent's extras: a title, four
 * description texts, a main image, and a second information image with its caption. All work
 * happens in onCreate, which copies the extras into fields, binds them to the views and starts
 * both image loads through loaders from ImageAdapter. Nothing is fetched or changed after that.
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

public class SafetyDetails extends AppCompatActivity {

    String curID = "";
    String Title = "";
    String Description1 = "";
    String Description2 = "";
    String Description3 = "";
    String Description4 = "";

    String myUrl = "";
    String status="0";

    ImageLoader imageLoader;
    private NetworkImageView VollyImageView;
    ImageLoader imageLoader1;
    private NetworkImageView VollyImageView1;
    private TextView myTextView, myTextView1, myTextView2, myTextView3, myTextView4, infoTextView;
    public ContentValues mydesc;
    String image_info="";
    String information="";
    String display_status = "";
    Boolean newId = true;

    public int action_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_details);


        // The extras must exist and "para" must be set, since both are dereferenced without a null
        // check. A missing text key only leaves its view blank.
        Bundle params = getIntent().getExtras();
        String para = params.getString("para");
        Title = params.getString("title");
        Description1 = params.getString("description1");
        Description2 = params.getString("description2");
        Description3 = params.getString("description3");
        Description4 = params.getString("description4");
        myUrl = params.getString("url");
        image_info = params.getString("information_picture");
        information = params.getString("information");
        display_status = params.getString("display_option");
        mydesc = new ContentValues();


        // newId is true only when para is exactly "0"; any other id, even "00", gives false.
        curID = para;
        if (curID.equals("0")) {
            newId = true;
        } else {
            newId = false;
        }

        ImageView img_back = (ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        myTextView = (TextView) findViewById(R.id.myTextView);
        infoTextView = (TextView) findViewById(R.id.myTextView2);
        myTextView1 = (TextView) findViewById(R.id.textView1);
        myTextView2 = (TextView) findViewById(R.id.textView2);
        myTextView3 = (TextView) findViewById(R.id.textView3);
        myTextView4 = (TextView) findViewById(R.id.textView4);
        VollyImageView = (NetworkImageView) findViewById(R.id.VolleyImageView);
        VollyImageView1 = (NetworkImageView) findViewById(R.id.VolleyImageView1);

        myTextView.setText(Title);
        // Descriptions one and three are placed crosswise: textView1 shows description3 and
        // textView3 shows description1, while two and four match their numbers.
        myTextView1.setText(Description3);
        myTextView2.setText(Description2);
        myTextView3.setText(Description1);
        myTextView4.setText(Description4);

        imageLoader = ImageAdapter.getInstance(getBaseContext()).getImageLoader();

        // loading3 shows while the image loads, and ic_dialog_alert shows if the request fails.
        imageLoader.get(myUrl, ImageLoader.getImageListener(VollyImageView, R.drawable.loading3, android.R.drawable.ic_dialog_alert));

        VollyImageView.setImageUrl(myUrl, imageLoader);

        // Obtained the same way as the first loader, from ImageAdapter.getInstance with the same
        // base context.
        imageLoader1 = ImageAdapter.getInstance(getBaseContext()).getImageLoader();

        imageLoader1.get(image_info, ImageLoader.getImageListener(VollyImageView1, R.drawable.loading3, android.R.drawable.ic_dialog_alert));
        // The caption comes from the information extra and is set whether or not the info image
        // loads.
        infoTextView.setText(information);

        VollyImageView1.setImageUrl(image_info, imageLoader1);
    }
}
