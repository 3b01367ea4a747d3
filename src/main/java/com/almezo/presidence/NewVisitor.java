/*
 * Shows the new-visitor screen from its layout; MyVisitors opens it and finishes itself.
 */
package com.almezo.presidence;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NewVisitor extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_visitor);
    }
}
