/*
 * Gson-mapped set of remote settings and content lists: numeric settings, plus string lists and
 * category lists built from the other record types in this package. The field initializers supply
 * the values used when a key is absent, for example clear_data_count 7, the check intervals 500
 * and 1000, and both percentages 2. A numeric field with no initializer would fall back to 0
 * instead.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MetaDataCategory implements Serializable {

    @SerializedName("impressions_interval")
    public long impressions_interval = 0;
    @SerializedName("rewarded_video_ad_impressions_interval")
    public long rewarded_video_ad_impressions_interval = 0;
    @SerializedName("direct_ad_error_count")
    public int direct_ad_error_count = 0;
    @SerializedName("check_google_rewarded_video_ad")
    public int check_google_rewarded_video_ad = 0;
    @SerializedName("check_previous_load_add_data")
    public int check_previous_load_add_data = 0;
    @SerializedName("check_previous_load_banner_add_data")
    public int check_previous_load_banner_add_data = 0;
    @SerializedName("clear_data_count")
    public int clear_data_count = 7;
    @SerializedName("start_app_back_pressed_ad")
    public int start_app_back_pressed_ad = 0;
    @SerializedName("facebook_start_activity_ad")
    public int facebook_start_activity_ad = 0;
    @SerializedName("last_update_data_interval")
    public long last_update_data_interval = 0;
    @SerializedName("min_check_process_ad_interval")
    public long min_check_process_ad_interval = 500;
    @SerializedName("max_check_process_ad_interval")
    public long max_check_process_ad_interval = 1000;
    @SerializedName("interstitial_ad_percentage")
    public int interstitial_ad_percentage = 2;
    @SerializedName("banner_ad_percentage")
    public int banner_ad_percentage = 2;
    /**
     * A key missing from the JSON leaves this empty list in place, so each list here can be
     * iterated without a null check in that case.
     */
    @SerializedName("background")
    public ArrayList<String> backgroundsDatas = new ArrayList();
    @SerializedName("background_category")
    public ArrayList<DirectoryCategoryData> background_categoryDatas = new ArrayList();
    @SerializedName("border")
    public ArrayList<String> bordersDatas = new ArrayList();
    @SerializedName("border_category")
    public ArrayList<DirectoryCategoryData> border_categoryDatas = new ArrayList();
    @SerializedName("stickers")
    public ArrayList<String> stickersDatas = new ArrayList();
    @SerializedName("stickers_category")
    public ArrayList<DirectoryCategoryData> stickers_categoryDatas = new ArrayList();
    /**
     * Holds ShayariCategoryData, while most other category lists hold DirectoryCategoryData and
     * ideas_category holds IdeasCategoryData.
     */
    @SerializedName("shayari_category")
    public ArrayList<ShayariCategoryData> shayari_categoryDatas = new ArrayList();
    @SerializedName("tattoos_category")
    public ArrayList<DirectoryCategoryData> tattoos_categoryDatas = new ArrayList();
    @SerializedName("tattoos")
    public ArrayList<String> tattoosDatas = new ArrayList();
    @SerializedName("texture")
    public ArrayList<String> textureDatas = new ArrayList();
    @SerializedName("body_parts")
    public ArrayList<String> bodyPartsDatas = new ArrayList();
    @SerializedName("ideas_category")
    public ArrayList<IdeasCategoryData> ideas_categoryDatas = new ArrayList();
}
