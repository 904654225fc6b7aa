/*
 * Hosts the home screen: it sets up the toolbar and navigation drawer, starts the Valterex SDK
 * tracker once Google Play services are available and its dangerous permissions are granted, and
 * prompts to turn on location if it is off. Permission requests issued by activateValteRexTracker
 * and enableTripRecorder come back through onRequestPermissionsResult. That callback either reruns
 * the same method, shows an explanation dialog whose Back button reruns it, or hands off to
 * PermissionUtils.onPermissionNeverAsk. Trip-recording state is read and written through
 * UpdateSettings, TripRecorderSettings and the TripRecorder singleton, and onResume may show a
 * one-time opt-in dialog that sets that state from the user's choice. The map fragment calls back
 * here to slide in a list of nearby parking spots or to ask for permissions again.
 */
package com.aldedor.valterex.homeUi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.aldedor.valterex.R;
import com.aldedor.valterex.WebViewActivity;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Utils.AlgoUtils;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.common.Utils.PermissionUtils;
import com.aldedor.valterex.homeUi.drawer.FragmentDrawer;
import com.aldedor.valterex.model.Parking;
import com.aldedor.valterex.setting.UpdateSettings;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;
import com.aldedor.valterex.triprecorder.views.ProgressActivity;
import com.aldedor.valterex.triprecorder.views.TripRecorderSettingsActivity;
import com.aldedor.valterex.ui.DebugActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;

/**
 * Implements the map fragment's callbacks (first parking result, permission request) and the
 * drawer's item-selection callback.
 */
