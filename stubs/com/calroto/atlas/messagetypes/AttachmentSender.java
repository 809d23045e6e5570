// Stand-in for the Atlas UI library (not served): only the members this app calls.
package com.calroto.atlas.messagetypes;

/**
 * A sender offered as an attachment button: its title and icon make the button, requestSend
 * starts it.
 */
public abstract class AttachmentSender extends MessageSender {
    private final String mTitle;
    private final Integer mIcon;

    public AttachmentSender(String title, Integer iconResId) {
        mTitle = title;
        mIcon = iconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Integer getIcon() {
        return mIcon;
    }

    /**
     * @return true when sending started (a picker, the camera or a location fix may still follow).
     */
    public abstract boolean requestSend();
}
