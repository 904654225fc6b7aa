// Stand-in for the Android support library (appcompat-v7) ActionBarActivity: the support toolbar is
// the platform Toolbar, set as the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Gives the platform ActionBar, not the support ActionBar type the real method returns.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
