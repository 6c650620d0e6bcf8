/*
 * Keeps the app's persisted settings and last weather reading in static fields shared by the whole
 * process. A static initializer fills defaults on first use; load then replaces every field from
 * stored values through Utils, and save writes them all back, each through a private load/save
 * pair keyed by a string resource id. Enum fields are stored as their int codes. Code that changes
 * a field, such as TemperatureService, calls save for the change to survive.
 */
package com.solletec.thermometer.models;

import android.app.Activity;

import com.solletec.thermometer.R;
import com.solletec.thermometer.Utils;
import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.enums.TemperatureType;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class Parameters {
    /**
     * Used as minutes by isObsoleteTemperature and as hours when back-dating the default
     * LastMeasureTime, so a default time 10 hours ago (600 minutes) always counts as obsolete.
     */
    private static final int obsoleteTime = 10;

    public static TemperatureType DefaultTemperatureType;
    public static Date LastMeasureTime;
    public static RatingState HasRated;
    public static float LastTemperature;
    public static int LastHumidity;
    public static String LastWeatherIcon;
    public static int RequestNumber;

    static {
        // Runs on first use of the class, so the enum and date fields are non-null before load is
        // called; LastWeatherIcon stays null and the numeric fields stay 0 until then.
        loadDefault();
    }
    /**
     * Resets only the unit, the rating state and the measure time; temperature, humidity, icon and
     * request count keep their current values.
     */
    public static void loadDefault(){
        DefaultTemperatureType = TemperatureType.DEGREE;
        HasRated = RatingState.NOT_YET;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR, -obsoleteTime);
        LastMeasureTime = cal.getTime();
    }

    /**
     * Each loader supplies its own default when nothing is stored, matching loadDefault for unit
     * (code 1), rating (code 0) and measure time (now minus 10 hours).
     */
    public static void load(Activity activity){
        loadDefaultTemperatureType(activity);
        loadLastMeasureTime(activity);
        loadLastTemperature(activity);
        loadLastHumidity(activity);
        loadLastWeatherIcon(activity);
        loadRequestNumber(activity);
        loadHasRated(activity);
    }

    public static void save(Activity activity){
        saveDefaultTemperatureType(activity);
        saveLastMeasureTime(activity);
        saveLastTemperature(activity);
        saveLastHumidity(activity);
        saveLastWeatherIcon(activity);
        saveRequestNumber(activity);
        saveHasRated(activity);
    }

    public static boolean isObsoleteTemperature(){
        Date currentDate = Calendar.getInstance().getTime();
        // Elapsed milliseconds are integer-divided into whole minutes, so a reading 10 min 59 s
        // old gives 10 and is still fresh, while one 11 minutes old gives 11 and is obsolete.
        return ((currentDate.getTime() - LastMeasureTime.getTime())/60000) > obsoleteTime;
    }

    public static void IncrementRequestNumber(Activity activity){
        RequestNumber++;
        // Keeps the counter at or below 1,000,000: incrementing from 1,000,000 gives 1,000,001,
        // which resets to 1. The following save writes every parameter, not just the counter.
        if(RequestNumber > 1000000){
            RequestNumber = 1;
        }
        save(activity);
    }

    private static void loadDefaultTemperatureType(Activity activity){
        int defaultTemperatureTypeCdeInt = Utils.loadIntParam(activity, R.string.param_default_temperature_type, 1);
        DefaultTemperatureType = TemperatureType.fromValue(defaultTemperatureTypeCdeInt);
    }

    private static void saveDefaultTemperatureType(Activity activity){
        Utils.saveIntParam(activity, R.string.param_default_temperature_type, DefaultTemperatureType.getValue());
    }

    private static void loadLastMeasureTime(Activity activity){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -obsoleteTime);

        // The fallback is formatted with the same converter used when saving, so a missing value
        // parses back to 10 hours ago; an unparsable stored value takes the catch path with that
        // same time.
        String lastMeasureTimeString = Utils.loadStringParam(activity, R.string.param_last_measure_time, Utils.convertDateToString(cal.getTime()));
        try{
            LastMeasureTime = Utils.convertStringToDate(lastMeasureTimeString);
        }
        catch (ParseException e){
            LastMeasureTime = cal.getTime();
        }
    }

    private static void saveLastMeasureTime(Activity activity){
        Utils.saveStringParam(activity, R.string.param_last_measure_time, Utils.convertDateToString(LastMeasureTime));
    }

    private static void loadLastTemperature(Activity activity){
        LastTemperature = Utils.loadFloatParam(activity, R.string.param_last_temperature, 0f);
    }

    private static void saveLastTemperature(Activity activity){
        Utils.saveFloatParam(activity, R.string.param_last_temperature, LastTemperature);
    }

    private static void loadLastHumidity(Activity activity){
        LastHumidity = Utils.loadIntParam(activity, R.string.param_last_humidity, 0);
    }

    private static void saveLastHumidity(Activity activity){
        Utils.saveIntParam(activity, R.string.param_last_humidity, LastHumidity);
    }

    private static void loadLastWeatherIcon(Activity activity){
        LastWeatherIcon = Utils.loadStringParam(activity, R.string.param_last_weather_icon, "");
    }

    private static void saveLastWeatherIcon(Activity activity){
        Utils.saveStringParam(activity, R.string.param_last_weather_icon, LastWeatherIcon);
    }

    private static void loadRequestNumber(Activity activity){
        RequestNumber = Utils.loadIntParam(activity, R.string.param_request_number, 0);
    }

    private static void saveRequestNumber(Activity activity){
        Utils.saveIntParam(activity, R.string.param_request_number, RequestNumber);
    }

    private static void loadHasRated(Activity activity){
        // A missing value reads as code 0, which fromValue maps to NOT_YET.
        int ratedCdeInt = Utils.loadIntParam(activity, R.string.param_has_rated, 0);
        HasRated = RatingState.fromValue(ratedCdeInt);
    }

    private static void saveHasRated(Activity activity){
        Utils.saveIntParam(activity, R.string.param_has_rated, HasRated.getValue());
    }
}
