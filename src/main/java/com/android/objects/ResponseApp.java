/*
 * Gson-mapped top-level server response: a status code and message, several string ids, update
 * details, the related-app list and numeric switches. Several fields differ from their JSON key,
 * so search by the key for message, add_data, update_app, update_url, current_version_code,
 * moreAppDatas and photo_ideas.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseApp implements Serializable {

    @SerializedName("statuscode")
    public int statuscode;
    @SerializedName("msg")
    public String message;
    @SerializedName("token")
    public String token;
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("meta_data")
    public String meta_data;
    @SerializedName("set_cancelable")
    public int set_cancelable;
    @SerializedName("rotate_data")
    public int rotate_data;
    @SerializedName("show_progress")
    public int show_progress;
    /**
     * add_data and the three position fields default to 0 when their keys are absent; fields
     * without initializers default to 0 or null.
     */
    @SerializedName("ad_data")
    public int add_data = 0;
    @SerializedName("interstitial_position")
    public int interstitial_position = 0;
    @SerializedName("direct_position")
    public int direct_position = 0;
    @SerializedName("rotate_position")
    public int rotate_position = 0;
    @SerializedName("direct_add")
    public int direct_add;
    @SerializedName("is_update")
    public int update_app;
    @SerializedName("update_app_url")
    public String update_url;
    @SerializedName("current_app_version")
    public int current_version_code;
    /**
     * Filled from the related key; it stays an empty list when that key is absent.
     */
    @SerializedName("related")
    public ArrayList<MoreAppData> moreAppDatas = new ArrayList();
    @SerializedName("google_reward_video_id")
    public String google_reward_video_id;
    @SerializedName("google_interstitial_id")
    public String google_interstitial_id;
    @SerializedName("google_banner_id")
    public String google_banner_id;
    @SerializedName("google_app_id")
    public String google_app_id;
    @SerializedName("facebook_interstitial_id")
    public String facebook_interstitial_id;
    @SerializedName("facebook_banner_id")
    public String facebook_banner_id;
    @SerializedName("facebook_native_banner_id")
    public String facebook_native_banner_id;
    @SerializedName("facebook_ad")
    public int photo_ideas=0;
}
