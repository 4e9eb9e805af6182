/*
 * Gives its subclasses a toolbar with a text title and an up arrow. Subclasses call initToolbar
 * after setContentView, because it looks up Toolbar_Top and toolbar_title in the current layout.
 */
package com.elsatec.bikekey.activity;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.elsatec.bikekey.R;

/**
 * A screen under the Toolbar_Top toolbar, whose up arrow finishes it.
 */
public class ToolbarActivity extends AppCompatActivity {

    void initToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // Hides the action bar's own title so only the toolbar_title text shows.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the screen, and the item is still passed to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
