// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import android.net.Uri;

public class MessagePart {
    private final String mMimeType;
    private final byte[] mData;
    /** Assigned when the message is sent: "<message id>/parts/<index>". */
    Uri mId;

    public MessagePart(String mimeType, byte[] data) {
        mMimeType = mimeType;
        mData = data;
    }

    public Uri getId() {
        return mId;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public byte[] getData() {
        return mData;
    }
}
