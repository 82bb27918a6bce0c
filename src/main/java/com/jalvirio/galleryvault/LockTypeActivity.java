/*
 * Lets the user pick a PIN or a pattern lock: each row starts the matching set screen for a result
 * with its set flag false, and an OK result from either screen is passed on to this screen's
 * caller before it finishes.
 */
package com.jalvirio.galleryvault;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Chooses the lock type: PIN or pattern. The choice opens the set screen for the new lock, which
 * stores valid_locktype itself, and this screen finishes with that screen's result.
 */
public class LockTypeActivity extends LocalBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_type);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        ((TextView) findViewById(R.id.txt_title_folder)).setText(getString(R.string.title_lock_type));

        findViewById(R.id.lay_lock_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivityContext(), SetPinActivity.class);
                intent.putExtra("is_set_pin", false);
                // Request codes 321 and 322 are not told apart in onActivityResult, so an OK from
                // either set screen ends this one the same way.
                startActivityForResult(intent, 321);
            }
        });
        findViewById(R.id.lay_lock_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivityContext(), SetPatternActivity.class);
                intent.putExtra("is_set_pattern", false);
                startActivityForResult(intent, 322);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled set screen returns here without finishing, so the user can pick again; only
        // RESULT_OK is passed back.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
