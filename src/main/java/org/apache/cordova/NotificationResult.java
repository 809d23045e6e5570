/*
 * Receives the outcome of a permission request: code, permissions, grants.
 */
package org.apache.cordova;

public interface NotificationResult {
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
