// Stand-in for the FinestWebView in-app browser library (com.thefinestartist:finestwebview, not served):
// only the members this app calls.
package com.thefinestartist.finestwebview.listeners;

/**
 * Events of the in-app browser's web view; subclasses override the ones they need.
 */
public abstract class WebViewListener {
    /** Called when the page starts a download; nothing happens unless overridden. */
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }
}
