// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.provider;

import android.net.Uri;

public interface Participant {
    String getId();

    String getName();

    /** Null when the participant has no avatar. */
    Uri getAvatarUrl();
}
