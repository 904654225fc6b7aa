/*
 * Shows a splash fragment, waits two seconds once the screen is resumed, then routes the user
 * onward and finishes itself. If the setup wizard is not done it opens the wizard. Otherwise it
 * first requires Google Play services, then starts the update job, identifies the device to the
 * analytics service and opens the home screen. The delayed launch lives on one Handler: onResume
 * posts it and onPause removes it, so the wait restarts from zero each time the activity returns
 * to the foreground.
 */
package com.aldedor.valterex.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.AccountUtils;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Devices;
import com.aldedor.valterex.common.LogUtils;
import com.aldedor.valterex.common.Utilities;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.jobs.AppUpdateJob;
import com.aldedor.valterex.ui.WizardActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kissmetrics.sdk.KISSmetricsAPI;

import mobi.valterex.sdk.Valterex;

public class LoginActivity extends BaseActionBarActivity{
    private static final String TAG = LogUtils.makeLogTag("LoginActivity");

    /**
     * Created in onCreate before the first onResume; holds the pending delayed launch so onPause
     * can cancel it.
     */
    private Handler mAppLaunchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());
        setContentView(R.layout.activity_login);

        showFragment(SplashFragment.class.getName());

        mAppLaunchHandler = new Handler();

        Utilities.print("Device Details " + Build.BRAND + " - " + Build.DEVICE + " - " + Build.MODEL + " - IncentivizedDevice: " + Devices.isIncentivizedDevice(Build.DEVICE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the activity pauses within the 2000 ms this callback is removed, so leaving after 1.5
        // s and coming back still waits a full two seconds.
        mAppLaunchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchNextActivity();
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAppLaunchHandler.removeCallbacksAndMessages(null);
    }

    public void launchNextActivity() {
        Intent intent;
        if (AccountUtils.getWizardDone(getApplicationContext())) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int errorCode = apiAvailability.isGooglePlayServicesAvailable(this);
            // When services are missing or outdated the method returns without starting or
            // finishing anything, so the splash stays visible; the dialog appears only if the user
            // can resolve the error.
            if (errorCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(errorCode)) {
                    Dialog errorDialog = apiAvailability.getErrorDialog(this, errorCode, 1000);
                    errorDialog.show();
                }
                return;
            }
            AppUpdateJob.start(getApplicationContext());

            KISSmetricsAPI kissMetrics = KISSmetricsAPI.sharedAPI();
            kissMetrics.identify(Valterex.getInstance(this).getDeviceIdentifier());

            intent = new Intent(getApplicationContext(), HomeActivity.class);
            // SINGLE_TOP reuses a HomeActivity already on top of the task instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(getApplicationContext(), WizardActivity.class);
        }
        startActivity(intent);
        // Called right after startActivity so the custom enter and exit animations apply to this
        // transition.
        overridePendingTransition(R.anim.frag_enter, R.anim.frag_exit);
        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void showFragment(String fragmentClassName) {
        Fragment fragment = Fragment.instantiate(getApplicationContext(), fragmentClassName);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment sits in R.id.container before adding the new one.
        ft.replace(R.id.container, fragment);
        ft.commit();
    }
}
