package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Server response read from JSON. Several field names differ from their keys, so search by the
 * annotation key when matching the server format.
 */
public class ResponseApp implements Serializable {

    @c(a = "statuscode")
    public int statuscode;
    @c(a = "msg")
    public String message;
    @c(a = "token")
    public String token;
    @c(a = "category_id")
    public String category_id;
    @c(a = "meta_data")
    public String meta_data;
    @c(a = "set_cancelable")
    public int set_cancelable;
    @c(a = "rotate_data")
    public int rotate_data;
    @c(a = "show_progress")
    public int show_progress;
    /**
     * The key ad_data maps to add_data, and it defaults to 0 when absent.
     */
    @c(a = "ad_data")
    public int add_data = 0;
    @c(a = "interstitial_position")
    public int interstitial_position = 0;
    @c(a = "direct_position")
    public int direct_position = 0;
    @c(a = "rotate_position")
    public int rotate_position = 0;
    @c(a = "direct_add")
    public int direct_add;
    /**
     * The key is_update maps to update_app, and update_app_url maps to update_url.
     */
    @c(a = "is_update")
    public int update_app;
    @c(a = "update_app_url")
    public String update_url;
    @c(a = "current_app_version")
    public int current_version_code;
    @c(a = "related")
    public ArrayList<MoreAppData> moreAppDatas = new ArrayList();
    @c(a = "google_reward_video_id")
    public String google_reward_video_id;
    @c(a = "google_interstitial_id")
    public String google_interstitial_id;
    @c(a = "google_banner_id")
    public String google_banner_id;
    @c(a = "google_app_id")
    public String google_app_id;
    @c(a = "facebook_interstitial_id")
    public String facebook_interstitial_id;
    @c(a = "facebook_banner_id")
    public String facebook_banner_id;
    @c(a = "facebook_native_banner_id")
    public String facebook_native_banner_id;
    /**
     * The key facebook_ad maps to photo_ideas, and it defaults to 0.
     */
    @c(a = "facebook_ad")
    public int photo_ideas=0;
}
