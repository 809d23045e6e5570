package com.melterel.navigation;

import android.app.Activity;

import com.thefinestartist.finestwebview.FinestWebView;

/**
 * The in-app browser used for links opened from the web app.
 */
public class MelteRelWebView extends FinestWebView.Builder {
    public MelteRelWebView(Activity activity) {
        super(activity);
    }
}
