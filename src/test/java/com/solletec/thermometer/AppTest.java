/*
 * Base class of the screen tests, run under Robolectric. Its helpers launch the app through the
 * launcher, grant location and send a location when asked, then wait for the outside result before
 * a test reads the views. The read helpers turn views into strings such as "13°C", so subclasses
 * compare plain text. @After stops the server and puts the API key back, so a test that changes
 * AppConfig.OpenWeatherApiKey leaves the next one unaffected.
 */
package com.solletec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import openweather.OpenWeatherServer;
import phone.Phone;

/**
 * Starts the OpenWeather replacement and a phone with a battery at 30 degrees, and reads the
 * screen of the app that the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are latitude then longitude in degrees. The server answers with its nearest
     * observation, which the tests show as 13°C, -5°C and 28°C.
     */
    static final double[] PARIS = {48.8566, 2.3522};
    static final double[] OSLO = {59.9139, 10.7522};
    static final double[] CAIRO = {30.0444, 31.2357};

    OpenWeatherServer openWeather;
    /**
     * This is read when the test instance is built, before any test body can change the static
     * key.
     */
    private final String apiKey = AppConfig.OpenWeatherApiKey;

    @Before
    public void startPhone() throws Exception {
        openWeather = OpenWeatherServer.start();
        Phone.battery(300);
    }

    @After
    public void stopPhone() {
        openWeather.stop();
        AppConfig.OpenWeatherApiKey = apiKey;
    }

    static Activity launch() throws Exception {
        // setup() drives the activity through create, start, resume and making it visible, so the
        // screen is ready when this returns.
        return Phone.launcher().setup().get();
    }

    static Activity launchWithFix(double[] place) throws Exception {
        // Permission is granted before launch so the start finds it granted; the location is sent
        // only after launch, once the activity exists.
        Phone.grantLocation();
        Activity activity = launch();
        Phone.fix(place[0], place[1]);
        outsideShown(activity);
        return activity;
    }

    static void refresh(Activity activity, double[] place) throws Exception {
        activity.findViewById(R.id.btnRefresh).performClick();
        // A null place clicks refresh without sending a new location, for cases where the reading
        // is expected from the cache.
        if (place != null) {
            Phone.fix(place[0], place[1]);
        }
        outsideShown(activity);
    }

    static void outsideShown(Activity activity) throws InterruptedException {
        Phone.idleUntilShown(activity, R.id.txtTemperature, R.id.txtErrorMessage);
    }

    static void idle() {
        // Runs the main-looper tasks due within two seconds of Robolectric's clock, such as the ad
        // load callback that the ad code posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The outside reading with its unit, or "hidden". */
    static String outside(Activity activity) {
        return shown(activity, R.id.txtTemperature) ? text(activity, R.id.txtTemperature) + text(activity, R.id.txtParam) : "hidden";
    }

    static String inside(Activity activity) {
        return shown(activity, R.id.txtTemperatureInside) ? text(activity, R.id.txtTemperatureInside) + text(activity, R.id.txtParamInside) : "hidden";
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource id the image was made from, so tests
        // compare against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean logged(String adEvent) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // Messages are matched by prefix because the ad log messages go on with the unit id
            // and the request.
            if (item.msg.startsWith(adEvent)) {
                return true;
            }
        }
        return false;
    }

    static void assertOutsideError(Activity activity, int message) {
        assertTrue(shown(activity, R.id.txtErrorMessage));
        assertFalse(shown(activity, R.id.txtTemperature));
        assertEquals(activity.getString(message), shadowOf(dialog()).getMessage().toString());
    }
}
