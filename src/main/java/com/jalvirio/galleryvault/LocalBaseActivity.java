/*
 * Loads and shows banner, native-banner and interstitial ads from two ad networks, and helps
 * subclasses check and request storage permission. Integer modes, ids and counters read through
 * AppUtils decide which network is tried. Banner requests enter through loadNativeAd or
 * loadBannerAd, which pick a network-specific loader. Each loader puts its view into the
 * R.id.adLayout container at once and, on failure, clears it and falls back once to the other
 * network or retries the same one, limited by an isRetry flag. Interstitials start from
 * checkProcessAd or startActivityWithAd, which post processAdTask on the shared handler so it runs
 * processAd or processDirectAd. onDestroy removes every pending runnable before releasing the ad
 * objects.
 */
package com.jalvirio.galleryvault;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.ads.AdRequest;
import com.kaopiz.kprogresshud.KProgressHUD;

import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.AdConfigManager;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.ResultCallback;
import jalvirio.galleryvault.adconfig.StoragePaths;
import jalvirio.galleryvault.analytics.AnalyticsLogger;
import jalvirio.galleryvault.dialog.AlertDialogManager;

import java.util.EnumSet;
import java.util.Random;

import privatepic.galleryvaultapp.safegallery.R;

/**
 * Subclasses inherit the ad flows by calling loadNativeAd or loadBannerAd for banners,
 * checkProcessAd or startActivityWithAd for interstitials, and the storage permission helpers.
 * Their layout must contain a LinearLayout with id adLayout for banners to appear. Every banner
 * loader checks adContainer for null before touching it, except the native onAdLoaded handler,
 * whose exception is caught and logged.
 */
public class LocalBaseActivity extends AppCompatActivity {

    private String logTag = "LocalBaseActivity";

    /**
     * Current Google banner view. It is destroyed and replaced on each Google banner load, paused
     * and resumed with the activity, and destroyed in onDestroy.
     */
    private com.google.android.gms.ads.AdView googleBannerView;
    /**
     * Facebook interstitial that is loading or waiting to be shown. It is destroyed and set to
     * null before a new load, on dismiss, on error and in onDestroy, which is why the delayed show
     * checks it for null.
     */
    private InterstitialAd facebookInterstitial;
    /**
     * Google interstitial built anew on each Google interstitial load and set to null in
     * onDestroy.
     */
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    /**
     * Progress HUD built lazily by showProgress. It is set to null after it is dismissed, so the
     * next showProgress(true) builds a fresh one.
     */
    private KProgressHUD progressHud;
    /**
     * Shows the app's own permission dialog when requestStoragePermission decides that the system
     * prompt should not be used.
     */
    public AlertDialogManager permissionHelper = new AlertDialogManager();

    /**
     * The Handler is created while the activity is constructed, which Android does on the main
     * thread, so posted runnables run on the UI thread and may touch views. The rotation task,
     * processAdTask and the delayed interstitial runnables all share it, and onDestroy clears it.
     */
    public Handler handler = new Handler();

    private AdView facebookBannerView;
    private NativeBannerAd nativeBannerAd;

    /**
     * Layout type passed to NativeBannerAdView.render when a native banner is drawn.
     */
    private NativeBannerAdView.Type nativeBannerType = NativeBannerAdView.Type.HEIGHT_100;
    /**
     * A single attributes object is reused for every native render; its colors are overwritten
     * from the four color fields on each load.
     */
    private final NativeAdViewAttributes nativeAdAttributes = new NativeAdViewAttributes();

    /**
     * The banner host view, looked up lazily by whichever loader runs first. Its tag holds
     * "Facebook" or "Admob" while that network's banner is loaded, and null while a load is
     * pending or after a failure.
     */
    private LinearLayout adContainer;
    /**
     * Set to false when a banner load starts or fails and to true in the load callbacks.
     */
    private boolean adLoaded = false;

    /**
     * Flag that bannerRotationTask flips on each run. The container is hidden when the task sets
     * this flag to true and shown when it sets it to false.
     */
    private boolean bannerVisible = true;
    /**
     * Read only by bannerRotationTask. While false, each run of the task just makes sure the
     * container is shown.
     */
    private boolean rotationEnabled = false;

    /**
     * Colors assigned in loadFacebookNativeAd and copied into nativeAdAttributes when the native
     * ad loads.
     */
    private int nativeBackgroundColor;
    private int nativeTitleColor;
    private int nativeButtonColor;
    private int nativeDescriptionColor;

