package com.aldedor.valterex.common;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.aldedor.valterex.ValteRexApp;
import com.aldedor.valterex.R;
import com.aldedor.valterex.common.Utils.GaUtils;

/**
 * Base activity that counts live activities across the app to report launch and close analytics
 * events, and lazily binds the layout's toolbar as the support action bar.
 */
public class BaseActionBarActivity extends ActionBarActivity {

  private Toolbar mActionBarToolbar;

  // Used to find out if the application is launched or closed first time or last time
  // based on this information, events are sent to Google Analytics
  public static int mActivityCount = 0;
  // Set while an activity is destroyed to be recreated at once, as on a rotation, so that the
  // count passing through zero is not taken for a close and a launch
  private static boolean mRecreating = false;

  @Override protected void onPause() {
    super.onPause();

  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The count is static and shared by every subclass, so the launch event fires only for the
    // first activity created while the count is zero, and not for one recreated after a rotation.
    mActivityCount++;
    if (mActivityCount == 1 && !mRecreating) {
      ValteRexApp.mAppStartTimeStamp = System.currentTimeMillis();
      GaUtils.sendEvent(getApplicationContext(), "Generic", "App", "App Launched", 1l);
    }
    mRecreating = false;
  }

  @Override protected void onDestroy() {
    try {
      mActivityCount--;
      mRecreating = isChangingConfigurations();
      if (mActivityCount == 0 && !mRecreating) {
        // Elapsed time is reported in whole seconds, e.g. 95400 ms since launch gives 95.
        long viewingTime = (System.currentTimeMillis() - ValteRexApp.mAppStartTimeStamp) / 1000;
        GaUtils.sendEvent(getApplicationContext(), "Generic", "App", "App Closed", viewingTime);
      }
    }
    catch (Exception e) {
      // just in case
    }
    // The counter and close event run before the superclass teardown, and any exception there is
    // swallowed so that super.onDestroy() is still reached.
    super.onDestroy();
  }

  @Override protected void onResume() {
    super.onResume();
    // Only send the foreground event when the app was not marked active before
    if (ValteRexApp.isAppActive() == false) {
      ValteRexApp.setAppActive(true, (ValteRexApp) getApplication());
      GaUtils.sendEvent(getApplicationContext(), "Generic", "App", "App Moved To Foreground", 1l);
    }
  }

  @Override public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Binding the toolbar right after inflation lets subclasses use the support action bar as soon
    // as setContentView returns.
    getActionBarToolbar();
  }

  @Override protected void onStart() {
    super.onStart();
    GaUtils.sendScreenView(this, this.getClass().getName());
  }

  @Override protected void onStop() {
    super.onStop();
  }

  protected Toolbar getActionBarToolbar() {
    if (mActionBarToolbar == null) {
      // A layout without R.id.toolbar_actionbar leaves the field null, and the lookup is retried
      // on the next call.
      mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
      if (mActionBarToolbar != null) {
        setSupportActionBar(mActionBarToolbar);
      }
    }
    return mActionBarToolbar;
  }

  /**
   * Requires a layout with the toolbar bound first; otherwise getSupportActionBar() or
   * mActionBarToolbar may be null here.
   */
  protected void showBackButtonInToolbar() {
        /*
         * Enable back button support on main action bar
         */
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        BaseActionBarActivity.this.onBackPressed();
      }
    });
  }
}
