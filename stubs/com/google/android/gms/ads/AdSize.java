// Stand-in for the Google Mobile Ads SDK's AdSize: the two banner sizes the app picks from.
package com.google.android.gms.ads;

public enum AdSize {
    BANNER,
    SMART_BANNER
}
