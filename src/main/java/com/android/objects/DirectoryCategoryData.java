package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;

/**
 * Serializable record. Each field is filled from the JSON key named in its annotation.
 */
public class DirectoryCategoryData implements Serializable {
    @c(a = "category_id")
    public String category_id;
    @c(a = "category_name")
    public String category_name;
    @c(a = "dir_path")
    public String dir_path;
}
