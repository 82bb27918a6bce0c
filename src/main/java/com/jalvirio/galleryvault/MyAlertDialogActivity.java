/*
 * Acts as a transparent relay for an alert. It logs the optional "title", "message" and "icon_url"
 * extras and, when a non-empty "app_url" extra is present, hands that URL to openAppUrl; otherwise
 * it finishes at once. openAppUrl sends Play Store links by their "id" query parameter, opens
 * other links with ACTION_VIEW, and then finishes.
 */
package com.jalvirio.galleryvault;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;

import privatepic.galleryvaultapp.safegallery.R;

public class MyAlertDialogActivity extends LocalBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alert_dialog);

        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        String app_url = "";
        if (getIntent() != null && getIntent().hasExtra("title")) {
            Logger.logDebug("MyAlertDialogActivity", "title: " + getIntent().getStringExtra("title"));
        }
        if (getIntent() != null && getIntent().hasExtra("message")) {
            Logger.logDebug("MyAlertDialogActivity", "message: " + getIntent().getStringExtra("message"));
        }
        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            app_url = getIntent().getStringExtra("app_url");
            Logger.logDebug("MyAlertDialogActivity", "app_url: " + app_url);
        }
        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            Logger.logDebug("MyAlertDialogActivity", "icon_url: " + getIntent().getStringExtra("icon_url"));
        }

        // The null check covers getStringExtra returning null for a key that is present.
        if (app_url != null && app_url.length() != 0) {
            openAppUrl(app_url);
        } else {
            finish();
        }
    }

    /**
     * For a Play Store link, "id" selects the package. A link ending in "details?id=x.y" opens the
     * store page when x.y is not installed and launches x.y when it is. A Play Store link without
     * an id opens as a plain view intent.
     */
    public void openAppUrl(String app_url) {
        try {
            if (app_url.contains("play.google.com")) {
                String app_id = Uri.parse(app_url).getQueryParameter("id");
                try {
                    if (app_id == null || app_id.length() == 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                        startActivityForResult(intent, 108);
                    } else if (!AppUtils.isPackageInstalled(getActivityContext(), app_id)) {
                        StoragePaths.openStorePage(getActivityContext(), app_id);
                    } else {
                        StoragePaths.launchApp(getActivityContext(), app_id);
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_url));
                    startActivityForResult(intent, 108);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            // Reached even after an inner exception has been logged, so the activity closes
            // whether or not a launch succeeded.
            finish();
        } catch (Exception e) {
            Logger.logException(e);
            finish();
        }
    }
}
