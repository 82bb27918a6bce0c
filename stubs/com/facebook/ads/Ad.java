// Stand-in for the Facebook Audience Network SDK's Ad: the common type handed to ad listeners.
package com.facebook.ads;

public interface Ad {
}
