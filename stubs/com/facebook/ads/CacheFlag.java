// Stand-in for the Facebook Audience Network SDK's CacheFlag: what a load would cache in advance.
package com.facebook.ads;

public enum CacheFlag {
    VIDEO
}
