/*
 * Covers the limits and failure paths behind the screen: the refresh limit, a rejected key, an
 * unreadable reply, a lost sensor manager, the cold threshold, the rating answers and the request
 * counter.
 */
package com.solletec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.models.Parameters;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import phone.Phone;

/** The rules and error paths that the jobs rest on, on the started screen. */
public class RulesTest extends AppTest {

    @Test
    public void thirdRefreshClickShowsTheCachedReading() throws Exception {
        Activity activity = launchWithFix(PARIS);
        refresh(activity, OSLO);
        refresh(activity, CAIRO);
        // Paris comes at launch, then Oslo and Cairo from two refresh clicks. The third click
        // sends no location and still shows Cairo's 28°C, so it was answered from the cache.
        refresh(activity, null);
        assertEquals("28°C", outside(activity));
    }

    @Test
    public void refreshAfterAFailedTryFetchesPastTheLimit() throws Exception {
        Activity activity = launchWithFix(PARIS);
        refresh(activity, OSLO);
        // An empty key makes the server answer 401, which is shown as the request error. After
        // that failed try, a third refresh still reaches the server and shows Cairo.
        AppConfig.OpenWeatherApiKey = "";
        refresh(activity, OSLO);
        assertOutsideError(activity, R.string.alert_request_error);
        AppConfig.OpenWeatherApiKey = "key";
        refresh(activity, CAIRO);
        assertEquals("28°C", outside(activity));
    }

    @Test
    public void unreadableReplyShowsTheResponseError() throws Exception {
        // The weather context must be removed first because the server routes a request to the
        // longest matching path. The catch-all handler then answers 200 with the six bytes
        // "<html>".
        openWeather.server.removeContext("/data/2.5/weather");
        openWeather.server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        assertOutsideError(launchWithFix(PARIS), R.string.alert_response_error);
    }

    @Test
    public void missingSensorManagerShowsItsError() throws Exception {
        Phone.grantLocation();
        ActivityController<? extends Activity> controller = Phone.launcher();
        ((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).removeSystemService(Context.SENSOR_SERVICE);
        Activity activity = controller.setup().get();
        Phone.fix(PARIS[0], PARIS[1]);
        outsideShown(activity);
        assertOutsideError(activity, R.string.alert_sensor_manager);
    }

    @Test
    public void insideStateIsColdUpToFifteenDegreesShown() throws Exception {
        Phone.addTemperatureSensor();
        Activity activity = launch();
        // 15.9 shows as 15°C and picks inside_cold, so the cold image still covers 15.
        Phone.sendTemperature(15.9f);
        idle();
        assertEquals("15°C", inside(activity));
        assertEquals(R.drawable.inside_cold, image(activity, R.id.imgState));
    }

    @Test
    public void laterKeepsOfferingRateAndNeverStopsIt() throws Exception {
        Phone.addTemperatureSensor();
        Activity activity = launch();
        activity.findViewById(R.id.action_rate).performClick();
        // Later keeps the rate action on the next launch; Never removes it from the launch after.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(RatingState.LATER, Parameters.HasRated);

        activity = launch();
        assertNotEquals(View.GONE, activity.findViewById(R.id.action_rate).getVisibility());
        activity.findViewById(R.id.action_rate).performClick();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.GONE, launch().findViewById(R.id.action_rate).getVisibility());
    }

    @Test
    public void requestNumberWrapsAfterAMillion() throws Exception {
        Activity activity = launch();
        // At 1,000,000, one more request wraps the counter to 1, not 1,000,001.
        Parameters.RequestNumber = 1000000;
        Parameters.IncrementRequestNumber(activity);
        assertEquals(1, Parameters.RequestNumber);
    }
}
