/*
 * Wraps the Cordova web view in a native Android shell made of a toolbar, a bottom tab strip and a
 * floating action button, and relays tab and button events to JavaScript. initialize runs once per
 * plugin instance. It styles the backgrounds and brands the toolbar with an asset logo or a
 * picture drawn from the app icon. It then moves the web view into an inflated layout, builds five
 * tabs labelled from the activity's preferences, and attaches the listeners. JavaScript drives the
 * shell through execute, where registerTabCallback and registerFloatingButtonCallback store
 * kept-open callbacks that the listeners later answer. A tab chosen before the tab callback exists
 * is held in a field and replayed when the callback is registered, and static fields expose the
 * web view, Cordova interface and active tab to other classes.
 */
package com.melterel.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.navigation.MelteRelNavigationHelpers;
import com.melterel.navigation.MelteRelTab;
import com.melterel.navigation.MelteRelWebView;
import com.melterel.navigation.NavigationActivityDelegate;
import com.thefinestartist.finestwebview.listeners.WebViewListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Cordova plugin class; after initialize the NavigationActivityDelegate singleton holds this
 * instance, and most instance fields below are only set once initialize has run.
 */
public class NavigationCordova extends CordovaPlugin {
    /**
     * Gates the Log.d and Log.e diagnostics in the tab listener, in triggerTabChangeInWebView and
     * in execute.
     */
    private final boolean debug = true;
    private static final String TAG = NavigationCordova.class.getSimpleName();
    /**
     * Asset path of an optional branding image; when it cannot be opened, initialize falls back to
     * generateHeaderBrandingFromAppIcon.
     */
    private final String LOGO_PATH = "www/app/img/logo.png";
    public static final String CORDOVA_FEATURE_NAME = "Navigation";
    /**
     * Set true in initialize and onResume and false in onStop and onDestroy; it is static so other
     * classes can read it without holding a plugin reference.
     */
    public static boolean appIsInForeground;
    /**
     * Intent extra holding a canonical tab name; onNewIntent selects the matching tab.
     */
    public static final String EXTRA_DESIRED_TAB = "desiredTab";
    /**
     * Prefix for the activity preference keys that store tab labels, e.g. tabLabel.Events holds
     * the label shown on the Events tab; renameTab writes these and initialize reads them.
     */
    public static final String PREFERENCE_KEY_PREFIX_TAB_LABEL = "tabLabel.";
    /**
     * Key looked up in the inherited Cordova preferences for the header text used by icon-based
     * branding; the title_bar_text string is the default.
     */
    public static final String CORDOVA_PREFERENCE_HEADER_TITLE = "headerTitle";

    // Canonical tab names - don't change these!
    public final static String TAB_NAME_POSTS = "Discuss";
    public final static String TAB_NAME_EVENTS = "Events";
    public final static String TAB_NAME_MEMBERS = "Members";
    public final static String TAB_NAME_CHAT = "Chat";
    public final static String TAB_NAME_MORE = "More";
    public final static String TAB_NAME_PHOTOS = "Photos";

