/*
 * Robolectric tests of the admin add-member screen, reached the way a user reaches it. The web app
 * sends the form's field configuration, grants admin status and switches to the Members tab, and
 * then the options-menu item starts AdminMemberAdd. Each test fills the form and presses save. It
 * then finds the member in the shared GroupBackend by a unique email and checks which fields were
 * sent and which were dropped.
 */
package com.melterel.adminmemberadd;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melterel.gracepointchurchnazarene.MainActivity;
import com.melterel.gracepointchurchnazarene.R;
import com.melterel.testing.Chat;
import com.melterel.testing.Host;

import backend.GroupBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a member from the options menu, and the web app's refresh callback. */
@RunWith(RobolectricTestRunner.class)
public class AdminMemberAddTest {
    /**
     * One backend object shared by all tests, so members are found by email rather than by
     * position or count.
     */
    private final GroupBackend mBackend = GroupBackend.shared();
    private AdminMemberAdd mScreen;

    @Test
    public void memberWithCustomFieldsIsCreatedAndTheWebAppRefreshes() throws Exception {
        // The three custom fields cover a text box, an address group and a dropdown with two
        // options.
        open(true, new JSONArray()
                .put(field("text", "Favourite hymn", "hymn"))
                .put(field("gaProfileFieldAddress", "Home address", "address"))
                .put(field("dropdown", "Ministry", "ministry").put("options", new JSONArray().put("Choir").put("Youth"))));
        // Registered before saving so that a successful save can signal the web app through this
        // call.
        Host.Call refresh = Host.exec("AdminMemberAdd", "registerRefreshMemberListCallback");
        String email = fill("Ruth", "Boaz");
        set(R.id.phone, "555-0100");
        set(R.id.company_name, "Mill");
        set(R.id.job_title, "Miller");
        byHint("Favourite hymn").setText("Amazing Grace");
        byHint("Street").setText("1 Field Rd");
        byHint("City").setText("Bethlehem");
        // Position 2 is Youth: the options Choir and Youth follow a first entry at position 0.
        spinner().setSelection(2);
        save();

        // Waits for the screen to close, which happens after a successful save.
        Host.await(() -> mScreen.isFinishing());
        assertEquals("Member created successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject data = created(email).userData;
        assertEquals("555-0100", data.getString("telephone"));
        assertEquals("Mill", data.getString("companyName"));
        assertEquals("Miller", data.getString("jobTitle"));
        JSONObject custom = data.getJSONObject("customProfileFields");
        assertEquals("Amazing Grace", custom.getString("hymn"));
        assertEquals("Youth", custom.getString("ministry"));
        // The address custom field is sent as a nested object with streetAddress1 and city keys.
        assertEquals("1 Field Rd", custom.getJSONObject("address").getString("streetAddress1"));
        assertEquals("Bethlehem", custom.getJSONObject("address").getString("city"));
        // ok and keep show the refresh callback got a success result and is kept open for later
        // refreshes.
        assertTrue(refresh.ok());
        assertTrue(refresh.keep());
    }

    @Test
    public void requiredFieldsPairedCompanyJobUnchosenDropdownAndStreetlessAddressAreNotSent() throws Exception {
        open(true, new JSONArray()
                .put(field("dropdown", "Ministry", "ministry").put("options", new JSONArray().put("Choir")))
                .put(field("gaProfileFieldAddress", "Home address", "address")));
        set(R.id.first_name, "Naomi");
        // With only a first name filled in, save stops at the missing email and shows that toast.
        save();
        assertEquals("Email is required.", ShadowToast.getTextOfLatestToast());

        String email = fill("Naomi", "Moab");
        set(R.id.company_name, "Mill");
        // City is given without Street, and company without job title, so neither the address nor
        // the company is sent.
        byHint("City").setText("Moab");
        save();
        Host.await(() -> mScreen.isFinishing());
        JSONObject data = created(email).userData;
        // None of these keys is present: company had no job title, the dropdown was never chosen
        // and the address had no street.
        assertFalse(data.has("companyName") || data.has("jobTitle") || data.has("customProfileFields"));
    }

    @Test
    public void companyAndJobAreHiddenAndNotSentUnlessEnabled() throws Exception {
        // Passing false turns company and job off in the configuration the web app sends.
        open(false, new JSONArray());
        assertEquals(View.GONE, mScreen.findViewById(R.id.company_name_label).getVisibility());
        assertEquals(View.GONE, mScreen.findViewById(R.id.job_title).getVisibility());
        String email = fill("Orpah", "Moab");
        set(R.id.company_name, "Mill");
        set(R.id.job_title, "Miller");
        save();
        Host.await(() -> mScreen.isFinishing());
        assertFalse(created(email).userData.has("companyName"));

        // Without the cached form fields the layout's company fields show and are sent
        mScreen.getSharedPreferences(AdminMemberAdd.ADMIN_MEMBER_ADD_FIELDS, 0).edit().remove(AdminMemberAdd.ADMIN_MEMBER_ADD_FIELDS).commit();
        // Rebuilt with the same intent so that setup reads the preferences again, now without the
        // cached fields.
        mScreen = Robolectric.buildActivity(AdminMemberAdd.class, mScreen.getIntent()).setup().get();
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.job_title).getVisibility());
        email = fill("Ruth", "Moab");
        set(R.id.company_name, "Mill");
        set(R.id.job_title, "Miller");
        save();
        Host.await(() -> mScreen.isFinishing());
        assertEquals("Mill", created(email).userData.getString("companyName"));
    }

    @Test
    public void takenEmailShowsTheServersErrorAndKeepsTheScreen() throws Exception {
        open(true, new JSONArray());
        // Reuses an existing member's email so the server rejects the new member.
        GroupBackend.Member existing = mBackend.addMember("Jesse", "Obed");
        fill("Jesse", "Obed");
        set(R.id.email, existing.email);
        save();
        String error = "A member with the email " + existing.email + " already exists.";
        // The expected text comes from the server's reply with the email filled in; await allows
        // for the round trip.
        Host.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After a failed save the screen stays open so the admin can correct the form.
        assertFalse(mScreen.isFinishing());
    }

    /** The web app sends the form's fields, then the admin opens Add Member on the Members tab. */
    private void open(boolean companyAndJob, JSONArray customFields) throws Exception {
        // A fresh admin member on each call, used when sending the field configuration.
        GroupBackend.Member admin = mBackend.addMember("Eli", "Admin");
        MainActivity main = Host.launch();
        Chat.customFields(admin, companyAndJob, customFields, false);
        // Both admin status and the Members tab are needed before the Add member menu item is
        // visible to click.
        Host.exec("Navigation", "adminStatus", true);
        Host.exec("Navigation", "triggerTabChange", "Members");
        shadowOf(main).clickMenuItem(R.id.action_add_member);
        Intent intent = shadowOf(main).getNextStartedActivity();
        mScreen = Robolectric.buildActivity(AdminMemberAdd.class, intent).setup().get();
    }

    private static JSONObject field(String type, String name, String label) throws Exception {
        return new JSONObject().put("type", type).put("name", name).put("label", label);
    }

    private String fill(String first, String last) {
        // nanoTime keeps each email unique across calls and tests that share the backend.
        String email = first.toLowerCase() + System.nanoTime() + "@example.org";
        set(R.id.email, email);
        set(R.id.first_name, first);
        set(R.id.last_name, last);
        return email;
    }

    private void set(int id, String text) {
        ((TextView) mScreen.findViewById(id)).setText(text);
    }

    private EditText byHint(String hint) {
        ViewGroup container = mScreen.findViewById(R.id.admin_layout_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // The hint must match exactly; String.valueOf turns a missing hint into the text null,
            // which matches no label used here.
            if (child instanceof EditText && hint.equals(String.valueOf(((EditText) child).getHint()))) return (EditText) child;
        }
        throw new AssertionError("No field " + hint);
    }

    private Spinner spinner() {
        ViewGroup container = mScreen.findViewById(R.id.admin_layout_container);
        // Returns the first Spinner among the form container's children.
        for (int i = 0; ; i++) {
            if (container.getChildAt(i) instanceof Spinner) return (Spinner) container.getChildAt(i);
        }
    }

    private void save() {
        // The save button is the action bar's second right-hand button; Host.idle runs the work
        // the click posted.
        mScreen.findViewById(R.id.atlas_actionbar_right_btn2).performClick();
        Host.idle();
    }

    /**
     * Fails the test when no member in the backend has the given email.
     */
    private GroupBackend.Member created(String email) {
        for (GroupBackend.Member member : mBackend.members()) {
            if (member.email.equals(email)) return member;
        }
        throw new AssertionError("Not created: " + email);
    }
}
