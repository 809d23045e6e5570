// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.listeners;

/**
 * Hears every change on the server of the client's app id, on the main thread.
 */
public interface LayerChangeEventListener {
    /**
     * @param changed the Conversation or Message that was created or changed, as the client that
     *                made the change sees it (compare ids, not instances).
     */
    void onChangeEvent(Object changed);
}
