// Stand-in for the FinestWebView in-app browser library (com.thefinestartist:finestwebview, not served):
// only the members this app calls.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.thefinestartist.finestwebview.listeners.WebViewListener;

public class FinestWebView {

    /**
     * Collects the browser's look and web view settings; show(url) opens FinestWebViewActivity on
     * the url, which reads them from the builder last shown.
     */
    public static class Builder {
        static Builder sShown;

        final Activity activity;
        int titleColorRes;
        int iconDefaultColorRes;
        int toolbarColorRes;
        int statusBarColorRes;
        int swipeRefreshColorRes;
        int stringResOpenWith;
        boolean webViewJavaScriptEnabled;
        boolean webViewJavaScriptCanOpenWindowsAutomatically;
        boolean webViewAllowFileAccess = true;
        WebViewListener webViewListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder titleColorRes(int color) {
            titleColorRes = color;
            return this;
        }

        public Builder iconDefaultColorRes(int color) {
            iconDefaultColorRes = color;
            return this;
        }

        public Builder toolbarColorRes(int color) {
            toolbarColorRes = color;
            return this;
        }

        public Builder statusBarColorRes(int color) {
            statusBarColorRes = color;
            return this;
        }

        public Builder swipeRefreshColorRes(int color) {
            swipeRefreshColorRes = color;
            return this;
        }

        public Builder stringResOpenWith(int stringRes) {
            stringResOpenWith = stringRes;
            return this;
        }

        public Builder webViewJavaScriptEnabled(boolean enabled) {
            webViewJavaScriptEnabled = enabled;
            return this;
        }

        public Builder webViewJavaScriptCanOpenWindowsAutomatically(boolean canOpen) {
            webViewJavaScriptCanOpenWindowsAutomatically = canOpen;
            return this;
        }

        public Builder webViewAllowFileAccess(boolean allow) {
            webViewAllowFileAccess = allow;
            return this;
        }

        public Builder setWebViewListener(WebViewListener listener) {
            webViewListener = listener;
            return this;
        }

        /**
         * Unlike the library, which hands the builder to FinestWebViewActivity inside the Intent,
         * this stub keeps it in the static sShown. A second show() before that activity reads its
         * settings replaces the first builder's settings.
         */
        public void show(String url) {
            sShown = this;
            activity.startActivity(new Intent(activity, FinestWebViewActivity.class).setData(Uri.parse(url)));
        }
    }
}
