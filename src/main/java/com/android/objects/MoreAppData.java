package com.android.objects;

import jalvirio.galleryvault.dg.c;

/**
 * Entry from the "related" app list in the response, read from JSON.
 */
public class MoreAppData {
	@c(a = "banner_url")
	public String banner_url;
	@c(a = "app_icon_url")
    public String app_icon_url;
	@c(a = "app_name")
	public String app_name;
	@c(a = "package_name")
	public String package_name;

}
