package com.melterel.layer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.navigation.MelteRelNavigationHelpers;
import com.melterel.navigation.MelteRelTab;
import com.melterel.plugins.AtlasCordova;
import com.melterel.plugins.NavigationCordova;

import java.io.IOException;
import java.io.InputStream;

public class LayerPushReceiver extends BroadcastReceiver {

    private final String TAG = LayerPushReceiver.class.getSimpleName();

    private Context mContext;
    private Resources mResources;
    private String mPackageName;

    private final boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Save ref to context
        mContext = context;

        // Save ref to resources
        mResources = context.getResources();

        // set package name
        mPackageName = context.getPackageName();

        // Get bundled extras in push payload
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();

            String message = "";
            String conversationId = null;

            if (extras.containsKey("text")) {
                message = extras.getString("text");
            }

            if (extras.containsKey("layer-conversation-id")) {
                Uri uri = extras.getParcelable("layer-conversation-id");
                conversationId = uri.toString();
            }

            incrementChatTabUnreadCount();

            SharedPreferences prefs = mContext.getSharedPreferences("layerPrefs", Context.MODE_PRIVATE);
            String authenticatedUserId = prefs.getString("layerUserId", null);

            if (authenticatedUserId != null) {
                SharedPreferences mutedPrefs = mContext.getSharedPreferences("mutedUsers", Context.MODE_PRIVATE);
                boolean isMuted = mutedPrefs.getBoolean(conversationId, false);

                if(isMuted){
                    // Avoid notifications
                    return;
                }
            }

            if (AtlasCordova.getActiveConversation() != null && AtlasCordova.getActiveConversation().getId().toString().equals(conversationId)) {
                if (DEBUG) { Log.d(TAG,"Ignoring push notification for conversation " + conversationId + " as it's in the foreground"); }
            }

            // If app is in the foreground
            else if(NavigationCordova.appIsInForeground || MessagesListActivity.layerInForeground) {
                if (NavigationCordova.getActiveTab() != null && !NavigationCordova.getActiveTab().getTab().getContentDescription().equals("Chat")) {
                    MelteRelLayerHelpers.playAlertSound(context);

                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                    // Vibrate for 200 milliseconds
                    v.vibrate(200);
                }
            } else { // App must be in background
                // Construct notification
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(mResources.getIdentifier("ic_message_white_24dp", "drawable", mPackageName))
                        .setContentTitle(context.getResources().getString(mResources.getIdentifier("app_name", "string", mPackageName)))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setLights(0,100,1900)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

                // Attempt to set large icon notification icon
                AssetManager assetManager = mContext.getAssets();
                String gcmLargeIcon = "www/app/img/icon.png";
                try {
                    InputStream iconStream = assetManager.open(gcmLargeIcon);
                    Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
                    iconStream.close();
                    mBuilder.setLargeIcon(bitmap);
                } catch (IOException e) {
                    int resourceImageId = mContext.getResources().getIdentifier(gcmLargeIcon, "drawable", mPackageName);
                    if (resourceImageId != 0) {
                        Bitmap largeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceImageId);
                        mBuilder.setLargeIcon(largeIconBitmap);
                    }
                }

                // Create an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.putExtra("layer-conversation-id", conversationId);
                resultIntent.putExtra("desiredTab", "Chat");

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // Set theme related color
                int themeColorResource = ContextCompat.getColor(context, R.color.melterel_group_primary);

                mBuilder.setLights(themeColorResource, 500, 500);

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Build the notification and issues it with notification manager.
                mNotifyMgr.notify(1, mBuilder.build());

                // Wake device
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "melterel-plugin-layer");
                wl.acquire();
                wl.release();
            }
        }
    }

    private void incrementChatTabUnreadCount() {
        MelteRelTab chatTab = MelteRelNavigationHelpers.getMelteRelTabByCanonicalName("Chat");

        if(chatTab != null) { // Tab exists in the tab strip
            chatTab.incrementUnreadCount();
        } else {
            SharedPreferences prefs = mContext.getSharedPreferences("MELTEREL_TABS", Context.MODE_PRIVATE);
            int currentUnreadMessageCount = prefs.getInt(MelteRelTab.getSharedPrefsKey("Chat"), 0);

            // Save out configuration to local storage
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(MelteRelTab.getSharedPrefsKey("Chat"), currentUnreadMessageCount + 1);
            editor.commit();
        }
    }
}
