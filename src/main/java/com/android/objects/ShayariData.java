package com.android.objects;

import jalvirio.galleryvault.dg.c;

import java.io.Serializable;

/**
 * Story record read from JSON. The last two fields have no key, so they are set locally.
 */
public class ShayariData implements Serializable {
    @c(a = "story_id")
    public String story_id;
    @c(a = "title")
    public String title;
    @c(a = "short_description")
    public String short_description;
    @c(a = "description")
    public String description;
    @c(a = "image")
    public String image;
    /**
     * Starts as false and an empty string, so these two fields are never null unless something
     * else assigns them.
     */
    public boolean is_favourite = false;
    public String shayari_category = "";
}