    // Toggles the banner container between hidden and shown while rotation is enabled
    protected Runnable bannerRotationTask = new Runnable() {
        @Override
        public void run() {

            // With rotation off, the task resets the flag, makes the container visible if it was
            // hidden, and does not post itself again.
            if (!rotationEnabled) {
                bannerVisible = false;
                if (adContainer != null) {
                    if (adContainer.getVisibility() == View.GONE) {
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }
                return;
            }
            // With rotation on, a run that finds the flag false hides the container, sets the flag
            // and posts itself again after 3000 ms. That next run takes the else branch, clears
            // the flag and shows the container without reposting. Because the field starts as
            // true, the first run with rotation on only shows the container.
            if (!bannerVisible) {
                bannerVisible = true;
                if (adContainer != null) {
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }
                handler.postDelayed(bannerRotationTask, 3000);
            } else {
                bannerVisible = false;
                if (adContainer != null) {
                    if (adContainer.getVisibility() == View.GONE) {
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Picks a banner network from the "add_data_actual" mode (default 1). Mode 1 prefers Google,
     * mode 2 prefers Facebook, mode 3 uses Facebook only and mode 4 uses Google only. A network
     * counts as configured when its stored id string is non-empty. Any other mode value falls
     * through every branch and loads nothing. The mode is read again in each else-if, so one call
     * may read it several times.
     */
    public void loadBannerAd() {
        try {
            // In mode 1, when both ids are set and "check_previous_load_banner_add_data" is on, a
            // stored count and divisor split requests between the networks. When that flag is off,
            // Google is used. With only one id set, that network is used.
            if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 1) {
                if (AppUtils.getString(getActivityContext(), "google_banner_id"
                        , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0 &&
                        AppUtils.getString(getActivityContext(), "facebook_banner_id"
                                , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivityContext()
                            , "check_previous_load_banner_add_data", Boolean.FALSE)) {
                        int banner_ad_loading_generate_count = AppUtils.getInt(getActivityContext()
                                , "banner_ad_loading_generate_count", 1);

                        int banner_ad_percentage = AppUtils.getInt(getActivityContext()
                                , "banner_ad_percentage", 2);

                        Logger.logDebug(logTag, "Banner loadBannerAdd::banner_ad_loading_generate_count>>" + banner_ad_loading_generate_count);
                        Logger.logDebug(logTag, "Banner loadBannerAdd::banner_ad_percentage>>" + banner_ad_percentage);

                        // A non-zero remainder picks Google. With the default divisor 2, count 1
                        // gives remainder 1 and picks Google, count 2 gives 0 and picks Facebook,
                        // and count 3 picks Google again. With divisor 3, counts 1 and 2 pick
                        // Google and count 3 picks Facebook.
                        if (banner_ad_loading_generate_count % banner_ad_percentage != 0) {
                            loadGoogleBannerAd(false);
                        } else {
                            loadFacebookBannerAd(false);
                        }
                    } else {
                        loadGoogleBannerAd(false);
                    }
                } else if (AppUtils.getString(getActivityContext(), "google_banner_id"
                        , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0) {
                    loadGoogleBannerAd(false);
                } else if (AppUtils.getString(getActivityContext(), "facebook_banner_id"
                        , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                    loadFacebookBannerAd(false);
                } else {
                    // With neither id set, the mode is stored as 0. Every later call then matches
                    // no branch and loads no banner until something else stores a new mode.
                    AppUtils.putInt(getActivityContext(), "add_data_actual", 0);
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 2) {
                if (AppUtils.getString(getActivityContext(), "google_banner_id"
                        , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0 &&
                        AppUtils.getString(getActivityContext(), "facebook_banner_id"
                                , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivityContext()
                            , "check_previous_load_banner_add_data", Boolean.FALSE)) {
                        int banner_ad_loading_generate_count = AppUtils.getInt(getActivityContext()
                                , "banner_ad_loading_generate_count", 1);

                        int banner_ad_percentage = AppUtils.getInt(getActivityContext()
                                , "banner_ad_percentage", 2);

                        Logger.logDebug(logTag, "Banner loadBannerAdd::banner_ad_loading_generate_count>>" + banner_ad_loading_generate_count);
                        Logger.logDebug(logTag, "Banner loadBannerAdd::banner_ad_percentage>>" + banner_ad_percentage);
                        if (banner_ad_loading_generate_count % banner_ad_percentage != 0) {
                            loadFacebookBannerAd(false);
                        } else {
                            loadGoogleBannerAd(false);
                        }
                    } else {
                        loadFacebookBannerAd(false);
                    }
                } else if (AppUtils.getString(getActivityContext(), "facebook_banner_id"
                        , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                    loadFacebookBannerAd(false);
                } else if (AppUtils.getString(getActivityContext(), "google_banner_id"
                        , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0) {
                    loadGoogleBannerAd(false);
                } else {
                    AppUtils.putInt(getActivityContext(), "add_data_actual", 0);
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 3) {
                if (AppUtils.getString(getActivityContext(), "facebook_banner_id"
                        , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                    loadFacebookBannerAd(false);
                } else {
                    AppUtils.putInt(getActivityContext(), "add_data_actual", 0);
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 4) {
                if (AppUtils.getString(getActivityContext(), "google_banner_id"
                        , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0) {
                    loadGoogleBannerAd(false);
                } else {
                    AppUtils.putInt(getActivityContext(), "add_data_actual", 0);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Builds a Facebook banner view, places it in the container at once, and starts its load. When
     * isRetry is false a failure may trigger one follow-up request. When it is true a failure ends
     * the chain, so one call issues at most two requests.
     */
    private void loadFacebookBannerAd(final boolean isRetry) {
        Logger.logDebug(logTag, "Banner loadFacebookBannerAdd::isRetry>>" + isRetry);
        adLoaded = false;
        // On first use the container is fetched and switched to a software layer on API 21 exactly
        // or on devices whose model name contains "nexus". If the layout has no adLayout view,
        // setLayerType throws on null. The catch logs that and the method goes on, and the null
        // checks below skip the view work.
        if (adContainer == null) {
            adContainer = findViewById(R.id.adLayout);
            try {
                boolean useSWLayer = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = android.os.Build.MODEL.toLowerCase().contains("nexus");
                if (useSWLayer || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (final Exception e) {
                Logger.logException(e);
            }
        }

        if (adContainer != null) {
            // Cleared so the tag names no network until this new banner reports a load.
            adContainer.setTag(null);
        }
        // The previous Facebook banner is destroyed before its field is replaced. removeAllViews
        // further down then detaches whatever the container held.
        if (facebookBannerView != null) {
            facebookBannerView.destroy();
        }
        // Tablets, as flagged by R.bool.is_tablet, get the 90 dp height and other devices the 50
        // dp height. The retry and first-attempt branches build the same view.
        boolean istablet = getResources().getBoolean(R.bool.is_tablet);
        if (isRetry) {
            facebookBannerView = new AdView(getActivityContext(), AppUtils.getString(getActivityContext()
                    , "facebook_banner_id", "YOUR_FACEBOOK_BANNER_PLACEMENT_ID"), istablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        } else {
            facebookBannerView = new AdView(getActivityContext(), AppUtils.getString(getActivityContext()
                    , "facebook_banner_id", "YOUR_FACEBOOK_BANNER_PLACEMENT_ID"), istablet ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        }
        // Set an AdListener for the AdView
        facebookBannerView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    Logger.logDebug(logTag, "Banner loadFacebookBannerAdd:onError" + adError.getErrorMessage());
                    adLoaded = false;
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Banner Failed To ReceiveAd");
                    if (facebookBannerView != null) {
                        facebookBannerView.destroy();
                        facebookBannerView = null;
                    }
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setTag(null);
                        if (adContainer.getVisibility() == View.VISIBLE) {
                            adContainer.setVisibility(View.GONE);
                        }
                    }
                    Logger.logDebug(logTag, "Banner loadFacebookBannerAdd::onError>>" + isRetry);
                    // Only a first attempt follows up. The mode is read again at failure time. In
                    // modes 1 and 2 the Google banner is tried with isRetry true, but only if a
                    // Google id is set. In every other mode the same Facebook placement is
                    // requested once more.
                    if (!isRetry) {
                        if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 1 ||
                                AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 2) {
                            if (AppUtils.getString(getActivityContext(), "google_banner_id"
                                    , "YOUR_GOOGLE_BANNER_AD_UNIT_ID").length() != 0) {
                                loadGoogleBannerAd(true);
                            }
                        } else {
                            AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Banner Add Retry");
                            loadFacebookBannerAd(true);
                        }
                    }
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    Logger.logDebug(logTag, "Banner loadFacebookBannerAdd:onAdLoaded");
                    AdConfigManager.incrementBannerLoadingCount(getActivityContext());
                    adLoaded = true;
                    if (adContainer != null) {
                        adContainer.setTag("Facebook");
                    }
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Banner Add Displayed");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    Logger.logDebug(logTag, "Banner loadFacebookBannerAdd:onAdClicked");
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Banner Add Clicked");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.logDebug(logTag, "Banner loadFacebookBannerAdd:onLoggingImpression");
            }

        });

        facebookBannerView.loadAd();

        // The view is added and made visible right after the load starts, before any result
        // arrives. If the load fails, the error handler removes the view and hides the container
        // again.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(facebookBannerView);
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Google counterpart of loadFacebookBannerAd with the same container setup, tag handling and
     * one-step fallback. It differs in size: a first attempt requests SMART_BANNER and a retry
     * requests the fixed BANNER size.
     */
    private void loadGoogleBannerAd(final boolean isRetry) {
        Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:" + isRetry);
        adLoaded = false;
        // Same lazy container lookup and software-layer choice as in the Facebook loader. A
        // missing adLayout view leaves adContainer null, and every later container step is
        // skipped.
        if (adContainer == null) {
            adContainer = findViewById(R.id.adLayout);
            try {
                boolean useSWLayer = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = android.os.Build.MODEL.toLowerCase().contains("nexus");
                if (useSWLayer || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (final Exception e) {
                Logger.logException(e);
            }
        }

        if (adContainer != null) {
            adContainer.setTag(null);
        }
        if (googleBannerView != null) {
            googleBannerView.destroy();
        }
        googleBannerView = new com.google.android.gms.ads.AdView(getActivityContext());
        googleBannerView.setAdUnitId(AppUtils.getString(getActivityContext()
                , "google_banner_id", "YOUR_GOOGLE_BANNER_AD_UNIT_ID"));
        if (isRetry) {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        } else {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        googleBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                try {
                    Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdFailedToLoad>>" + errorCode);
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Banner Failed To ReceiveAd");
                    adLoaded = false;
                    if (googleBannerView != null) {
                        googleBannerView.destroy();
                        googleBannerView = null;
                    }
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setTag(null);
                        if (adContainer.getVisibility() == View.VISIBLE) {
                            adContainer.setVisibility(View.GONE);
                        }
                    }

                    Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdFailedToLoad>>" + isRetry);
                    if (!isRetry) {
                        if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 1 ||
                                AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 2) {
                            if (AppUtils.getString(getActivityContext(), "facebook_banner_id"
                                    , "YOUR_FACEBOOK_BANNER_PLACEMENT_ID").length() != 0) {
                                loadFacebookBannerAd(true);
                            }
                        } else {
                            AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Banner Add Retry");
                            loadGoogleBannerAd(true);
                        }
                    }
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdOpened");
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Banner Add Clicked");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdLoaded");
                    AdConfigManager.incrementBannerLoadingCount(getActivityContext());
                    adLoaded = true;
                    if (adContainer != null) {
                        adContainer.setTag("Admob");
                    }
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Banner Add Displayed");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdImpression");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.logDebug(logTag, "Banner loadGoogleBannerAdd:onAdClicked");
            }
        });
        // The request registers StoragePaths.TEST_DEVICE_ID as a test device before the load
        // starts.
        googleBannerView.loadAd(new AdRequest.Builder().addTestDevice(StoragePaths.TEST_DEVICE_ID).build());

        // As with Facebook, the view is shown at once and only hidden again by the failure
        // callback.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(googleBannerView);
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Entry point for the ad strip that prefers a Facebook native banner. It returns without
     * loading anything when AdConfigManager.canShowRewardedVideoAd reports false. Modes 1 to 3 use
     * the native banner when "facebook_native_banner_id" is non-empty and otherwise drop to
     * loadBannerAd.
     */
    public void loadNativeAd() {
        Logger.logDebug(logTag, "loadNativeAd ADD_DATA:" + AppUtils.getInt(getActivityContext(), "add_data_actual", 1));
        if (!AdConfigManager.canShowRewardedVideoAd(getActivityContext())) {
            return;
        }
        if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 1 ||
                AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 2
                || AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 3) {
            if (AppUtils.getString(getActivityContext(), "facebook_native_banner_id"
                    , "YOUR_FACEBOOK_NATIVE_BANNER_PLACEMENT_ID").length() != 0) {
                loadFacebookNativeAd();
            } else {
                loadBannerAd();
            }
        } else if (AppUtils.getInt(getActivityContext(), "add_data_actual", 1) == 4) {
            loadBannerAd();
        } else {
            loadBannerAd();
        }
    }

    /**
     * Requests a Facebook native banner and renders it into the container once it loads. On error
     * it falls back to the regular banner selection.
     */
    private void loadFacebookNativeAd() {
        Logger.logDebug(logTag, "LoadFacebookNativeAd : ");
        // The colors are stored in fields here and only applied to nativeAdAttributes inside
        // onAdLoaded.
        nativeBackgroundColor = Color.WHITE;
        nativeTitleColor = Color.argb(255, 78, 86, 101);
        nativeButtonColor = Color.argb(255, 59, 89, 152);
        nativeDescriptionColor = Color.argb(255, 78, 86, 101);
        // Same lazy container lookup and software-layer choice as in the banner loaders.
        if (adContainer == null) {
            adContainer = findViewById(R.id.adLayout);
            try {
                boolean useSWLayer = android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = android.os.Build.MODEL.toLowerCase().contains("nexus");
                if (useSWLayer || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (final Exception e) {
                Logger.logException(e);
            }
        }
        // The new ad object replaces the field. The callbacks below test this field, so they act
        // on whichever native ad the field holds when they run.
        nativeBannerAd = new NativeBannerAd(this, AppUtils.getString(getActivityContext()
                , "facebook_native_banner_id", "YOUR_FACEBOOK_NATIVE_BANNER_PLACEMENT_ID"));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Logger.logDebug(logTag, "LoadFacebookNativeAd : onMediaDownloaded");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    Logger.logDebug(logTag, "LoadFacebookNativeAd : onAdError" + adError.getErrorMessage());
                    Logger.logDebug(logTag, "LoadFacebookNativeAd : onAdError" + adError.getErrorCode());
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Native Failed To ReceiveAd");
                    if (nativeBannerAd != null) {
                        nativeBannerAd.unregisterView();
                        nativeBannerAd.destroy();
                        nativeBannerAd = null;
                    }
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                    }
                    loadBannerAd();
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.logDebug(logTag, "LoadFacebookNativeAd : onAdsLoaded");
                try {
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Native Install Add Displayed");
                    // The callback is ignored if the field has already been cleared, for example
                    // by onError or onDestroy, or if the ad reports that it is not loaded.
                    if (nativeBannerAd == null || !(nativeBannerAd.isAdLoaded())) {
                        return;
                    }
                    // Any earlier view registration is dropped and the container is emptied. The
                    // stored colors are then applied, and the rendered view is inserted at index 0
                    // on a transparent background.
                    nativeBannerAd.unregisterView();
                    adContainer.removeAllViews();
                    nativeAdAttributes.setBackgroundColor(nativeBackgroundColor);
                    nativeAdAttributes.setTitleTextColor(nativeTitleColor);
                    nativeAdAttributes.setDescriptionTextColor(nativeDescriptionColor);
                    nativeAdAttributes.setButtonBorderColor(nativeButtonColor);
                    nativeAdAttributes.setButtonTextColor(nativeButtonColor);

                    View adView = NativeBannerAdView.render(getActivityContext(), nativeBannerAd, nativeBannerType, nativeAdAttributes);
                    adContainer.addView(adView, 0);
                    adContainer.setBackgroundColor(Color.TRANSPARENT);
                    adContainer.setVisibility(View.VISIBLE);
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    Logger.logDebug(logTag, "LoadFacebookNativeAd:onAdClicked");
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Native Add Clicked");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }


        });
        // Only the native ad is requested here. The container stays as it is until onAdLoaded
        // renders into it or onError hides it.
        nativeBannerAd.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (googleBannerView != null) {
                googleBannerView.resume();
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected void onPause() {
        try {
            if (googleBannerView != null) {
                googleBannerView.pause();
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Pending runnables, the delayed interstitial shows among them, are removed first, so
            // a delayed task cannot run after the views and ads below are released and set to null.
            handler.removeCallbacks(processAdTask);
            handler.removeCallbacks(bannerRotationTask);
            handler.removeCallbacksAndMessages(null);
            // After the handler is cleared, each ad object that exists is released and its field
            // set to null. The container is emptied first so no released view stays attached to
            // it.
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer = null;
            }
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }
            if (nativeBannerAd != null) {
                nativeBannerAd.destroy();
                nativeBannerAd = null;
            }
            if (facebookInterstitial != null) {
                facebookInterstitial.destroy();
                facebookInterstitial = null;
            }
            if (googleInterstitial != null) {
                googleInterstitial = null;
            }
            // Dismisses a HUD that is still showing so no dialog outlives the activity's window.
            showProgress(false);
        } catch (final Exception e) {
            Logger.logException(e);
        }
        super.onDestroy();
        try {
            // Only a request to the runtime. Failures are logged and do not affect the destroy
            // that has already finished.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Counter-based interstitial path. It returns at once when
     * AdConfigManager.canShowRewardedVideoAd is false. When the network is available it increments
     * the ad counter, and if both shouldShowInterstitialAd and canShowInterstitialAd agree, it
     * shows the application's preloaded interstitial after a delay or loads one in this activity.
     */
    public void processAd() {
        if (!AdConfigManager.canShowRewardedVideoAd(getActivityContext())) {
            return;
        }
        Logger.logDebug(logTag, "processAd");
        // The ad counter only advances while the network is available, so calls made offline do
        // not count toward the next interstitial.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            AdConfigManager.incrementAdCounter(getActivityContext());
            if (AdConfigManager.shouldShowInterstitialAd(getActivityContext())) {
                Logger.logDebug(logTag, "canShowAd");
                if (AdConfigManager.canShowInterstitialAd(getActivityContext())) {
                    // With a preloaded interstitial in MyApplication, the delayed path hands
                    // display to the application. Otherwise loadInterstitialAd picks a network and
                    // shows the ad from this activity.
                    if (((MyApplication) getActivityContext().getApplicationContext()).isPreLoadInterstitialAd()) {
                        showInterstitialAdWithDelay();
                    } else {
                        loadInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * Direct-ad path, structured like processAd but driven by the direct-ad counter and
     * shouldShowDirectAd.
     */
    private void processDirectAd() {
        if (!AdConfigManager.canShowRewardedVideoAd(getActivityContext())) {
            return;
        }
        Logger.logDebug(logTag, "processDirectAd");
        // Unlike processAd, the counter is incremented before the network check, so calls made
        // offline still count.
        AdConfigManager.incrementDirectAdCounter(getActivityContext());
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            if (AdConfigManager.shouldShowDirectAd(getActivityContext())) {
                Logger.logDebug(logTag, "canShowDirectAd");
                if (AdConfigManager.canShowInterstitialAd(getActivityContext())) {
                    if (((MyApplication) getActivityContext().getApplicationContext()).isPreLoadInterstitialAd()) {
                        showInterstitialAdWithDelay();
                    } else {
                        loadInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * Shows the HUD, waits a random delay between twice the stored minimum and twice the stored
     * maximum, then hides the HUD and asks MyApplication to show its interstitial.
     */
    private void showInterstitialAdWithDelay() {
        long min_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "min_check_process_ad_interval", 500L);

        min_check_process_ad_interval = min_check_process_ad_interval * 2;

        long max_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "max_check_process_ad_interval", 1000L);
        max_check_process_ad_interval = max_check_process_ad_interval * 2;

        // With the defaults, 500 and 1000 ms are doubled to 1000 and 2000 ms. A nextDouble() of
        // 0.25 then gives 1000 + 0.25 × 1000 = 1250 ms. If the stored maximum is below the
        // minimum, the delay falls between the two doubled values in reverse.
        long random_number = min_check_process_ad_interval + (long) (new Random().nextDouble() * (max_check_process_ad_interval - min_check_process_ad_interval));
        Logger.logDebug(logTag, "showInterstitialAdWithDelay random_number:" + random_number);
        showProgress(true);
        // The runnable is anonymous, so only onDestroy's removeCallbacksAndMessages(null) can
        // cancel it. It passes null as the result callback to MyApplication.processDirectAd.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                ((MyApplication) getActivityContext().getApplicationContext())
                        .processDirectAd(null);
            }
        }, random_number);
    }

    /**
     * Runnable posted by checkProcessAd that picks the interstitial path. It ends at once if
     * canShowRewardedVideoAd is false or the network is down. With "direct_add" off, position 0
     * runs processAd and any other position runs processDirectAd. With the defaults (direct_add
     * false, position 2) processDirectAd runs.
     */
    Runnable processAdTask = new Runnable() {
        @Override
        public void run() {
            // Clears any other queued copy of this task so a single run acts on the decision.
            handler.removeCallbacks(processAdTask);
            if (!AdConfigManager.canShowRewardedVideoAd(getActivityContext())) {
                return;
            }
            if (AppUtils.isNetworkAvailable(getActivityContext())) {
                if (!AppUtils.getBoolean(getActivityContext(), "direct_add", Boolean.FALSE)) {
                    if (AppUtils.getInt(getActivityContext(), "direct_position"
                            , 2) == 0) {
                        processAd();
                    } else {
                        processDirectAd();
                    }
                } else {
                    // With "direct_add" on, position 0 still runs processAd. Otherwise work
                    // happens only when the application holds a preloaded Facebook interstitial
                    // and "facebook_start_activity_ad" is set. It then increments the direct
                    // counter and, if shouldShowDirectAd and canShowInterstitialAd agree, shows
                    // the ad after a delay. In every other case the run does nothing.
                    if (AppUtils.getInt(getActivityContext(), "direct_position"
                            , 2) == 0) {
                        processAd();
                    } else {
                        MyApplication myApplication = (MyApplication) getActivityContext().getApplicationContext();
                        if (myApplication.isPreLoadFacebookInterstitialAd() &&
                                AppUtils.getBoolean(getActivityContext(), "facebook_start_activity_ad", Boolean.FALSE)) {
                            Logger.logDebug(logTag, "checkForProcessAd Special Case canShowDirectAd");
                            AdConfigManager.incrementDirectAdCounter(getActivityContext());
                            if (AdConfigManager.shouldShowDirectAd(getActivityContext())) {
                                if (AdConfigManager.canShowInterstitialAd(getActivityContext())) {
                                    Logger.logDebug(logTag, "checkForProcessAd showInterstitialAdWithDelay");
                                    showInterstitialAdWithDelay();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Schedules processAdTask after a random delay between the stored minimum and maximum, not
     * doubled. With the defaults 500 and 1000 ms and a nextDouble() of 0.6, the delay is 500 + 0.6
     * × 500 = 800 ms.
     */
    public void checkProcessAd() {
        long min_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "min_check_process_ad_interval", 500L);

        long max_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "max_check_process_ad_interval", 1000L);

        long random_number = min_check_process_ad_interval + (long) (new Random().nextDouble() * (max_check_process_ad_interval - min_check_process_ad_interval));
        Logger.logDebug(logTag, "CheckProcessAd random_number:" + random_number);
        // Removing before posting means repeated calls within the delay leave one pending run,
        // timed from the last call.
        handler.removeCallbacks(processAdTask);
        handler.postDelayed(processAdTask, random_number);
    }

    /**
     * Starts an activity for result, possibly after an interstitial. If intent or activity is
     * null, no activity starts. In two branches the call then only triggers an ad: processAd when
     * "direct_add" is on at position 0, or checkProcessAd when "direct_add" is off and the network
     * is up.
     */
    public void startActivityWithAd(final Activity activity, final Intent intent, final int requestCode) {
        try {
            // A pending processAdTask is cancelled so a delayed ad cannot appear on top of the
            // activity being launched.
            handler.removeCallbacks(processAdTask);
            // When ads are not allowed, the activity starts immediately.
            if (!AdConfigManager.canShowRewardedVideoAd(getActivityContext())) {
                if (intent != null && activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
                return;
            }
            if (AppUtils.isNetworkAvailable(getActivityContext())) {
                if (AppUtils.getBoolean(getActivityContext(), "direct_add", Boolean.FALSE)) {
                    if (AppUtils.getInt(getActivityContext(), "direct_position"
                            , 2) != 0) {
                        Logger.logDebug(logTag, "processDirectAd: increment counter");
                        MyApplication myApplication = (MyApplication) getActivityContext().getApplicationContext();
                        // With a preloaded Facebook interstitial and "facebook_start_activity_ad"
                        // set, the activity starts right away and no counter changes here.
                        if (myApplication.isPreLoadFacebookInterstitialAd() &&
                                AppUtils.getBoolean(getActivityContext(), "facebook_start_activity_ad", Boolean.FALSE)) {
                            if (intent != null && activity != null) {
                                activity.startActivityForResult(intent, requestCode);
                            }
                        } else {
                            // Otherwise the direct counter advances. If an ad is due and allowed,
                            // the launch moves into the callback passed to
                            // MyApplication.processDirectAd, so it waits until the application
                            // reports a result. If the ad is due but not allowed, the activity
                            // starts immediately.
                            AdConfigManager.incrementDirectAdCounter(getActivityContext());
                            if (AdConfigManager.shouldShowDirectAd(getActivityContext())) {
                                if (AdConfigManager.canShowInterstitialAd(getActivityContext())) {
                                    myApplication.processDirectAd(new ResultCallback() {
                                        @Override
                                        public void onResult(boolean isShow) {
                                            if (intent != null && activity != null) {
                                                activity.startActivityForResult(intent, requestCode);
                                            }
                                        }
                                    });
                                } else {
                                    if (intent != null && activity != null) {
                                        activity.startActivityForResult(intent, requestCode);
                                    }
                                }
                            } else {
                                // When no direct ad is due, the application is asked to check its
                                // preloaded interstitial and the activity starts immediately.
                                myApplication.checkPreLoadInterstitialAd();
                                if (intent != null && activity != null) {
                                    activity.startActivityForResult(intent, requestCode);
                                }
                            }
                        }
                    } else {
                        // At position 0 with "direct_add" on, a real intent launches directly.
                        // With a null intent or activity, processAd runs now instead.
                        if (intent != null && activity != null) {
                            activity.startActivityForResult(intent, requestCode);
                        } else {
                            processAd();
                        }
                    }
                } else {
                    // With "direct_add" off, a real intent launches directly, and a null intent or
                    // activity schedules processAdTask through checkProcessAd.
                    if (intent != null && activity != null) {
                        activity.startActivityForResult(intent, requestCode);
                    } else {
                        checkProcessAd();
                    }
                }
            } else {
                // With no network the activity starts immediately and no ad logic runs.
                if (intent != null && activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Asks the application to preload an interstitial when direct ads are positioned (non-zero
     * "direct_position") and the network is up. No counter is touched.
     */
    public void preLoadDirectInterstitialAd() {
        try {
            if (AppUtils.getInt(getActivityContext(), "direct_position"
                    , 2) != 0) {
                if (AppUtils.isNetworkAvailable(getActivityContext())) {
                    MyApplication myApplication = (MyApplication) getActivityContext().getApplicationContext();
                    myApplication.preLoadInterstitialAd();
                }
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Shows or hides the shared progress HUD. Showing builds it on first use, cancellable
     * according to "set_cancelable" (default true). Hiding dismisses it only if it is showing and
     * then discards it.
     */
    private void showProgress(boolean visible) {
        if (visible) {
            try {
                if (progressHud == null) {
                    progressHud = KProgressHUD.create(getActivityContext())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.label_txt_ad))
                            .setDetailsLabel(getString(R.string.please_wait))
                            .setCancellable(AppUtils.getBoolean(getActivityContext(), "set_cancelable", Boolean.TRUE))
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5F);
                }
                // The HUD object is built even when "show_progress" is off. That setting only
                // controls whether show() is called.
                if (AppUtils.getBoolean(getActivityContext(), "show_progress", Boolean.TRUE)) {
                    progressHud.show();
                }
            } catch (final Exception e) {
                try {
                    Logger.logException(e);
                } catch (final Exception e1) {
                    Logger.logException(e1);
                }
            }
        } else {
            try {
                // A built HUD that was never shown is kept for reuse, because the field is cleared
                // only after an actual dismiss.
                if (progressHud != null) {
                    if (progressHud.isShowing()) {
                        progressHud.dismiss();
                        progressHud = null;
                    }
                }
            } catch (final Exception e) {
                try {
                    Logger.logException(e);
                } catch (final Exception e1) {
                    Logger.logException(e1);
                }
            }
        }
    }

    /**
     * Picks an interstitial network with the same mode rules as loadBannerAd. It uses the
     * "add_data" key (default 1), the interstitial id keys, and the "check_previous_load_add_data"
     * alternation flag with its own count and divisor.
     */
    private void loadInterstitialAd() {
        try {
            Logger.logDebug(logTag, "loadInterstitialAd");
            if (AppUtils.getInt(getActivityContext(), "add_data", 1) == 1) {
                if (AppUtils.getString(getActivityContext(), "google_interstitial_id"
                        , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0 &&
                        AppUtils.getString(getActivityContext(), "facebook_interstitial_id"
                                , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivityContext(), "check_previous_load_add_data", Boolean.FALSE)) {
                        int interstitial_ad_loading_generate_count = AppUtils.getInt(getActivityContext()
                                , "interstitial_ad_loading_generate_count", 1);

                        int interstitial_ad_percentage = AppUtils.getInt(getActivityContext()
                                , "interstitial_ad_percentage", 2);

                        Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_loading_generate_count>>" + interstitial_ad_loading_generate_count);
                        Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_percentage>>" + interstitial_ad_percentage);

                        // Mode 1: a non-zero remainder picks Google. With divisor 2, counts 1, 3,
                        // 5 pick Google and counts 2, 4 pick Facebook. A divisor of 0 throws, and
                        // the outer catch logs it without loading.
                        if (interstitial_ad_loading_generate_count % interstitial_ad_percentage != 0) {
                            loadGoogleInterstitialAd(false);
                        } else {
                            loadFacebookInterstitialAd(false);
                        }
                    } else {
                        loadGoogleInterstitialAd(false);
                    }
                } else if (AppUtils.getString(getActivityContext(), "google_interstitial_id"
                        , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0) {
                    loadGoogleInterstitialAd(false);
                } else if (AppUtils.getString(getActivityContext(), "facebook_interstitial_id"
                        , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                    loadFacebookInterstitialAd(false);
                } else {
                    // Unlike the banner path, a missing id does not change the mode. It records a
                    // direct-ad error through AdConfigManager, so the next call tries again.
                    Logger.logDebug(logTag, "!!!!! incrementDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementDirectAdError(getActivityContext());
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data", 1) == 2) {
                if (AppUtils.getString(getActivityContext(), "google_interstitial_id"
                        , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0 &&
                        AppUtils.getString(getActivityContext(), "facebook_interstitial_id"
                                , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivityContext(), "check_previous_load_add_data", Boolean.FALSE)) {
                        int interstitial_ad_loading_generate_count = AppUtils.getInt(getActivityContext()
                                , "interstitial_ad_loading_generate_count", 1);

                        int interstitial_ad_percentage = AppUtils.getInt(getActivityContext()
                                , "interstitial_ad_percentage", 2);

                        Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_loading_generate_count>>" + interstitial_ad_loading_generate_count);
                        Logger.logDebug(logTag, "Interstitial loadInterstitialAd::interstitial_ad_percentage>>" + interstitial_ad_percentage);

                        if (interstitial_ad_loading_generate_count % interstitial_ad_percentage != 0) {
                            loadFacebookInterstitialAd(false);
                        } else {
                            loadGoogleInterstitialAd(false);
                        }
                    } else {
                        loadFacebookInterstitialAd(false);
                    }
                } else if (AppUtils.getString(getActivityContext(), "facebook_interstitial_id"
                        , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                    loadFacebookInterstitialAd(false);
                } else if (AppUtils.getString(getActivityContext(), "google_interstitial_id"
                        , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0) {
                    loadGoogleInterstitialAd(false);
                } else {
                    Logger.logDebug(logTag, "!!!!! incrementDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementDirectAdError(getActivityContext());
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data", 1) == 3) {
                if (AppUtils.getString(getActivityContext(), "facebook_interstitial_id"
                        , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                    loadFacebookInterstitialAd(false);
                } else {
                    Logger.logDebug(logTag, "!!!!! incrementDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementDirectAdError(getActivityContext());
                }
            } else if (AppUtils.getInt(getActivityContext(), "add_data", 1) == 4) {
                if (AppUtils.getString(getActivityContext(), "google_interstitial_id"
                        , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0) {
                    loadGoogleInterstitialAd(false);
                } else {
                    Logger.logDebug(logTag, "!!!!! incrementDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementDirectAdError(getActivityContext());
                }
            }
        } catch (final Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Loads a Facebook interstitial and, once it loads, shows it after a random delay. On error it
     * may make one follow-up request, limited by isRetry as in the banner loaders. The HUD stays
     * up from the start of the load until the load succeeds or fails.
     */
    private void loadFacebookInterstitialAd(final boolean isRetry) {
        Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:new loaded");
        showProgress(true);
        // Any earlier interstitial is destroyed first so only one Facebook interstitial object is
        // held.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
            facebookInterstitial = null;
        }
        facebookInterstitial = new InterstitialAd(this, AppUtils.getString(getActivityContext()
                , "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID"));
        facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onLoggingImpression(Ad ad) {
                Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onLoggingImpression");
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Hides the HUD and releases the shown ad so the field is null until the next
                // load.
                Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onInterstitialDismissed");
                showProgress(false);
                if (facebookInterstitial != null) {
                    facebookInterstitial.destroy();
                    facebookInterstitial = null;
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onError" + adError.getErrorMessage());
                    showProgress(false);
                    if (facebookInterstitial != null) {
                        facebookInterstitial.destroy();
                        facebookInterstitial = null;
                    }
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Interstitial Failed To ReceiveAd");
                    Logger.logDebug(AdConfigManager.TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementFacebookDirectAdError(getApplicationContext());
                    if (!isRetry) {
                        if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 1 ||
                                AppUtils.getInt(getApplicationContext(), "add_data", 1) == 2) {
                            if (AppUtils.getString(getApplicationContext(), "google_interstitial_id"
                                    , "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID").length() != 0) {
                                loadGoogleInterstitialAd(true);
                            } else {
                                Logger.logDebug(logTag, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                                AdConfigManager.incrementGoogleDirectAdError(getActivityContext());
                            }
                        } else {
                            AnalyticsLogger.logEvent(getApplicationContext(), "Facebook", "Interstitial Add Retry");
                            loadFacebookInterstitialAd(true);
                        }
                    }
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                try {
                    Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onAdLoaded");
                    showProgress(false);
                    try {
                        AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Interstitial Add Displayed");
                        AdConfigManager.incrementInterstitialLoadingCount(getActivityContext());
                        AdConfigManager.resetAdCounter(getActivityContext());
                        AppUtils.putLong(getActivityContext(), "previous_load_add_timemills", System.currentTimeMillis());
                        showFacebookInterstitialWithDelay();
                    } catch (final Exception e) {
                        Logger.logException(e);
                    }
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    Logger.logDebug(logTag, "Interstitial loadFacebookInterstitialAd:onAdClicked");
                    showProgress(false);
                    AnalyticsLogger.logEvent(getActivityContext(), "Facebook", "Interstitial Add Clicked");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }


        });
        // CacheFlag.VIDEO asks the SDK to cache video assets during the load.
        facebookInterstitial.loadAd(EnumSet.of(CacheFlag.VIDEO));
    }

    /**
     * Uses the same doubled random delay as showInterstitialAdWithDelay (1000 to 2000 ms with the
     * defaults) and shows the HUD again while waiting.
     */
    private void showFacebookInterstitialWithDelay() {
        long min_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "min_check_process_ad_interval", 500L);

        min_check_process_ad_interval = min_check_process_ad_interval * 2;

        long max_check_process_ad_interval = AppUtils.getLong(getActivityContext()
                , "max_check_process_ad_interval", 1000L);
        max_check_process_ad_interval = max_check_process_ad_interval * 2;

        long random_number = min_check_process_ad_interval + (long) (new Random().nextDouble() * (max_check_process_ad_interval - min_check_process_ad_interval));
        Logger.logDebug(logTag, "random_number:" + random_number);
        showProgress(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                // At show time the ad may already be gone, not loaded or invalidated, for example
                // after an error callback released it. Each case skips the show; the HUD has
                // already been hidden.
                if (facebookInterstitial == null) {
                    return;
                }
                if (!facebookInterstitial.isAdLoaded()) {
                    return;
                }
                if (facebookInterstitial.isAdInvalidated()) {
                    return;
                }
                facebookInterstitial.show();
            }
        }, random_number);
    }

    /**
     * Builds a new Google interstitial, starts its load with the test-device request, and shows it
     * as soon as it loads, with no extra delay. The isRetry flag limits follow-up requests as in
     * the Facebook loader.
     */
    private void loadGoogleInterstitialAd(final boolean isRetry) {
        Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd Ad Loading >>isRetry:" + isRetry);
        showProgress(true);
        googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
        googleInterstitial.setAdUnitId(AppUtils.getString(getActivityContext()
                , "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID"));

        googleInterstitial.loadAd(new AdRequest.Builder().addTestDevice(StoragePaths.TEST_DEVICE_ID).build());

        googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                try {
                    Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdFailedToLoad >>" + errorCode);
                    showProgress(false);
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Interstitial Failed To ReceiveAd");
                    Logger.logDebug(AdConfigManager.TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                    AdConfigManager.incrementGoogleDirectAdError(getApplicationContext());
                    if (!isRetry) {
                        if (AppUtils.getInt(getApplicationContext(), "add_data", 1) == 1 ||
                                AppUtils.getInt(getApplicationContext(), "add_data", 1) == 2) {
                            if (AppUtils.getString(getApplicationContext(), "facebook_interstitial_id"
                                    , "YOUR_FACEBOOK_INTERSTITIAL_PLACEMENT_ID").length() != 0) {
                                loadFacebookInterstitialAd(true);
                            } else {
                                Logger.logDebug(logTag, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                                AdConfigManager.incrementFacebookDirectAdError(getActivityContext());
                            }
                        } else {
                            AnalyticsLogger.logEvent(getApplicationContext(), "Admob", "Interstitial Add Retry");
                            loadGoogleInterstitialAd(true);
                        }
                    }
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdOpened");
                    showProgress(false);
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Interstitial Add Clicked");
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdLoaded");
                    showProgress(false);
                    AnalyticsLogger.logEvent(getActivityContext(), "Admob", "Interstitial Add Displayed");
                    AdConfigManager.incrementInterstitialLoadingCount(getActivityContext());
                    AdConfigManager.resetAdCounter(getActivityContext());
                    AppUtils.putLong(getActivityContext(), "previous_load_add_timemills", System.currentTimeMillis());
                    googleInterstitial.show();
                } catch (final Exception e) {
                    Logger.logException(e);
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdImpression");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Logger.logDebug(logTag, "Interstitial loadGoogleInterstitialAd:onAdClicked");
            }
        });

    }

    /**
     * Chooses how to ask for storage access. If the system suggests a rationale for write, or
     * otherwise for read, only that permission is requested. Since the rationale check is also
     * false before the very first request, a stored "firstTimePermission" flag (default true)
     * tells the first request apart from a later one. The first request asks for both permissions
     * and clears the flag. Later calls with no rationale show permissionHelper's dialog instead.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission(int requestCode) {
        boolean isFirstTimePermission = AppUtils.getBoolean(getActivityContext(), "firstTimePermission", Boolean.TRUE);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                        , requestCode);
            } else {
                if (isFirstTimePermission) {
                    AppUtils.putBoolean(getActivityContext(), "firstTimePermission", Boolean.FALSE);
                    ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                } else {
                    permissionHelper.showPermissionDialog(getActivityContext());
                }
            }
        }
    }

    /**
     * Below API 23 storage permissions are granted at install time, so true is returned. From API
     * 23 on, both write and read must be granted at runtime.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int write_external_storage = ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read_external_storage = ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return write_external_storage == PackageManager.PERMISSION_GRANTED &&
                read_external_storage == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns this activity, so the code above can pass it wherever a Context, Activity or
     * FragmentActivity is expected.
     */
    public FragmentActivity getActivityContext() {
        return this;
    }

}
