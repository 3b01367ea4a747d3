/*
 * Shows the booking layout and stores each of its image views in a field. No listeners, data or
 * requests are attached, so onCreate is all this screen does.
 */
package com.almezo.presidence;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class MyBooking extends AppCompatActivity {

    /**
     * Image views of the booking form, from background and title through name, unit, date, time,
     * pax and submit; they are only held here.
     */
    private ImageView myb_bg, myb_title, myb_nature_of_events, myb_button_selected, myb_button_2, myb_button_3, myb_button_4, myb_button_5, myb__othersspecify, myb_name, myb_unit_no, myb_date, myb_time, myb_nopax, myb_bg1, myb_submit_button;
    /**
     * Header image views for the menu icon, page title and search icon.
     */
    private ImageView myb_hamburger_icon, myb_page_title, myb_search_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or every lookup returns null.
        setContentView(R.layout.activity_my_booking);
        myb_bg = (ImageView) findViewById(R.id.myb_bg);
        myb_title = (ImageView) findViewById(R.id.myb_title);
        myb_submit_button = (ImageView) findViewById(R.id.myb_submit_button);
        myb_nature_of_events = (ImageView) findViewById(R.id.myb_nature_of_events);

        myb_button_selected = (ImageView) findViewById(R.id.myb_button_selected);
        myb_button_2 = (ImageView) findViewById(R.id.myb_button_2);
        myb_button_3 = (ImageView) findViewById(R.id.myb_button_3);
        myb_button_4 = (ImageView) findViewById(R.id.myb_button_4);
        myb_button_5 = (ImageView) findViewById(R.id.myb_button_5);
        myb__othersspecify = (ImageView) findViewById(R.id.myb__othersspecify);
        myb_name = (ImageView) findViewById(R.id.myb_name);
        myb_unit_no = (ImageView) findViewById(R.id.myb_unit_no);
        myb_date = (ImageView) findViewById(R.id.myb_date);
        myb_time = (ImageView) findViewById(R.id.myb_time);
        myb_nopax = (ImageView) findViewById(R.id.myb_nopax);
        myb_bg1 = (ImageView) findViewById(R.id.myb_bg1);
        myb_hamburger_icon = (ImageView) findViewById(R.id.myb_hamburger_icon);
        myb_page_title = (ImageView) findViewById(R.id.myb_page_title);
        myb_search_icon = (ImageView) findViewById(R.id.myb_search_icon);
    }
}
