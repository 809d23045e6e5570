/*
 * Cordova plugin that lays a native chat screen over the web view and drives a LayerClient from
 * JavaScript calls. initialize reads the layerAppId preference, inflates the native layout into
 * main_layout and registers the application with LayerClient. execute then handles sign-in,
 * sign-out and log-callback registration. Sign-in stores the passed group, user and environment
 * details in authDetailsMap, builds and connects the client, and reaches onUserAuthenticated,
 * which swaps the loading screen for the conversation list. Most state is static (client, identity
 * provider, activity, views), so other classes read it through static getters that return null
 * until initialize and sign-in have run; view changes are posted with runOnUiThread.
 */
package com.melterel.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.layer.MelteRelAtlasConversationsAdapter;
import com.melterel.layer.MelteRelAtlasConversationsRecyclerView;
import com.melterel.layer.MelteRelIdentityProvider;
import com.melterel.layer.MelteRelLayerHelpers;
import com.melterel.layer.LayerActivityDelegate;
import com.melterel.layer.MessagesListActivity;
import com.melterel.layer.MyAuthenticationListener;
import com.melterel.navigation.MelteRelNavigationHelpers;
import com.calroto.atlas.util.picasso.requesthandlers.MessagePartRequestHandler;
import com.calroto.sdk.LayerClient;
import com.calroto.sdk.messaging.Conversation;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.dialogs.Notification;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class AtlasCordova extends CordovaPlugin implements AtlasCordovaInterface {
    /**
     * Intent extra read in initialize; when the launching intent carries it, its text is shown in
     * an alert through the Notification plugin.
     */
    public static final String INTENT_EXTRA_STARTUP_DIALOG_MESSAGE = "layerStartupMessage";
    public static final String CORDOVA_FEATURE_NAME = "Atlas";
    public static final String CORDOVA_PREF_LAYER_APP_ID = "layerAppId";
    /**
     * Extra key for a conversation ID string; startMessagesActivity puts it on the
     * MessagesListActivity intent and clears an activity intent that already holds it.
     */
    public static final String LAYER_CONVERSATION_ID = "layer-conversation-id";
    /**
     * Extra key under which setParam stores the integer handle into paramMap.
     */
    private static final String EXTRA_PARAM_ID = "AtlasCordova.param.id";

    private static final boolean DEBUG = true;
    

    /**
     * Set from the layerAppId preference in initialize or through setAppId. It stays null when
     * config.xml lacks the preference, and melteRelAuthenticate then refuses to start.
     */
    public static String sAppID = null;
    /**
     * SharedPreferences names; onUserAuthenticated writes the authenticated user ID under
     * SHARED_PREF_USER_ID in the APPLICATION_SHARED_PREFS_NAME file.
     */
    public interface keys {
        String APPLICATION_SHARED_PREFS_NAME = "layerPrefs";

        String SHARED_PREF_USER_ID = "layerUserId";
        String METADATA_IOS_MUTED_PARTICIPANTS_IDS = "mutedParticipentIds";

        String CONVERSATION_URI = "conversation.uri";
    }

    /**
     * Kept by initialize only when the app ID preference exists, so it stays null otherwise.
     */
    private static CordovaInterface sCordovaInterface;
    public static CordovaInterface getCordovaInterface() {
        return sCordovaInterface;
    }

    /**
     * Set at the start of initialize, before the app ID check, so it exists even when the plugin
     * could not start.
     */
    private static AtlasCordova sPluginInstance;
    public static AtlasCordova getInstance() {
        return sPluginInstance;
    }
    
    private static final String TAG = AtlasCordova.class.getSimpleName();

    /**
     * Static and filled only by melteRelAuthenticate, one put per key. A second successful run
     * would overwrite every entry.
     */
    public static Map<String, String> authDetailsMap = new HashMap<String, String>();
    /**
     * Filled by melteRelAuthenticate; null until then, which getUserID and getAuthDetails pass
     * straight through.
     */
    private String mPackageName, mGroupkey, mApikey, mUserId, mAuthToken, mBackendServerUrl, mMediaServerUrl, mUserFirstName, mUserLastName;
    private SwipeRefreshLayout mSwipeContainer;
    private Resources mResources;
    /**
     * Guards melteRelAuthenticate against a second run; melteRelDeAuthenticate resets it.
     */
    private boolean layerHasInitializedFromCordova = false;
    private ViewGroup mRootView;
    /**
     * The inflated melterel_atlas layout holding the loading screen, main container and
     * new-conversation button; set in initialize and looked up by onUserAuthenticated, sign-out
     * and setVisible.
     */
    private static ViewGroup mAtlasView;

    /**
     * Found in onUserAuthenticated after the conversations screen is added; null before the first
     * sign-in.
     */
    public static MelteRelAtlasConversationsRecyclerView conversationsList;

    /**
     * Created by melteRelAuthenticate or initLayerClient; initLayerClient returns it unchanged
     * once it exists.
     */
    private static LayerClient layerClient;
    /**
     * Replaced with a new instance on every onUserAuthenticated call, so it is null before the
     * first one.
     */
    private static MelteRelIdentityProvider identityProvider;
    private static Activity mCordovaActivity;
    /**
     * Read and written only through getActiveConversation and setActiveConversation; null means
     * none is active.
     */
    private static Conversation sActiveConversation = null;

    private static CordovaWebView sWebView;

    /**
     * Built lazily by getPicasso.
     */
    private static Picasso sPicasso = null;

    /**
     * Stored by registerLogCallback; no result is sent on it in this class.
     */
    public static CallbackContext sMixPanelLogCallback = null;
    /**
     * Shown as the Chat tab's unread count when the conversation list is built.
     */
    public static int unreadMessageCountOnStartup = 0;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public static CordovaWebView getWebView() {
        return sWebView;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        	sPluginInstance = this;
        sWebView = webView;

        String startupMessage = cordova.getActivity().getIntent().getStringExtra(INTENT_EXTRA_STARTUP_DIALOG_MESSAGE);
        if (startupMessage != null) {
            // The alert appears only when the Notification plugin is installed; otherwise the
            // message is dropped.
            Notification notificationPlugin = (Notification)webView.getPluginManager().getPlugin("Notification");
            if (notificationPlugin != null) {
                notificationPlugin.alert(startupMessage, "Photo saved", "OK", new CallbackContext("null",webView));
            }
        }


        // Without the preference nothing below runs: the activity, views and interface stay unset,
        // and later calls that use them find null.
        if (preferences.getString(CORDOVA_PREF_LAYER_APP_ID, null) == null) {
            final String error = "Could not obtain layerAppId from Cordova config.xml. Cannot start Layer.";
            Log.e(TAG, error);
        } else {
            sAppID = preferences.getString(CORDOVA_PREF_LAYER_APP_ID, null);
            sCordovaInterface = cordova;

            mPackageName = cordova.getActivity().getPackageName();
            mResources = cordova.getActivity().getResources();
            mCordovaActivity = cordova.getActivity();

            // android.R.id.content is the activity's content frame; main_layout inside it hosts
            // the native view.
            mRootView = (ViewGroup) cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

            final ViewGroup melteRelLayout = (ViewGroup) mRootView.findViewById(mResources.getIdentifier("main_layout", "id", mPackageName));
            // Inflate our layout so it matches the Apache Cordova layout
            try {
                // attachToRoot is false so the parent only supplies layout parameters; the view is
                // added separately on the UI thread below.
                mAtlasView = (ViewGroup) cordova.getActivity().getLayoutInflater().inflate(R.layout.melterel_atlas, melteRelLayout, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // have to do this on the UI thread, which we are not currently running in
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    melteRelLayout.addView(mAtlasView);
                }
            });

            // Informs the client library of the application before any client is built.
            LayerClient.applicationCreated(mCordovaActivity.getApplication());
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext cordovaCallback) throws JSONException {
        boolean handled;

        if ("melteRelAuthenticate".equals(action)) {
            handled = true;

            // Without an app ID the Chat tab is disabled and the call reports an error.
            if (getAppId() == null) {
                final String error = "Cannot start Layer - no App ID set. Check config.xml for the layerAppId preference.";
                Log.e(TAG, error);

                /**
                 * Disable the chat tab
                 */
                MelteRelNavigationHelpers.getMelteRelTabByCanonicalName("Chat").setEnabled(false);

                cordovaCallback.error(error);
                handled = false;
            } else if (layerHasInitializedFromCordova) {
                cordovaCallback.error("Layer has already been initialized");
                handled = false;
            } else {
                // args must be [group, user, env]; getJSONObject throws JSONException when one is
                // missing, which leaves execute through its throws clause.
                JSONObject groupObj = args.getJSONObject(0);
                JSONObject userObj = args.getJSONObject(1);
                JSONObject envObj = args.getJSONObject(2);

                String avatarToken;

                // Any of the listed keys missing sends the error and returns false before anything
                // is stored or created.
                try {
                    mGroupkey = groupObj.getString("groupkey");
                    mApikey = groupObj.getString("apikey");
                    avatarToken = groupObj.getString("avatarToken");
                } catch (Exception e) {
                    cordovaCallback.error("Missing groupObj.groupkey or groupObj.apikey when passing auth details to Layer");
                    return false;
                }

                try {
                    mUserId = userObj.getString("id");
                    mUserFirstName = userObj.getString("firstName");
                    mUserLastName = userObj.getString("lastName");
                    mAuthToken = userObj.getString("authToken");
                } catch (Exception e) {
                    cordovaCallback.error("Missing userObj.id or userObj.authToken when passing auth details to Layer");
                    return false;
                }

                final String androidPushSenderId;
                String backendApiVersion;

                try{
                    mBackendServerUrl = envObj.getString("backendServerUrl");
                    mMediaServerUrl = envObj.getString("mediaServerUrl");
                    androidPushSenderId = envObj.getString("androidPushSenderId");
                    backendApiVersion = envObj.getString("backendApiVersion");
                } catch (Exception e) {
                    cordovaCallback.error("Missing envObj.backendServerUrl when passing auth details to Layer");
                    return false;
                }

                // Every value is stored before the client is built, and the push sender ID below
                // is read back from this map.
                authDetailsMap.put(AUTH_DETAILS_GROUP_KEY, mGroupkey);
                authDetailsMap.put(AUTH_DETAILS_API_KEY, mApikey);
                authDetailsMap.put(AUTH_DETAILS_USER_ID, mUserId);
                authDetailsMap.put(AUTH_DETAILS_FIRST_NAME, mUserFirstName);
                authDetailsMap.put(AUTH_DETAILS_LAST_NAME, mUserLastName);
                authDetailsMap.put(AUTH_DETAILS_USER_AUTH_TOKEN, mAuthToken);
                authDetailsMap.put(AUTH_DETAILS_BACKEND_SERVER_URL, mBackendServerUrl);
                authDetailsMap.put(AUTH_DETAILS_MEDIA_SERVER_URL, mMediaServerUrl);
                authDetailsMap.put(AUTH_DETAILS_BACKEND_API_VERSION, backendApiVersion);
                authDetailsMap.put(AUTH_DETAILS_AVATAR_TOKEN, avatarToken);
                authDetailsMap.put(AUTH_DETAILS_ANDROID_PUSH_SENDER_ID, androidPushSenderId);

                LayerClient.Options options = new LayerClient.Options();
                options
                        .googleCloudMessagingSenderId(authDetailsMap.get(AUTH_DETAILS_ANDROID_PUSH_SENDER_ID));

                // Uses sAppID from the preference and the options carrying the push sender ID.
                layerClient = LayerClient.newInstance(cordova.getActivity(), sAppID, options);
                // Registered before connect and authenticate, and given this plugin, so it is in
                // place for the sign-in started below.
                layerClient.registerAuthenticationListener(new MyAuthenticationListener(this));

                layerClient.connect();

                // An already-authenticated client skips authenticate and builds the conversation
                // screen at once.
                if (!layerClient.isAuthenticated()) {
                    layerClient.authenticate();
                } else {
                    onUserAuthenticated();
                }

                Log.w(TAG, "onCreate() Layer launched");
                // instanceof is false for null, so this refreshes only when onUserAuthenticated
                // has already created a provider.
                if (getParticipantProvider() instanceof MelteRelIdentityProvider) {
                    Log.d(TAG, "onCreate() Refreshing Contacts");
                    getParticipantProvider().refresh();
                }

                // Set before success is reported so a repeated call is refused.
                layerHasInitializedFromCordova = true;
                cordovaCallback.success();
            }
        } else if ("melteRelDeAuthenticate".equals(action)) {
            handled = true;
            // identityProvider is created only by onUserAuthenticated, so it may not exist yet.
            if (getParticipantProvider() != null) getParticipantProvider().clearCache();

            // layerClient is null when no sign-in ever ran.
            if (layerClient != null) {
                layerClient.deauthenticate();
            }
            // A later melteRelAuthenticate may sign in again.
            layerHasInitializedFromCordova = false;

            // Show the loading screen
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the loading screen again.
                    final ViewGroup loadingView = ((ViewGroup) mAtlasView.findViewById(R.id.loading_screen));
                    loadingView.setVisibility(View.VISIBLE);
                    // Drops the signed-out user's conversations screen; the next sign-in adds its own.
                    ((ViewGroup) mAtlasView.findViewById(R.id.main_container)).removeView(mAtlasView.findViewById(R.id.swipeContainer));
                }
            });

            // Reports success right after posting the UI work, before it runs.
            cordovaCallback.success();
        } else if ("registerLogCallback".equals(action)) {
            handled = true;
            // The callback is kept and no result is sent on it here.
            sMixPanelLogCallback = cordovaCallback;
        } else {
            // Returning false makes Cordova report an invalid action to JavaScript.
            handled = false;
        }
        return handled;
    }
    
    @Override
    public String getUserID() {
        return mUserId;
    }
    
    public static final String AUTH_DETAILS_GROUP_KEY = "groupkey";
    public static final String AUTH_DETAILS_API_KEY = "apikey";
    public static final String AUTH_DETAILS_USER_ID = "userid";
    public static final String AUTH_DETAILS_USER_AUTH_TOKEN = "userauthtoken";
    public static final String AUTH_DETAILS_BACKEND_SERVER_URL = "backendServerUrl";
    public static final String AUTH_DETAILS_MEDIA_SERVER_URL = "mediaServerUrl";
    public static final String AUTH_DETAILS_BACKEND_API_VERSION = "backendApiVersion";
    public static final String AUTH_DETAILS_ANDROID_PUSH_SENDER_ID = "androidPushSenderId";
    public static final String AUTH_DETAILS_AVATAR_TOKEN = "avatarToken";
    public static final String AUTH_DETAILS_FIRST_NAME = "firstname";
    public static final String AUTH_DETAILS_LAST_NAME = "lastname";
    
    
    @Override
    public Map<String, String> getAuthDetails() {
        // Builds a new map on each call with four of the eleven authDetailsMap keys: group key,
        // API key, user ID and auth token; values are null before sign-in.
        Map<String, String> mapToReturn = new HashMap<String, String>();
        mapToReturn.put(AUTH_DETAILS_GROUP_KEY, mGroupkey);
        mapToReturn.put(AUTH_DETAILS_API_KEY, mApikey);
        mapToReturn.put(AUTH_DETAILS_USER_ID, mUserId);
        mapToReturn.put(AUTH_DETAILS_USER_AUTH_TOKEN, mAuthToken);

        return mapToReturn;
    }

    
    @Override
    public void onUserAuthenticated() {
        // Each call makes a new provider, replacing any earlier one, and refreshes it at once.
        identityProvider = new MelteRelIdentityProvider();
        identityProvider.refresh();

        // Store a copy of the Layer user id in SharedPrefs for easier lookup
        SharedPreferences prefs = mCordovaActivity.getSharedPreferences(keys.APPLICATION_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keys.SHARED_PREF_USER_ID, getLayerClient().getAuthenticatedUserId());
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide the loading screen
                final ViewGroup loadingView = ((ViewGroup) mAtlasView.findViewById(R.id.loading_screen));
                loadingView.setVisibility(View.GONE);

                final ViewGroup mainContainerView = (ViewGroup) mAtlasView.findViewById(R.id.main_container);
                // Inflate our layout so it matches the Apache Cordova layout
                final ViewGroup conversationsView = (ViewGroup) cordova.getActivity().getLayoutInflater().inflate(R.layout.conversations_screen, mainContainerView, false);

                mainContainerView.setVisibility(View.VISIBLE);
                mainContainerView.addView(conversationsView);

                // Looked up through the activity only after addView, because the swipe container
                // lives in the newly added conversations screen.
                mSwipeContainer = (SwipeRefreshLayout) cordova.getActivity().findViewById(R.id.swipeContainer);
                mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Dims the list while participants reload; onCompleted restores full
                        // opacity.
                        conversationsList.setAlpha(0.2f);

                        // Reload the user list
                        getParticipantProvider().clearCache();
                        getParticipantProvider().refresh();
                        // Read from identityProvider, the same object getParticipantProvider
                        // returns.
                        final Observable<List<MelteRelIdentityProvider.Participant>> participantsStream = identityProvider.getParticipantsStream();

                        // Reload the conversations list
                        participantsStream.subscribe(new Subscriber<List<MelteRelIdentityProvider.Participant>>() {

                            @Override
                            public void onCompleted() {
                                // The stream may complete off the UI thread, so the view changes
                                // are posted back to it.
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        conversationsList.setAlpha(1.0f);
                                        conversationsList.refresh();
                                        mSwipeContainer.setRefreshing(false);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the spinner stops and the
                                // failed_to_refresh_conversations string is shown in a short
                                // toast.
                                Log.e(TAG, "Error occurred while reloading the user list: " + e.getMessage());
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeContainer.setRefreshing(false);
                                        String message = mResources.getString(mResources.getIdentifier("failed_to_refresh_conversations", "string", mPackageName));
                                        Toast toast = Toast.makeText(mCordovaActivity, message, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            }

                            @Override
                            public void onNext(List<MelteRelIdentityProvider.Participant> participants) {
                            }
                        });
                    }
                });

                // Now let's color the refresh spinner to match the Atlas color scheme
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = mCordovaActivity.getTheme();
                theme.resolveAttribute(mResources.getIdentifier("colorPrimary", "attr", mPackageName), typedValue, true);
                int colorPrimary = typedValue.data;
                theme.resolveAttribute(mResources.getIdentifier("colorPrimaryDark", "attr", mPackageName), typedValue, true);
                int colorPrimaryDark = typedValue.data;
                theme.resolveAttribute(mResources.getIdentifier("colorAccent", "attr", mPackageName), typedValue, true);
                int colorAccent = typedValue.data;

                // The spinner cycles through primary, dark primary and accent colours.
                mSwipeContainer.setColorSchemeColors(colorPrimary, colorPrimaryDark, colorAccent);

                conversationsList = (MelteRelAtlasConversationsRecyclerView) cordova.getActivity().findViewById(R.id.conversationlist);

                // Shares the list with LayerActivityDelegate, which also receives long-click
                // selections.
                LayerActivityDelegate.getInstance().setConversationsList(conversationsList);

                try {
                    // The list first fetches 20 historic messages; a click opens that
                    // conversation, a long click selects it in the delegate and opens the context
                    // menu.
                    conversationsList.init(layerClient, identityProvider, getPicasso())
                            .setInitialHistoricMessagesToFetch(20L)
                            .setOnConversationClickListener(new MelteRelAtlasConversationsAdapter.OnConversationClickListener() {
                                @Override
                                public void onConversationClick(MelteRelAtlasConversationsAdapter adapter, final Conversation conversation) {
                                    startMessagesActivity(conversation);
                                }

                                @Override
                                public boolean onConversationLongClick(MelteRelAtlasConversationsAdapter adapter, final Conversation conversation) {
                                    /**
                                     * Register this conversation with the LayerActivityDelegate and then open the context menu
                                     */
                                    LayerActivityDelegate.getInstance().setConversationSelected(conversation);
                                    mCordovaActivity.openContextMenu(conversationsList);
                                    // Returning true consumes the long click.
                                    return true;
                                }
                            });

                    // Show the new-conversation hint whenever the list is empty
                    conversationsList.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            MelteRelLayerHelpers.showNewConversationHint(conversationsList.getAdapter().getItemCount() == 0);
                        }

                        @Override
                        public void onItemRangeChanged(int positionStart, int itemCount) {
                            super.onItemRangeChanged(positionStart, itemCount);
                        }

                        @Override
                        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                            super.onItemRangeChanged(positionStart, itemCount, payload);
                        }

                        @Override
                        public void onItemRangeInserted(int positionStart, int itemCount) {
                            super.onItemRangeInserted(positionStart, itemCount);

                            // Whenever a new conversation is added, scroll to the top
                            if (positionStart == 0) {
                                conversationsList.scrollToPosition(0);
                            }

                            MelteRelLayerHelpers.showNewConversationHint(conversationsList.getAdapter().getItemCount() == 0);
                        }

                        @Override
                        public void onItemRangeRemoved(int positionStart, int itemCount) {
                            super.onItemRangeRemoved(positionStart, itemCount);

                            MelteRelLayerHelpers.showNewConversationHint(conversationsList.getAdapter().getItemCount() == 0);
                        }

                        @Override
                        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                        }
                    });
                    // Sets the hint for the starting count, before any observer event arrives.
                    MelteRelLayerHelpers.showNewConversationHint(conversationsList.getAdapter().getItemCount() == 0);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Error attempting to initialize conversationsList: " + e.getMessage());
                }

                /**
                 * Register the conversations list for context menu creation
                 */
                mCordovaActivity.registerForContextMenu(conversationsList);

                conversationsList.refresh();
                // The Chat tab shows the count recorded before sign-in.
                MelteRelNavigationHelpers.getMelteRelTabByCanonicalName("Chat").setUnreadMessageCount(unreadMessageCountOnStartup);

                View newconversation = mAtlasView.findViewById(R.id.newconversation);
                newconversation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // null starts the messages screen without a conversation ID.
                        startMessagesActivity(null);
                    }
                });
            }

        });

    }


    /**
     * Opens MessagesListActivity; a conversation passes its ID as a string extra under
     * LAYER_CONVERSATION_ID, and null opens it without one. Any exception is logged and the launch
     * is abandoned.
     */
    private void startMessagesActivity(Conversation conversation) {
        try {
            // Clears the activity's intent when it carries a conversation ID, so later getIntent
            // calls no longer see that ID.
            if (mCordovaActivity.getIntent() != null && mCordovaActivity.getIntent().hasExtra(LAYER_CONVERSATION_ID)) {
                mCordovaActivity.setIntent(null);
            }

            Intent intent = new Intent(cordova.getActivity(), MessagesListActivity.class);
            if (Log.isLoggable(TAG, Log.VERBOSE) && conversation != null) Log.v(TAG, "Launching MessagesListActivity with existing conversation ID: " + conversation.getId());
            if (conversation != null) intent.putExtra(LAYER_CONVERSATION_ID, conversation.getId().toString());
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            Log.getStackTraceString(e);
            e.printStackTrace();
        }
    }


    public static LayerClient getLayerClient(){
        return layerClient;
    }

    public static MelteRelIdentityProvider getParticipantProvider() {
        return identityProvider;
    }

    /**
     * Built once on the application context; the MessagePartRequestHandler keeps the client
     * getLayerClient returned on that first call.
     */
    public static Picasso getPicasso() {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(mCordovaActivity.getApplication())
                    .addRequestHandler(new MessagePartRequestHandler(getLayerClient()))
                    .build();
        }
        return sPicasso;
    }

    public static String getAppId() {
        return sAppID;
    }

    /**
     * Needs mCordovaActivity, which initialize sets only when the preference exists; the ID is
     * also saved as appId in the app preferences file.
     */
    public static void setAppId(String appId) {
        sAppID = appId;
        mCordovaActivity.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("appId",appId).commit();
    }
    
    /**
     * Returns any existing client unchanged, whatever localAppId is. A new client is built with
     * localAppId, which setAppId then stores. It is created without options, so no push sender ID
     * is set.
     */
    public static LayerClient initLayerClient(String localAppId) {
        if (layerClient != null) {
            return layerClient;
        }
        LayerClient client = LayerClient.newInstance(mCordovaActivity, localAppId);
        Log.w(TAG, "onCreate() client created");
        
        setAppId(localAppId);
        
        layerClient = client;

        // An unauthenticated client starts authentication; an authenticated one connects only if
        // not yet connected.
        if (!client.isAuthenticated()) {
        	client.authenticate();
        } else {
            if (!client.isConnected()) {
            	client.connect();
            }
        }
        Log.w(TAG, "onCreate() Layer launched");
        // instanceof is false for null, so no refresh happens before onUserAuthenticated creates a
        // provider.
        if (getParticipantProvider() instanceof MelteRelIdentityProvider) {
            Log.d(TAG, "onCreate() Refreshing Contacts");
            getParticipantProvider().refresh();
        }
        
        return layerClient;
        
    }

    public static Activity getActivity() {
        return mCordovaActivity;
    }
    
    public static Conversation getActiveConversation() {
        return sActiveConversation;
    }
    
    public static void setActiveConversation(Conversation conv) {
        sActiveConversation = conv;
        Log.d(TAG, "Set active conversation to " + ((conv == null) ? "null" : conv.getId().toString()));
    }
    
    public static ViewGroup getAtlasView() {
        return mAtlasView;
    }
    
    /**
     * true shows the native view and collapses the web view to zero height and hides it; false
     * reverses this, giving the web view full size again.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AtlasCordova.mAtlasView.setVisibility(View.VISIBLE);
                    // Height 0 together with GONE gives the whole LinearLayout space to the native
                    // view.
                    AtlasCordova.getWebView().getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    AtlasCordova.getWebView().getView().setVisibility(View.GONE);
                }
            });
        } else {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AtlasCordova.mAtlasView.setVisibility(View.GONE);
                    AtlasCordova.getWebView().getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    AtlasCordova.getWebView().getView().setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /*
     * Keep track of a static param map so we can pass it into other intents
     */
    private static int nextParamId = 0;
    /**
     * Holds objects handed between activities by integer handle instead of inside the intent;
     * entries stay after getParam reads them.
     */
    private static final HashMap<Integer, Object> paramMap = new HashMap<>();

    public static void setParam(Intent to, Object what) {
        // The lock makes the increment and the put one step across threads.
        synchronized (paramMap) {
            // Handles count up from 0: the first call stores under 0, the next under 1, and the
            // intent carries only that int.
            int paramId = nextParamId++;
            paramMap.put(paramId, what);
            to.putExtra(EXTRA_PARAM_ID, paramId);
        }
    }

    public static Object getParam(Intent from) {
        synchronized (paramMap) {
            // -1 means the intent has no handle, giving null; a handle with no entry also gives
            // null.
            int paramId = from.getIntExtra(EXTRA_PARAM_ID, -1);
            return (paramId != -1) ? paramMap.get(paramId) : null;
        }
    }
}