public class HomeActivity extends BaseActionBarActivity implements
        MapHomeFragment.OnLocationChangeAndGetParkingListener,
        FragmentDrawer.FragmentDrawerListener {

    /**
     * Looked up from the inflated layout in onCreate rather than created here, so it is only
     * usable after setContentView has run.
     */
    private FragmentDrawer drawerFragment;
    private Toolbar mToolbar;
    /**
     * Application context set in onCreate; the opt-in dialog's buttons start activities through
     * it, which is why those intents carry FLAG_ACTIVITY_NEW_TASK.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        // Each startup step has its own try block, so an exception while starting the tracker
        // still lets the GPS check and the toolbar and drawer setup run.
        try {
            activateValteRexTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            checkGPSActivation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Installed as the action bar first so that getSupportActionBar on the next line refers to
        // this toolbar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        drawerFragment = (FragmentDrawer)
                getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        // Registers this activity so drawer taps arrive in onDrawerItemSelected.
        drawerFragment.setDrawerListener(this);

        /*
            If a crowd worker has not granted the trip recorder permissions then disable trip recording
        */
        UpdateSettings settings = new UpdateSettings(this);
        if (settings.isCrowdWorker() && !PermissionUtils.isTripRecorderPermissionGranted(this))
            TripRecorder.getInstance().setTripRecordingStatus(this, false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        /*
            If the opt-in alert flag is set and the user is not a crowd worker then
            1. Display alert
            2. Clear the flag and reset the alert time
         */
        UpdateSettings settings = new UpdateSettings(this);
        if (settings.showOptInAlert() && !settings.isCrowdWorker()) {
            displayOptInExistingUserAlert(settings.isNewUser(), settings.isIncentivizedUser());
            settings.setShowOptInAlert(false);
            settings.setOptInAlertTime(-1L);

        }


    }

    //------------------- Opt-in alert ----------

    private void displayOptInExistingUserAlert(final boolean isNewUser, final boolean isIncentivizedUser) {
        AlertDialog.Builder builder;
        // The Material light alert theme is used only on API 21 (Lollipop) and later; older
        // versions get the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through one of the two footer views wired
        // below.
        builder.setCancelable(false);
        // Incentivized users get one title and message pair and everyone else another; the same
        // flag also picks the page opened by the start button.
        builder.setTitle(getString(isIncentivizedUser ? R.string.OPT_IN_OUT_TITLE : R.string.OPT_IN_OUT_NON_INCENTIVIZE_TITLE));
        builder.setMessage(getString(isIncentivizedUser ? R.string.OPT_IN_OUT_DESC : R.string.OPT_IN_OUT_NON_INCENTIVIZE_MSG));
        // The inflated footer supplies the buttons instead of builder buttons, so listeners go on
        // its views and each must dismiss the dialog itself.
        View view = getLayoutInflater().inflate(R.layout.footer_opt_in_out, null);
        builder.setView(view);
        // Created before the listeners are attached so the anonymous listeners can capture it and
        // call dismiss.
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opting in turns recording on at once, then opens WebViewActivity with the
                // EXTRA_TITLE and EXTRA_URL keys that displayView's case 3 also uses.
                String url = getString(isIncentivizedUser ? R.string.HOW_IT_WORKS_INCENTIVE_WEB_URL : R.string.HOW_IT_WORKS_WEB_URL);
                TripRecorderSettings.getInstance(mContext).setTripRecordingStatus(true);
                Intent i = new Intent(mContext, WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("EXTRA_TITLE", getString(R.string.MENU_HOW_TO));
                i.putExtra("EXTRA_URL", url);
                mContext.startActivity(i);
                // The analytics label records whether the dialog was shown to a new or existing
                // user, using the flag captured when onResume built the dialog.
                GaUtils.sendEvent(mContext, "Trip Recorder", isNewUser ? "New User" : "Existing User", "Opt-In", 1l);
                GaUtils.sendTripRecOptInEvent(mContext, "Reminder");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining turns recording off and then opens the trip recorder settings screen.
                TripRecorderSettings.getInstance(mContext).setTripRecordingStatus(false);
                Intent i = new Intent(mContext, TripRecorderSettingsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
                GaUtils.sendEvent(mContext, "Trip Recorder", isNewUser ? "New User" : "Existing User", "Opt-Out", 1l);
                dialog.dismiss();
            }
        });
        dialog.show();
        // Clears the new-user flag as soon as the dialog is shown, before any button is pressed;
        // this dialog keeps the value it captured, and only later displays see false.
        new UpdateSettings(this).setNewUser(false);
    }

    /**
     * Start Valterex service, after checking Play Services and the required permissions
     */
    public void activateValteRexTracker() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // If Play services are missing or outdated and the error is user resolvable, the
        // platform's resolution dialog is shown with request code 1000; otherwise nothing is
        // shown. In both cases the tracker is not started on this call.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        1000).show();
            }
        } else {
            //If permissions are not granted, then ask user
            if (!PermissionUtils.hasPermissions(this, Valterex.getAllRequiredDangerousPermissions()))
                ActivityCompat.requestPermissions(this, Valterex.getAllRequiredDangerousPermissions(), PermissionUtils.RC_VALTEREX_SDK_PERM);
            else
                try {
                    // Reached only when Play services report SUCCESS and every required dangerous
                    // permission is already held; otherwise the permission result re-enters this
                    // method through onRequestPermissionsResult.
                    Valterex valterex = Valterex.getInstance(getApplication());
                    // Options are set before start(); any exception in this block is logged and
                    // shown as a long toast with its message.
                    valterex.enableFullPrecision(true);
                    valterex.enableSearchForParking(true);
                    valterex.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

        }
    }

    /**
     * Called from onCreate; when GPS is on nothing is shown, and it does not check again after the
     * user returns from the location settings screen.
     */
    public void checkGPSActivation() {
        if (!AlgoUtils.isGPSOn(this)) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.GPS));
            builder.setMessage(getString(R.string.LOCATION_DISABLED_MSG));
            builder.setNegativeButton(getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.MENU_SETTINGS), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the system location settings page, then dismisses the dialog.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onGetNearestParkingSpotsFirstTime(ArrayList<Parking> nearestSpots) {
        // With no fragment_container in the layout, findViewById returns null, the instanceof test
        // is false and no fragment is added.
        if (findViewById(R.id.fragment_container) instanceof FrameLayout) {
            // Create a new Fragment to be placed in the activity layout
            ParkingSliderNavigationFragment spotsFrag = ParkingSliderNavigationFragment.newInstance(nearestSpots);
            // replace swaps out any fragment already in the container, so repeated calls leave one
            // spot list; commit() throws IllegalStateException after the activity's state is
            // saved, and any exception here is only logged.
            try {
                // Put the fragment into the 'fragment_container' FrameLayout
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
                        .replace(R.id.fragment_container, spotsFrag).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void askLocationPermissions() {
        // Reruns the full tracker start, which requests the SDK permissions if any are missing and
        // otherwise starts the tracker.
        activateValteRexTracker();
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        // The position is passed on unchanged; values other than 0 to 4 do nothing in displayView.
        displayView(position);
    }

    /**
     * Navigation drawer item selection listeners
     *
     * @param position --drawer position
     */
    private void displayView(int position) {
        Intent i;
        // Positions map to drawer rows: 0 progress, 1 trip recorder settings, 2 feedback email
        // chooser, 3 how-it-works page, 4 debug screen; any other value falls through without
        // starting anything.
        switch (position) {
            case 0:
                startActivity(new Intent(this, ProgressActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, TripRecorderSettingsActivity.class));
                break;
            case 2:
                // Fills a send intent with the support address, plus subject and body from string
                // resources, and shows it in a chooser titled FEEDBACK so the user picks the mail
                // app.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("plain/text");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.SUPPORT_EMAIL_SUBJECT));
                email.putExtra(Intent.EXTRA_TEXT, getString(R.string.TRIP_RECORDER_CONTACT_MSG));
                startActivity(Intent.createChooser(email, getString(R.string.FEEDBACK)));
                break;
            case 3:
                // The same incentive flag used by the opt-in dialog picks between the two
                // how-it-works URLs.
                boolean isIncentivizedUser = new UpdateSettings(this).isIncentivizedUser();
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("EXTRA_TITLE", getString(R.string.MENU_HOW_TO));
                i.putExtra("EXTRA_URL", getString(isIncentivizedUser ? R.string.HOW_IT_WORKS_INCENTIVE_WEB_URL : R.string.HOW_IT_WORKS_WEB_URL));
                startActivity(i);
                break;
            case 4:
                startActivity(new Intent(this, DebugActivity.class));
                break;
        }
    }

    public static int getDrawerItemIcon(int position) {
        // The default is the progress icon, so position 0 and any position outside 1 to 3,
        // including 4 (the debug row in displayView), get R.drawable.progress; for example
        // getDrawerItemIcon(2) returns R.drawable.contact.
        int id = R.drawable.progress;
        switch (position) {
            case 1:
                id = R.drawable.settings;
                break;
            case 2:
                id = R.drawable.contact;
                break;
            case 3:
                id = R.drawable.how_to;
                break;
        }
        return id;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards to the superclass only on API 23 (Marshmallow) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as delivered when the request is cancelled, skips all
        // handling.
        if (grantResults != null && grantResults.length > 0)
            switch (requestCode) {
                // This is the request code activateValteRexTracker uses for the SDK's dangerous
                // permissions; only the first result is checked, so a grant of permissions[0]
                // alone counts as success and restarts the tracker.
                case PermissionUtils.RC_VALTEREX_SDK_PERM:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        activateValteRexTracker();
                        // After the tracker restarts, a crowd worker whose trip recording is still
                        // off is also taken through enableTripRecorder.
                        activateTripRecorderIfCrowdWorkingUser();
                    } else if (PermissionUtils.shouldShowDialog(this, permissions[0]))
                        onTraggaPermissonNotGranted();
                    else
                        PermissionUtils.onPermissionNeverAsk(this, R.string.LOCATION_PERMISSION_SNACKBAR_TEXT,
                                Manifest.permission_group.LOCATION);
                    break;
                // This request code comes from enableTripRecorder; once granted, that method is
                // called again, which now takes the else branch and turns recording on.
                case PermissionUtils.RC_TRIP_RECORDER_PERM:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        enableTripRecorder(this);
                    else if (PermissionUtils.shouldShowDialog(this, permissions[0]))
                        onTripRecorderPermissonNotGranted(this);
                    else
                        PermissionUtils.onPermissionNeverAsk(this, R.string.STORAGE_PERMISSION_SNACKBAR_TEXT,
                                Manifest.permission_group.STORAGE);
                    break;
            }
    }

    /**
     * OK only closes the dialog; Back asks again by calling activateValteRexTracker.
     */
    public void onTraggaPermissonNotGranted() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(R.string.LOCATION_PERMISSION_EXPLANATION)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.BACK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activateValteRexTracker();
                    }
                }).create().show();

    }

    /**
     * @param activity pass current activity context
     */
    public void enableTripRecorder(Activity activity) {
        // If the permission is missing, this only starts a request; recording is turned on later
        // when RC_TRIP_RECORDER_PERM is granted.
        if (!PermissionUtils.isTripRecorderPermissionGranted(activity))
            ActivityCompat.requestPermissions(activity,
                    PermissionUtils.TRIP_RECORDER_PERMISSION,
                    PermissionUtils.RC_TRIP_RECORDER_PERM);
        else {
            // When the permission is already held, recording is switched on directly and an Auto
            // Opt-In analytics event labelled New User is sent.
            TripRecorderSettings.getInstance(activity.getApplicationContext()).setTripRecordingStatus(true);
            GaUtils.sendEvent(activity.getApplicationContext(), "Trip Recorder", "New User", "Auto Opt-In", 1l);
        }
    }

    /**
     * Same dialog pattern as onTraggaPermissonNotGranted but for the storage explanation: OK only
     * closes the dialog, and Back calls enableTripRecorder again with the same activity, which
     * asks for the permission again.
     */
    public void onTripRecorderPermissonNotGranted(final Activity activity) {
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setMessage(R.string.STORAGE_PERMISSION_EXPLANATION)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.BACK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enableTripRecorder(activity);
                    }
                }).create().show();

    }

    public void activateTripRecorderIfCrowdWorkingUser() {
        // Acts only for crowd workers whose recording is not already enabled, so a user who is
        // already recording is not asked for the permission again.
        if (new UpdateSettings(this).isCrowdWorker() && !TripRecorder.getInstance().isTripRecordingEnabled(this))
            enableTripRecorder(this);
    }
}