    /**
     * Taken from the activity in initialize and used to look up resources, several of them by name
     * through getIdentifier with mPackageName.
     */
    private Resources mResources;
    private String mPackageName;
    /**
     * Becomes true only when the asset logo loads; returnToAppFromSettingsScreen uses it to choose
     * between re-showing that logo and rebuilding icon branding.
     */
    private boolean mAppHeaderCustomBranding = false;
    private NavigationActivityDelegate mNavigationActivityDelegate = null;
    /**
     * These static copies of the activity, Cordova interface and web view are set in initialize,
     * so the static getters return null until some plugin instance has initialized.
     */
    private static AppCompatActivity mCordovaActivity;
    private static CordovaInterface sCordovaInterface;
    /**
     * Tab taken as current, looked up by canonical name; it starts as Posts and changes through
     * the tab listener and setActiveTab.
     */
    private static MelteRelTab sActiveTab;
    /**
     * The activity's android.R.id.content container; the inflated layout goes in at index 0 and
     * the floating button sits after it, so the button draws above.
     */
    private ViewGroup mRootView;
    private Toolbar mToolbar;
    private ImageView mToolbarLogoImageView;
    private TextView mToolbarTextView;
    private TabLayout mTabLayout;
    private FloatingActionButton mFloatingActionButton;
    private static CordovaWebView sWebView;
    /**
     * Members-tab flag captured when the name Settings passes through triggerTabChangeInWebView,
     * and written back to the delegate by returnToAppFromSettingsScreen.
     */
    boolean wasShowingAddMembers = false;
    /**
     * Canonical name of the last tab handled by the listener; it is sent back to JavaScript when
     * leaving Settings and decides whether Atlas is shown again for Chat.
     */
    private String mLastSelectedTabName = TAB_NAME_POSTS;
    /**
     * Canonical name of a tab picked before JavaScript registered its tab callback;
     * registerTabCallback selects it and then clears it. Null means nothing is pending.
     */
    private String mTabNameToSwitchToWhenWebViewInitialized = null;

    // Callbacks registered from JavaScript
    private CallbackContext tabChangeCallback = null;
    /**
     * Both callbacks are stored by their register actions and never completed; each result sent
     * through them sets keepCallback so the same JavaScript callback can fire again.
     */
    private CallbackContext floatingButtonCallback = null;

    @Override
    public void onStop() {
        super.onStop();
        NavigationCordova.appIsInForeground = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        NavigationCordova.appIsInForeground = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NavigationCordova.appIsInForeground = false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        NavigationCordova.appIsInForeground = true;

        sCordovaInterface = cordova;
        sWebView = webView;

        Log.d(TAG, "Initializing NavigationCordova");
        // Hands this instance to the delegate singleton so code holding the delegate can reach the
        // plugin.
        NavigationActivityDelegate.getInstance().setNavigationCordova(this);

        // get some necessary resource IDs
        mPackageName = cordova.getActivity().getPackageName();
        mResources = cordova.getActivity().getResources();
        mCordovaActivity = cordova.getActivity();
        // The decor view's content container, which ends up holding the whole layout and the
        // floating button.
        mRootView = (ViewGroup)cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);


        // Set the background color of the webview
        if ("SystemWebView".equals(this.getWebView().getView().getClass().getSimpleName())) {
            this.getWebView().getView().setBackgroundColor(this.mResources.getColor(R.color.webview_background_color));
        } else if ("XWalkCordovaView".equals(this.getWebView().getView().getClass().getSimpleName())) {
            this.getWebView().getView().setBackgroundResource(R.color.webview_background_color);
        }
        // Set color in the main window as well
        mCordovaActivity.getWindow().setBackgroundDrawable(mResources.getDrawable(R.color.webview_background_color));

        // Inflate and attach the full MelteRel layout to the base layout we were passed.
        ViewGroup melteRelLayout = (ViewGroup)mCordovaActivity.getLayoutInflater().inflate(R.layout.melterel_layout, mRootView, false);

        // Add the MelteRel toolbar to the full MelteRel layout
        mToolbar = (Toolbar)melteRelLayout.findViewById(R.id.actionbar);
        mToolbar.setTitle(mResources.getIdentifier("title_bar_text", "string", mPackageName));
        mCordovaActivity.setSupportActionBar(mToolbar);

        // Get a reference to the app logo image in the toolbar
        mToolbarLogoImageView = (ImageView)mToolbar.findViewById(R.id.toolbar_logo);
        mToolbarTextView = (TextView) mToolbar.findViewById(R.id.toolbar_text);

        // Clear the plain text title because we know we have some sort of image to use
        mToolbar.setTitle(null);


