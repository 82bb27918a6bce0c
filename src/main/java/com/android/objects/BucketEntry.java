package com.android.objects;

/**
 * Equality uses bucketId and isImage, so a folder's photo entry and its video entry are two entries,
 * while two entries of one kind with the same id count as one whatever their name or count.
 */
public class BucketEntry {
    public int bucketId;
    public String bucketName;
    public String bucketUrl=null;
    public boolean isImage=false;
    private int mediaCount=0;

    public BucketEntry(int bucketId, String bucketName,String bucketUrl,boolean isImage) {
        this.bucketId = bucketId;
        // A null name is stored as an empty string, so readers never get null from bucketName.
        this.bucketName = ensureNotNull(bucketName);
        this.bucketUrl = bucketUrl;
        this.isImage = isImage;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    @Override
    public int hashCode() {
        return bucketId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BucketEntry)) return false;
        BucketEntry other = (BucketEntry) obj;
        return bucketId == other.bucketId && isImage == other.isImage;
    }

    private String ensureNotNull(String value) {
        if (value == null) return "";
        return value;
    }
}
