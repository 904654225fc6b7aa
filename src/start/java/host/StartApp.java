/*
 * Robolectric test that starts the app from its launcher intent and saves a PNG of each screen it
 * reaches. It prepares the device, then seeds the server with three vacated spots near the
 * simulated fix. launch opens the launcher activity and follows it to the next screen. open builds
 * whatever activity the previous one started and lets the main looper run. picture draws the decor
 * view into target/start/, numbered by the shot counter.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.aldedor.valterex.R;
import com.aldedor.valterex.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.StandInServer;

/**
 * The host's part of starting the app, as Android would on a phone: the manifest's Application and
 * launcher, the stand-in server that valterex.server points at, a device location, the runtime
 * permissions a user grants, and the taps a user makes. Pictures of each screen go to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The simulated fix; the spot offsets below are in degrees, and 0.0004 of latitude is about 44
     * m.
     */
    private static final double LAT = 48.13743, LNG = 11.57549;
    /**
     * Incremented before each file name, so files sort in the order taken: 1-splash, 2-wizard-0
     * and so on.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // The port comes from the valterex.server system property; without it URI.create gets null
        // and the test fails here.
        StandInServer server = StandInServer.start("2.2", URI.create(System.getProperty("valterex.server")).getPort());
        Application app = RuntimeEnvironment.getApplication();
        // Fixes the value DateFormatter.getDeviceId reads, so every run reports the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-phone");
        // Lets permission checks such as DateFormatter.isPermissionGranted see these as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setAccuracy(10);
        // A current time makes this fix win the newest-time comparison in
        // ValterexLocationManager.getLastLocation.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Other drivers' phones leave spots near here.
        double[][] spots = {{0.0004, -0.0003}, {0.00045, 0.0001}, {0.0005, -0.0001}};
        for (double[] spot : spots) {
            // The first spot posts latitude 48.13783 and longitude 11.57519; all three reach the
            // server before the app starts.
            post(server.url() + "v3/parkings/vacated", "{\"parking\":{\"event\":\"vacated\",\"parking_latitude\":" + (LAT + spot[0])
                    + ",\"parking_longitude\":" + (LNG + spot[1]) + ",\"parking_gps_accuracy\":10}}");
        }

        // First start: the splash, then the wizard's pages, the terms and the accept.
        Activity wizard = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "splash");
        android.support.v4.view.ViewPager pager = wizard.findViewById(R.id.wizard);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            picture(wizard, "wizard-" + page);
        }
        // The terms box is ticked before the login tap, in the wizard's own order.
        wizard.findViewById(R.id.tnc_agreed).performClick();
        wizard.findViewById(R.id.login).performClick();
        // open picks up the activity the login tap started.
        picture(open(wizard), "home");

        // A later start goes from the splash to the home screen.
        picture(launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "splash-again"), "home-again");
        server.stop();
    }

    /** Starts the launcher activity, pictures the splash and opens what it leads to. */
    private Activity launch(Intent intent, String name) throws Exception {
        // The target is set to LoginActivity, since Robolectric does not resolve the launcher
        // category itself.
        intent.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        Activity splash = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        picture(splash, name);
        // Runs three seconds of main-looper time, so the splash's delayed work runs and it starts
        // its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return open(splash);
    }

    /** Opens the activity that the given one started, as Android would. */
    private Activity open(Activity from) throws Exception {
        // Null when nothing was started, which makes the next line throw; the caller must have
        // started an activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        // 100 rounds give ten seconds of looper time and at least two seconds of real time, so
        // work on other threads can post its results back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return activity;
    }

    private void picture(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a width or height of zero makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + (++shot) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }

    private static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Opening the input stream sends the request and waits for the reply; an error status
        // makes it throw, failing the test.
        connection.getInputStream().close();
    }
}
