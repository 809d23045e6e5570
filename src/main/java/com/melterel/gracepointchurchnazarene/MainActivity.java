/*
 * Hosts the Cordova web app and routes framework callbacks to helper delegates. onCreate points
 * the navigation and layer delegates at this activity and applies the theme before the Cordova
 * base class builds its views. It then loads the configured start page and turns off remote
 * debugging for both the system WebView and Crosswalk. Options-menu events go first to the
 * navigation delegate, context-menu events go to the layer delegate, and permission results go to
 * both the base class and PermissionHandler.
 */
package com.melterel.gracepointchurchnazarene;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.melterel.layer.LayerActivityDelegate;
import com.melterel.navigation.NavigationActivityDelegate;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PermissionHandler;
import org.xwalk.core.XWalkPreferences;

public class MainActivity extends CordovaActivity
{
    private NavigationActivityDelegate mNavigationActivityDelegate;
    private LayerActivityDelegate mLayerActivityDelegate;
    private Resources mResources;
    private String mPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mPackageName = getPackageName();
        mResources = getResources();

        // The singleton delegates are pointed at this instance so that the menu callbacks below
        // reach code that knows the current activity.
        mNavigationActivityDelegate = NavigationActivityDelegate.getInstance();
        mNavigationActivityDelegate.setActivity(this);

        mLayerActivityDelegate = LayerActivityDelegate.getInstance();
        mLayerActivityDelegate.setActivity(this);

        // The theme is looked up by name at runtime and must be set before super.onCreate inflates
        // any views, or it has no effect on them.
        setTheme(mResources.getIdentifier("MelteRelTheme", "style", mPackageName));

        super.onCreate(savedInstanceState);
        super.init();
        super.loadUrl(Config.getStartUrl());

        // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);

        // Lets PermissionHandler issue requests through this activity; their results come back
        // through onRequestPermissionsResult below.
        PermissionHandler.activity = this;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler.deliverPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mNavigationActivityDelegate.onCreateOptionsMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result means the navigation delegate consumed the item, so the base class never
        // sees it.
        if (mNavigationActivityDelegate.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mLayerActivityDelegate.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selection is decided only by the layer delegate, and the base class is
        // never consulted.
        return mLayerActivityDelegate.onContextItemSelected(item);
    }
}
