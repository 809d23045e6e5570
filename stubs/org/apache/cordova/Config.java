/*
 * Stand-in for the Cordova host (the maker's own build): only the members this app calls.
 */
package org.apache.cordova;

/**
 * Static access to the parsed config.xml; CordovaActivity fills it in onCreate.
 */
public class Config {
    static ConfigXmlParser parser;

    public static String getStartUrl() {
        return parser.getLaunchUrl();
    }
}
