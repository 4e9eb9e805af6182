/*
 * Shows the about layout under the shared toolbar titled "About Us", calling setContentView first
 * because initToolbar looks up views in it.
 */
package com.elsatec.bikekey.activity;

import android.os.Bundle;

import com.elsatec.bikekey.R;

/**
 * About screen: one text about the app.
 */
public class AboutUs extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initToolbar("About Us");
    }
}
