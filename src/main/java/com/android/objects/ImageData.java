package com.android.objects;

/**
 * Entry of the image list that MyApplication keeps; nothing reads its members yet.
 */
public class ImageData {
}
