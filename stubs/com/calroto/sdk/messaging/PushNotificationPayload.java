// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

public class PushNotificationPayload {
    private final String mText;

    private PushNotificationPayload(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public static class Builder {
        private String mText;

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public PushNotificationPayload build() {
            return new PushNotificationPayload(mText);
        }
    }
}
