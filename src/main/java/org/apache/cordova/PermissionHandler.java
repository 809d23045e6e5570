package org.apache.cordova;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

public class PermissionHandler {

	private static final String LOG_TAG = "CordovaPermissionHelper";
	/**
	 * Must be set before requesting or checking permissions on API 23+.
	 */
	public static Activity activity;
	/**
	 * Kept in the order added; equal ones are stored once.
	 */
	private static Set<NotificationResult> notificationResultList = new LinkedHashSet<>();

	public static void addToNotificationResult(NotificationResult notificationResult) {
		notificationResultList.add(notificationResult);
	}

	/**
	 * Requests a single permission; only has an effect on API 23 and above.
	 */
	public static void requestPermission(int requestCode, String permission) {

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			String[] permissions = {permission};
			requestPermissions(permissions, requestCode);
		}
	}


	/**
	 * Requests multiple permissions in a single dialog; only has an effect on API 23 and above.
	 */
	public static void requestPermissions(String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			activity.requestPermissions(permissions, requestCode);
		}
	}


	/**
	 * Returns whether the permission is granted; always true below API 23.
	 */
	public static boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			int res = activity.checkCallingOrSelfPermission(permission);
			return (res == PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}

	public static void deliverPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every listener gets every result in the order added and filters by requestCode itself.
		for (NotificationResult notificationResult : notificationResultList) {
			notificationResult.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
	}
}
