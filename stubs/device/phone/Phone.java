// Stand-in for the phone and its user, for running the app under Robolectric: it grants the
// location permission, gives the battery's sticky broadcast, a temperature sensor and a GPS fix,
// starts the app through the manifest's launcher intent and waits on the main looper.
// Its test start() is the start command (see README): it prints what the screen shows and writes
// target/screen.png.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletec.thermometer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

import openweather.OpenWeatherServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private OpenWeatherServer openWeather;

    public static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        // Grants both location permissions at once with no prompt, whereas on a real phone the
        // user answers a runtime permission dialog before the app gets a fix.
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The battery reports its temperature in tenths of a degree. */
    public static void battery(int tenthsOfDegree) {
        // The broadcast carries only the temperature extra; the system's own
        // ACTION_BATTERY_CHANGED also carries level, scale, status and plug state, so any of those
        // read from this intent are absent.
        application().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) application().getSystemService(Context.SENSOR_SERVICE);
    }

    public static void addTemperatureSensor() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
    }

    public static void sendTemperature(float degrees) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{degrees}).setTimestamp(System.nanoTime()).build());
    }

    public static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy is fixed at 5 metres and the time is taken as now, while a real GPS fix reports
        // its own measured accuracy and time.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The app's launcher activity, from the manifest, built but not yet created. */
    public static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    /** Runs the main looper, in time and on the clock, until one of the views shows with the outside loader gone, then past the loaders' delays. */
    public static void idleUntilShown(Activity activity, int... ids) throws InterruptedException {
        for (int i = 0; i < 500 && !shown(activity, ids); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static boolean shown(Activity activity, int... ids) {
        for (int id : ids) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                return activity.findViewById(R.id.wangAvi).getVisibility() != View.VISIBLE;
            }
        }
        return false;
    }

    @After
    public void stopOpenWeather() {
        if (openWeather != null) {
            openWeather.stop();
        }
    }

    @Test
    public void start() throws Exception {
        openWeather = OpenWeatherServer.start();
        grantLocation();
        battery(Integer.parseInt(System.getProperty("battery", "300")));
        String sensor = System.getProperty("sensor");
        if (sensor != null) {
            addTemperatureSensor();
        }
        Activity activity = launcher().setup().get();
        if (sensor != null) {
            sendTemperature(Float.parseFloat(sensor));
        }
        fix(Double.parseDouble(System.getProperty("lat", "48.8566")), Double.parseDouble(System.getProperty("lon", "2.3522")));
        idleUntilShown(activity, R.id.txtTemperature, R.id.txtErrorMessage);

        System.out.println("Outside: " + text(activity, R.id.txtTemperature) + " " + text(activity, R.id.txtParam)
                + ", " + text(activity, R.id.txtHumidity) + ", icon " + icon(activity, R.id.imgWeather));
        System.out.println("Inside: " + text(activity, R.id.txtTemperatureInside) + " " + text(activity, R.id.txtParamInside)
                + ", icon " + icon(activity, R.id.imgState));
        TextView error = activity.findViewById(R.id.txtErrorMessage);
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + error.getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    private static String icon(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        int resId = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return resId == 0 || view.getVisibility() != View.VISIBLE ? "-" : activity.getResources().getResourceEntryName(resId);
    }
}
