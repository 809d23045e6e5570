/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

import org.json.JSONObject;

/**
 * A result for one JavaScript callback; the message is kept JSON-encoded, as the page receives it.
 */
public class PluginResult {

    public enum Status {
        NO_RESULT("No result"),
        OK("OK"),
        CLASS_NOT_FOUND_EXCEPTION("Class not found"),
        ILLEGAL_ACCESS_EXCEPTION("Illegal access"),
        INSTANTIATION_EXCEPTION("Instantiation error"),
        MALFORMED_URL_EXCEPTION("Malformed url"),
        IO_EXCEPTION("IO error"),
        INVALID_ACTION("Invalid action"),
        JSON_EXCEPTION("JSON error"),
        ERROR("Error");

        final String text;

        Status(String text) {
            this.text = text;
        }
    }

    private final int status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, status.text);
    }

    public PluginResult(Status status, String message) {
        this.status = status.ordinal();
        this.encodedMessage = message == null ? "null" : JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status.ordinal();
        // A null JSONObject becomes the text null in this stub, unlike Cordova, which calls
        // toString() on the message and so throws a NullPointerException.
        this.encodedMessage = String.valueOf(message);
    }

    public PluginResult(Status status, int message) {
        this.status = status.ordinal();
        this.encodedMessage = String.valueOf(message);
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return encodedMessage;
    }
}
