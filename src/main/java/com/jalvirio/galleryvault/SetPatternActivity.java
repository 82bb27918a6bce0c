/*
 * Records an unlock pattern by asking for it twice, or checks an entry against the saved pattern,
 * and stores it in preferences. The PatternView listener rejects patterns of three dots or fewer,
 * keeps the first valid pattern in firstPattern and compares the next one to it. In set-pattern
 * mode with a pattern already saved, onCreate preloads firstPattern, so the first entry must match
 * the saved one. A match saves lock type 1 and the pattern, sets RESULT_OK and finishes; a
 * mismatch clears the view and vibrates while the param_valid_vibrate preference is 0.
 */
package com.jalvirio.galleryvault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.patternview.PatternView;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;

import privatepic.galleryvaultapp.safegallery.R;

public class SetPatternActivity extends LocalBaseActivity {
    private String logTag = SetPatternActivity.class.getSimpleName();
    private PatternView patternView;
    private TextView hintText;
    /**
     * Empty until the first valid pattern; once it is non-empty, the next entry is treated as the
     * confirmation.
     */
    private String firstPattern = "";
    /**
     * Chooses the starting hint and turns on the back-key redirect in onKeyDown.
     */
    private boolean isSetPatternMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);
        // A missing intent, missing extras or missing key all mean set-pattern mode; only
        // is_set_pattern=false turns it off.
        isSetPatternMode = getIntent() == null || (getIntent().getExtras() == null) ||
                (!getIntent().getExtras().containsKey("is_set_pattern")) ||
                (getIntent().getExtras().getBoolean("is_set_pattern", false));

        hintText = (TextView) findViewById(R.id.txt_enter_pattern);
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {

            @Override
            public void onPatternDetected() {
                // Patterns of three dots or fewer are rejected and cleared; a four-dot pattern
                // passes.
                if (patternView.getPattern().size() <= 3) {
                    permissionHelper.showToast(getActivityContext(),
                            getString(R.string.error_please_choose_at_least_4_dots));
                    patternView.clearPattern();
                } else {
                    String pattern = patternView.getPatternString();
                    Logger.logDebug(logTag, "pattern entered");
                    // The first pattern is stored, the second one has to match it.
                    if (TextUtils.isEmpty(firstPattern)) {
                        firstPattern = pattern;
                        patternView.clearPattern();
                        hintText.setText(getString(R.string.lbl_confirm_pattern));
                    } else {
                        if (pattern.equals(firstPattern)) {
                            // Lock type and pattern are written together before the activity
                            // finishes.
                            AppUtils.putInt(getActivityContext(), "valid_locktype", 1);
                            AppUtils.putString(getActivityContext(), "valid_pattern", firstPattern);
                            if (isSetPatternMode) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                setResult(RESULT_OK);
                                finish();
                            }


                        } else {
                            permissionHelper.showToast(getActivityContext(),
                                    getString(R.string.error_pattern_not_matched));

                            patternView.clearPattern();
                            try {
                                // Vibrates for 200 ms only when the preference reads 0, which is
                                // also its default.
                                if (AppUtils.getInt(getActivityContext(), "param_valid_vibrate", 0) == 0) {
                                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    assert vibrator != null;
                                    vibrator.vibrate(200);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });


        if (isSetPatternMode) {
            // Preloading the saved pattern makes the first entry a comparison against it instead
            // of a new pattern to store.
            if (!AppUtils.getString(getActivityContext(), "valid_pattern", "").equals("")) {
                firstPattern = AppUtils.getString(getActivityContext(), "valid_pattern", "");
                hintText.setText(R.string.lbl_enter_pattern);
            } else {
                hintText.setText(R.string.lbl_set_pattern);
            }
        } else {
            hintText.setText(R.string.lbl_change_pattern);
        }

        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            loadNativeAd();
            checkProcessAd();
        }

    }

    // While a pattern is set, key presses send the user to the home screen.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key triggers this, and only in set-pattern mode with a pattern saved; the
        // home intent is sent and the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSetPatternMode &&
                !AppUtils.getString(getActivityContext(), "valid_pattern", "").equals("")) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return super.onKeyDown(keyCode, event);
    }

}
