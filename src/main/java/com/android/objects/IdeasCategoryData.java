/*
 * Gson-mapped ideas category; is_parent_id is read from the parent_id key as a boolean and stays
 * true when that key is absent.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdeasCategoryData implements Serializable {

    @SerializedName("category_id")
    public String category_id;
    @SerializedName("category_name")
    public String category_name;
    @SerializedName("category_slug")
    public String category_slug;
    @SerializedName("parent_id")
    public boolean is_parent_id = true;
}
