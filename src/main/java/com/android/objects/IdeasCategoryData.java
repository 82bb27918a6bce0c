package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;

/**
 * Category record read from JSON.
 */
public class IdeasCategoryData implements Serializable {

    @c(a = "category_id")
    public String category_id;
    @c(a = "category_name")
    public String category_name;
    @c(a = "category_slug")
    public String category_slug;
    /**
     * The JSON key is parent_id. When that key is missing, the field keeps its default of true.
     */
    @c(a = "parent_id")
    public boolean is_parent_id = true;
}
