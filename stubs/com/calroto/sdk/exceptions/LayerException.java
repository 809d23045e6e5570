// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.exceptions;

/**
 * Error reported by the client, e.g. to LayerAuthenticationListener.onAuthenticationError.
 */
public class LayerException extends Exception {
    public LayerException(String message) {
        super(message);
    }
}
