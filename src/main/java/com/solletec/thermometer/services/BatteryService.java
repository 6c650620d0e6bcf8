package com.solletec.thermometer.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery temperature from the sticky battery broadcast.
 */
public class BatteryService {

    /**
     * Get current temperature of battery
     *
     * @return reel temperature of battery
     */
    public double getTemperature(Context context){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing. It returns the last sticky ACTION_BATTERY_CHANGED
        // intent.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // Reported in tenths of a degree
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        // For example, 312 becomes 31.2 degrees. A missing extra yields 0.0.
        return temperature / 10.0;
    }

    /**
     * Get the likely adapted temperature of battery - 20% less than reel temperature
     *
     * @return adapted temperature of battery
     */
    public double getAdaptedTemperature(Context context){
        double reelTemperature = this.getTemperature(context);

        // Equals 0.8 × the raw value. For example, 31.2 becomes 24.96.
        return reelTemperature - (0.2 * reelTemperature);
    }
}
