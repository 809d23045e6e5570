// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.messaging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Nested key/value tree of a conversation. Key paths are dotted: "mutedUsers.u1" is key "u1" of
 * the Metadata under "mutedUsers".
 */
public class Metadata {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    /** The String or Metadata at the key path, or null. */
    public synchronized Object get(String keyPath) {
        int dot = keyPath.indexOf('.');
        Object value = mValues.get(dot < 0 ? keyPath : keyPath.substring(0, dot));
        if (dot < 0) return value;
        return value instanceof Metadata ? ((Metadata) value).get(keyPath.substring(dot + 1)) : null;
    }

    synchronized void put(String keyPath, Object value) {
        int dot = keyPath.indexOf('.');
        if (dot < 0) {
            mValues.put(keyPath, value);
            return;
        }
        String key = keyPath.substring(0, dot);
        if (!(mValues.get(key) instanceof Metadata)) mValues.put(key, new Metadata());
        ((Metadata) mValues.get(key)).put(keyPath.substring(dot + 1), value);
    }

    synchronized void remove(String keyPath) {
        int dot = keyPath.indexOf('.');
        if (dot < 0) {
            mValues.remove(keyPath);
        } else if (mValues.get(keyPath.substring(0, dot)) instanceof Metadata) {
            ((Metadata) mValues.get(keyPath.substring(0, dot))).remove(keyPath.substring(dot + 1));
        }
    }
}
