// Stand-in for the Firebase Instance ID token result.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
