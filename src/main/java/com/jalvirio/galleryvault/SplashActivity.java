/*
 * Acts as the app's home screen: it routes the user to photo or video folders, the private vault
 * lock screen and settings, and offers rate, share and feedback actions. Meanwhile it loads remote
 * app data and fills a horizontal more-apps list and ads. onCreate clears stale caches and posts
 * refreshRunnable. That runnable either reuses the cached server response through loadMoreApps or
 * fetches an FCM token and calls updateAppData, whose UpdateResponseHandler stores the response
 * and then calls loadMoreApps. Preference keys such as "last_responce_data",
 * "last_responce_update_date" and "rateus_count" carry state between these callbacks and across
 * launches.
 */
package com.jalvirio.galleryvault;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.MoreAppData;
import com.android.objects.ResponseApp;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import jalvirio.galleryvault.adapter.MoreAppsAdapter;
import jalvirio.galleryvault.adconfig.AdConfigManager;
import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.BusyGuard;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.payload.RequestInfo;
import jalvirio.galleryvault.database.CreativeSolutionDbHelper;
import jalvirio.galleryvault.drawable.ProgressDrawable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * All delayed work runs on the inherited handler, and dialogs go through the inherited
 * permissionHelper. onDestroy removes both posted runnables so neither fires after the activity is
 * gone.
 */
public class SplashActivity extends LocalBaseActivity {

    private String TAG = "SplashActivity";
    private RecyclerView moreAppsList;

    private MoreAppsAdapter moreAppsAdapter;
    private RewardedVideoAd rewardedVideoAd;
    private ImageView videoAdImage;

    /**
     * Built lazily on the first showProgressDialog(true) and reused after that; it stays null
     * until a fetch starts with no cached response.
     */
    private Dialog progressDialog;
    /**
     * Replaced on every updateAppData call, and the previous client's requests are cancelled
     * first, so at most one update request is in flight.
     */
    private AsyncHttpClient apiClient;
    /**
     * These three hold only the latest parsed server response; onDestroy sets them to null.
     */
    private String responseString;
    private Type responseType;
    private ResponseApp responseApp;

    /**
     * Shared by the rate-us dialog and the rewarded-video dialog (showVideoAdDialog assigns it
     * too), so dismissRateDialog closes whichever one is open.
     */
    private AlertDialog rateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // clearExpiredData runs before any view setup, so a stale database and image cache are
        // wiped before the more-apps list can load from them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        clearExpiredData();

        TextView img_gallery_photos = (TextView) findViewById(R.id.img_gallery_photos);
        img_gallery_photos.setOnClickListener(photosClickListener);

        TextView img_gallery_videos = (TextView) findViewById(R.id.img_gallery_videos);
        img_gallery_videos.setOnClickListener(videosClickListener);

        TextView img_gallery_private = (TextView) findViewById(R.id.img_gallery_private);
        img_gallery_private.setOnClickListener(privateClickListener);

        TextView img_rate = (TextView) findViewById(R.id.img_rate);
        img_rate.setOnClickListener(rateClickListener);

        TextView img_share = (TextView) findViewById(R.id.img_share);
        img_share.setOnClickListener(shareClickListener);

        TextView img_feedback = (TextView) findViewById(R.id.img_feedback);
        img_feedback.setOnClickListener(feedbackClickListener);

        TextView img_settings = (TextView) findViewById(R.id.img_settings);
        img_settings.setOnClickListener(settingsClickListener);

        videoAdImage = (ImageView) findViewById(R.id.img_video_ads);
        videoAdImage.setOnClickListener(videoAdClickListener);

        moreAppsList = (RecyclerView) findViewById(R.id.list_more_apps);
        // Horizontal, non-reversed layout: the more-apps entries scroll sideways in one row.
        moreAppsList.setLayoutManager(new LinearLayoutManager(getActivityContext(), LinearLayoutManager.HORIZONTAL, false));

