/*
 * Builds entries for the tab strip from one shared layout and keeps each entry's MelteRelTab
 * wrapper in a static map keyed by canonical name. Other code can later look a tab up by that name
 * to change its label, enabled state or unread badge. The map belongs to the class, so its entries
 * last for the life of the process.
 */
package com.melterel.navigation;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.R;

import java.util.HashMap;
import java.util.Map;

public class MelteRelNavigationHelpers {
    private static final Map<String, MelteRelTab> sTabsByCanonicalName = new HashMap<String, MelteRelTab>();

    /**
     * Builds a tab whose custom view shows the drawable named iconName, the label and an unread
     * badge, and registers it under its canonical name.
     */
    public static TabLayout.Tab buildTabLayoutTab(TabLayout tabLayout, Context context, String iconName, String label, String canonicalName) {
        // The icon is looked up by name at run time, so iconName must match a drawable in the
        // app's own package; getIdentifier yields 0 for an unknown name.
        View tabView = LayoutInflater.from(context).inflate(R.layout.melterel_tab, tabLayout, false);
        ((ImageView) tabView.findViewById(R.id.tab_icon)).setImageResource(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        TextView labelView = (TextView) tabView.findViewById(R.id.tab_label);
        labelView.setText(label);

        TabLayout.Tab tab = tabLayout.newTab().setCustomView(tabView);
        // A second tab built under the same canonical name replaces the earlier map entry, so
        // lookups return the newest one. The MelteRelTab constructor reads the stored unread count
        // and shows the badge right away.
        sTabsByCanonicalName.put(canonicalName, new MelteRelTab(context, tab, canonicalName, labelView, (TextView) tabView.findViewById(R.id.tab_badge)));
        return tab;
    }

    /**
     * Returns null for a name that was never passed to buildTabLayoutTab.
     */
    public static MelteRelTab getMelteRelTabByCanonicalName(String canonicalName) {
        return sTabsByCanonicalName.get(canonicalName);
    }
}