        // See if we have an image on disk - otherwise we will generate an image from the package's icons
        try {
            Log.d(TAG, "Attempting to display custom group logo in the Toolbar");
            // Opening the asset throws IOException when the file is absent, which sends control to
            // the catch branch and the icon-based branding.
            InputStream logoStream = mResources.getAssets().open(LOGO_PATH);
            BitmapDrawable logoBmp = (BitmapDrawable) BitmapDrawable.createFromStream(logoStream, LOGO_PATH);
            logoStream.close();

            mToolbarLogoImageView.setImageDrawable(logoBmp);
            mToolbarLogoImageView.setContentDescription(mToolbar.getTitle());
            mToolbarLogoImageView.setVisibility(View.VISIBLE);

            // Since we're using an image logo, clear the plain text title
            mToolbar.setTitle(null);

            // Remember that a custom branding image is in use
            mAppHeaderCustomBranding = true;
        } catch (IOException e) {
            Log.d(TAG, "Custom group logo not available - auto-generating branding from app icon instead.");
            generateHeaderBrandingFromAppIcon();
        }


        // Move the cordova webview into the full MelteRel layout
        ((ViewGroup)webView.getView().getParent()).removeView(webView.getView());
        melteRelLayout.addView(webView.getView());


        // Get the hosting Activity's preferences
        SharedPreferences activityPreferences = mCordovaActivity.getPreferences(Context.MODE_PRIVATE);
        // Get custom or default label values for the tabs
        String postsTabLabel = activityPreferences.getString(PREFERENCE_KEY_PREFIX_TAB_LABEL + TAB_NAME_POSTS, mResources.getString(R.string.tab_posts));
        String eventsTabLabel = activityPreferences.getString(PREFERENCE_KEY_PREFIX_TAB_LABEL + TAB_NAME_EVENTS, mResources.getString(R.string.tab_events));
        String membersTabLabel = activityPreferences.getString(PREFERENCE_KEY_PREFIX_TAB_LABEL + TAB_NAME_MEMBERS, mResources.getString(R.string.tab_members));
        String chatTabLabel = activityPreferences.getString(PREFERENCE_KEY_PREFIX_TAB_LABEL + TAB_NAME_CHAT, mResources.getString(R.string.tab_chat));
        String moreTabLabel = activityPreferences.getString(PREFERENCE_KEY_PREFIX_TAB_LABEL + TAB_NAME_MORE, mResources.getString(R.string.tab_more));

        // Add tabs and do some initial configurations
        mTabLayout = (TabLayout)melteRelLayout.findViewById(mResources.getIdentifier("tabview", "id", mPackageName));
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tabs are added in the order Posts, Events, Members, Chat, More; the icon name and label
        // go to the helper, and the canonical name becomes the content description.
        mTabLayout.addTab(MelteRelNavigationHelpers.buildTabLayoutTab(mTabLayout, mCordovaActivity, "ic_posts", postsTabLabel, TAB_NAME_POSTS).setContentDescription(TAB_NAME_POSTS));
        mTabLayout.addTab(MelteRelNavigationHelpers.buildTabLayoutTab(mTabLayout, mCordovaActivity, "ic_events", eventsTabLabel, TAB_NAME_EVENTS).setContentDescription(TAB_NAME_EVENTS));
        mTabLayout.addTab(MelteRelNavigationHelpers.buildTabLayoutTab(mTabLayout, mCordovaActivity, "ic_members", membersTabLabel, TAB_NAME_MEMBERS).setContentDescription(TAB_NAME_MEMBERS));
        mTabLayout.addTab(MelteRelNavigationHelpers.buildTabLayoutTab(mTabLayout, mCordovaActivity, "ic_chat", chatTabLabel, TAB_NAME_CHAT).setContentDescription(TAB_NAME_CHAT));
        mTabLayout.addTab(MelteRelNavigationHelpers.buildTabLayoutTab(mTabLayout, mCordovaActivity, "ic_menu_white_24dp", moreTabLabel, TAB_NAME_MORE).setContentDescription(TAB_NAME_MORE));

        // The listener is attached further down, so TabLayout's automatic selection of the first
        // added tab raises no event; the active tab is therefore set by hand here.
        sActiveTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(TAB_NAME_POSTS);

