/*
 * Gson-mapped category record whose three string fields come from the JSON keys of the same name;
 * a missing key leaves its field null.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DirectoryCategoryData implements Serializable {
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("category_name")
    public String category_name;
    @SerializedName("dir_path")
    public String dir_path;
}
