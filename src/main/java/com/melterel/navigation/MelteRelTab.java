package com.melterel.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

/**
 * One tab of the tab strip: its custom view (label and unread badge) and its unread count, which
 * is kept in the "MELTEREL_TABS" preferences so a count saved while no tab exists shows up later.
 */
public class MelteRelTab {
    private static final String SHARED_PREFS_NAME = "MELTEREL_TABS";

    private final TabLayout.Tab mTab;
    private final String mCanonicalName;
    private final SharedPreferences mPrefs;
    private final TextView mLabelView;
    private final TextView mBadgeView;

    MelteRelTab(Context context, TabLayout.Tab tab, String canonicalName, TextView labelView, TextView badgeView) {
        mTab = tab;
        mCanonicalName = canonicalName;
        mPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mLabelView = labelView;
        mBadgeView = badgeView;
        showUnreadCount(getUnreadMessageCount());
    }

    public static String getSharedPrefsKey(String canonicalName) {
        return "unreadCount." + canonicalName;
    }

    public TabLayout.Tab getTab() {
        return mTab;
    }

    public void setText(String text) {
        mLabelView.setText(text);
    }

    public void setEnabled(boolean enabled) {
        // The tab's own view takes the taps; the custom view is dimmed to show the state.
        View customView = mTab.getCustomView();
        ((View) customView.getParent()).setEnabled(enabled);
        customView.setEnabled(enabled);
        customView.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setUnreadMessageCount(int count) {
        mPrefs.edit().putInt(getSharedPrefsKey(mCanonicalName), count).commit();
        showUnreadCount(count);
    }

    public void incrementUnreadCount() {
        setUnreadMessageCount(getUnreadMessageCount() + 1);
    }

    private int getUnreadMessageCount() {
        return mPrefs.getInt(getSharedPrefsKey(mCanonicalName), 0);
    }

    private void showUnreadCount(int count) {
        mBadgeView.setText(String.valueOf(count));
        mBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