        // Set up the floating action button, which won't be displayed by default
        ViewGroup customButtonLayout = (ViewGroup)mCordovaActivity.getLayoutInflater().inflate(mResources.getIdentifier("melterel_action_button", "layout", mPackageName), mRootView);
        mFloatingActionButton = (FloatingActionButton) customButtonLayout.findViewById(R.id.floating_action_button);
        // Re-add the button so it is on top of the webview
        customButtonLayout.removeView(mFloatingActionButton);
        mRootView.addView(mFloatingActionButton);

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that come before JavaScript registers a button callback are dropped;
                // after that, each click sends an empty JSON object.
                if (NavigationCordova.this.floatingButtonCallback != null) {
                    JSONObject pluginResultArgs = new JSONObject();
                    PluginResult callbackResult = new PluginResult(PluginResult.Status.OK, pluginResultArgs);
                    callbackResult.setKeepCallback(true);
                    NavigationCordova.this.floatingButtonCallback.sendPluginResult(callbackResult);
                }
            }
        });
        // Hook up an Event handler for switching tabs
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // While no tab callback is registered there is nothing to notify, so a choice
                // other than Posts is kept in mTabNameToSwitchToWhenWebViewInitialized and Posts
                // is selected instead; registerTabCallback replays the kept name.
                if (NavigationCordova.this.tabChangeCallback == null && tab.getContentDescription() != TAB_NAME_POSTS) {
                    mTabNameToSwitchToWhenWebViewInitialized = tab.getContentDescription().toString();
                    // switch to default tab first and then switch to target tab
                    MelteRelTab postsTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(TAB_NAME_POSTS);
                    // Selecting Posts here re-enters onTabSelected, this time for the Posts tab.
                    postsTab.getTab().select();
                    if (debug) {
                        Log.d(TAG, "Will switch to tab " + mTabNameToSwitchToWhenWebViewInitialized + " when webview initialized");
                    }
                } else {
                    if (tab.getContentDescription() != null) {
                        // Tell the delegate whether the Members tab is showing, if it changed
                        if (NavigationActivityDelegate.getInstance().isShowingMembersTab() != tab.getContentDescription().equals(TAB_NAME_MEMBERS)) {
                            NavigationActivityDelegate.getInstance().setShowingMembersTab(tab.getContentDescription().equals(TAB_NAME_MEMBERS));
                            // Update the overflow items that are available
                            cordova.getActivity().invalidateOptionsMenu();
                        }
                    }

                    // Notify the web view of the change
                    mLastSelectedTabName = (String) tab.getContentDescription();
                    if (debug) {
                        Log.d(TAG, "User switched to tab: " + tab.getContentDescription());
                    }
                    // Sends the canonical name to JavaScript and sets Atlas and floating-button
                    // visibility for it; nothing is sent if the callback is still null.
                    triggerTabChangeInWebView(tab.getContentDescription());
                    sActiveTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(tab.getContentDescription().toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // We're done - inject the full MelteRel layout into the main container we were passed
        mRootView.addView(melteRelLayout, 0);

        // Apply the desired tab if one was passed in the launch Intent
        onNewIntent(mCordovaActivity.getIntent());
    }

    /** Selects the tab named by the launch Intent or by one a push notice hands the running app. */
    @Override
    public void onNewIntent(Intent intent) {
        // A missing extra does nothing, and an unknown name gives a null lookup that is ignored.
        String desiredStartupTab = intent.getStringExtra(EXTRA_DESIRED_TAB);
        if (desiredStartupTab != null) {
            MelteRelTab desiredTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(desiredStartupTab);
            if (desiredTab != null) {
                desiredTab.getTab().select();
            }
        }
    }

    /**
     * Static so other classes can reach the web view; the value is null until initialize has run.
     */
    public static CordovaWebView getWebView() {
        return sWebView;
    }

    public static MelteRelTab getActiveTab() {
        return sActiveTab;
    }

    /**
     * Changes only the stored active tab; no tab is selected on screen and nothing is sent to
     * JavaScript.
     */
    public void setActiveTab(String canonicalTabName) {
        sActiveTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(canonicalTabName);
    }


    /**
     * Static entry point that sets the Chat tab's unread count to zero.
     */
    public static void resetUnreadNotificationCountForChatTab() {
        MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(TAB_NAME_CHAT).setUnreadMessageCount(0);
    }


    /**
     * Without a registered tab callback only the Settings check below runs. Otherwise it sends
     * {tabName} to JavaScript and then sets visibility by tab: Posts hides Atlas and shows the
     * button, More hides both, Chat shows Atlas and zeroes the unread count, and any other tab
     * hides Atlas. On Chat and other tabs the button keeps whatever state it had.
     */
    public void triggerTabChangeInWebView(CharSequence tabName) {
        AtlasCordova mAtlasCordova = null;
        // Opening Settings: kept for returnToAppFromSettingsScreen
        if ("Settings".equals(tabName.toString())) wasShowingAddMembers = NavigationActivityDelegate.getInstance().isShowingMembersTab();
        try {
            if (tabChangeCallback != null) {
                // The Atlas plugin is fetched from the web view's plugin manager by its service
                // name and cast to AtlasCordova.
                mAtlasCordova = (AtlasCordova) getWebView().getPluginManager().getPlugin("Atlas");
                JSONObject pluginResultArgs = new JSONObject();
                pluginResultArgs.put("tabName", tabName);
                PluginResult callbackResult = new PluginResult(PluginResult.Status.OK, pluginResultArgs);
                callbackResult.setKeepCallback(true);
                tabChangeCallback.sendPluginResult(callbackResult);

                // special requirements for Discussion Tab
                // show FAB if needed
                if (TAB_NAME_POSTS.equals(tabName.toString())) {
                    mAtlasCordova.setVisible(false);
                    mFloatingActionButton.setVisibility(View.VISIBLE);
                } else if (TAB_NAME_MORE.equals(tabName.toString())) {
                    mAtlasCordova.setVisible(false);
                    mFloatingActionButton.setVisibility(View.GONE);
                } else if (TAB_NAME_CHAT.equals(tabName.toString())) {
                    mAtlasCordova.setVisible(true);
                    // clear the Chat tab's unread count

                    mCordovaActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MelteRelTab tab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(TAB_NAME_CHAT);
                            tab.setUnreadMessageCount(0);
                        }
                    });

                } else {
                    // hide Atlas on all other tabs
                    mAtlasCordova.setVisible(false);
                }

                // update options
                cordova.getActivity().invalidateOptionsMenu();

            }
        } catch (Exception e) {
            if (debug) {
                Log.e(TAG, "Error on tab switch: " + e.toString());
            }
        }
    }

    /**
     * Restores the normal shell after Settings. On the UI thread it shows the tabs, restores
     * branding, removes the back arrow and re-shows Atlas if Chat was last. On the calling thread
     * it clears the delegate's Settings flag, restores the members flag from wasShowingAddMembers,
     * rebuilds the menu and sends the last tab name through the tab callback so the web view
     * returns to it.
     */
    private void returnToAppFromSettingsScreen() {
        final AtlasCordova mAtlasCordova = (AtlasCordova)getWebView().getPluginManager().getPlugin("Atlas");

        mCordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // un-hide the tab layout
                mTabLayout.setVisibility(View.VISIBLE);

                // the logo image view
                if (mAppHeaderCustomBranding) {
                    mToolbarLogoImageView.setVisibility(View.VISIBLE);
                    mToolbar.setTitle(null);
                } else {
                    generateHeaderBrandingFromAppIcon();
                }
                // remove the back button from the top bar as needed
                mToolbar.setNavigationIcon(null);

                // Show Atlas again if going back to chat
                if (TAB_NAME_CHAT.equals(mLastSelectedTabName)) {
                    mAtlasCordova.setVisible(true);
                }
            }
        });
        // Let the Activity know that we're not showing the Settings fragment anymore
        NavigationActivityDelegate.getInstance().setShowingSettingsTab(false);
        // go back to the members tab if we're showing admins
        NavigationActivityDelegate.getInstance().setShowingMembersTab(wasShowingAddMembers);

        // Update the overflow bar items
        cordova.getActivity().invalidateOptionsMenu();

        JSONObject pluginResultArgs = new JSONObject();
        try {
            pluginResultArgs.put("tabName", mLastSelectedTabName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult callbackResult = new PluginResult(PluginResult.Status.OK, pluginResultArgs);
        callbackResult.setKeepCallback(true);
        tabChangeCallback.sendPluginResult(callbackResult);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result;
        if ("hideActionBar".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.setVisibility(View.GONE);
                    mTabLayout.setVisibility(View.GONE);
                    callbackContext.success();
                }
            });
        } else if ("showActionBar".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbar.setVisibility(View.VISIBLE);
                    mTabLayout.setVisibility(View.VISIBLE);
                    callbackContext.success();
                }
            });
        } else if ("hideTabs".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabLayout.setVisibility(View.GONE);
                    callbackContext.success();
                }
            });
        } else if ("showTabs".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTabLayout.setVisibility(View.VISIBLE);
                    callbackContext.success();
                }
            });
        } else if ("showFloatingButton".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatingActionButton.setVisibility(View.VISIBLE);
                    callbackContext.success();
                }
            });
        } else if ("hideFloatingButton".equals(action)) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFloatingActionButton.setVisibility(View.GONE);
                    callbackContext.success();
                }
            });
        } else if ("renameTab".equals(action)) {
            result = true;
            // args[0] is the canonical name and args[1] the new visible label; getString throws
            // JSONException if either is missing.
            final String canonicalName = args.getString(0);
            final String newTabName = args.getString(1);
            final MelteRelTab tab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(canonicalName);
            // Check if a tab matched the passed canonical name
            if (tab == null) {
                callbackContext.error("No tab found with the canonical name '" + canonicalName + "'");
            } else {
                // Store this in the Activity's preferences
                mCordovaActivity.getPreferences(Context.MODE_PRIVATE)
                        .edit()
                        .putString(PREFERENCE_KEY_PREFIX_TAB_LABEL + canonicalName, newTabName)
                        .commit();
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tab.setText(newTabName);
                    }
                });
                // Success is sent without waiting for the posted label change.
                callbackContext.success();
            }
        } else if ("triggerTabChange".equals(action)) {
            result = true;
            String tabName = args.getString(0);
            if (debug) {
                Log.d(TAG, "triggerTabChange called with tabName of '"+tabName+"'");
            }
            // Selecting the tab on the UI thread fires the tab listener, which in turn notifies
            // JavaScript through the tab callback.
            MelteRelTab tab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(tabName);
            if (tab == null) {
                callbackContext.error("No tab matches the name '" + tabName + "'");
            } else {
                mCordovaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tab.getTab().select();
                    }
                });
                callbackContext.success();
            }
        } else if ("registerTabCallback".equals(action)) {
            result = true;
            if (debug) {
                Log.d(TAG, "registerTabCallback called");
            }
            // The context is kept and not answered here; later tab changes reach JavaScript
            // through it as kept-open results.
            tabChangeCallback = callbackContext;

            // Switch to a tab that was selected before the web view registered its callback
            if (mTabNameToSwitchToWhenWebViewInitialized != null) {
                final MelteRelTab tab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName(mTabNameToSwitchToWhenWebViewInitialized);
                mCordovaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tab.getTab().select();
                    }
                });
                mTabNameToSwitchToWhenWebViewInitialized = null;
            }
        } else if ("registerFloatingButtonCallback".equals(action)) {
            result = true;
            if (debug) {
                Log.d(TAG, "registerFloatingButtonCallback called");
            }
            floatingButtonCallback = callbackContext;
        } else if ("returnToAppFromSettingsScreen".equals(action)) {
            result = true;
            returnToAppFromSettingsScreen();
            callbackContext.success();
        } else if ("adminStatus".equals(action)) {
            result = true;
            // args[0] is the admin flag; the options menu is rebuilt so the overflow items reflect
            // the new status.
            NavigationActivityDelegate.getInstance().setAdminStatus(args.getBoolean(0));
            mCordovaActivity.invalidateOptionsMenu();
            callbackContext.success();
        } else if ("showSearchIcon".equals(action)) {
            result = true;
            NavigationActivityDelegate.getInstance().setShowSearchIcon(true);
            callbackContext.success();
        } else if ("hideSearchIcon".equals(action)) {
            result = true;
            NavigationActivityDelegate.getInstance().setShowSearchIcon(false);
            callbackContext.success();
        } else if ("updateCustomFields".equals(action)) {
            result = true;
            // args[1] holds the group and session values and args[0] the member-add field
            // definitions; a missing key throws JSONException before apply, so nothing is written
            // in that case.
            JSONObject groupJSON = args.getJSONObject(1);
            SharedPreferences pref = mCordovaActivity.getSharedPreferences("AdminMemberAddFields", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            JSONObject memberAddFields = args.getJSONObject(0);
            editor.putString("AdminMemberAddFields", memberAddFields.toString());
            editor.putString("groupkey", groupJSON.getString("groupkey"));
            editor.putString("apikey", groupJSON.getString("apikey"));
            editor.putString("backendServerUrl", groupJSON.getString("backendServerUrl"));
            editor.putString("backendApiVersion", groupJSON.getString("backendApiVersion"));
            editor.putString("userauthtoken", groupJSON.getString("authToken"));
            editor.putString("userid", groupJSON.getString("userId"));
            editor.putBoolean("paymentEnabled", groupJSON.getBoolean("paymentEnabled"));
            // apply writes asynchronously, unlike the commit used by renameTab.
            editor.apply();
            callbackContext.success();
        } else if ("openUrl".equals(action)) {
            result = true;
            final String urlToOpen = args.getString(0);
            // URLs ending in m3u8, the HLS playlist extension, go to an external viewer through
            // ACTION_VIEW; any other URL opens in the in-app MelteRelWebView.
            if (urlToOpen.endsWith("m3u8")) {
                Uri videoUri = Uri.parse(urlToOpen);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, videoUri);
                cordova.getActivity().startActivity(browserIntent);
            } else {
                new MelteRelWebView(cordova.getActivity())
                        .titleColorRes(R.color.atlas_text_white)
                        .iconDefaultColorRes(R.color.atlas_text_white)
                        .toolbarColorRes(R.color.melterel_group_primary)
                        .statusBarColorRes(R.color.melterel_group_primary_dark)
                        .swipeRefreshColorRes(R.color.melterel_group_primary)
                        .stringResOpenWith(R.string.title_open_with)
                        .webViewJavaScriptEnabled(true)
                        .webViewJavaScriptCanOpenWindowsAutomatically(true)
                        .webViewAllowFileAccess(false)
                        .setWebViewListener(new WebViewListener() {
                            @Override
                            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                                super.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                                Uri videoUri = Uri.parse(url);

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, videoUri);
                                cordova.getActivity().startActivity(browserIntent);
                            }
                        })
                        .show(urlToOpen);
            }
            // Success is sent right after the view is launched, not when it is closed.
            callbackContext.success();
        } else {
            result = false;
        }
        return result;
    }

    public static CordovaInterface getCordovaInterface() {
        return sCordovaInterface;
    }

    /**
     * Builds toolbar branding from the launcher icon. It decodes the icon at its stored pixel
     * size, draws it onto a same-sized canvas inset by strokeWidth, scales the result to 80% and
     * sets it as the toolbar logo. It then shows the header text in a custom font. Only
     * NameNotFoundException is caught around the icon step, and the text step runs after it either
     * way.
     */
    private void generateHeaderBrandingFromAppIcon() {
        // Get the application's icon and its colors
        PackageManager pm = mCordovaActivity.getPackageManager();
        String pkgName = mCordovaActivity.getApplicationInfo().packageName;
        int iconId = 0;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            iconId = ai.icon;

            int strokeWidth = 1; // use this to control the strokes!
            int cornerRadius = 12;  // use 0 for square corners
            // Because this is false, the translucent rounded background below is not drawn.
            boolean strokeRequested = false;

            // Turn off scaling because it mucks with our pixel sizes
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false the bitmap keeps the resource's stored pixel size instead of
            // being scaled for screen density.
            options.inScaled = false;

            // Get the Bitmap of the app's icon
            Bitmap src = BitmapFactory.decodeResource(mResources, iconId, options);


            // Create a Bitmap that we will apply a Canvas to and draw to
            Bitmap bmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

            // Create the canvas we will draw to
            Canvas canvas = new Canvas(bmp);

            // Create our brush that we'll use to paint on the canvas
            Paint paint = new Paint();
            paint.setColor(0xa0ffffff); // slightly transparent white color
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Add rounded corners
            RectF backgroundRect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());

            if (strokeRequested) {
                canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint);
            }

            // Change back to solid white
            paint.setColor(Color.WHITE);

            // Draw the app icon's Bitmap into the canvas
            RectF appIconRect = new RectF(strokeWidth, strokeWidth, bmp.getWidth() - (strokeWidth * 2), bmp.getHeight() - (strokeWidth * 2));
            canvas.drawBitmap(src, null , appIconRect, paint);

            // Scale down the icon as needed so we look good
            float ratio = .8f;
            // Each side is scaled and rounded, e.g. 96 × 0.8 = 76.8 rounds to 77; the last
            // argument turns on filtering for a smoother result.
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * ratio), Math.round(bmp.getHeight() * ratio), true);

            // Create a new Drawable out of our generated logo
            Drawable logoDrawable = new BitmapDrawable(mResources, bmp);

            // Reset the stroke width
            paint.setStrokeWidth(strokeWidth);

            // Set the generated logo on the toolbar
            mToolbar.setLogo(logoDrawable);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Customize the font used by the header title
        // create a CalligraphyTypefaceSpan using the TypefaceUtils class
        CalligraphyTypefaceSpan titleTypefaceSpan = new CalligraphyTypefaceSpan(
                TypefaceUtils.load(mCordovaActivity.getAssets(), "fonts/avenir_light.ttf"));

        // create a SpannableStringBuilder to which we can add the spans
        SpannableStringBuilder sBuilder = new SpannableStringBuilder();

        // append spans to the string builder - use the default title the string resource
        String providedTitle = preferences.getString(CORDOVA_PREFERENCE_HEADER_TITLE, mResources.getString(R.string.title_bar_text));
        sBuilder.append(providedTitle);
        // The span covers the whole title, from 0 to its length, and is exclusive at both ends, so
        // text inserted at either edge would not pick up the font.
        sBuilder.setSpan(titleTypefaceSpan, 0, sBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // set this stylized title as the title of your TextView
        mToolbarTextView.setText(sBuilder);
        mToolbarTextView.setVisibility(View.VISIBLE);
        // The toolbar title is cleared again so only the styled text view shows.
        mToolbar.setTitle(null);
    }

    /**
     * Accessors for the pending tab name; setting it from outside changes which tab
     * registerTabCallback selects when it runs.
     */
    public String getmTabNameToSwitchToWhenWebViewInitialized() {
        return mTabNameToSwitchToWhenWebViewInitialized;
    }

    public void setmTabNameToSwitchToWhenWebViewInitialized(String mTabNameToSwitchToWhenWebViewInitialized) {
        this.mTabNameToSwitchToWhenWebViewInitialized = mTabNameToSwitchToWhenWebViewInitialized;
    }
}
