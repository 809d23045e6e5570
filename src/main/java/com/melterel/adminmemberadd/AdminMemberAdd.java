/*
 * Builds an admin screen for creating a member. The fixed form from the layout is adjusted and
 * extended from a JSON configuration cached in shared preferences, and the save button in the
 * action bar posts the collected values to a backend. onCreate parses the cached JSON and may hide
 * the company and job inputs. It then adds labels, text inputs, dropdowns and four-line address
 * blocks for the custom fields, recording each control in customFieldsMap under the field's label.
 * save validates three required inputs, turns the fixed and custom controls into one userData JSON
 * and sends it through a lazily built Retrofit service whose headers come from the same
 * preferences file, with requestProcessing blocking a second submit until a callback or an early
 * exit clears it.
 */
package com.melterel.adminmemberadd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melterel.gracepointchurchnazarene.R;
import com.melterel.plugins.AdminMemberAddPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.ResponseCallback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.mime.TypedByteArray;

public class AdminMemberAdd extends CordovaActivity {

    /**
     * Names both the shared preferences file and the key inside it that holds the configuration
     * JSON string; getService reads the server URL and header values from the same file.
     */
    public static final String ADMIN_MEMBER_ADD_FIELDS = "AdminMemberAddFields";
    /**
     * Key of a required boolean in the configuration; false hides the company and job inputs in
     * onCreate and keeps them out of the request in save.
     */
    private final String companyNamesAndJobTitlesBool = "companyNamesAndJobTitlesBool";
    /**
     * Key of the array of custom field objects, each read for type, name and label, plus options
     * when the type is dropdown.
     */
    private final String customProfileFields = "customProfileFields";
    /**
     * Receives the generated controls; assigned only when at least one custom field exists, and
     * used as the inflation parent by the view factory methods.
     */
    private LinearLayout mLayoutContainer;

    private RestAdapter restAdapter = null;
    /**
     * Created on the first getService call and reused for the rest of the activity's life.
     */
    private AddMemberService apiService = null;
    /**
     * True from the start of save until validation fails, JSON building fails or a callback runs,
     * so repeated taps cannot send duplicate requests.
     */
    private boolean requestProcessing ;

