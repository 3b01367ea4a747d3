/*
 * Shows the activity_side_menu layout and adds no behaviour of its own.
 */
package com.almezo.presidence;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SideMenu extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_side_menu);
    }
}
