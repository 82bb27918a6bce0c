/*
 * Gson-mapped shayari category holding an id, a parent id and a name, all kept as strings.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShayariCategoryData implements Serializable {
	
 @SerializedName("id")
 public String id;
 @SerializedName("parent_id")
 public String parent_id;
 @SerializedName("name")
 public String name;
}
