// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: a push message's data
// map, with only the members the app calls. Messages here carry data only, no notification.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
    }
}
