/*
 * Acts as the launch screen: after a one-second delay, a user with no stored PIN or pattern goes
 * to the matching setup screen and anyone else goes to SplashActivity. The delay runs on the
 * inherited handler through navigateRunnable, which onBackPressed and onDestroy cancel so
 * navigation does not fire after the screen is left. Setup results come back through
 * onActivityResult, where RESULT_OK continues to the splash and any other result closes this
 * screen.
 */
package com.jalvirio.galleryvault;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;

import privatepic.galleryvaultapp.safegallery.R;

public class StartActivity extends LocalBaseActivity {

    public String logTag = SetPinActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Notification channels exist only from API 26 (Android O), so the channel is created only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }

        // Each extra on the launching intent is logged as a key and value pair.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Logger.logDebug(logTag, "Key: " + key + " Value: " + value);
            }
        }
        // Removing any pending copy before posting keeps a single scheduled navigation.
        handler.removeCallbacks(navigateRunnable);
        handler.postDelayed(navigateRunnable, 1000);
    }

    Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            // Also cleared when the runnable runs, so a leftover post cannot start a second
            // navigation.
            handler.removeCallbacks(navigateRunnable);
            try {
                // No password and no pattern set yet
                if (AppUtils.getString(getActivityContext(), "valid_pattern", "").equals("")
                        && AppUtils.getString(getActivityContext(), "valid_password", "").equals("")) {
                    // With nothing stored, valid_locktype picks the setup screen: 1 opens the
                    // pattern screen and any other value the PIN screen, with request codes 322
                    // and 321 matched in onActivityResult.
                    if (AppUtils.getInt(getActivityContext(), "valid_locktype", 0) == 1) {
                        Intent intent = new Intent(getActivityContext(), SetPatternActivity.class);
                        intent.putExtra("is_set_pattern", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 322);
                    } else {
                        Intent intent = new Intent(getActivityContext(), SetPinActivity.class);
                        intent.putExtra("is_set_pin", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 321);
                    }
                } else {
                    openSplash();
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    };

    /**
     * Finishes this screen right after starting the splash, so it does not stay behind the splash.
     */
    private void openSplash() {
        try {
            Intent splashIntent = new Intent(getActivityContext(), SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(splashIntent, 9824);
            finish();

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A setup that ends without RESULT_OK, for example through Back, closes this screen
        // instead of opening the app.
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                openSplash();
            } else {
                finish();
            }
        } else if (requestCode == 322) {
            if (resultCode == RESULT_OK) {
                openSplash();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(navigateRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