    /**
     * Maps field label to its control: an EditText, a Spinner, or an EditText[4] holding street,
     * city, state and zip; save dispatches on exactly these three types. A repeated label replaces
     * the earlier entry, so only the later control is read.
     */
    private Map<String,Object> customFieldsMap = null;
    /**
     * Parsed configuration, or null when nothing is cached; save treats null as if the company
     * fields were enabled.
     */
    private JSONObject customizations = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_member_add);
        prepareActionBar();

        // A missing key or malformed JSON throws JSONException, which is only logged; the screen
        // keeps whatever was built up to that point, e.g. a configuration lacking
        // customProfileFields still gets the company handling but no custom controls.
        try {

            // Get our cached admin add member map from the local storage data and parse it
            SharedPreferences prefs = getSharedPreferences(ADMIN_MEMBER_ADD_FIELDS, MODE_PRIVATE);
            String preferences = prefs.getString(ADMIN_MEMBER_ADD_FIELDS, null);
            if(preferences!=null)
                customizations  = new JSONObject(preferences);

            if(customizations!=null){
                // Company name
                if (customizations.getBoolean(companyNamesAndJobTitlesBool) == false) {

                    int[] companyFields = {R.id.company_name_label,
                            R.id.company_name, R.id.job_title_label, R.id.job_title};
                    for (int value : companyFields) {

                        final View view = findViewById(value);
                        view.setVisibility(View.GONE);
                    }
                }

                // Custom profile fields
                JSONArray customFields = customizations.getJSONArray(customProfileFields);
                // With an empty array mLayoutContainer and customFieldsMap stay null, which save
                // checks before reading custom values.
                if(customFields.length()!=0) {

                    // Must be assigned before the factory methods run, because they inflate
                    // against it so the returned views carry LinearLayout.LayoutParams.
                    mLayoutContainer = (LinearLayout)findViewById(R.id.admin_layout_container);
                    customFieldsMap = new LinkedHashMap<>();
                    // print all custom fields except address and create corresponding UI elements
                    for (int i = 0; i < customFields.length(); i++) {
                        JSONObject field = customFields.getJSONObject(i);
                        // Address fields are skipped here so the second loop can place them after
                        // every other custom field.
                        if (field.getString("type").equals("gaProfileFieldAddress")) continue;

                        // The visible title uses the field's name, while the map key, and so the
                        // key sent to the server, is its label.
                        mLayoutContainer.addView(getTextViewWithTitle(field.getString("name")));

                        // Every type other than dropdown gets a text input; only phone and number
                        // change its keyboard.
                        if (field.getString("type").equals("dropdown") == false) {

                            EditText editText = getEditTextWithInputType(field.getString("type"), field.getString("name"));
                            mLayoutContainer.addView(editText);
                            customFieldsMap.put(field.getString("label"), editText);
                        } else {

                            JSONArray arr = field.getJSONArray("options");
                            // Slot 0 holds a prompt so no real option starts selected; e.g.
                            // options ["Red","Blue"] become ["Click to select ...","Red","Blue"],
                            // and save ignores position 0.
                            String[] options = new String[arr.length() + 1];
                            options[0] = "Click to select ...";
                            for (int j = 1; j < arr.length() + 1; j++) {
                                options[j] = arr.getString(j - 1);
                            }
                            final Spinner spinner = getSpinnerWithChoices(options);
                            mLayoutContainer.addView(spinner);
                            customFieldsMap.put(field.getString("label"), spinner);
                        }
                    }

                    // print address field, if present
                    for (int i = 0; i < customFields.length(); i++) {

                        JSONObject field = customFields.getJSONObject(i);

                        // Each address field in the configuration gets its own title and block of
                        // four inputs.
                        if (field.getString("type").equals("gaProfileFieldAddress")) {

                            mLayoutContainer.addView(getTextViewWithTitle(field.getString("name")));

                            EditText streetLayout = getEditTextWithInputType("text", "Street");
                            EditText cityLayout = getEditTextWithInputType("text", "City");
                            EditText stateLayout = getEditTextWithInputType("text", "State");
                            EditText zipLayout = getEditTextWithInputType("number", "Zip code");

                            for (EditText view : new EditText[]{streetLayout, cityLayout,
                                    stateLayout, zipLayout }) {

                                // add a 10dp bottom margin to each address line
                                int targetDps = 10;
                                final float scale = getResources().getDisplayMetrics().density;
                                // Convert the dps to pixels, based on density scale
                                int dpAsPixels = (int) (targetDps * scale + 0.5f);

                                // The cast holds because the input was inflated with
                                // mLayoutContainer as parent; the extra margin is added to the
                                // layout's own bottom margin, e.g. at density 2.0, 10dp gives
                                // (int)(20.5) = 20 px more.
                                LinearLayout.LayoutParams params =
                                        (LinearLayout.LayoutParams) view.getLayoutParams();
                                params.setMargins(params.leftMargin, params.topMargin,
                                        params.rightMargin, params.bottomMargin + dpAsPixels);
                                view.setLayoutParams(params);
                                mLayoutContainer.addView(view);
                            }
                            // Stored in street, city, state, zip order, which save reads back by
                            // index.
                            customFieldsMap.put(field.getString("label"),
                                    new EditText[] { streetLayout, cityLayout, stateLayout,
                                            zipLayout });
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The themed context lets the style resource give generated labels the same look without a
     * layout file.
     */
    private TextView getTextViewWithTitle(String title) {

        ContextThemeWrapper ctx = new ContextThemeWrapper(this, R.style.AdminMemberAddFieldLabel);
        AppCompatTextView tv = new AppCompatTextView(ctx);
        tv.setText(title);
        return tv;
    }

    /**
     * Inflated with attachToRoot false, so the caller must add the view itself; types other than
     * phone and number keep the input type set in the layout, and a null hint leaves the layout's
     * hint.
     */
    private EditText getEditTextWithInputType(String type, String hint) {

        AppCompatEditText et = (AppCompatEditText) getLayoutInflater()
                .inflate(R.layout.admin_member_add_field, mLayoutContainer, false);
        if (type.equals("phone"))
            et.setInputType(InputType.TYPE_CLASS_PHONE);
        else if (type.equals("number"))
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (hint != null)
            et.setHint(hint);
        return et;
    }

    /**
     * Both the closed spinner and its dropdown rows use the app's simple_spinner_item layout.
     */
    private Spinner getSpinnerWithChoices(String[] choices) {

        AppCompatSpinner sp = (AppCompatSpinner) getLayoutInflater()
                .inflate(R.layout.admin_member_add_spinner, mLayoutContainer, false);

        // Create an ArrayAdapter using the string array and a default spinner layout
        StringArrayAdapter<String> adapter =
                new StringArrayAdapter<>(this, choices);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        // Apply the adapter to the spinner
        sp.setAdapter(adapter);
        return sp;
    }

    /**
     * Thin ArrayAdapter subclass that fixes the item layout, so callers pass only a context and
     * the items.
     */
    static class StringArrayAdapter<T> extends ArrayAdapter<T> {

        public StringArrayAdapter(Context ctx, T[] objects) {
            super(ctx, R.layout.simple_spinner_item, objects); // Using the app's simple_spinner_item layout
        }
    }

    private void save() {
        // A tap while a request is pending returns at once.
        if (requestProcessing) {
            return;
        }
        requestProcessing = true;

        // Validate entered information
        int[] requiredFields = {R.id.email, R.id.first_name, R.id.last_name};
        // Checks email, first name and last name in that order and stops at the first empty or
        // whitespace-only one, so only one message shows.
        for (int field : requiredFields) {
            EditText editText = (EditText) findViewById(field);
            String text = editText.getText().toString();
            if (text == null || text.trim().length() == 0) {
                // The message is built from the hint, e.g. hint "Email" gives "Email is
                // required."; an input without a hint still blocks the save but shows nothing.
                if (editText.getHint() != null) {

                    String error = String.format("%s is required.", editText.getHint().toString());
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    // The keyboard is forced visible only if the input actually took focus.
                    if (editText.requestFocus())
                        this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                // Clearing the flag lets the user tap save again after correcting the input.
                requestProcessing = false;
                return;
            }
        }

        // Trigger create
        try {
            JSONObject jsonObject = new JSONObject();

            CompoundButton newUserEmail = (CompoundButton) findViewById(R.id.new_user_email_checkbox);
            EditText emailEditText = (EditText) findViewById(R.id.email);
            EditText firstNameEditText = (EditText) findViewById(R.id.first_name);
            EditText lastNameEditText = (EditText) findViewById(R.id.last_name);
            EditText phoneEditText = (EditText) findViewById(R.id.phone);
            EditText companyEditText = (EditText) findViewById(R.id.company_name);
            EditText jobEditText = (EditText) findViewById(R.id.job_title);
            EditText badgeEditText = (EditText) findViewById(R.id.custom_badge);
            EditText joinDateText = (EditText) findViewById(R.id.join_date);

            // Required values are sent untrimmed; only the validation above trims.
            jsonObject.put("email", emailEditText.getText().toString());
            jsonObject.put("firstName", firstNameEditText.getText().toString());
            jsonObject.put("lastName", lastNameEditText.getText().toString());
            jsonObject.put("recordSource", "Android app");

            // Optional values are left out when empty rather than sent as empty strings.
            if (phoneEditText.getText().toString().length() > 0) {

                jsonObject.put("telephone", phoneEditText.getText().toString());
            }

            if (badgeEditText.getText().toString().length() > 0) {

                jsonObject.put("badge", badgeEditText.getText().toString());
            }

            if (joinDateText.getText().toString().length() > 0) {

                jsonObject.put("joinDate", joinDateText.getText().toString());
            }

            // Without cached customizations the layout's company fields are shown, so they count.
            if (customizations == null || customizations.getBoolean(companyNamesAndJobTitlesBool)) {

                // Company and job title go out only as a pair; if either is empty, neither is
                // sent.
                if (companyEditText.getText().toString().length() > 0 &&
                        jobEditText.getText().toString().length() > 0) {

                    jsonObject.put("companyName", companyEditText.getText().toString());
                    jsonObject.put("jobTitle", jobEditText.getText().toString());
                }
            }

            if (customFieldsMap != null && customFieldsMap.size() > 0) {

                JSONObject customField = new JSONObject();
                for (String key : customFieldsMap.keySet()) {

                    Object value = customFieldsMap.get(key);
                    if (value instanceof EditText) {
                        EditText editText = (EditText) value;
                        if (editText.getText().toString().length() > 0)
                            customField.put(key, editText.getText().toString());
                    } else if (value instanceof Spinner) {
                        Spinner spinner = (Spinner) value;
                        // Position 0 is the prompt slot added in onCreate, so only a real choice
                        // is sent.
                        if (spinner.getSelectedItemPosition() > 0)
                            customField.put(key, spinner.getSelectedItem().toString());
                    } else if (value instanceof EditText[]) {
                        EditText[] array = (EditText[]) value;
                        // The address is included only when the street is filled; then all four
                        // parts are sent, even empty ones.
                        if (array[0].getText().toString().length() > 0) {
                            JSONObject addressField = new JSONObject();
                            addressField.put("streetAddress1", array[0].getText().toString());
                            addressField.put("city", array[1].getText().toString());
                            addressField.put("state", array[2].getText().toString());
                            addressField.put("zip", array[3].getText().toString());
                            customField.put(key, addressField);
                        }
                    }
                }
                // customProfileFields is omitted entirely when no custom value was entered.
                if (customField.length() > 0) {
                    jsonObject.put("customProfileFields", customField);
                }
            }

            // Finally, assemble the request and send it
            AddMemberRequest req = new AddMemberRequest();
            req.userData = jsonObject;
            // The new-user email checkbox travels beside userData, not inside it.
            req.email = newUserEmail.isChecked();

            // Retrofit 1 runs the call asynchronously and delivers callbacks on the Android main
            // thread, so the Toasts and finish below run on the UI thread.
            getService().addNewMember(req, new ResponseCallback() {
                @Override
                public void success(Response response) {
                    // Cleared before finishing so the flag never stays set.
                    requestProcessing = false;
                    Log.i(TAG, "Request succeeded");
                    Toast.makeText(AdminMemberAdd.this, "Member created successfully!", Toast.LENGTH_LONG).show();

                    // Refresh the member list
                    AdminMemberAddPlugin.refreshMemberList();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Cleared first, so the user can retry whatever happens while building the
                    // message.
                    requestProcessing = false;
                    Log.e(TAG, "Request failed");
                    try {

                        // Needs a response with a byte-array body; a failure with no response
                        // throws here and ends in the catch, showing the generic message.
                        String serverResponseString = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                        Log.e(TAG, serverResponseString);

                        // A JSON body shows its "error" member; a body without that member throws
                        // and also falls to the generic message.
                        if (isJSONValid(serverResponseString)) {

                            JSONObject obj = new JSONObject(serverResponseString);
                            Toast.makeText(AdminMemberAdd.this, obj.getString("error"), Toast.LENGTH_LONG).show();
                        } else {

                            // A non-JSON body is shown as raw text, unless it is empty.
                            if (serverResponseString.length() > 0) {

                                Toast.makeText(AdminMemberAdd.this, serverResponseString, Toast.LENGTH_LONG).show();
                            } else {

                                Toast.makeText(AdminMemberAdd.this, "There was an error processing the request." ,Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(AdminMemberAdd.this, "There was an error processing the request." ,Toast.LENGTH_LONG).show();
                    }
                }
            });

        } catch (JSONException e) {
            // Reset so a JSON building error does not leave save permanently blocked.
            e.printStackTrace();
            requestProcessing = false;
        }
    }

    // Prepare and show the default actionbar
    private void prepareActionBar() {

        // The action bar views are looked up in the content view, so setContentView must run
        // before this, as onCreate does.
        TextView title = (TextView) findViewById(R.id.atlas_actionbar_title_text);
        title.setText("Add Member");

        ImageView backButton = (ImageView) findViewById(R.id.atlas_actionbar_left_btn);
        backButton.setImageResource(R.drawable.atlas_ctl_btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminMemberAdd.this.finish();
            }
        });

        // This button is the only caller of save.
        ImageView saveButton = (ImageView) findViewById(R.id.atlas_actionbar_right_btn2);
        saveButton.setImageResource(R.drawable.ic_save_white_24dp);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdminMemberAdd.this.save();
            }
        });
    }

    private static int convertDpToPixels(Context context, int dp) {
        //converts any density-independent pixels to pixels
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The endpoint is read once when the service is first built, so a later change to
     * backendServerUrl does not reach this activity's service.
     */
    private AddMemberService getService() {

        if(apiService == null) {

            final SharedPreferences prefs = getSharedPreferences(ADMIN_MEMBER_ADD_FIELDS, MODE_PRIVATE);

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Values are read from preferences on each request, and any missing key sends
                    // an empty string.
                    request.addHeader("Accept", "vnd.melterel.app+json; version=" + prefs.getString("backendApiVersion", ""));
                    request.addHeader("groupkey", prefs.getString("groupkey", ""));
                    request.addHeader("apikey", prefs.getString("apikey", ""));
                    request.addHeader("userid", prefs.getString("userid", ""));
                    request.addHeader("userauthtoken", prefs.getString("userauthtoken", ""));
                }
            };

            String endpoint = prefs.getString("backendServerUrl", "");
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            apiService = restAdapter.create(AddMemberService.class);
        }

        return apiService;
    }

    /**
     * True when the text parses as a JSON object or as a JSON array, false otherwise.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The path is relative to the backendServerUrl endpoint; the Callback<Response> receives the
     * raw response, here through a ResponseCallback.
     */
    public interface AddMemberService {
        @POST("/admin/createNewUser")
        void addNewMember(@Body AddMemberRequest request, Callback<Response> callback);
    }

    /**
     * Request body sent by the adapter's converter: userData carries the form JSON and email
     * carries the checkbox state.
     */
    public static class AddMemberRequest {
        public JSONObject userData;
        public Boolean email;
    }
}
