/*
 * Shows a reward sign-up form, prefills it from UserDetails, and posts it as JSON to a remote
 * mailing-list endpoint through Volley. onCreate finds the views, fills the country spinner from a
 * string array and then restores the stored values. onPause writes the fields back so they survive
 * leaving the screen. submit validates the email and connectivity, saves the fields and calls
 * doRewardRequest, which shows a blocking progress dialog. The success, error and JSON-failure
 * paths each dismiss that dialog. On success the reward-form flag in TripRecorderSettings is
 * cleared and a dialog that finishes the activity is shown; on failure an error dialog is shown.
 */
package com.aldedor.valterex.triprecorder.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Url;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.notifications.NotificationStore;
import com.aldedor.valterex.setting.UserDetails;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends BaseActionBarActivity {
    /**
     * Spinner index used when no country is stored or the stored name is not in R.array.countries;
     * it must stay below that array's length.
     */
    private final int DEFAULT_COUNTRY_POSITION = 79;
    private EditText EtEmail;
    private EditText EtFirstName;
    private EditText EtLastName;
    private EditText EtStreetAddress;
    private EditText EtAddressLine2;
    private EditText EtCity;
    private EditText EtState;
    private EditText EtZip;
    /**
     * Holds the country list despite its name; its selected position also indexes
     * R.array.country_codes in submit.
     */
    private Spinner mSpCityList;
    /**
     * Set by doRewardRequest and dismissed from the Volley callbacks, which Volley delivers on the
     * main thread.
     */
    private ProgressDialog progress;
    private RequestQueue mRequestQueue;
    ArrayAdapter<CharSequence> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);
        // One queue per activity, stopped in onDestroy.
        mRequestQueue = Volley.newRequestQueue(this);
        initializeViews();
        NotificationStore.removeRewardNotification(this);

        // The adapter must exist before initializeViewValues, which looks up the stored country in
        // it; initializeViews must already have found the spinner.
        mAdapter = ArrayAdapter.createFromResource(this,
                R.array.countries, R.layout.spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpCityList.setAdapter(mAdapter);
        TextView header = (TextView) findViewById(R.id.reward_header);
        // The header string is a format string filled with the transport-means count kept in
        // TripRecorderSettings.
        int transportMeansCount = TripRecorderSettings.getInstance(this).getTransportMeansCount();
        header.setText(String.format(getString(R.string.REWARD_INFO_TEXT_2), transportMeansCount));

        initializeViewValues();

    }

    private void initializeViews() {
        mSpCityList = (Spinner) findViewById(R.id.sp_city_list);
        // some edit Texts
        EtEmail = (EditText) findViewById(R.id.et_reward_email);
        EtFirstName = (EditText) findViewById(R.id.et_reward_f_name);
        EtLastName = (EditText) findViewById(R.id.et_reward_l_name);
        EtStreetAddress = (EditText) findViewById(R.id.et_reward_address_st);
        EtAddressLine2 = (EditText) findViewById(R.id.et_reward_address_2);
        EtCity = (EditText) findViewById(R.id.et_reward_address_city);
        EtState = (EditText) findViewById(R.id.et_reward_address_state);
        EtZip = (EditText) findViewById(R.id.et_reward_address_zip);
    }

    private void initializeViewValues() {

        UserDetails userDetails = UserDetails.getInstance(this);
        EtEmail.setText(userDetails.getString("PREF_USER_DETAIL_E_MAIL"));
        EtFirstName.setText(userDetails.getString("PREF_USER_DETAIL_FIRST_NAME"));
        EtLastName.setText(userDetails.getString("PREF_USER_DETAIL_LAST_NAME"));
        EtStreetAddress.setText(userDetails.getString("PREF_USER_DETAIL_STREET_ADDRESS"));
        EtAddressLine2.setText(userDetails.getString("PREF_USER_DETAIL_ADDRESS_LINE_2"));
        EtCity.setText(userDetails.getString("PREF_USER_DETAIL_CITY"));
        EtState.setText(userDetails.getString("PREF_USER_DETAIL_STATE"));
        EtZip.setText(userDetails.getString("PREF_USER_DETAIL_ZIP"));
        String country = userDetails.getString("PREF_USER_DETAIL_COUNTRY");
        int position;
        // ArrayAdapter.getPosition returns -1 for a name that is not in the list, so such a stored
        // country, or an empty one, falls back to DEFAULT_COUNTRY_POSITION instead of an invalid
        // selection.
        if (Utilities.isEmpty(country) || mAdapter.getPosition(country) == -1) {
            position = DEFAULT_COUNTRY_POSITION;
        } else {
            position = mAdapter.getPosition(country);
        }
        mSpCityList.setSelection(position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fields are saved on every pause, also when the user leaves without submitting; any
        // exception is only logged so the pause still completes.
        try {
            savePrefilledValues();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue's threads end with the activity, so that each visit does not leave its own.
        mRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * save the values of form everytime in UserDetails for autofill.
     */
    private void savePrefilledValues() {
        // Values are trimmed as in submit, so the autofill store and the request hold the same
        // text; a null spinner selection would throw here, which onPause catches.
        UserDetails.saveAll(this, EtEmail.getText().toString().trim(),
                EtFirstName.getText().toString().trim(),
                EtLastName.getText().toString().trim(),
                EtStreetAddress.getText().toString().trim(),
                EtAddressLine2.getText().toString().trim(),
                EtCity.getText().toString().trim(),
                EtState.getText().toString().trim(),
                EtZip.getText().toString().trim(),
                mSpCityList.getSelectedItem().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reward, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order: empty email, malformed email, then connectivity. Each failure shows its
     * message and stops, and only when all pass are the fields saved and the request sent.
     */
    public void submit(View view) {

        //get values from Edit Text fields
        String email = EtEmail.getText().toString().trim();
        //valdate email
        if (Utilities.isEmpty(email)) {
            EtEmail.setError(getString(R.string.REWARD_EMAIL_ERROR_NOT_PRESENT_LABEL));
        } else if (!isValidEmailAddress(email)) {
            EtEmail.setError(getString(R.string.REWARD_EMAIL_ERROR_INCORRECT_LABEL));
        } else {
            // validate internet connection
            if (!Utilities.isConnectedToInternet(this)) {
                // if user has no internet, display an alert pointing to the device settings.
                showInternetAvailabilityAlert();
            } else {
                String f_name = EtFirstName.getText().toString().trim();
                String l_name = EtLastName.getText().toString().trim();
                String streetAddress = EtStreetAddress.getText().toString().trim();
                String addressLine2 = EtAddressLine2.getText().toString().trim();
                String city = EtCity.getText().toString().trim();
                String state = EtState.getText().toString().trim();
                String zip = EtZip.getText().toString().trim();
                String countryName = mSpCityList.getSelectedItem().toString();
                int selectedItemPosition = mSpCityList.getSelectedItemPosition();
                // The codes array is read at the spinner's position, so its entries are matched to
                // R.array.countries by order, and it must be at least as long or this lookup
                // throws.
                String countryCode = getResources().getStringArray(R.array.country_codes)[selectedItemPosition];
                //saving the values in UserDetails.
                UserDetails.saveAll(this, email, f_name, l_name, streetAddress,
                        addressLine2, city, state, zip, countryName);
                //now make reward request to server.
                doRewardRequest(email, f_name, l_name, streetAddress,
                        addressLine2, city, state, zip, countryCode, countryName);

            }
        }
    }

    private void doRewardRequest(String email, String f_name, String l_name,
                                 String streetAddress, String addressLine2,
                                 String city, String state, String zip
            , String countryCode, String countryName) {
        //show progress sheet.
        progress = ProgressDialog.show(this, "", getString(R.string.REWARD_SUBMIT_PROGRESS_TITLE), true, false);
        String url = Url.getMailChimpRewardUrl();
        JSONObject jsonObjectRequest = new JSONObject();
        // The body takes the shape {apikey, id, email:{email}, merge_vars:{MERGE1, MERGE2,
        // MERGE4:{addr1, addr2, city, state, zip, country}}}. If these first keys cannot be added,
        // the dialog is closed and nothing is sent.
        try {
            jsonObjectRequest.put("apikey", getString(R.string.REWARD_FORM_MAILCHIMP_API_KEY));
            jsonObjectRequest.put("id", getString(R.string.REWARD_MAILCHIMP_SUBSCRIBER_LIST_ID));

            //         "email":{"email":"user@example.com"}
            JSONObject emailJson = new JSONObject();
            emailJson.put("email", email);
            jsonObjectRequest.put("email", emailJson);

        } catch (JSONException e) {
            e.printStackTrace();
            progress.dismiss();
            return;
        }

        // A failure while building the name and address block is only logged; the request is still
        // sent with whatever was added before it.
        try {
            JSONObject mergeVar = new JSONObject();
            mergeVar.put("MERGE1", f_name);
            mergeVar.put("MERGE2", l_name);
            JSONObject address = new JSONObject();
            address.put("addr1", streetAddress); //Address
            address.put("addr2", addressLine2); //AddressLine2
            address.put("city", city); //City
            address.put("state", state); //State/Province/Region
            address.put("zip", zip); //Zip / postal Code
            address.put("country", countryName); //Country
            // The address travels as an object nested under MERGE4 and carries the spinner's
            // country name, not its code.
            mergeVar.put("MERGE4", address);
            jsonObjectRequest.put("merge_vars", mergeVar);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleRewardSuccess(response);
            }

            public void handleRewardSuccess(JSONObject response) {
                Utilities.print(response.toString());
                // The fill-reward-form flag is cleared and the completion event is sent before any
                // UI work, so they happen even if the dialogs below fail.
                TripRecorderSettings.getInstance(getApplicationContext()).setFillRewardForm(false);
                GaUtils.sendEvent(getApplicationContext(), "Reward", "reward form completed", "reward form completed");
                // If dismissing the progress dialog or showing the success dialog throws, the
                // activity is finished instead.
                try {
                    progress.dismiss();
                    showRequestCompleteDialog();
                } catch (Exception ex) {
                    finish();
                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String defTitle = getString(R.string.ERROR);
                String defMsg = getString(R.string.REWARD_SUBMIT_DEFAULT_ERROR);
                try {
                    //for non 200 responses
                    NetworkResponse response = error.networkResponse;
                    // error.networkResponse is null when no response arrived, for example on a
                    // timeout or a failed connection. The dereference then throws, and the catch
                    // shows the default message.
                    String data = (new String(response.data));
                    // A body such as {"status":"error","error":"text"} shows that text, or defMsg
                    // if the error field is missing. An empty body shows defMsg, and a body that
                    // is not JSON fails to parse and reaches the catch.
                    if (!Utilities.isEmpty(data)) {
                        JSONObject errorJSON = new JSONObject(data);
                        String status = errorJSON.optString("status", "");
                        if (status.equals("error")) {
                            showAlertDialog(defTitle, errorJSON.optString("error", defMsg));//may be a parsing err or generated msg.
                        }
                    } else {
                        showAlertDialog(defTitle, defMsg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showAlertDialog(defTitle, defMsg);
                }
                // The progress dialog is closed after any error dialog is shown; if dismissing it
                // throws, the activity is finished.
                try {
                    progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    finish();
                }
            }
        };
        // POST request with a JSON object body and a JSON object response.
        JsonObjectRequest rewardRequest =
                new JsonObjectRequest(Request.Method.POST, url, jsonObjectRequest, listener, errorListener);
        // The request runs on the queue's worker threads, and the listeners above are called back
        // on the main thread where they show dialogs.
        mRequestQueue.add(rewardRequest);

    }

    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder dialog;
        // API 21 and later get the Material light alert theme, and older versions use the default
        // builder theme, as in the other dialogs here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(this);
        }
        // Not cancelable, so back presses and outside taps do not close it; only OK does.
        dialog.setCancelable(false);
        dialog.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }


                });
        dialog.create().show();
    }

    private void showRequestCompleteDialog() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(this);
        }
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.REWARD_POST_SUCCESS_TITLE))
                .setMessage(getString(R.string.REWARD_POST_SUCCESS_MSG))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK finishes the activity, so the form closes after a successful submit.
                        finish();
                    }
                });
        dialog.create().show();
    }

    /**
     * method is used for checking valid email id format.
     *
     * @param email
     * @return boolean true for valid false for invalid
     */
    public boolean isValidEmailAddress(String email) {
        // Null is rejected before matching. matches() requires the whole string to fit the
        // pattern, so any extra trailing text fails.
        if (email == null) {
            return false;
        }
        boolean isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return isValid;
    }

    /*
    * display an alert to enable device settings for the user. Permissions can be changed here to
    * enable geo location sensors or internet.
    * */

    public void showInternetAvailabilityAlert() {
        AlertDialog.Builder dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialog = new AlertDialog.Builder(this);
        }
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.INTERNET_ALERT_TITLE))
                .setMessage(getString(R.string.INTERNET_ALERT_MSG))
                .setNegativeButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.MENU_SETTINGS), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the root system Settings screen, where the user can turn on a
                        // network connection; the alert is dismissed so it is gone on return.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_SETTINGS);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

}
