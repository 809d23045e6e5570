// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import java.util.HashMap;
import java.util.Map;

public class MessageOptions {
    private Map<String, PushNotificationPayload> mPayloads = new HashMap<>();

    /** Push text per recipient user id; recipients missing from the map get no push. */
    public MessageOptions userPushNotificationPayloads(Map<String, PushNotificationPayload> payloads) {
        mPayloads = payloads;
        return this;
    }

    public Map<String, PushNotificationPayload> getUserPushNotificationPayloads() {
        return mPayloads;
    }
}
