/*
 * Gson-mapped entry for another app: its name, package name, icon URL and banner URL, read from
 * keys of the same name.
 */
package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MoreAppData implements Serializable {
	@SerializedName("banner_url")
	public String banner_url;
	@SerializedName("app_icon_url")
    public String app_icon_url;
	@SerializedName("app_name")
	public String app_name;
	@SerializedName("package_name")
	public String package_name;

}
