// Stand-in for Firebase Instance ID: there is no messaging service here, so every token request fails.
package com.google.firebase.iid;

import java.io.IOException;

import jalvirio.galleryvault.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public Task<com.google.firebase.iid.a> d() {
        Task<com.google.firebase.iid.a> task = new Task<com.google.firebase.iid.a>();
        task.complete(null, new IOException("SERVICE_NOT_AVAILABLE"));
        return task;
    }
}
