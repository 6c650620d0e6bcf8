package com.solletec.thermometer;

/**
 * Account values for the outside services. These are placeholders: put the real OpenWeather key
 * and AdMob identifiers here before a release.
 */
public class AppConfig {
    public static String OpenWeatherApiKey = "YOUR_OPENWEATHER_API_KEY";
    public static String AdMobApplicationId = "YOUR_ADMOB_APPLICATION_ID";
    public static String AdTestDeviceId = "YOUR_TEST_DEVICE_ID_1";
    public static String AdTestDeviceId2 = "YOUR_TEST_DEVICE_ID_2";
    public static String AdInterstitialUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
}
