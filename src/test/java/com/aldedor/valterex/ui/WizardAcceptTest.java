/*
 * Runs the first-start path end to end. LoginActivity is launched with the package's launch
 * intent, and two seconds pass on the main looper so it moves on to WizardActivity. The wizard is
 * paged through and the terms accepted. The accept bodies the StandIn server received are compared
 * before and after, and the newest must begin with the device id set at the start. Finishing the
 * wizard must mark it done in AccountUtils, finish the wizard and start HomeActivity, which is
 * then set up.
 */
package com.aldedor.valterex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.AccountUtils;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import server.StandIn;

@RunWith(RobolectricTestRunner.class)
public class WizardAcceptTest {

    @Test
    public void firstStartGoesThroughWizardAndAcceptsTerms() throws Exception {
        // Bodies already received are kept so the wait below can detect a new one instead of
        // matching an earlier test's request.
        List<String> accepted = StandIn.server().received("/v3/terms_and_conditions/accept/");
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets the accept body be matched by its device_id field.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "wizard-device");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity splash = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent wizardIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardIntent).setup().get();
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizard);
        // Pages 1 to 3 are selected in turn, idling the main looper after each so every page
        // change is processed before the terms box is clicked.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        wizard.findViewById(R.id.tnc_agreed).performClick();
        wizard.findViewById(R.id.login).performClick();

        StandIn.await(() -> StandIn.server().received("/v3/terms_and_conditions/accept/").size() > accepted.size());
        List<String> now = StandIn.server().received("/v3/terms_and_conditions/accept/");
        assertTrue(now.get(now.size() - 1).startsWith("device_id=wizard-device"));
        assertTrue(AccountUtils.getWizardDone(app));
        assertTrue(wizard.isFinishing());
        Intent home = shadowOf(wizard).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Setting up Home from the started intent checks that it launches without throwing.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
    }
}
