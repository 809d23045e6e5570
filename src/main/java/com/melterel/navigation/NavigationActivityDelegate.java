/*
 * Holds the navigation state that decides which options-menu items are visible. Routes menu taps
 * either to the add-member screen or to a tab change in the web view through NavigationCordova.
 * One process-wide instance is shared. setActivity must run before the menu methods, because they
 * use that activity's package name and resources. setNavigationCordova must run before Settings or
 * Search is chosen. The flags are set from outside and are read only when the menu is built or an
 * item is chosen.
 */
package com.melterel.navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import com.melterel.adminmemberadd.AdminMemberAdd;
import com.melterel.plugins.NavigationCordova;

public class NavigationActivityDelegate {
    /**
     * Created on the first getInstance call and never reset, so the flags below outlive any single
     * activity.
     */
    private static NavigationActivityDelegate instance = null;

    private Activity mActivity = null;
    private NavigationCordova mNavigationCordova = null;

    private String mPackageName;
    private Resources mResources;

    private boolean mAdminStatus = false;
    private boolean mShowingMembersTab = false;
    private boolean mShowingSettingsTab = false;
    private boolean mShowSearchIcon = false;

    public static NavigationActivityDelegate getInstance() {
        if (instance == null) {
            instance = new NavigationActivityDelegate();
        }

        return instance;
    }

    public void setActivity(final Activity activity) {
        this.mActivity = activity;

        // Store away relevant scoped data from the activity
        mPackageName = mActivity.getPackageName();
        mResources = mActivity.getResources();
    }

    public void setNavigationCordova(NavigationCordova navigationCordova) {
        this.mNavigationCordova = navigationCordova;
    }

    public void onCreateOptionsMenu(Menu menu) {
        // The menu resource is found by name at run time, so the menu XML must be named
        // melterel_options_menu in the app's package.
        mActivity.getMenuInflater().inflate(mResources.getIdentifier("melterel_options_menu", "menu", mPackageName), menu);

        // Search when the web app asks for it, add member for admins on the Members tab, and
        // settings unless the Settings screen is already showing
        menu.findItem(getId("action_search")).setVisible(mShowSearchIcon);
        // For example, an admin on the Members tab sees Add member, but once Settings is showing
        // it is hidden again, even though mShowingMembersTab is still true.
        menu.findItem(getId("action_add_member")).setVisible(mAdminStatus && mShowingMembersTab && !mShowingSettingsTab);
        menu.findItem(getId("action_settings")).setVisible(!mShowingSettingsTab);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == getId("action_add_member")) {
            mActivity.startActivity(new Intent(mActivity, AdminMemberAdd.class));
        } else if (itemId == getId("action_settings")) {
            // Set before the tab change so the next menu rebuild hides Settings. Nothing in this
            // class clears it, so Settings shows again only after a setShowingSettingsTab(false)
            // call.
            mShowingSettingsTab = true;
            mNavigationCordova.triggerTabChangeInWebView("Settings");
        } else if (itemId == getId("action_search")) {
            mNavigationCordova.triggerTabChangeInWebView("Search");
        } else {
            // Ids not handled here return false, so the activity's own handling can take them.
            return false;
        }
        return true;
    }

    /**
     * Resolves view ids by name in the app's package, the same lookup used for the menu resource.
     */
    private int getId(String name) {
        return mResources.getIdentifier(name, "id", mPackageName);
    }

    public boolean getAdminStatus() {
        return mAdminStatus;
    }

    public void setAdminStatus(boolean adminStatus) {
        this.mAdminStatus = adminStatus;
    }

    public boolean isShowingMembersTab() {
        return mShowingMembersTab;
    }

    public void setShowingMembersTab(boolean showingMembersTab) {
        this.mShowingMembersTab = showingMembersTab;
    }

    public void setShowingSettingsTab(boolean showingSettingsTab) {
        this.mShowingSettingsTab = showingSettingsTab;
    }

    public void setShowSearchIcon(boolean showSearchIcon) {
        this.mShowSearchIcon = showSearchIcon;
    }
}
