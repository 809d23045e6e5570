/*
 * Cordova plugin that crops the image at the path given in args[0]. runCropImage launches
 * CropImage for a result with a 1:1 aspect, and onActivityResult later answers the callback saved
 * by execute with the cropped path or an error. The saved callback is the one from the most recent
 * execute call.
 */
package com.melterel.simplecrop;

import android.app.Activity;
import android.content.Intent;

import eu.janmuller.android.simplecropimage.CropImage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CropImageCordova extends CordovaPlugin {
	public final int REQUEST_CODE_CROP_IMAGE = 100;
	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Saved before the action check because onActivityResult has no other way to reach the
		// JavaScript caller.
		this.callbackContext = callbackContext;
		if ("cropImage".equals(action)) {
			runCropImage(args.getString(0));
			return true;
		}
		return false;
	}

	private void runCropImage(String imagePath) {
		Intent intent = new Intent();
		intent.setClass(this.cordova.getActivity(), CropImage.class);
		intent.putExtra("image-path", imagePath);
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// Passing this plugin makes Cordova route the result back to its onActivityResult.
		this.cordova.startActivityForResult(this, intent, REQUEST_CODE_CROP_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled or failed crop is reported as an error.
		if (resultCode != Activity.RESULT_OK) {
			callbackContext.error("CropImage activity was cancelled");
			return;
		}
		switch (requestCode) {

		case REQUEST_CODE_CROP_IMAGE:
			// The crop activity returns the cropped image path as the intent action
			String path = data.getAction();
			if(path == null){
				callbackContext.error("No path received from CropImage activity");
			} else {
				callbackContext.success(path);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
