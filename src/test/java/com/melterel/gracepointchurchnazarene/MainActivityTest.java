/*
 * Checks that launching MainActivity builds a single frame holding both the Atlas view and the
 * Cordova web view, loads the bundled start page and applies the app theme.
 */
package com.melterel.gracepointchurchnazarene;

import android.view.ViewGroup;

import com.melterel.plugins.AtlasCordova;
import com.melterel.plugins.NavigationCordova;
import com.melterel.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheFrameAndLoadsTheStartPage() {
        MainActivity activity = Host.launch();

        // Atlas found the frame that Navigation built before it
        ViewGroup mainLayout = activity.findViewById(R.id.main_layout);
        // assertSame compares identity, so both views must be direct children of the very same
        // main_layout group.
        assertSame(mainLayout, AtlasCordova.getAtlasView().getParent());
        assertSame(mainLayout, NavigationCordova.getWebView().getView().getParent());
        // getLastLoadedUrl reads the page last requested of the web view, here the bundled
        // index.html asset.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((android.webkit.WebView) NavigationCordova.getWebView().getView()).getLastLoadedUrl());
        assertEquals(R.style.MelteRelTheme, (int) shadowOf(activity).callGetThemeResId());
    }
}
