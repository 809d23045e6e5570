package org.apache.cordova;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.SortedSet;
import java.util.TreeSet;

public class PermissionHandler {

	private static final String LOG_TAG = "CordovaPermissionHelper";
	/**
	 * Must be set before requesting or checking permissions on API 23+.
	 */
	public static Activity activity;
	/**
	 * A TreeSet without a comparator, so listeners must be Comparable; equal ones are stored once.
	 */
	private static SortedSet<NotificationResult> notificationResultList = new TreeSet<>();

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
		// Every listener gets every result in set order and filters by requestCode itself.
		for (NotificationResult notificationResult : notificationResultList) {
			notificationResult.onRequestPermissionResult(requestCode, permissions, grantResults);
		}
	}
}
