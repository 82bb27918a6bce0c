// Stand-in for the Firebase Instance ID token result: a() is the token.
package com.google.firebase.iid;

public interface a {
    String a();
}
