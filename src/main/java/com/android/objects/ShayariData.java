/*
 * Gson-mapped story record. is_favourite and shayari_category carry no key annotation, and they
 * start as false and as an empty string.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShayariData implements Serializable {
    @SerializedName("story_id")
    public String story_id;
    @SerializedName("title")
    public String title;
    @SerializedName("short_description")
    public String short_description;
    @SerializedName("description")
    public String description;
    @SerializedName("image")
    public String image;
    public boolean is_favourite = false;
    public String shayari_category = "";
}
