/*
 * Shows two temperature readings: an outside one fetched from OpenWeather for the device location,
 * and an inside one read from the device temperature sensor, or from the battery when no such
 * sensor exists. On the outside side, GetOutsideTemperature either starts the chain network check,
 * then permission, then location, then weather request, or it replays the cached reading held in
 * Parameters after a short delay. A fetched reading is shown and then saved back into Parameters.
 * On the inside side, GetInsideTemperature registers this activity as sensor listener, and the
 * first temperature event is converted, shown, and ends the read. Both sides share the current
 * display unit in Parameters.DefaultTemperatureType, and flags such as isOutsideError and
 * isInsideLoading decide which views are visible and whether a redraw or new fetch happens.
 */
package com.solletec.thermometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.enums.TemperatureType;
import com.solletec.thermometer.models.OpenWeather.OpenWeatherModel;
import com.solletec.thermometer.models.OpenWeather.Weather;
import com.solletec.thermometer.models.Parameters;
import com.solletec.thermometer.services.BatteryService;
import com.solletec.thermometer.services.OpenWeatherService;
import com.solletec.thermometer.services.TemperatureService;

import java.util.Calendar;

/**
 * Receives sensor events itself, so registerListener and unregisterListener are both called with
 * this.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener{

    /**
     * Passed to registerListener as the sampling delay.
     */
    private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;
    /**
     * Milliseconds that setInsideLoading(false) waits before swapping the inside spinner back for
     * the readings.
     */
    private static final int SIMULATED_INSIDE_WAITING_SLEEP_TIME = 500;

    /**
     * A forced refresh fetches again only while numberRefreshTry is at most 2; since each click
     * increments it first, clicks one and two pass and the third (count 3) falls back to the
     * cached reading unless it is stale or an error is pending.
     */
    private static final int MAX_REFRESH_TRY = 2;
    /**
     * Milliseconds the spinner stays up before a cached outside reading is shown.
     */
    private static final int SIMULATED_OUTSIDE_WAITING_SLEEP_TIME = 1000;
    /**
     * Minimum milliseconds between location updates; also the delay before the older-API GPS path
     * re-registers the listener.
     */
    private static final long LOCATION_REFRESH_TIME = 3000;
    /**
     * Zero metres, so updates are never filtered by distance moved.
     */
    private static final float LOCATION_REFRESH_DISTANCE = 0;
    /**
     * An interstitial ad is loaded whenever the display counter is a multiple of this, e.g. on the
     * 10th and 20th display.
     */
    private  static final int INTERSTITIEL_AD_NUMBER = 10;
    private static final int INTERSTITIEL_AD_SLEEP_TIME = 1;

    private SensorManager mSensorManager;
    /**
     * Ambient or legacy temperature sensor, or null when the battery fallback is used; onResume
     * re-registers it while a read is pending.
     */
    private Sensor mTemperature;
    private Sensor mHumidity;
    private Sensor mPressure;
    /**
     * Counts refresh clicks; reset only in onCreate, so the limit applies for the life of the
     * activity.
     */
    private int numberRefreshTry = 0;
    /**
     * True from GetInsideTemperature until stopInsideTemperature; gates the onResume
     * re-registration and the inside redraw on unit change.
     */
    private boolean isInsideLoading = false;
    /**
     * Mirrors the last argument given to setOutsideLoading; changeTemperatureType redraws outside
     * only when false.
     */
    private boolean isOutsideLoading = false;

    /**
     * Set once a temperature value has arrived; showInsideTemperature ends the read only after
     * that.
     */
    private boolean isInsideTemperature = false;
    private boolean isInsideHumidity = false;
    private boolean isInsidePressure = false;
    /**
     * Set by outsideError and cleared only at the start of GetCurrentLocation; while true the
     * outside texts are not written, the error message is shown, and GetOutsideTemperature fetches
     * again.
     */
    private boolean isOutsideError = false;
    /**
     * String resource id of the last outside error, -1 before any; manageErrorClick acts on it.
     */
    private int lastErrorMessage = -1;

    private AdView mAdView;
    private InterstitialAd interstitialAd;

    private boolean isCalculatingInside = true;
    /**
     * Inside temperature in the current display unit; converted on arrival and again on each unit
     * change.
     */
    private double temperature;
    private double humidity;
    private double pressure;
    private int sensorCount = 0;

    FloatingActionMenu multipleActions;
    FloatingActionButton actionHelp;
    FloatingActionButton actionRate;
    FloatingActionButton actionMoreApps;

    /**
     * Parses the OpenWeather response text into OpenWeatherModel.
     */
    final Gson gson = new GsonBuilder().serializeNulls().create();
    private TemperatureService temperatureService = new TemperatureService();
    private BatteryService batteryService = new BatteryService();

    /**
     * Assigned in onCreate; setOutsideLoading(false) and onDestroy also use it to remove
     * mLocationListener.
     */
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadBannerAds();
        // Loads the stored unit and last reading before anything below reads Parameters.
        Parameters.load(this);

        ImageButton btnRefresh = findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(refreshTemperatureClick());
        TextView txtOutsideTemperature = findViewById(R.id.txtTemperature);
        txtOutsideTemperature.setOnClickListener(changeTemperatureTypeClick());
        TextView txtOutsideParam = findViewById(R.id.txtParam);
        txtOutsideParam.setOnClickListener(changeTemperatureTypeClick());
        TextView txtInsideTemperature = findViewById(R.id.txtTemperatureInside);
        txtInsideTemperature.setOnClickListener(changeTemperatureTypeClick());
        TextView txtInsideParam = findViewById(R.id.txtParamInside);
        txtInsideParam.setOnClickListener(changeTemperatureTypeClick());

        TextView txOutsideErrorMessage = findViewById(R.id.txtErrorMessage);
        txOutsideErrorMessage.setOnClickListener(manageErrorClick());

        multipleActions = findViewById(R.id.multiple_actions);
        actionHelp = findViewById(R.id.action_help);
        actionRate = findViewById(R.id.action_rate);
        actionMoreApps = findViewById(R.id.action_more_apps);
        defineFabActionsEvents();

        // Must be set before GetOutsideTemperature, whose error paths reach
        // setOutsideLoading(false) and so removeUpdates on this manager.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        numberRefreshTry = 0;
        GetOutsideTemperature(false);
        GetInsideTemperature();
    }

    /**
     * Tapping the outside error message retries the remedy for the last error: the GPS settings
     * prompt, or a fine-location permission request with code 2 that comes back through
     * onRequestPermissionsResult. Other errors do nothing on tap.
     */
    private View.OnClickListener manageErrorClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastErrorMessage == R.string.alert_gps_enable)
                {
                    Utils.requestEnableGps(MainActivity.this);
                }
                if(lastErrorMessage == R.string.alert_gps_permission)
                {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                            2);
                }
            }
        };
    }
    /**
     * Request code 2 is used by both permission requests in this class. An empty result array, as
     * Android gives when the dialog is cancelled, is treated like a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GetCurrentLocation();
                } else {
                    outsideError(R.string.alert_gps_permission);
                    setOutsideLoading(false);
                }
                break;
            }
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        if (event.sensor == null) {
            return;
        }
        else if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE || event.sensor.getType() == Sensor.TYPE_TEMPERATURE) {
            temperature = event.values[0];
            defineInsideTemperature(temperature);
        }
        else if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
            humidity = event.values[0];
            isInsideHumidity = true;
            showInsideTemperature();
        }
        else if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            pressure = event.values[0];
            isInsidePressure = true;
            showInsideTemperature();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the sensor again when onPause stopped a read before its first event.
        if(isInsideLoading && mTemperature != null)
            mSensorManager.registerListener(this, mTemperature, SENSOR_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mSensorManager != null)
            mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A location fix still pending when the screen goes is no longer wanted.
        locationManager.removeUpdates(mLocationListener);
    }

    /**
     * Clears the error flag so a new attempt starts clean. Needs fine or coarse permission and at
     * least one of the GPS or network providers enabled; otherwise it reports the matching error
     * and ends loading. Both providers are registered, and updates keep arriving until
     * setOutsideLoading(false) removes them.
     */
    private void GetCurrentLocation(){
        isOutsideError = false;
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            outsideError(R.string.alert_gps_permission);
            setOutsideLoading(false);
        } else {
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                outsideError(R.string.alert_gps_enable);
                setOutsideLoading(false);
                return;
            }

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
        }
    }

    /**
     * Each location fix sends a weather request for its coordinates; a null fix only ends loading,
     * with no error shown.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if(location != null){
                // On GPS fixes before Jelly Bean, the listener is removed and registered again
                // after LOCATION_REFRESH_TIME; permission is checked again in the delayed task,
                // and without it only the spinner is stopped.
                if(location.getProvider().equals(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    locationManager.removeUpdates(mLocationListener);

                    Handler progressHandler = new Handler();
                    progressHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                setOutsideLoading(false);
                            }
                            else {
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, mLocationListener);
                            }
                        }}, LOCATION_REFRESH_TIME);
                }

                OpenWeatherService weatherService = new OpenWeatherService(MainActivity.this);
                weatherService.GetTemperature(location.getLatitude(), location.getLongitude(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            OpenWeatherModel weather = gson.fromJson(response, OpenWeatherModel.class);
                            // The response temperature is read as Kelvin and converted into the
                            // current display unit.
                            double viewedTemp = temperatureService.convertTemperature(weather.main.temp, TemperatureType.KELVIN, Parameters.DefaultTemperatureType);
                            float temperature = (float)viewedTemp;
                            // Humidity is rounded to the nearest whole percent, e.g. 71.5 gives 72
                            // and 71.4 gives 71.
                            int humidity = (int)Math.round(weather.main.humidity);
                            // Stays blank when the response has no weather entry, so
                            // getWeatherIcon returns weather_state_none.
                            String weatherIcon = "";
                            if(weather.weather != null && !weather.weather.isEmpty()){
                                Weather weatherElem = weather.weather.get(0);
                                if(weatherElem != null){
                                    weatherIcon = weatherElem.icon;
                                }
                            }

                            // Showing first ends loading; saving stores the value already in the
                            // display unit, together with the current time.
                            showOutsideTemperature(temperature, humidity, weatherIcon);
                            saveTemperature(temperature, humidity, weatherIcon);
                        } catch (Exception ex){
                            outsideError(R.string.alert_response_error);
                            setOutsideLoading(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        outsideError(R.string.alert_request_error);
                        setOutsideLoading(false);
                    }
                });

            }
            else {
                setOutsideLoading(false);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Hides the rate action and shows the spinner, then picks a source: ambient sensor, legacy
     * temperature sensor, then the battery. A missing SensorManager is reported through the
     * outside error display.
     */
    private void GetInsideTemperature() {
        hideActionRate();
        isInsideLoading = true;
        setInsideLoading(isInsideLoading);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager == null) {
            outsideError(R.string.alert_sensor_manager);
        }
        else{
            mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if(mTemperature == null) {
                mTemperature = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            }
            if(mTemperature == null) {
                // The battery path converts and shows at once, which already ends the inside
                // loading before the flags below are reset.
                double batteryTemperature = batteryService.getAdaptedTemperature(this);
                defineInsideBatteryTemperature(batteryTemperature);
            }
            mHumidity = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            mPressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);

            // Resets the per-read flags so the next sensor event counts as a new reading.
            isCalculatingInside = true;
            isInsideTemperature = false;
            isInsideHumidity = false;
            isInsidePressure = false;
            sensorCount = 0;
            // Only a hardware sensor shows the rate action and starts listening.
            if (mTemperature != null) {
                showActionRate();
                mSensorManager.registerListener(this, mTemperature, SENSOR_DELAY);
            }
        }
    }

    /**
     * The int cast truncates toward zero, e.g. 21.8 shows 21 and -0.5 shows 0; humidity is always
     * passed as 0.
     */
    private void showInsideTemperature() {
        setTextInsideTemperature((int)temperature, 0);
        if(isInsideTemperature ) {
            stopInsideTemperature();
        }
    }

    /**
     * Unregistering here means only the first temperature event of a read is used.
     */
    private void stopInsideTemperature() {
        isCalculatingInside = false;

        isInsideLoading = false;
        if(mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        setInsideLoading(isInsideLoading);
    }

    /**
     * Loading hides the readings and shows the spinner at once; finishing brings the readings back
     * only after SIMULATED_INSIDE_WAITING_SLEEP_TIME. The refresh button is made visible in both
     * cases.
     */
    private void setInsideLoading(boolean isLoading) {
        final View txtTemperature = findViewById(R.id.txtTemperatureInside);
        final View txtParam = findViewById(R.id.txtParamInside);
        final View imgState = findViewById(R.id.imgState);
        final View btnRefresh = findViewById(R.id.btnRefresh);
        final View wangAviInside = findViewById(R.id.wangAviInside);

        if(isLoading){
            txtTemperature.setVisibility(View.GONE);
            txtParam.setVisibility(View.GONE);
            imgState.setVisibility(View.GONE);
            wangAviInside.setVisibility(View.VISIBLE);
        }
        else {
            Handler progressHandler = new Handler();
            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtTemperature.setVisibility(View.VISIBLE);
                    txtParam.setVisibility(View.VISIBLE);
                    imgState.setVisibility(View.VISIBLE);
                    wangAviInside.setVisibility(View.GONE);
            }}, SIMULATED_INSIDE_WAITING_SLEEP_TIME);
        }
        btnRefresh.setVisibility(View.VISIBLE);
    }


    private void GetOutsideTemperature(boolean isForcedRefresh) {
        // && binds tighter than ||, so this fetches when the cache is stale, or on a forced
        // refresh still within the try limit, or after an error.
        if(Parameters.isObsoleteTemperature()
                || isForcedRefresh && numberRefreshTry <= MAX_REFRESH_TRY
                || isOutsideError) {

            if(!Utils.isNetworkConnected(this)) {
                outsideError(R.string.alert_network_failed);
                setOutsideLoading(false);
            }
            else {
                // Shows the outside spinner before any permission or location step.
                searchTemperature();
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale is due, GetCurrentLocation reports the permission error,
                    // and tapping that message asks for the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        GetCurrentLocation();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                2);
                    }
                }
                else {
                    GetCurrentLocation();
                }
            }
        }
        else{
            // Cached path: spinner first, then the stored reading after
            // SIMULATED_OUTSIDE_WAITING_SLEEP_TIME.
            searchTemperature();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOutsideTemperature(Parameters.LastTemperature, Parameters.LastHumidity, Parameters.LastWeatherIcon);
            }}, SIMULATED_OUTSIDE_WAITING_SLEEP_TIME);
        }
    }

    /**
     * Writes nothing while an outside error is pending; e.g. degree 21 and humidity 64 give "21"
     * and the humidity label followed by " : 64%".
     */
    private void setTextOutsideTemperature(int degree, int humidity, String icon) {
        if (!isOutsideError) {
            TextView txtTemperature = findViewById(R.id.txtTemperature);
            TextView txtParam = findViewById(R.id.txtParam);
            TextView txtHumidity = findViewById(R.id.txtHumidity);
            ImageView imgWeather = findViewById(R.id.imgWeather);

            txtTemperature.setText("" + degree);
            txtParam.setText(Parameters.DefaultTemperatureType.toString());
            txtHumidity.setText(this.getString(R.string.humidity)+" : " + humidity + "%");
            imgWeather.setImageResource(getWeatherIcon(icon));
        }
    }

    private void setTextInsideTemperature(int degree, int humidity) {
        TextView txtTemperatureInside = findViewById(R.id.txtTemperatureInside);
        TextView txtParam = findViewById(R.id.txtParamInside);
        ImageView imgState = findViewById(R.id.imgState);

        txtTemperatureInside.setText("" + degree);
        txtParam.setText(Parameters.DefaultTemperatureType.toString());
        // The state icon is chosen from the whole-number value just shown.
        imgState.setImageResource(getStateIcon(degree));
    }


    /**
     * Besides toggling views, records isOutsideLoading and, on finishing, removes location
     * updates. Finishing shows either the readings or the error message, depending on
     * isOutsideError. During loading, layInfos is INVISIBLE and so keeps its space; on error it is
     * GONE.
     */
    private void setOutsideLoading(boolean isLoading) {
        View layTemperature = findViewById(R.id.layTemperature);
        final View imgWeather = findViewById(R.id.imgWeather);
        final View txtTemperature = findViewById(R.id.txtTemperature);
        final View txtParam = findViewById(R.id.txtParam);
        final View btnRefresh = findViewById(R.id.btnRefresh);
        final View layInfos = findViewById(R.id.layInfos);
        final View wangAvi = findViewById(R.id.wangAvi);
        final View errorMessage = findViewById(R.id.txtErrorMessage);

        isOutsideLoading = isLoading;
        if(isLoading){
            imgWeather.setVisibility(View.GONE);
            txtTemperature.setVisibility(View.GONE);
            txtParam.setVisibility(View.GONE);
            layInfos.setVisibility(View.INVISIBLE);
            wangAvi.setVisibility(View.VISIBLE);
            errorMessage.setVisibility(View.GONE);
        }
        else {
            locationManager.removeUpdates(mLocationListener);
            if(!isOutsideError) {
                imgWeather.setVisibility(View.VISIBLE);
                txtTemperature.setVisibility(View.VISIBLE);
                txtParam.setVisibility(View.VISIBLE);
                layInfos.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.GONE);
            }
            else {
                imgWeather.setVisibility(View.GONE);
                txtTemperature.setVisibility(View.GONE);
                txtParam.setVisibility(View.GONE);
                layInfos.setVisibility(View.GONE);
                errorMessage.setVisibility(View.VISIBLE);
            }
            wangAvi.setVisibility(View.GONE);
        }
        btnRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Math.round on a float rounds half up, e.g. 21.5 gives 22 and -2.5 gives -2. Each call,
     * including cached replays and unit changes, increments the persisted request counter that
     * drives interstitials.
     */
    private void showOutsideTemperature(float temperature, int humidity, String weatherIcon) {
        setOutsideLoading(false);
        setTextOutsideTemperature(Math.round(temperature), humidity, weatherIcon);

        Parameters.IncrementRequestNumber(this);
        if(Parameters.RequestNumber  % INTERSTITIEL_AD_NUMBER == 0) {
            loadInterstitialAds();
        }
    }

    private void searchTemperature() {
        setOutsideLoading(true);
    }

    /**
     * Stores the reading and the current time in Parameters, then persists them.
     */
    private void saveTemperature(float degree,  int humidity, String weatherIcon) {
        Parameters.LastTemperature = degree;
        Parameters.LastHumidity = humidity;
        Parameters.LastWeatherIcon = weatherIcon;
        Parameters.LastMeasureTime = Calendar.getInstance().getTime();

        Parameters.save(this);
    }

    private void loadBannerAds() {
        // Initialises the ads SDK with the app id before the first ad request.
        MobileAds.initialize(this, AppConfig.AdMobApplicationId);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
                .addTestDevice(AppConfig.AdTestDeviceId)
                .addTestDevice(AppConfig.AdTestDeviceId2)
                .build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Builds a fresh interstitial each time; its listener shows it as soon as it has loaded.
     */
    private void loadInterstitialAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AppConfig.AdInterstitialUnitId);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
                .addTestDevice(AppConfig.AdTestDeviceId)
                .addTestDevice(AppConfig.AdTestDeviceId2)
                .build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAds();
            }
        });
    }

    private void showInterstitialAds(){
        // Shows the ad only if it has finished loading.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    private void changeTemperatureType(){

        // The old unit is kept because the inside value must be converted from it after the
        // service switches the unit.
        TemperatureType oldTemperatureType = Parameters.DefaultTemperatureType;
        temperatureService.changeTemperatureType(this);
        // The outside redraw uses the cached Parameters values and is skipped while a fetch is
        // pending.
        if(!isOutsideLoading) {
            showOutsideTemperature(Parameters.LastTemperature, Parameters.LastHumidity, Parameters.LastWeatherIcon);
        }

        temperature = temperatureService.convertTemperature(temperature, oldTemperatureType, Parameters.DefaultTemperatureType);
        // While a read is pending, the arriving sensor value is converted with the new unit
        // anyway, so no redraw is needed.
        if(!isInsideLoading){
            showInsideTemperature();
        }
    }

    private View.OnClickListener changeTemperatureTypeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTemperatureType();
            }
        };
    }

    /**
     * Returns true to consume the touch, and each touch event passed to it switches the unit.
     */
    private View.OnTouchListener changeTemperatureTypeTouch() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                changeTemperatureType();
                return true;
            }
        };
    }


    private View.OnClickListener refreshTemperatureClick () {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incremented before the call, so the first click is checked with a count of 1.
                numberRefreshTry++;
                GetOutsideTemperature(true);
                GetInsideTemperature();
            }
        };
    }


    /**
     * Sensor values are in degrees Celsius, hence DEGREE as the source unit; setting the flag ends
     * the read.
     */
    private void defineInsideTemperature(double temperature){

        this.temperature = temperatureService.convertTemperature(temperature, TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        isInsideTemperature = true;
        showInsideTemperature();
    }

    private void defineInsideBatteryTemperature(double temperature){

        // The battery value is treated as degrees, in the same way as a sensor value.
        this.temperature = temperatureService.convertTemperature(temperature, TemperatureType.DEGREE, Parameters.DefaultTemperatureType);
        isInsideTemperature = true;
        showInsideTemperature();
    }

    /**
     * Raises the error flag, remembers the message id for manageErrorClick, and shows an alert
     * with its text.
     */
    private void outsideError(int errorMessage) {
        isOutsideError = true;
        lastErrorMessage = errorMessage;
        Utils.displayAlertErrorMessage(this, this.getString(errorMessage));
    }

    /**
     * Maps the response icon code to a bundled drawable; any other code gives weather_state_none.
     */
    private int getWeatherIcon(String icon) {
        switch (icon) {
            case "01d":
                return R.drawable.weather_state_01d;
            case "02d":
                return R.drawable.weather_state_02d;
            case "03d":
                return R.drawable.weather_state_03d;
            case "04d":
                return R.drawable.weather_state_04d;
            case "09d":
                return R.drawable.weather_state_09d;
            case "10d":
                return R.drawable.weather_state_10d;
            case "11d":
                return R.drawable.weather_state_11d;
            case "13d":
                return R.drawable.weather_state_13d;
            case "50d":
                return R.drawable.weather_state_50d;
            case "01n":
                return R.drawable.weather_state_01n;
            case "02n":
                return R.drawable.weather_state_02n;
            case "03n":
                return R.drawable.weather_state_03n;
            case "04n":
                return R.drawable.weather_state_04n;
            case "09n":
                return R.drawable.weather_state_09n;
            case "10n":
                return R.drawable.weather_state_10n;
            case "11n":
                return R.drawable.weather_state_11n;
            case "13n":
                return R.drawable.weather_state_13n;
            case "50n":
                return R.drawable.weather_state_50n;
            default:
                return R.drawable.weather_state_none;
        }
    }

    private int getStateIcon(int temperature) {
        // Converts the shown value back to degrees; above 15 gives the hot icon, so 16 °C is hot
        // and 15 °C is cold.
        double degreeTemperature = temperatureService.convertTemperature(temperature, Parameters.DefaultTemperatureType, TemperatureType.DEGREE);
        return degreeTemperature > 15.0 ? R.drawable.inside_hot : R.drawable.inside_cold;
    }
    private void defineFabActionsEvents(){
        defineFabActionHelpEvent();
        defineFabActionRateEvent();
        defineFabActionMoreAppsEvent();
    }

    /**
     * Each action closes the menu with animation before acting.
     */
    private void defineFabActionHelpEvent(){
        if(actionHelp != null){
            actionHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    multipleActions.close(true);
                    Utils.displayHtmlDialog(MainActivity.this, getString(R.string.HelpTitle), getString(R.string.HelpHtml));
                }
            });
        }
    }

    private void defineFabActionRateEvent(){
        if(actionRate != null){
            actionRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    multipleActions.close(true);
                    Utils.displayAlertAskForRate(MainActivity.this, getString(R.string.rate_message));
                }
            });
        }
    }

    private void defineFabActionMoreAppsEvent(){
        if(actionMoreApps != null){
            actionMoreApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    multipleActions.close(true);
                    Utils.openMarketMoreApps(MainActivity.this);
                }
            });
        }
    }

    private void hideActionRate(){
        if(actionRate != null){
            actionRate.setVisibility(View.GONE);
        }
    }

    private void showActionRate(){
        // The rate action is shown only while HasRated is NOT_YET or LATER.
        if(Parameters.HasRated == RatingState.NOT_YET || Parameters.HasRated == RatingState.LATER){
            if(actionRate != null){
                actionRate.setVisibility(View.VISIBLE);
            }
        }
    }

}
