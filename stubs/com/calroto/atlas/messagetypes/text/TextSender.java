// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes.text;

import com.calroto.atlas.messagetypes.MessageSender;

/**
 * Sends the composer's text.
 */
public abstract class TextSender extends MessageSender {

    /**
     * @return true when a message was sent.
     */
    public abstract boolean requestSend(String text);
}
