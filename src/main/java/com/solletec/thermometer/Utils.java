/*
 * Stores small settings in the activity's private preferences, converts dates to and from one
 * fixed text pattern, checks for a connected network, shows the app's alert dialogs and opens
 * outside screens such as the store and the location settings. The rating dialog joins these
 * parts: each button writes the answer into the shared static Parameters.HasRated and then calls
 * Parameters.save, so the answer outlives the activity. getPreferences keys its file by the
 * activity's class, so a value saved from one activity class is read back only from that same
 * class.
 */
package com.solletec.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;

import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.models.Parameters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preferences, date, network and dialog helpers shared by the screen and the parameters.
 */
public class Utils {

    /**
     * Both conversions share this pattern, so a saved date parses back to the same second.
     * Milliseconds are dropped, and both directions use the default time zone. Locale.US keeps the
     * digits ASCII whatever the device language.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The key is the text of the string resource keyId, not the number. A missing key gives
     * defaultValue, and getInt throws ClassCastException if that key holds a value of another
     * type.
     */
    public static int loadIntParam(Activity activity, int keyId, int defaultValue){
        return preferences(activity).getInt(activity.getString(keyId), defaultValue);
    }

    public static void saveIntParam(Activity activity, int keyId, int value){
        // apply() updates the in-memory copy at once and writes the file in the background, so a
        // load right after this call already sees the value.
        preferences(activity).edit().putInt(activity.getString(keyId), value).apply();
    }

    public static float loadFloatParam(Activity activity, int keyId, float defaultValue){
        return preferences(activity).getFloat(activity.getString(keyId), defaultValue);
    }

    public static void saveFloatParam(Activity activity, int keyId, float value){
        preferences(activity).edit().putFloat(activity.getString(keyId), value).apply();
    }

    public static String loadStringParam(Activity activity, int keyId, String defaultValue){
        return preferences(activity).getString(activity.getString(keyId), defaultValue);
    }

    public static void saveStringParam(Activity activity, int keyId, String value){
        preferences(activity).edit().putString(activity.getString(keyId), value).apply();
    }

    private static SharedPreferences preferences(Activity activity){
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    public static String convertDateToString(Date date){
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    public static Date convertStringToDate(String date) throws ParseException {
        // Text that does not fit the pattern, such as "yesterday", throws ParseException, which
        // the caller has to handle.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(date);
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which yields false here; a
        // network that exists but is not yet connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void displayAlertErrorMessage(Activity activity, String message){
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void displayHtmlDialog(Activity activity, String title, String html){
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(html))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Each choice sets and saves the rating state; rating also opens the app's store page.
     */
    public static void displayAlertAskForRate(final Activity activity, String message){
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is saved before the store is opened, so RATED is stored
                        // whatever the store launch does.
                        saveRating(activity, RatingState.RATED);
                        openMarket(activity, "market://details?id=" + activity.getPackageName());
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRating(activity, RatingState.LATER);
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRating(activity, RatingState.NEVER);
                    }
                })
                .show();
    }

    private static void saveRating(Activity activity, RatingState ratingState){
        // The static field is set first because Parameters.save persists the values held in
        // Parameters' static fields.
        Parameters.HasRated = ratingState;
        Parameters.save(activity);
    }

    public static void openMarketMoreApps(Activity activity){
        openMarket(activity, "market://search?q=pub:Solletec");
    }

    private static void openMarket(Activity activity, String uri){
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void requestEnableGps(Activity activity){
        // The app cannot switch location on by itself, so this only opens the system settings
        // screen for the user.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
