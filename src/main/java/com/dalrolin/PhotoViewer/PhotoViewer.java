/*
 * Cordova plugin that handles only the "show" action: it starts PhotoActivity with args[0] as the
 * "url" extra and reports success at once, without waiting for the activity to finish.
 */
package com.dalrolin.PhotoViewer;

import android.content.Intent;

import com.dalrolin.PhotoViewer.PhotoActivity.PhotoActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhotoViewer extends CordovaPlugin{

	@Override
	public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {

		boolean result = false;

		if(action.equals("show")) {
			Intent i = new Intent(this.cordova.getActivity(), PhotoActivity.class);
			i.putExtra("url", args.getString(0));
			this.cordova.getActivity().startActivity(i);
			callbackContext.success("");

			result = true;
		}

		// Returning false tells Cordova the action is not recognised.
		return result;
	}
}
