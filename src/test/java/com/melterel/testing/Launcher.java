/*
 * Runs the app's start-up as on a device, printing a text picture of the screen after each step so
 * its state can be read from the console: launch, a switch to the Chat tab through the tab
 * callback, and a chat sign-in for a new backend member. The backend is started through
 * GroupBackend.shared before launch, and its URL is printed first. show reads the toolbar, tab
 * strip, web view and chat area by id and prints one block per step.
 */
package com.melterel.testing;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AtlasCordova;
import com.melterel.plugins.NavigationCordova;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.GroupBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the device would: the backend replacement on 127.0.0.1, then MainActivity
 * under Robolectric, with the web app's first calls played through the plugin bridge. Prints what
 * the screen shows. Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        GroupBackend backend = GroupBackend.shared();
        GroupBackend.Member member = backend.addMember("Grace", "Walker");
        System.out.println("Backend replacement listening on " + backend.url());

        MainActivity activity = Host.launch();
        show(activity, "App started");

        // The tab callback is registered before the tab change, in the same order as the page's
        // start-up calls.
        Host.exec("Navigation", "registerTabCallback");
        Host.exec("Navigation", "triggerTabChange", NavigationCordova.TAB_NAME_CHAT);
        show(activity, "Chat tab selected");

        Host.exec("Atlas", "melteRelAuthenticate", Chat.group(), Chat.user(member), Chat.env());
        // Waits until sign-in has built the conversation list view before printing the final
        // screen.
        Host.await(() -> activity.findViewById(R.id.conversationlist) != null);
        show(activity, "Signed in to chat as " + member.firstName + " " + member.lastName);
    }

    private static void show(MainActivity activity, String title) {
        // Each block starts with a heading line, for example === App started ===.
        StringBuilder screen = new StringBuilder("\n=== " + title + " ===\n");
        TextView toolbarText = activity.findViewById(R.id.toolbar_text);
        screen.append("Toolbar: ").append(toolbarText.getText())
                .append(toolbarText.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        TabLayout tabs = activity.findViewById(R.id.tabview);
        screen.append("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            View tabView = tab.getCustomView();
            TextView badge = tabView.findViewById(R.id.tab_badge);
            // The selected tab is bracketed and a visible badge is added in parentheses, giving
            // for example [Chat (2)].
            screen.append("  ").append(tab.isSelected() ? "[" : "").append(((TextView) tabView.findViewById(R.id.tab_label)).getText())
                    .append(badge.getVisibility() == View.VISIBLE ? " (" + badge.getText() + ")" : "")
                    .append(tab.isSelected() ? "]" : "");
        }
        View webView = NavigationCordova.getWebView().getView();
        // Shows the URL the web view last loaded under Robolectric, marked hidden when the view is
        // not visible.
        screen.append("\nWeb view: ").append(shadowOf((WebView) webView).getLastLoadedUrl())
                .append(webView.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        View atlas = AtlasCordova.getAtlasView();
        // The chat area is reported in three states: hidden, showing the loading screen, or
        // showing the conversations screen.
        if (atlas.getVisibility() != View.VISIBLE) {
            screen.append("Chat: hidden\n");
        } else if (atlas.findViewById(R.id.loading_screen).getVisibility() == View.VISIBLE) {
            screen.append("Chat: loading screen\n");
        } else {
            boolean hint = atlas.findViewById(R.id.start_conversation_hint).getVisibility() == View.VISIBLE;
            // The conversation count comes from the adapter of the plugin's static conversations
            // list.
            screen.append("Chat: conversations screen, ")
                    .append(AtlasCordova.conversationsList.getAdapter().getItemCount()).append(" conversation(s)")
                    .append(hint ? ", new-conversation hint shown" : "").append('\n');
        }
        System.out.print(screen);
    }
}
