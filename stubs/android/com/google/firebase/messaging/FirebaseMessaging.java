/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which no registry
 * reachable here serves. There is no push service behind it: topics are only remembered.
 */
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
