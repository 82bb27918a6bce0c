/*
 * Holds app-wide startup, media-scanner helpers, Firebase event logging and two interstitial ads,
 * one from Google Mobile Ads and one from Audience Network, kept in fields for the life of the
 * process. On startup it installs multidex, initialises Audience Network and stores a user-agent
 * string in settings. preLoadInterstitialAd reads stored settings ("add_data", the two ad ids, a
 * loading count and a percentage) to choose a network, then calls one of the two private preload
 * methods. Their listeners fall back to the other network, or retry the same one, exactly once,
 * guarded by the retry flag. After a shown ad closes, they start the next preload. processDirectAd
 * shows whichever ad is ready, checking Google first, and reports to the stored adCallback either
 * at once, when nothing is ready, or from the close listeners.
 */
package com.jalvirio.galleryvault;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.android.objects.ImageData;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import jalvirio.galleryvault.adconfig.AdConfigManager;
import jalvirio.galleryvault.adconfig.ResultCallback;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.analytics.AnalyticsLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * One instance per process, so the ad fields and the stored callback persist across screens and
 * are shared by every caller of the public ad methods.
 */
public class MyApplication extends MultiDexApplication {
    /**
     * Taken from the runtime class, so any subclass logs under its own simple name.
     */
    private String logTag = getClass().getSimpleName();
    /**
     * The Google interstitial that is loading, loaded or showing; set to null after it closes or
     * fails to load, so the next preload builds a fresh instance.
     */
    private com.google.android.gms.ads.InterstitialAd googleInterstitialAd;
    /**
     * The Audience Network interstitial; destroyed and set to null on dismissal, error or click,
     * which makes the readiness checks elsewhere treat it as absent.
     */
    private InterstitialAd facebookInterstitialAd;
    /**
     * Created lazily by logSelectContent on first use.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Only the latest callback passed to processDirectAd is kept, and a later call replaces it;
     * the dismissal and close listeners invoke whatever is stored here when the ad goes away.
     */
    private ResultCallback adCallback;
    private ArrayList<ImageData> images = new ArrayList<ImageData>();

    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached first; MultiDex.install then has to run here, before
        // onCreate, so classes in secondary dex files load before any other code needs them.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Empties the Audience Network test-device list before the SDK is initialised on the next
        // line.
        AdSettings.clearTestDevices();
        // Must run before preloadFacebookInterstitialAd constructs any InterstitialAd.
        AudienceNetworkAds.initialize(getApplicationContext());

