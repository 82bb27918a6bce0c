// Stand-in for Firebase Instance ID: answers as the messaging stand-in beside it, with a token that
// names this app instance, made once and the same on every later request.
package com.google.firebase.iid;

import java.util.UUID;

import jalvirio.galleryvault.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public Task<com.google.firebase.iid.a> d() {
        Task<com.google.firebase.iid.a> task = new Task<com.google.firebase.iid.a>();
        task.complete(new com.google.firebase.iid.a() {
            @Override
            public String a() {
                return token;
            }
        }, null);
        return task;
    }
}
