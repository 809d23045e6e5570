/*
 * Checks the navigation plugin's native side end to end under Robolectric: each test launches the
 * host activity through Host, calls plugin actions as the web page would, and reads both the
 * page-bound callback results and the resulting views, menu items, preferences and started
 * intents. The tests share one host activity setup path and only look at widgets by their resource
 * ids. Tab callbacks are registered before tab changes so that the later changes can be read back
 * from the same Host.Call. After a call that posts work to the main thread, Host.idle is needed
 * before the views reflect it.
 */
package com.melterel.navigation;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melterel.adminmemberadd.AdminMemberAdd;
import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.testing.Host;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationCordovaTest {

    /**
     * Reads the visible text of a tab's custom label view; position is the tab's index in
     * TabLayout, so 0 is the first tab.
     */
    private static String label(MainActivity activity, int position) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabview);
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tab_label)).getText().toString();
    }

    /**
     * Returns "" when the badge view is not VISIBLE, so an empty result means no badge is shown,
     * whatever text the view still holds.
     */
    private static String badge(MainActivity activity, int position) {
        TextView badge = (TextView) ((TabLayout) activity.findViewById(R.id.tabview)).getTabAt(position).getCustomView().findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    // The native frame, and a launch tab that waits for the web app's tab callback
    @Test
    public void startBuildsToolbarTabsAndBrandingAndHonoursDesiredTab() throws Exception {
        // The desiredTab extra names the tab that should be reported once the page registers its
        // tab callback.
        MainActivity activity = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("desiredTab", "Members"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(toolbar.getLogo());
        TextView title = (TextView) activity.findViewById(R.id.toolbar_text);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Gracepoint Church of the Nazarene", title.getText().toString());
        String[] labels = {"Posts", "Events", "Members", "Chat", "More"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], label(activity, i));
        }
        // The floating button starts hidden on the launch tab.
        assertEquals(View.GONE, activity.findViewById(R.id.floating_action_button).getVisibility());

        // Registering from a separate thread mirrors a device's bridge thread; the answer carries
        // the desired tab from the launch intent and is kept (keep true) so later tab changes
        // reach the same callback.
        Host.Call tabs = Host.execFromBridgeThread("Navigation", "registerTabCallback");
        assertEquals("Members", tabs.json().optString("tabName"));
        assertTrue(tabs.keep());
    }

    // Tab changes reach JS; Posts/More toggle the button;
    // Chat clears the unread count a push stored before start
    @Test
    public void tabChangesReachJavaScript() throws Exception {
        // Stores an unread count of 2 for the Chat tab before launch, so the badge must come from
        // preferences read at start; commit writes synchronously before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MELTEREL_TABS", Context.MODE_PRIVATE).edit()
                .putInt(MelteRelTab.getSharedPrefsKey("Chat"), 2).commit();
        MainActivity activity = Host.launch();
        // Index 3 is Chat in the label order Posts, Events, Members, Chat, More.
        assertEquals("2", badge(activity, 3));

        Host.Call tabs = Host.exec("Navigation", "registerTabCallback");
        assertTrue(Host.exec("Navigation", "triggerTabChange", "Events").ok());
        // The tab change reaches the callback only after the main looper runs, hence the idle
        // before reading the result.
        Host.idle();
        assertEquals("Events", tabs.json().getString("tabName"));

        Host.exec("Navigation", "triggerTabChange", "Discuss");
        Host.idle();
        View fab = activity.findViewById(R.id.floating_action_button);
        assertEquals(View.VISIBLE, fab.getVisibility());
        Host.exec("Navigation", "triggerTabChange", "More");
        Host.idle();
        assertEquals(View.GONE, fab.getVisibility());

        Host.exec("Navigation", "triggerTabChange", "Chat");
        Host.idle();
        assertEquals("Chat", tabs.json().getString("tabName"));
        assertEquals("", badge(activity, 3));
        // The default of -1 tells a missing key apart from a stored 0, so this proves Chat wrote 0
        // rather than removing the key.
        assertEquals(0, activity.getSharedPreferences("MELTEREL_TABS", Context.MODE_PRIVATE).getInt(MelteRelTab.getSharedPrefsKey("Chat"), -1));

        // A name that matches no tab is refused with an error result carrying that name.
        Host.Call unknown = Host.exec("Navigation", "triggerTabChange", "Photos");
        assertFalse(unknown.ok());
        assertEquals("No tab matches the name 'Photos'", unknown.text());
    }

    // Action bar, tabs and floating button shown and hidden; a button click reaches JS
    @Test
    public void barsAndFloatingButton() {
        MainActivity activity = Host.launch();
        View toolbar = activity.findViewById(R.id.actionbar);
        View tabs = activity.findViewById(R.id.tabview);
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.floating_action_button);

        assertTrue(Host.exec("Navigation", "hideActionBar").ok());
        // Hiding the action bar also hides the tab strip.
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        Host.exec("Navigation", "showActionBar");
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        Host.exec("Navigation", "hideTabs");
        assertEquals(View.GONE, tabs.getVisibility());
        Host.exec("Navigation", "showTabs");
        assertEquals(View.VISIBLE, tabs.getVisibility());

        Host.exec("Navigation", "showFloatingButton");
        assertEquals(View.VISIBLE, fab.getVisibility());
        // The floating button callback stays registered: each click adds one more result to the
        // same Call, so two clicks give a count of 2.
        Host.Call clicks = Host.exec("Navigation", "registerFloatingButtonCallback");
        fab.performClick();
        fab.performClick();
        assertEquals(2, clicks.count());
        assertTrue(clicks.ok() && clicks.keep());
        Host.exec("Navigation", "hideFloatingButton");
        assertEquals(View.GONE, fab.getVisibility());
    }

    // A renamed tab keeps its label after a restart; unknown canonical names fail
    @Test
    public void renameTabSurvivesRestart() {
        MainActivity activity = Host.launch();
        // Tabs are renamed by their canonical name, here Events, which is the tab at index 1.
        assertTrue(Host.exec("Navigation", "renameTab", "Events", "Calendar").ok());
        Host.idle();
        assertEquals("Calendar", label(activity, 1));

        // A second launch builds a fresh activity, so the new label must have been stored, not
        // just set on the old view.
        assertEquals("Calendar", label(Host.launch(), 1));

        // Lookup is by canonical name only, so the display name Calendar is not found.
        Host.Call unknown = Host.exec("Navigation", "renameTab", "Calendar", "Dates");
        assertEquals("No tab found with the canonical name 'Calendar'", unknown.text());
    }

    // Options menu; add member only for admins on Members; settings and search reach JS
    @Test
    public void optionsMenuFollowsAdminStatusAndTab() throws Exception {
        MainActivity activity = Host.launch();
        Host.Call tabs = Host.exec("Navigation", "registerTabCallback");
        // As a non-admin on the Members tab, the add-member item stays hidden; search is hidden
        // until showSearchIcon.
        Host.exec("Navigation", "adminStatus", false);
        Host.exec("Navigation", "triggerTabChange", "Members");
        Host.idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.actionbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_member).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_search).isVisible());

        Host.exec("Navigation", "adminStatus", true);
        Host.exec("Navigation", "showSearchIcon");
        Host.idle();
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_member).isVisible());
        // Selecting the item starts the member-add activity, recorded by Robolectric as the next
        // started intent.
        toolbar.getMenu().performIdentifierAction(R.id.action_add_member, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(AdminMemberAdd.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Search and settings are reported through the tab callback as pseudo tab names, Search
        // and Settings.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals("Search", tabs.json().getString("tabName"));
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals("Settings", tabs.json().getString("tabName"));
        Host.idle();
        // While the settings screen is active, its own menu item is hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_settings).isVisible());

        // Returning from settings reports the tab that was active before, Members, and shows the
        // settings item again.
        Host.exec("Navigation", "returnToAppFromSettingsScreen");
        Host.idle();
        assertEquals("Members", tabs.json().getString("tabName"));
        assertTrue(toolbar.getMenu().findItem(R.id.action_settings).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_add_member).isVisible());
        // Puts admin status and the search icon back to off at the end of the test.
        Host.exec("Navigation", "adminStatus", false);
        Host.exec("Navigation", "hideSearchIcon");
    }

    // Member-add fields and group details go to the "AdminMemberAddFields" preferences
    @Test
    public void updateCustomFieldsStoresThem() throws Exception {
        MainActivity activity = Host.launch();
        JSONObject fields = new JSONObject().put("company", false);
        // Group details carry the auth token, user id and payment flag that are copied into the
        // same preferences file.
        JSONObject group = new JSONObject().put("groupkey", "g1").put("apikey", "k1").put("backendServerUrl", "http://127.0.0.1:1")
                .put("backendApiVersion", "2").put("authToken", "t1").put("userId", "u1").put("paymentEnabled", true);
        assertTrue(Host.exec("Navigation", "updateCustomFields", fields, group).ok());
        android.content.SharedPreferences prefs = activity.getSharedPreferences("AdminMemberAddFields", Context.MODE_PRIVATE);
        // The fields object is stored as its JSON string under a key with the same name as the
        // file.
        assertEquals(fields.toString(), prefs.getString("AdminMemberAddFields", null));
        assertEquals("t1", prefs.getString("userauthtoken", null));
        assertEquals("u1", prefs.getString("userid", null));
        assertTrue(prefs.getBoolean("paymentEnabled", false));
    }

    // HLS playlists go to another app; pages open in the in-app browser, whose downloads do too
    @Test
    public void openUrlPicksScreen() {
        MainActivity activity = Host.launch();
        ShadowActivity shadow = shadowOf(activity);
        // A URL ending in .m3u8 is handed out as an ACTION_VIEW intent carrying the URL, for
        // another app to play.
        assertTrue(Host.exec("Navigation", "openUrl", "http://127.0.0.1/live/stream.m3u8").ok());
        Intent video = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://127.0.0.1/live/stream.m3u8", video.getDataString());

        // Any other URL opens the in-app browser activity with the URL as its data.
        Host.exec("Navigation", "openUrl", "http://127.0.0.1/events/1");
        Intent page = shadow.getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/events/1", page.getDataString());
        // The browser activity is built from the captured intent so its web view and download
        // listener can be reached.
        FinestWebViewActivity browser = Robolectric.buildActivity(FinestWebViewActivity.class, page).setup().get();
        WebView webView = findWebView(browser.getWindow().getDecorView());

        // A download started inside the browser is handed out as an ACTION_VIEW intent for the
        // file URL, read from the same shadow's started-intent queue.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/files/a.pdf", "ua", "attachment", "application/pdf", 10);
        Intent download = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/files/a.pdf", download.getDataString());
    }

    /**
     * Depth-first search of the view tree: returns the first WebView found, or null when the tree
     * has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
