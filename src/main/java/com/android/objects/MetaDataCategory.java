package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Ad and content settings read from JSON. Any key missing from the input keeps the default set
 * here, and the lists are never null unless the JSON itself sets them to null.
 */
public class MetaDataCategory implements Serializable {

    @c(a = "impressions_interval")
    public long impressions_interval = 0;
    @c(a = "rewarded_video_ad_impressions_interval")
    public long rewarded_video_ad_impressions_interval = 0;
    @c(a = "direct_ad_error_count")
    public int direct_ad_error_count = 0;
    @c(a = "check_google_rewarded_video_ad")
    public int check_google_rewarded_video_ad = 0;
    @c(a = "check_previous_load_add_data")
    public int check_previous_load_add_data = 0;
    @c(a = "check_previous_load_banner_add_data")
    public int check_previous_load_banner_add_data = 0;
    /**
     * The default is 7 when the key is absent.
     */
    @c(a = "clear_data_count")
    public int clear_data_count = 7;
    @c(a = "start_app_back_pressed_ad")
    public int start_app_back_pressed_ad = 0;
    @c(a = "facebook_start_activity_ad")
    public int facebook_start_activity_ad = 0;
    @c(a = "last_update_data_interval")
    public long last_update_data_interval = 0;
    /**
     * The minimum default is 500 and the maximum default is 1000, so the two bounds together form
     * a range.
     */
    @c(a = "min_check_process_ad_interval")
    public long min_check_process_ad_interval = 500;
    @c(a = "max_check_process_ad_interval")
    public long max_check_process_ad_interval = 1000;
    @c(a = "interstitial_ad_percentage")
    public int interstitial_ad_percentage = 2;
    @c(a = "banner_ad_percentage")
    public int banner_ad_percentage = 2;
    /**
     * The JSON key "background" fills this list of strings.
     */
    @c(a = "background")
    public ArrayList<String> backgroundsDatas = new ArrayList();
    @c(a = "background_category")
    public ArrayList<DirectoryCategoryData> background_categoryDatas = new ArrayList();
    @c(a = "border")
    public ArrayList<String> bordersDatas = new ArrayList();
    @c(a = "border_category")
    public ArrayList<DirectoryCategoryData> border_categoryDatas = new ArrayList();
    @c(a = "stickers")
    public ArrayList<String> stickersDatas = new ArrayList();
    @c(a = "stickers_category")
    public ArrayList<DirectoryCategoryData> stickers_categoryDatas = new ArrayList();
    @c(a = "shayari_category")
    public ArrayList<ShayariCategoryData> shayari_categoryDatas = new ArrayList();
    @c(a = "tattoos_category")
    public ArrayList<DirectoryCategoryData> tattoos_categoryDatas = new ArrayList();
    @c(a = "tattoos")
    public ArrayList<String> tattoosDatas = new ArrayList();
    @c(a = "texture")
    public ArrayList<String> textureDatas = new ArrayList();
    @c(a = "body_parts")
    public ArrayList<String> bodyPartsDatas = new ArrayList();
    @c(a = "ideas_category")
    public ArrayList<IdeasCategoryData> ideas_categoryDatas = new ArrayList();
}
