/*
 * Each test launches the app with the AppTest helpers and acts as a user would, through clicks,
 * permission answers, sensor values and locations. It then checks the shown text and images, the
 * started intents, the "Ads" log and the static Parameters. Several tests call launch() a second
 * time within the same test, so the new activity starts from what the first one saved; this is how
 * persistence and the cache are checked.
 */
package com.solletec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;

import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.enums.TemperatureType;
import com.solletec.thermometer.models.Parameters;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;

import phone.Phone;

/** One test for each job of the screen. */
public class JobsTest extends AppTest {

    @Test
    public void startShowsTheScreenWithTheBatteryReadingAndRequestsTheBanner() throws Exception {
        Activity activity = launch();
        // Idling lets posted main-looper work finish before the inside reading and the banner log
        // are read.
        idle();
        assertTrue(activity instanceof MainActivity);
        assertTrue(logged("banner requested"));
        // No temperature sensor is added, so the inside value comes from the battery reading set
        // in AppTest; 24°C selects the inside_hot image.
        assertEquals("24°C", inside(activity));
        assertEquals(R.drawable.inside_hot, image(activity, R.id.imgState));
    }

    @Test
    public void outsideReadingIsConvertedFromKelvinShownAndSaved() throws Exception {
        Activity activity = launchWithFix(PARIS);
        // The reply's kelvin value is stored as 12.5 °C and shown as 13°C. Humidity 72 and icon
        // "04d" are stored as given, and the icon picks weather_state_04d.
        assertEquals("13°C", outside(activity));
        assertEquals("Humidity : 72%", text(activity, R.id.txtHumidity));
        assertEquals(R.drawable.weather_state_04d, image(activity, R.id.imgWeather));
        assertEquals(12.5, Parameters.LastTemperature, 0.01);
        assertEquals(72, Parameters.LastHumidity);
        assertEquals("04d", Parameters.LastWeatherIcon);
        // The reading was just saved, so a launch now would use the cache instead of asking the
        // server.
        assertFalse(Parameters.isObsoleteTemperature());
    }

    @Test
    public void recentReadingIsShownFromTheCacheWithoutARequest() throws Exception {
        launchWithFix(OSLO);
        // With the server stopped, the second launch can only show Oslo's reading from the saved
        // values. wangAvi is visible right after launch, before that reading appears.
        openWeather.stop();
        Activity again = launch();
        assertTrue(shown(again, R.id.wangAvi));
        outsideShown(again);
        assertEquals("-5°C", outside(again));
        assertEquals("Humidity : 86%", text(again, R.id.txtHumidity));
    }

    @Test
    public void insideReadingComesFromTheTemperatureSensorWhenThereIsOne() throws Exception {
        Phone.addTemperatureSensor();
        Activity activity = launch();
        // The sensor's 21.7 is shown as 21, not rounded up to 22.
        Phone.sendTemperature(21.7f);
        idle();
        assertEquals("21°C", inside(activity));
        assertNotEquals(View.GONE, activity.findViewById(R.id.action_rate).getVisibility());
    }

    @Test
    public void refreshFetchesAgainAndReadsTheInsideAgain() throws Exception {
        Activity activity = launchWithFix(PARIS);
        long volleyThreads = volleyThreads();
        // The battery changes to 200 before refresh, so the inside value must be read again,
        // giving 16°C, while the new location gives Cairo's 28°C.
        Phone.battery(200);
        refresh(activity, CAIRO);
        assertEquals("28°C", outside(activity));
        assertEquals("16°C", inside(activity));
        // Equal counts of Volley threads before and after show that refresh does not start a
        // further set of dispatcher threads.
        assertEquals(volleyThreads, volleyThreads());
    }

    private static long volleyThreads() {
        // Volley's cache and network dispatchers are Thread subclasses in its package, so counting
        // by class name finds them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().startsWith("com.android.volley")).count();
    }

