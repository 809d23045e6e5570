// Stand-in for the Layer messaging SDK (not served): only the members this app calls.
package com.calroto.sdk.exceptions;

/**
 * Error reported by the client, e.g. to LayerAuthenticationListener.onAuthenticationError.
 */
public class LayerException extends Exception {
    public LayerException(String message) {
        super(message);
    }
}