        moreAppsAdapter = new MoreAppsAdapter(getActivityContext());
        moreAppsList.setAdapter(moreAppsAdapter);

        moreAppsAdapter.setOnMoreAppClickListener(new MoreAppsAdapter.OnAppClickListener() {
            @Override
            public void onMoreAppClick(int position, View view) {
                // The adapter stores each row's MoreAppData as the clicked view's tag. A row
                // without a tag is ignored.
                MoreAppData appData = (MoreAppData) view.getTag();
                if (appData != null) {
                    if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                        permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
                    } else {
                        try {
                            // An app that is not installed opens its store page; an installed one
                            // is launched directly. Either call can throw, for example when no
                            // activity can handle it, and the catch only logs the failure.
                            if(!AppUtils.isPackageInstalled(getActivityContext(), appData.package_name))
                            {
                                StoragePaths.openStorePage(getActivityContext(), appData.package_name);
                            }else {
                                StoragePaths.launchApp(getActivityContext(), appData.package_name);
                            }
                        } catch (Exception exception) {
                            Logger.logException(exception);
                        }
                    }
                }
            }
        });

        // Removing before posting keeps only one pending refresh. The 500 ms delay lets the layout
        // show before the network and config work starts.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 500);
    }

    View.OnClickListener photosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPhotos();
        }
    };

    View.OnClickListener videosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openVideos();
        }
    };

    View.OnClickListener privateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPrivateVault();
        }
    };

    View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rateApp();
        }
    };

    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendFeedback();
        }
    };

    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareApp();
        }
    };

    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 4 is handled like the dashboard's 9824 in onActivityResult, so
            // returning from settings also advances the rate-us counter and may load a rewarded
            // ad.
            Intent i = new Intent(getActivityContext(), SettingActivity.class);
            startActivityWithAd(getActivityContext(), i, 4);
        }
    };

    View.OnClickListener videoAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showVideoAdDialog();
        }
    };

    /**
     * Without storage permission it only requests it with codeSearch. onRequestPermissionsResult
     * maps that code back here, so the screen opens once the permission is granted.
     */
    public void openPhotos() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeSearch);
        } else {
            try {
                Intent intent = new Intent(getActivityContext(), FolderListActivity.class);
                intent.putExtra("is_photos", true);
                startActivityWithAd(getActivityContext(), intent, AppConstants.codeCamera);
            } catch (Exception exception) {
                Logger.logException(exception);
            }
        }
    }

    /**
     * Same pattern as openPhotos, but with the codeUpload permission code and is_photos=false, so
     * FolderListActivity lists videos.
     */
    public void openVideos() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeUpload);
        } else {
            try {
                Intent intent = new Intent(getActivityContext(), FolderListActivity.class);
                intent.putExtra("is_photos", false);
                startActivityWithAd(getActivityContext(), intent, AppConstants.codeShare);
            } catch (Exception exception) {
                Logger.logException(exception);
            }
        }
    }

    /**
     * Opens the lock screen in front of the vault. A stored locktype of 1 selects the pattern
     * screen (request 322); any other value, including the default 0, selects the PIN screen
     * (request 321). A RESULT_OK from either opens the dashboard.
     */
    public void openPrivateVault() {
        if (!hasStoragePermission()) {
            requestStoragePermission(AppConstants.codeDownload);
        } else {
            try {
                int locktype = AppUtils.getInt(getActivityContext(), "valid_locktype", 0);
                if (locktype == 1) {
                    Intent i = new Intent(getActivityContext(), SetPatternActivity.class);
                    i.putExtra("is_set_pattern", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithAd(getActivityContext(), i, 322);
                } else {
                    Intent intent = new Intent(getActivityContext(), SetPinActivity.class);
                    intent.putExtra("is_set_pin", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityWithAd(getActivityContext(), intent, 321);
                }
            } catch (Exception exception) {
                Logger.logException(exception);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission state is checked again instead of reading grantResults. A denial leaves
        // the user on this screen with no message.
        if (requestCode == AppConstants.codeDownload) {
            if (hasStoragePermission()) {
                openPrivateVault();
            }
        } else if (requestCode == AppConstants.codeUpload) {
            if (hasStoragePermission()) {
                openVideos();
            }
        } else if (requestCode == AppConstants.codeSearch) {
            if (hasStoragePermission()) {
                openPhotos();
            }
        }
    }

    /**
     * The last clear date is stored as dd-MM-yyyy and both dates are converted to yyyy-MM-dd
     * before daysBetween. For example, with the default threshold of 2, a gap of 3 days clears the
     * data and a gap of 2 does not. The "01-01-2016" default makes the first run always count as
     * expired.
     */
    public void clearExpiredData() {
        String last_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_update = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        int day_different = AppUtils.daysBetween(AppUtils.reformatDate(last_update, "dd-MM-yyyy", "yyyy-MM-dd"), AppUtils.reformatDate(current_update, "dd-MM-yyyy", "yyyy-MM-dd"));

        Logger.logDebug(TAG, "last_update:" + last_update);
        Logger.logDebug(TAG, "current_update:" + current_update);
        Logger.logDebug(TAG, "day_different:" + day_different);

        if (day_different > AppUtils.getInt(getActivityContext(), "clear_data_count", 2)) {
            try {
                CreativeSolutionDbHelper dbHelper = new CreativeSolutionDbHelper(getActivityContext());
                // Database tables are cleared on the calling thread. Glide's disk cache must be
                // cleared off the main thread, so that part runs on a new thread.
                dbHelper.clearAllTables();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.get(getActivityContext()).clearDiskCache();
                        // The date is saved only after the disk cache clear returns. If that
                        // thread fails, the next launch tries the clear again.
                        AppUtils.putString(getApplicationContext(), "last_user_update", AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
                    }
                }).start();

            } catch (Exception exception) {
                Logger.logException(exception);
            }
        }
    }

    /**
     * A "rateus_count" of -1 is a permanent opt-out and stops everything. An absent key (read as
     * -99) is not incremented, so rateUsRunnable sees -99 and prompts on the first return.
     * Otherwise the count goes up by one and the check runs 1 s later.
     */
    public void updateRateUsCount() {
        try {
            if (AppUtils.getInt(getActivityContext(), "rateus_count", -99) == -1) {
                return;
            }

            if (AppUtils.getInt(getActivityContext(), "rateus_count", -99) != -99) {
                int count = AppUtils.getInt(getActivityContext(), "rateus_count", 0);
                AppUtils.putInt(getActivityContext(), "rateus_count", count + 1);
            }

            handler.removeCallbacks(rateUsRunnable);
            handler.postDelayed(rateUsRunnable, 1000);
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    /**
     * Prompts when the key is absent or has reached 3. Because showRateUsDialog resets the count
     * to 0, the next prompt comes after three more returns: 0→1→2→3.
     */
    Runnable rateUsRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppUtils.getInt(getActivityContext(), "rateus_count", -99) == -1) {
                return;
            }

            if (AppUtils.getInt(getActivityContext(), "rateus_count", -99) == -99) {
                showRateUsDialog();
            } else if (AppUtils.getInt(getActivityContext(), "rateus_count", -99) >= 3) {
                showRateUsDialog();
            }
        }
    };

    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first drops a duplicate post made while this run was waiting, so one
            // scheduled refresh does not run twice.
            handler.removeCallbacks(refreshRunnable);
            Logger.logDebug(TAG, "Refreshed token present: " + (AppUtils.getString(getApplicationContext(), AppConstants.fcmTokenKey, "").length() != 0));
            if (AppUtils.isNetworkAvailable(getActivityContext())) {
                // A cached response that is not yet older than "last_update_data_interval"
                // (default 60·60·1000 = 3,600,000 ms) is reused without a network call. For
                // example, 1,800,000 ms elapsed is under the limit, so loadMoreApps runs directly.
                if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() != 0) {
                    String last_update = AppUtils.getString(getActivityContext(), "last_responce_update_date", "0");
                    String current_update = System.currentTimeMillis() + "";
                    long elapsed_millis = AppUtils.longDifference(last_update, current_update);
                    Logger.logDebug(TAG, "last_update:" + last_update);
                    Logger.logDebug(TAG, "current_update:" + current_update);
                    Logger.logDebug(TAG, "hour_different:" + elapsed_millis);
                    // The elapsed_millis > 0 test rejects a stored timestamp later than now, so a
                    // clock set backwards forces a refetch instead of trusting the cache
                    // indefinitely.
                    if (elapsed_millis < AppUtils.getLong(getActivityContext(), "last_update_data_interval", 60l * 60l * 1000l) && elapsed_millis > 0) {
                        loadMoreApps();
                    } else {
                        fetchFcmToken();
                    }
                } else {
                    fetchFcmToken();
                }
            } else {
                // Offline, the cached response is still used if one exists. Only with no cache at
                // all does the user get the connection dialog.
                if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() != 0) {
                    loadMoreApps();
                } else {
                    permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), true);
                }
            }
        }
    };

    /**
     * Resets the counter to 0 before showing, so "remind later", dismiss and cancel all restart
     * the three-return count. The dialog cannot be cancelled by the user.
     */
    public void showRateUsDialog() {
        try {
            dismissRateDialog();
            AppUtils.putInt(getActivityContext(), "rateus_count", 0);

            String title = String.format(getString(R.string.rate_us_title), "" + getString(R.string.app_name));
            String message = String.format(getString(R.string.rate_us_desc), "" + getString(R.string.app_name));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_rate_us, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // -1 is set after the dismiss call, but the dismiss and cancel listeners
                        // below skip their reset when the value is -1, so the opt-out is kept.
                        AppUtils.putInt(getActivityContext(), "rateus_count", -1);
                        StoragePaths.openRatePage(getActivityContext());
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_remind_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        AppUtils.putInt(getActivityContext(), "rateus_count", 0);
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getActivityContext(), "rateus_count", 0);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1) {
                        AppUtils.putInt(getActivityContext(), "rateus_count", 0);
                    }
                }
            });

            rateDialog = builder.create();
            // AlertDialog buttons exist only after show(), so the button colours must be set after
            // this call.
            rateDialog.show();
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.bg_theme_system));
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.txt_light_gray));
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    /**
     * Uses request code 9824, so returning from the dashboard goes through the rate-us and
     * rewarded-ad branch of onActivityResult.
     */
    private void openDashboard() {
        try {
            Intent i = new Intent(getActivityContext(), DashBoardActivity.class);
            startActivityWithAd(getActivityContext(), i, 9824);
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every returning result first hides any progress or permission dialog that may still
            // be open over this screen.
            showProgressDialog(false);
            permissionHelper.dismissDialog();
        } catch (Exception exception) {
            Logger.logException(exception);
        }

        // Only on dashboard (9824) or settings (4) returns, and only when online. A rewarded ad is
        // loaded only if the remote flag is set, the ad unit id is non-empty and no ad is already
        // loaded. When the flag is off or the id is empty, the video button is hidden.
        if (requestCode == 9824 || requestCode == 4) {
            if (AppUtils.isNetworkAvailable(getActivityContext())) {
                updateRateUsCount();

                if (AppUtils.getBoolean(getActivityContext(), "check_google_rewarded_video_ad", false) && AppUtils.getString(getActivityContext(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                    if (!isRewardedVideoLoaded()) {
                        loadRewardedVideoAd();
                    }
                } else {
                    videoAdImage.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == 222) {
            // A result with code 222 restarts the refresh flow after 1 s, so the network and cache
            // check runs again.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 1000);
        } else if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                openDashboard();
            }
        } else if (requestCode == 322) {
            if (resultCode == RESULT_OK) {
                openDashboard();
            }
        }
    }

    /**
     * Passing true creates the dialog once and shows it unless it is already showing. Passing
     * false cancels and hides it, and does nothing if it was never created.
     */
    private void showProgressDialog(boolean status) {
        try {
            if (status) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView txt_message = (TextView) window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.initializing_data));

                        ProgressBar custom_progress = (ProgressBar) window.findViewById(R.id.custom_progress);
                        // ProgressDrawable replaces the default spinner as the indeterminate
                        // drawable; the message is fixed to the initializing text.
                        custom_progress.setIndeterminateDrawable(new ProgressDrawable());
                    }
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    /**
     * Fetches the token asynchronously. A successful fetch with a non-empty token stores it and
     * sets tokenRefreshed.
     */
    private void fetchFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            if (task.getException() != null)
                                task.getException().printStackTrace();
                            Logger.logDebug(TAG, "getInstanceId failed");
                        } else {
                            final String newToken = task.getResult().getToken();
                            if (newToken.length() != 0) {
                                Logger.logDebug(TAG, "FCM TOKEN received");
                                // persist token
                                AppUtils.putString(getApplicationContext(), AppConstants.fcmTokenKey, newToken);
                                tokenRefreshed = true;
                            }
                        }

                        try {
                            // On a first failure the flag is still set to true, and
                            // refreshRunnable is queued again in 2 s. Because the flag is now
                            // true, a second failure will not queue another retry.
                            if (!tokenRefreshed) {
                                Log.e(TAG, "RegID not find.");
                                tokenRefreshed = true;
                                handler.removeCallbacks(refreshRunnable);
                                handler.postDelayed(refreshRunnable, 2000);
                            } else {
                                Log.e(TAG, "RegID try completed.");
                            }
                            // Runs on both success and failure with whatever token is stored. That
                            // may be an earlier token or an empty string.
                            updateAppData(AppUtils.getString(getActivityContext(), AppConstants.fcmTokenKey, ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shared with UpdateResponseHandler: only while this is true does a successful response record
     * "last_responce_update_date".
     */
    boolean tokenRefreshed = false;

    /**
     * Keeps the token used for the request so onSuccess can decide whether to stamp the cache
     * time.
     */
    private class UpdateResponseHandler extends AsyncHttpResponseHandler {
        private String token;

        UpdateResponseHandler(String token) {
            this.token = token;
        }

        @Override
        public void onStart() {
            super.onStart();

            // The blocking progress dialog appears only when there is no cached response (first
            // run). A refresh over existing data runs silently.
            if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() == 0) {
                showProgressDialog(true);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                responseString = new String(responseBody, "UTF-8");
                if (responseString.length() > 0) {
                    Logger.logDebug(TAG, "UpdateAppData response:" + responseString);

                    responseType = new TypeToken<ResponseApp>() {
                    }.getType();

                    // Only a parsed response with statuscode 1 replaces the cache. Any other
                    // status leaves the old cache and does not call loadMoreApps.
                    responseApp = new Gson().fromJson(responseString, responseType);
                    if (responseApp != null && responseApp.statuscode == 1) {
                        // The response is cached either way, but the timestamp is refreshed only
                        // with a refreshed, non-empty token. Without it the old timestamp stays,
                        // so the next refreshRunnable may fetch again.
                        if (tokenRefreshed && token != null && token.length() != 0) {
                            Log.e(TAG, "UpdateAppData try complete isrefreshedToken:true");
                            AppUtils.putString(getApplicationContext(), "last_responce_update_date", System.currentTimeMillis() + "");
                        } else {
                            Log.e(TAG, "UpdateAppData not isrefreshedToken:false");
                        }

                        AppUtils.putString(getActivityContext(), "last_responce_data", responseString);
                        loadMoreApps();
                    }
                } else {
                    // An empty body is treated like a failure: the existing cache, if any, is
                    // shown.
                    if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() != 0) {
                        loadMoreApps();
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Runs after success or failure, so the progress dialog from onStart is always hidden.
            showProgressDialog(false);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.logDebug(TAG, "error:" + error.getMessage());
            showProgressDialog(false);

            // On a network error the cached response, if any, is still shown. Without a cache the
            // list stays empty.
            if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() != 0) {
                loadMoreApps();
            }
        }
    }

    public void updateAppData(String token) {
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            try {
                // The parameters are built before the old client is cancelled, so an exception
                // here leaves any earlier request running.
                RequestParams rp = RequestInfo.buildRequestParams(getActivityContext());
                if (apiClient != null) {
                    // The true argument lets a running request be interrupted, not only queued
                    // ones.
                    apiClient.cancelRequests(getActivityContext(), true);
                }

                apiClient = new AsyncHttpClient();
                AppUtils.configureRequest(getActivityContext(), apiClient, false);

                // The request goes to the address returned by RequestInfo.getCombinedKey; the
                // token only travels into the handler.
                apiClient.post(getActivityContext(), RequestInfo.getCombinedKey(getActivityContext()), rp, new UpdateResponseHandler(token));
            } catch (Exception exception) {
                Logger.logException(exception);
            }
        } else {
            // Offline with a cache does nothing here, because refreshRunnable has already shown
            // the cached data.
            if (AppUtils.getString(getActivityContext(), "last_responce_data", "").length() == 0) {
                permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), true);
            }
        }
    }

    /**
     * Reused across loads: it is cleared and refilled each time instead of being replaced.
     */
    private ArrayList<MoreAppData> moreAppDatas = new ArrayList<>();

    public void loadMoreApps() {
        try {
            // The AdConfigManager save and reset calls run first, before the more-apps list and
            // the update flag are read from AdConfigManager.
            AdConfigManager.saveRemoteConfig(getActivityContext());
            AdConfigManager.resetAdDefaults(getActivityContext());
            AdConfigManager.resetBannerLoadingCount(getActivityContext());
            AdConfigManager.resetInterstitialLoadingCount(getActivityContext());

            moreAppDatas.clear();
            moreAppDatas.addAll(AdConfigManager.getMoreAppsList(getActivityContext()));

            if (moreAppDatas.size() > 0) {
                Logger.logDebug(TAG, "moreAppDatas:" + moreAppDatas.size());
                // Both branches pass the list, so an empty result also clears the adapter instead
                // of leaving old entries on screen.
                moreAppsAdapter.replaceApps(moreAppDatas);
            } else {
                moreAppsAdapter.replaceApps(moreAppDatas);
            }

            // While the update dialog is shown, the pending rate-us and refresh runnables are
            // removed so neither can pop up over it or start another fetch.
            if (AdConfigManager.isUpdateAvailable(getActivityContext())) {
                handler.removeCallbacks(rateUsRunnable);
                handler.removeCallbacks(refreshRunnable);
                permissionHelper.showUpdateDialog(getActivityContext());
            }

            if (AppUtils.isNetworkAvailable(getActivityContext())) {
                // Ads are initialised only when "add_data" is 1, 2, 3 or 4 (default 1) and the
                // stored app id is non-empty. loadNativeAd still runs whenever the device is
                // online.
                if ((AppUtils.getInt(getActivityContext(), "add_data", 1) == 2 ||
                        AppUtils.getInt(getActivityContext(), "add_data", 1) == 3 ||
                        AppUtils.getInt(getActivityContext(), "add_data", 1) == 1 ||
                        AppUtils.getInt(getActivityContext(), "add_data", 1) == 4) &&
                        AppUtils.getString(getActivityContext(), "google_app_id", "ca-app-pub-0000000000000000~0000000000").length() != 0) {
                    MobileAds.initialize(getActivityContext(), AppUtils.getString(getActivityContext(), "google_app_id", "ca-app-pub-0000000000000000~0000000000"));
                }

                loadNativeAd();
            }

            // Same gate as in onActivityResult, but this path always starts a fresh load, even if
            // an ad is already loaded.
            if (AppUtils.getBoolean(getActivityContext(), "check_google_rewarded_video_ad", false) && AppUtils.getString(getActivityContext(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                if (AppUtils.isNetworkAvailable(getActivityContext())) {
                    loadRewardedVideoAd();
                }
            } else {
                videoAdImage.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    /**
     * Dismisses first if showing, then cancels so the cancel listener runs, then drops the
     * reference so a new dialog can be built.
     */
    private void dismissRateDialog() {
        try {
            if (rateDialog != null) {
                if (rateDialog.isShowing()) {
                    rateDialog.dismiss();
                }

                rateDialog.cancel();
                rateDialog = null;
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    public void rateApp() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            } else {
                // Any manual rate tap, even offline-checked and without a confirmed rating, sets
                // -1 so the automatic prompt never appears again.
                AppUtils.putInt(getActivityContext(), "rateus_count", -1);
                StoragePaths.openRatePage(getActivityContext());
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    public void shareApp() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            } else {
                StoragePaths.shareApp(getActivityContext());
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    public void sendFeedback() {
        try {
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showSettingsDialog(getActivityContext(), getString(R.string.title_connection), getString(R.string.msg_connection_not_available), false);
            } else {
                String subject;
                // The composed text is used only as the subject; the intent carries no body extra.
                String body = "Feedback for " + StoragePaths.feedbackTag + " " + getString(R.string.app_name) + " downloaded from ";
                body += "Google Play Store";
                subject = body;
                final Intent gmail = new Intent(Intent.ACTION_SEND);
                gmail.setType("text/plain");
                gmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
                gmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                // Among the apps that handle text/plain sends, the loop keeps the last one whose
                // package ends with ".gm" or whose class name contains "gmail". If none matches,
                // the intent stays implicit and the system picks the handler.
                final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(gmail, 0);
                ResolveInfo best = null;
                for (final ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                        best = info;
                    }
                }
                if (best != null) {
                    gmail.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                }

                // Request code 108 has no branch in onActivityResult, so its return only triggers
                // the shared dialog dismissal there.
                startActivityForResult(gmail, 108);
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    /**
     * Double-press to exit. The first press calls markBusy(3000) and shows a toast. A later press,
     * while BusyGuard.isBusy() still returns true, sends the user to the home screen and finishes
     * this activity.
     */
    @Override
    public void onBackPressed() {
        if (BusyGuard.isBusy()) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            super.onBackPressed();
        } else {
            BusyGuard.markBusy(3000);

            Toast.makeText(getActivityContext(), getString(R.string.msg_exit_application), Toast.LENGTH_SHORT).show();
        }
    }

    public void showVideoAdDialog() {
        try {
            dismissRateDialog();
            // The minutes shown are the accumulated "_temp" interval plus the base interval,
            // truncated. For example, 0 + 1,800,000 ms shows "30".
            long total_interval = AppUtils.getLong(getActivityContext(), "rewarded_video_ad_impressions_interval_temp", 0) + AppUtils.getLong(getActivityContext(), "rewarded_video_ad_impressions_interval", 0);
            final String minutes = "" + (TimeUnit.MILLISECONDS.toMinutes(total_interval));
            String message = String.format(getString(R.string.msg_view_video_desc), "" + minutes);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
            builder.setMessage(Html.fromHtml(message));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.btn_watch_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // If no ad is ready, tapping watch starts a load. The video button stays
                        // hidden until onRewardedVideoAdLoaded shows it again.
                        if (isRewardedVideoLoaded()) {
                            rewardedVideoAd.show();
                        } else {
                            loadRewardedVideoAd();
                        }
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            });
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } catch (Exception exception) {
                        Logger.logException(exception);
                    }
                }
            });

            // Stored in the same field as the rate dialog, so showing this one also replaces any
            // rate dialog that was open.
            rateDialog = builder.create();
            rateDialog.show();
            rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.bg_theme_system));
            rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivityContext(), R.color.txt_light_gray));
        } catch (Exception exception) {
            Logger.logException(exception);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rewarded ad follows the activity lifecycle, and there may be no instance yet, hence
        // the null checks here and in onPause.
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(this);
    }

    @Override
    public void onDestroy() {
        try {
            // Pending runnables and HTTP requests are stopped first, so no callback touches views
            // or dialogs of a destroyed activity.
            handler.removeCallbacks(rateUsRunnable);
            handler.removeCallbacks(refreshRunnable);
            if (apiClient != null) {
                apiClient.cancelRequests(getActivityContext(), true);
            }
            // Open dialogs are closed before super.onDestroy to avoid leaking their windows.
            showProgressDialog(false);
            permissionHelper.dismissDialog();
            dismissRateDialog();
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy(this);
            }
        } catch (Exception exception) {
            Logger.logException(exception);
        }

        // A separate try block, so a failure in the teardown above still lets the references and
        // list views be released.
        try {
            responseString = null;
            responseType = null;
            responseApp = null;

            moreAppDatas.clear();
            moreAppsAdapter.clear();
            moreAppsList.removeAllViewsInLayout();
            moreAppsList.setAdapter(null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.onDestroy();
    }

    public void loadRewardedVideoAd() {
        // The button stays hidden until onRewardedVideoAdLoaded, so the user is not offered an ad
        // that cannot be shown yet.
        videoAdImage.setVisibility(View.GONE);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // Setting a new listener on every call replaces the previous one, so only one set of
        // callbacks updates the button and the counters.
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewarded(RewardItem reward) {
                Logger.logDebug(TAG, " onRewardedVideo! getType: " + reward.getType() + " getAmount: " + reward.getAmount());
                // Each reward adds the base interval to the accumulated "_temp" value. For
                // example, with a base of 600,000 ms the total goes 0 → 600,000 → 1,200,000 across
                // two rewards. The reward time is also saved.
                long total_interval = AppUtils.getLong(getActivityContext(), "rewarded_video_ad_impressions_interval_temp", 0) + AppUtils.getLong(getActivityContext(), "rewarded_video_ad_impressions_interval", 0);
                AppUtils.putLong(getActivityContext(), "rewarded_video_ad_impressions_interval_temp", total_interval);
                AppUtils.putLong(getActivityContext(), "rewarded_video_ad_previous_load_add_timemills", System.currentTimeMillis());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                Logger.logDebug(TAG, "onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                Logger.logDebug(TAG, "onRewardedVideoAdClosed");
                // A closed ad cannot be shown again, so the instance is destroyed and set to null.
                // isRewardedVideoLoaded then returns false and the next watch tap starts a fresh
                // load.
                videoAdImage.setVisibility(View.GONE);
                if (rewardedVideoAd != null) {
                    rewardedVideoAd.destroy(getActivityContext());
                    rewardedVideoAd = null;
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                Logger.logDebug(TAG, "onRewardedVideoAdFailedToLoad");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Logger.logDebug(TAG, "onRewardedVideoAdLoaded");
                videoAdImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                Logger.logDebug(TAG, "onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                Logger.logDebug(TAG, "onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });

        // The load request includes the StoragePaths.TEST_DEVICE_ID test device and the stored ad
        // unit id.
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(AppUtils.getString(getActivityContext(), "google_reward_video_id", "ca-app-pub-0000000000000000/0000000000"), new AdRequest.Builder().addTestDevice(StoragePaths.TEST_DEVICE_ID).build());
        }
    }

    /**
     * Returns false when there is no instance, for example after onRewardedVideoAdClosed set it to
     * null, so callers need no null check of their own.
     */
    public boolean isRewardedVideoLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }
}