    @Test
    public void unitCyclesThroughFahrenheitAndKelvinAndPersists() throws Exception {
        Activity activity = launchWithFix(PARIS);
        // Tapping the outside value moves both readings from °C to °F (12.5 °C → 55°F, 24 °C →
        // 75°F). Tapping the inside unit then moves on to kelvin (24 + 273.15 → 297K).
        activity.findViewById(R.id.txtTemperature).performClick();
        idle();
        assertEquals("55°F", outside(activity));
        assertEquals("75°F", inside(activity));
        activity.findViewById(R.id.txtParamInside).performClick();
        idle();
        assertEquals("297K", inside(activity));

        // The relaunch reads the saved unit, so the outside value shows as 286K (12.5 + 273.15 =
        // 285.65, shown as 286). One more tap wraps back to DEGREE.
        Activity again = launch();
        outsideShown(again);
        assertEquals("286K", outside(again));
        again.findViewById(R.id.txtParam).performClick();
        assertEquals(TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        assertEquals("°C", text(again, R.id.txtParam));
    }

    @Test
    public void noNetworkShowsTheOutsideError() throws Exception {
        // A null active network makes Utils.isNetworkConnected return false.
        shadowOf((ConnectivityManager) Phone.application().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertOutsideError(launch(), R.string.alert_network_failed);
    }

    @Test
    public void tappingTheLocationOffErrorOpensTheLocationSettings() throws Exception {
        // Location permission is granted but the GPS provider is off, so the location error shows;
        // tapping it starts the system location settings screen.
        shadowOf((LocationManager) Phone.application().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Phone.grantLocation();
        Activity activity = launch();
        assertOutsideError(activity, R.string.alert_gps_enable);
        activity.findViewById(R.id.txtErrorMessage).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingThePermissionErrorAsksAgainAndAGrantFetches() throws Exception {
        Activity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The app asks for location at start with request code 2, and answering that code with a
        // denial gives the permission error.
        assertEquals(2, asked.requestCode);
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertOutsideError(activity, R.string.alert_gps_permission);

        activity.findViewById(R.id.txtErrorMessage).performClick();
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(asked, askedAgain);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, askedAgain.requestedPermissions[0]);
        // The permission is also granted in the shadow because calling onRequestPermissionsResult
        // directly does not change what a permission check returns.
        Phone.grantLocation();
        activity.onRequestPermissionsResult(askedAgain.requestCode, askedAgain.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.fix(PARIS[0], PARIS[1]);
        Phone.idleUntilShown(activity, R.id.txtTemperature);
        assertEquals("13°C", outside(activity));
    }

    @Test
    public void helpShowsTheHelpTextAsHtml() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.action_help).performClick();
        assertEquals(activity.getString(R.string.HelpTitle), shadowOf(dialog()).getTitle().toString());
        // Both sides go through Html.fromHtml and toString, so markup is stripped and only the
        // shown text is compared.
        assertEquals(Html.fromHtml(activity.getString(R.string.HelpHtml)).toString(), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void rateSavesRatedAndOpensTheStorePage() throws Exception {
        Phone.addTemperatureSensor();
        Activity activity = launch();
        activity.findViewById(R.id.action_rate).performClick();
        assertEquals(activity.getString(R.string.rate_message), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The package name appended to the details URI selects this app's own store page.
        assertEquals("market://details?id=com.solletec.thermometer", store.getDataString());

        launch();
        assertEquals(RatingState.RATED, Parameters.HasRated);
    }

    @Test
    public void moreAppsOpensThePublishersStorePage() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.action_more_apps).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://search?q=pub:"));
    }

    @Test
    public void everyTenthOutsideDisplayShowsAnInterstitial() throws Exception {
        Activity activity = launchWithFix(PARIS);
        // launchWithFix already made display 1, so the taps for displays 2 to 9 request nothing;
        // the tap for display 10 requests the interstitial.
        for (int display = 2; display < 10; display++) {
            activity.findViewById(R.id.txtTemperature).performClick();
        }
        assertFalse(logged("interstitial requested"));
        activity.findViewById(R.id.txtTemperature).performClick();
        assertTrue(logged("interstitial requested"));
        // The ad code posts the load result to the main looper, so the ad is shown only after
        // idle() runs that callback.
        assertFalse(logged("interstitial shown"));
        idle();
        assertTrue(logged("interstitial shown"));
    }

    @Test
    public void settingsSurviveSaveAndLoadAndAnUnreadableDateFallsBack() throws Exception {
        Activity activity = launch();
        Date measured = Utils.convertStringToDate("2026-03-04 05:06:07");
        Parameters.DefaultTemperatureType = TemperatureType.FEHRENHEIT;
        Parameters.LastMeasureTime = measured;
        Parameters.HasRated = RatingState.LATER;
        Parameters.LastTemperature = 50.5f;
        Parameters.LastHumidity = 40;
        Parameters.LastWeatherIcon = "10n";
        Parameters.RequestNumber = 7;
        Parameters.save(activity);
        Parameters.loadDefault();
        // After loadDefault the remaining fields are zeroed by hand, so each value checked below
        // has to come from load.
        Parameters.LastTemperature = 0;
        Parameters.LastHumidity = 0;
        Parameters.LastWeatherIcon = null;
        Parameters.RequestNumber = 0;

        Parameters.load(activity);
        assertEquals(TemperatureType.FEHRENHEIT, Parameters.DefaultTemperatureType);
        assertEquals(measured, Parameters.LastMeasureTime);
        assertEquals(RatingState.LATER, Parameters.HasRated);
        assertEquals(50.5f, Parameters.LastTemperature, 0);
        assertEquals(40, Parameters.LastHumidity);
        assertEquals("10n", Parameters.LastWeatherIcon);
        assertEquals(7, Parameters.RequestNumber);

        // An unreadable saved date makes load set the measure time to about ten hours before now
        // (within a minute), which counts as obsolete.
        Utils.saveStringParam(activity, R.string.param_last_measure_time, "yesterday");
        Parameters.load(activity);
        assertEquals(10 * 3600000.0, System.currentTimeMillis() - Parameters.LastMeasureTime.getTime(), 60000);
    }
}
