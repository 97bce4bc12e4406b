/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry
 * reachable here serves. There is no push service behind it: subscribing does nothing.
 */
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}
