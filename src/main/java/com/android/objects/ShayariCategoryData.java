package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;

/**
 * Category entry read from the JSON list "shayari_category".
 */
public class ShayariCategoryData implements Serializable {
	
 @c(a = "id")
 public String id;
 @c(a = "parent_id")
 public String parent_id;
 @c(a = "name")
 public String name;
}