        try {
            // Builds "(versionCode;versionName)", e.g. code 12 and name 1.4 give "(12;1.4)";
            // package info is looked up separately for each part.
            String versionInfo = "(" + getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode + ";"
                    + getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
            // String concatenation turns a missing http.agent property into the text "null"
            // followed by the version suffix.
            String userAgent = System.getProperty("http.agent") + versionInfo;
            // Saved under USER_AGENT in the AppUtils settings for other code to read; on a lookup
            // failure the key is not written at all.
            AppUtils.putString(getApplicationContext(), "USER_AGENT", userAgent);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }

    }

    /**
     * Scans a single file path; passing null MIME types lets the scanner infer the type from the
     * file itself.
     */
    public void scanMediaFile(final File outputFile) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputFile.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Logged whenever the scan completes, even when no uri was produced.
                            Logger.logDebug(logTag, "Gallery Refreshed Successfully");
                            try {
                                if (path != null) {
                                    Logger.logDebug(logTag, "Gallery Refreshed path:" + path);
                                }

                                // A null uri means the scan produced no media store entry, so
                                // there is nothing to delete or rebroadcast.
                                if (uri == null) {
                                    return;
                                }
                                Logger.logDebug(logTag, "Gallery Refreshed uri:" + uri);
                                try {
                                    // Drop the media store entry, then ask the system to rescan
                                    getApplicationContext().getContentResolver().delete(uri, null, null);
                                    // Steps run in order: the entry the scan just created is
                                    // deleted first, then a broadcast is sent. KitKat and later
                                    // use the scan-file action on the same uri; older releases use
                                    // MEDIA_MOUNTED.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        try {
                                            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                            mediaScanIntent.setData(uri);
                                            getApplicationContext().sendBroadcast(mediaScanIntent);
                                        } catch (Exception e) {
                                            // The nested try only guards the stack-trace print;
                                            // the outer catches still log anything thrown by the
                                            // delete.
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception ex) {
                                                Logger.logException(ex);
                                            }
                                        }
                                    } else {
                                        try {
                                            getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", uri));
                                        } catch (Exception e) {
                                            try {
                                                e.printStackTrace();
                                            } catch (Exception ex) {
                                                Logger.logException(ex);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    /**
     * Runs the same scan as scanMediaFile but only logs the result, so the media store entry the
     * scan creates is left in place.
     */
    public void scanMediaFileLogged(final File outputFile) {
        try {
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{outputFile.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Logger.logDebug(logTag, "Gallery Refreshed Successfully");
                            try {
                                if (uri != null) {
                                    Logger.logDebug(logTag, "Gallery Refreshed uri:" + uri);
                                }
                                if (path != null) {
                                    Logger.logDebug(logTag, "Gallery Refreshed path:" + path);
                                }
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                        }
                    });
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    public void refreshExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mediaScanIntent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                getApplicationContext().sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                getApplicationContext().sendBroadcast(new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Presence is decided only by whether getPackageInfo throws; the GET_ACTIVITIES flag changes
     * what is returned, not the outcome.
     */
    private boolean isPlayServicesInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        Logger.logDebug("checkPlayServices", "app_installed:" + app_installed);
        return app_installed;
    }

    /**
     * Sets the user property before the try, so it is stored even when the event fails. It then
     * writes item_id and item_name into the caller's own bundle, which mutates it; a null bundle
     * throws inside the try and is only logged, so no event is sent.
     */
    public void logSelectContent(String type, String name, Bundle params) {
        if (firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        firebaseAnalytics.setUserProperty("ad_action", type);
        try {
            params.putString("item_id", name);

            // item_name records only whether the Play services package is installed, not the name
            // argument.
            if (isPlayServicesInstalled()) {
                params.putString("item_name", "GPS Available");
            } else {
                params.putString("item_name", "GPS Not Available");
            }
            if (firebaseAnalytics != null)
                firebaseAnalytics.logEvent("select_content", params);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * The callback is stored before branching, so the close listeners of whichever ad is shown can
     * report back. Google is preferred when both ads are ready.
     */
    public void processDirectAd(ResultCallback callback) {
        adCallback = callback;

        if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
            Logger.logDebug(AdConfigManager.TAG, "processDirectAd : interstitialGooglePreLoadAd Already Loaded");

            try {
                AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Admob", "Interstitial Add Loaded Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }

            // Before showing, the shared counters are updated. The loading count feeds the modulo
            // choice in preLoadInterstitialAd, so each shown ad can flip which network loads next.
            // The show time is stored under previous_load_add_timemills. The callback is not
            // called here but from onAdClosed.
            AdConfigManager.incrementInterstitialLoadingCount(getApplicationContext());
            AdConfigManager.resetAdCounter(getApplicationContext());

            AppUtils.putLong(getApplicationContext(), "previous_load_add_timemills", System.currentTimeMillis());
            googleInterstitialAd.show();
        } else if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            Logger.logDebug(AdConfigManager.TAG, "processDirectAd : interstitialFacebookPreLoadAd Already Loaded");

            try {
                AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Facebook", "Interstitial Add Loaded Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }

            AdConfigManager.incrementInterstitialLoadingCount(getApplicationContext());
            AdConfigManager.resetAdCounter(getApplicationContext());

            AppUtils.putLong(getApplicationContext(), "previous_load_add_timemills", System.currentTimeMillis());
            // As with the Google branch, the callback fires later from onInterstitialDismissed,
            // not here.
            facebookInterstitialAd.show();
        } else {
            // No ad is ready: the miss is counted, a load is started for next time, and the caller
            // is told true at once so its flow is not blocked waiting for an ad.
            Logger.logDebug(AdConfigManager.TAG, "processDirectAd: increment counter canshow ad but ad not loaded");

            AdConfigManager.incrementDirectAdCounter(getApplicationContext());
            preLoadInterstitialAd();

            if (adCallback != null) {
                adCallback.onResult(true);
            }
        }
    }

    /**
     * Checks Facebook before Google, the reverse of processDirectAd's order, and only reports
     * readiness; it never starts a load.
     */
    public boolean isPreLoadInterstitialAd() {
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            Logger.logDebug(AdConfigManager.TAG, "isPreLoadInterstitialAd interstitialFacebookPreLoadAd Already Loaded");
            return true;
        }

        if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
            Logger.logDebug(AdConfigManager.TAG, "isPreLoadInterstitialAd interstitialGooglePreLoadAd Already Loaded");
            return true;
        }

        Logger.logDebug(AdConfigManager.TAG, "isPreLoadInterstitialAd preLoadInterstitialAd");
        return false;
    }

    /**
     * Reports readiness of the Facebook ad alone, using the same loaded-and-not-invalidated test
     * as the other checks.
     */
    public boolean isPreLoadFacebookInterstitialAd() {
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            Logger.logDebug(AdConfigManager.TAG, "isPreLoadFacebookInterstitialAd interstitialFacebookPreLoadAd Already Loaded");
            return true;
        }

        Logger.logDebug(AdConfigManager.TAG, "isPreLoadFacebookInterstitialAd preLoadInterstitialAd");
        return false;
    }

    public void checkPreLoadInterstitialAd() {
        Logger.logDebug(AdConfigManager.TAG, "%%%%%%%%%%%% checkPreLoadInterstitialAd %%%%%%%%%%%%");

        // Both stored counters default to 0, so with neither key saved no preload is attempted.
        int rotateAdDirectCounter = AppUtils.getInt(getApplicationContext(), "rotate_ad_direct_counter", 0);
        int adDirectCounterRotate = AppUtils.getInt(getApplicationContext(), "ad_direct_counter_rotate", 0);
        Logger.logDebug(AdConfigManager.TAG, "checkPreLoadInterstitialAd %%%% rotate_ad_direct_counter:" + rotateAdDirectCounter);
        Logger.logDebug(AdConfigManager.TAG, "checkPreLoadInterstitialAd %%%% ad_direct_counter_rotate:" + adDirectCounterRotate);

        // A preload starts only when both counters are positive and neither ad is ready; e.g.
        // values 3 and 0 skip everything.
        if (rotateAdDirectCounter > 0 && adDirectCounterRotate > 0) {
            if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
                Logger.logDebug(AdConfigManager.TAG, "checkPreLoadInterstitialAd interstitialFacebookPreLoadAd Already Loaded");
            } else if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
                Logger.logDebug(AdConfigManager.TAG, "checkPreLoadInterstitialAd interstitialGooglePreLoadAd Already Loaded");
            } else {
                Logger.logDebug(AdConfigManager.TAG, "checkPreLoadInterstitialAd preLoadInterstitialAd");
                preLoadInterstitialAd();
            }
        }

        Logger.logDebug(AdConfigManager.TAG, "%%%%%%%%%%%% checkPreLoadInterstitialAd %%%%%%%%%%%%");
    }

    /**
     * "add_data" selects the mode: 1 prefers Google, 2 prefers Facebook, 3 uses Facebook only and
     * 4 uses Google only. Any other value counts a direct-ad error. The setting is read again for
     * each branch test, and its default is 1.
     */
    public void preLoadInterstitialAd() {
        Logger.logDebug(AdConfigManager.TAG, "preLoadInterstitialAd");
        try {
            if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 1) {
                // An id of length zero switches that network off; the defaults are non-empty, so
                // only an empty value actually saved in settings fails this test.
                if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                    if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                        // With rotation enabled (the default), the network alternates by the
                        // loading count that processDirectAd increments before each show.
                        if (AppUtils.getBoolean(getApplicationContext(), "check_previous_load_add_data", true)) {
                            int interstitialLoadingCount = AppUtils.getInt(getApplicationContext(), "interstitial_ad_loading_generate_count", 1);
                            int interstitialPercentage = AppUtils.getInt(getApplicationContext(), "interstitial_ad_percentage", 2);
                            Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_loading_generate_count>>" + interstitialLoadingCount);
                            Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_percentage>>" + interstitialPercentage);

                            // For example, with percentage 2, count 3 gives remainder 1 and loads
                            // Google, while count 4 gives 0 and loads Facebook. A stored
                            // percentage of 0 throws ArithmeticException, which the outer catch
                            // logs, so nothing loads.
                            if (interstitialLoadingCount % interstitialPercentage != 0) {
                                preloadGoogleInterstitialAd(false);
                            } else {
                                preloadFacebookInterstitialAd(false);
                            }
                        } else {
                            preloadGoogleInterstitialAd(false);
                        }
                    } else {
                        // The Facebook id is empty, so Google is used even though rotation may be
                        // on.
                        preloadGoogleInterstitialAd(false);
                    }
                } else if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    preloadFacebookInterstitialAd(false);
                } else {
                    AdConfigManager.incrementDirectAdError(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 2) {
                if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                    if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                        if (AppUtils.getBoolean(getApplicationContext(), "check_previous_load_add_data", true)) {
                            int interstitialLoadingCount = AppUtils.getInt(getApplicationContext(), "interstitial_ad_loading_generate_count", 1);
                            int interstitialPercentage = AppUtils.getInt(getApplicationContext(), "interstitial_ad_percentage", 2);
                            Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_loading_generate_count>>" + interstitialLoadingCount);
                            Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_percentage>>" + interstitialPercentage);

                            if (interstitialLoadingCount % interstitialPercentage != 0) {
                                preloadFacebookInterstitialAd(false);
                            } else {
                                preloadGoogleInterstitialAd(false);
                            }
                        } else {
                            preloadFacebookInterstitialAd(false);
                        }
                    } else {
                        // In mode 2 an empty Facebook id still falls back to Google.
                        preloadGoogleInterstitialAd(false);
                    }
                } else if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    preloadFacebookInterstitialAd(false);
                } else {
                    AdConfigManager.incrementDirectAdError(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 3) {
                // Mode 3 never touches Google; a missing id counts as a Facebook-specific error.
                if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                    preloadFacebookInterstitialAd(false);
                } else {
                    AdConfigManager.incrementFacebookDirectAdError(getApplicationContext());
                }
            } else if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 4) {
                // Mode 4 never touches Facebook; a missing id counts as a Google-specific error.
                if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                    preloadGoogleInterstitialAd(false);
                } else {
                    AdConfigManager.incrementGoogleDirectAdError(getApplicationContext());
                }
            } else {
                AdConfigManager.incrementDirectAdError(getApplicationContext());
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns early only when the current ad is loaded and still valid. Otherwise the field is
     * replaced by a new ad and listener, even if a load is still under way on the old instance.
     * The retry flag, when true, stops the error listener from chaining any further attempts.
     */
    private void preloadFacebookInterstitialAd(final boolean retry) {
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && !facebookInterstitialAd.isAdInvalidated()) {
            Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd Already Loaded");
        } else {
            Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd new load");

            // The placement id is read from settings each time a new ad is built, so a changed id
            // takes effect on the next load.
            facebookInterstitialAd = new InterstitialAd(getApplicationContext(), AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID"));
            facebookInterstitialAd.setAdListener(new InterstitialAdListener() {

                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:onLoggingImpression");
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:onInterstitialDisplayed");

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:onInterstitialDismissed");
                    try {
                        // Destroy and null the field so later readiness checks see no ad and the
                        // preload below builds a new one instead of skipping.
                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }
                        AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Facebook", "Interstitial Add Closed");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                    // The next ad starts loading before the caller is told to continue; the
                    // callback stored by processDirectAd is reused here.
                    preLoadInterstitialAd();
                    if (adCallback != null) {
                        adCallback.onResult(true);
                    }
                }

                // The error counter rises on every failure, retries included. On a first failure
                // (retry false), modes 1 and 2 switch to Google with retry true, and other modes
                // retry Facebook once. For example, in mode 1 a Facebook error loads Google(true);
                // if that also fails, both counters rise and loading stops.
                @Override
                public void onError(final Ad ad, AdError adError) {
                    // Interstitial failed to load
                    try {
                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:onError" + adError.getErrorMessage());
                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }

                        AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Facebook", "Interstitial Failed To ReceiveAd");
                        Logger.logDebug(AdConfigManager.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                        AdConfigManager.incrementFacebookDirectAdError(getApplicationContext());
                        if (!retry) {
                            if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 1 || AppUtils.getInt(getApplicationContext(), "add_data", 1) == 2) {
                                if (AppUtils.getString(getApplicationContext(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000").length() != 0) {
                                    preloadGoogleInterstitialAd(true);
                                } else {
                                    Logger.logDebug(logTag, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                                    AdConfigManager.incrementGoogleDirectAdError(getApplicationContext());
                                }
                            } else {
                                AnalyticsLogger.logEvent(getApplicationContext(), "Facebook", "Interstitial Add Retry");
                                preloadFacebookInterstitialAd(true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:new onAdLoaded");
                        // The "Displayed" event is recorded at load time here, before any show
                        // call.
                        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
                            try {
                                AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Facebook", "Interstitial Add Displayed");
                            } catch (Exception e) {
                                Logger.logException(e);
                            }


                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadFacebookInterstitialAd:onAdClicked");
                        AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Facebook", "Interstitial Add Clicked");
                        // A clicked ad is destroyed at once; the later dismissal then finds the
                        // field null, skips destroy, and still preloads and calls back.
                        if (facebookInterstitialAd != null) {
                            facebookInterstitialAd.destroy();
                            facebookInterstitialAd = null;
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }
            });

            // CacheFlag.VIDEO asks the SDK to cache video assets as part of the load.
            facebookInterstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
        }
    }

    private void preloadGoogleInterstitialAd(final boolean retry) {
        // Unlike the Facebook preload, a load already in progress also counts as present, so
        // repeated calls do not replace a pending request.
        if (googleInterstitialAd != null && (googleInterstitialAd.isLoaded() || googleInterstitialAd.isLoading())) {
            Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd Already Loaded");
        } else {
            Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd New Load");
            googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(MyApplication.this);
            googleInterstitialAd.setAdUnitId(AppUtils.getString(getApplicationContext(), "google_interstitial_id", "ca-app-pub-0000000000000000/0000000000"));
            // Each request registers the test device id from StoragePaths with the ad SDK.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(StoragePaths.TEST_DEVICE_ID).build();
            googleInterstitialAd.loadAd(adRequest);
            googleInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: New onAdLoaded");
                        try {
                            AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Admob", "Interstitial Add Displayed");
                        } catch (Exception e) {
                            Logger.logException(e);
                        }

                    } catch (Exception e) {
                        Logger.logException(e);
                    }

                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();//opening advertisement
                    try {
                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: onAdOpened");
                        // This event is recorded when the ad opens, under the label "Clicked".
                        AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Admob", "Interstitial Add Clicked");
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }

                // Nulls the field instead of destroying it, counts a Google error, then applies
                // the mirrored fallback. On a first failure, modes 1 and 2 try Facebook with retry
                // true, and other modes retry Google once. The error code is only logged.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    try {
                        if (googleInterstitialAd != null) {
                            googleInterstitialAd = null;
                        }

                        Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: onAdFailedToLoad" + errorCode);
                        AnalyticsLogger.logEvent(getApplicationContext(), "Direct Ad Admob", "Interstitial Failed To ReceiveAd");
                        Logger.logDebug(AdConfigManager.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                        AdConfigManager.incrementGoogleDirectAdError(getApplicationContext());
                        if (!retry) {
                            if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 1 || AppUtils.getInt(getApplicationContext(), "add_data", 1) == 2) {
                                if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id", "YOUR_FACEBOOK_PLACEMENT_ID").length() != 0) {
                                    preloadFacebookInterstitialAd(true);
                                } else {
                                    AdConfigManager.incrementFacebookDirectAdError(getApplicationContext());
                                }
                            } else {
                                AnalyticsLogger.logEvent(getApplicationContext(), "Admob", "Interstitial Add Retry");
                                preloadGoogleInterstitialAd(true);
                            }
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }


                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    // Clicks reuse the onAdOpened log text, so the two events look the same in the
                    // log.
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: onAdOpened");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Logger.logDebug(AdConfigManager.TAG, "interstitialGooglePreLoadAd: onAdImpression");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: onAdLeftApplication");
                }

                // Same order as the Facebook dismissal: clear the field, start the next preload,
                // then report true to the stored callback.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.logDebug(AdConfigManager.TAG, "Interstitial preloadGoogleInterstitialAd: onAdClosed");

                    if (googleInterstitialAd != null) {
                        googleInterstitialAd = null;
                    }
                    preLoadInterstitialAd();
                    if (adCallback != null) {
                        adCallback.onResult(true);
                    }
                }
            });
        }
    }

}
