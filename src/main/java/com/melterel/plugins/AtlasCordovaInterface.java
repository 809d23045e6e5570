/*
 * Contract the plugin fulfils: user ID, sign-in details map and the authentication callback.
 */
package com.melterel.plugins;

import java.util.Map;

public interface AtlasCordovaInterface {
    
    public String getUserID();
    
    public Map<String, String> getAuthDetails();
    
    public void onUserAuthenticated();
    
    
}
