// Stand-in for the Facebook Audience Network SDK's AdSettings: there are no test devices to clear.
package com.facebook.ads;

public class AdSettings {

    public static void clearTestDevices() {
    }
}
