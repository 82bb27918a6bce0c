/*
 * Fills the about screen: it sets the layout, hides the action bar, then writes the about title
 * and the version name, formatted into the version label, into their text views.
 */
package com.jalvirio.galleryvault;

import android.os.Bundle;
import android.widget.TextView;

import jalvirio.galleryvault.adconfig.AppUtils;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Shows the app's name, its version and a line on what it does.
 */
public class AboutUSActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // The action bar can be absent, so it is checked for null before it is hidden.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        ((TextView) findViewById(R.id.txt_title_folder)).setText(getString(R.string.title_about_us));
        ((TextView) findViewById(R.id.txt_version)).setText(String.format(getString(R.string.lbl_version),
                AppUtils.getAppVersionName(getActivityContext())));
    }
}
