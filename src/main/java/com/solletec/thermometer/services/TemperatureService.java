/*
 * Converts temperatures between Celsius, Kelvin and Fahrenheit and cycles the user's display unit.
 * changeTemperatureType reads the shared unit and last temperature from Parameters, converts that
 * temperature into the next unit with convertTemperature, stores both back and persists them with
 * Parameters.save.
 */
package com.solletec.thermometer.services;

import android.app.Activity;

import com.solletec.thermometer.enums.TemperatureType;
import com.solletec.thermometer.models.Parameters;

import java.util.HashMap;
import java.util.Map;

public class TemperatureService {

    public static final double FEHRENHEIT_CONSTANT = 32;
    public static final double FEHRENHEIT_COEFFICIENT = 1.8;
    public static final double KELVIN_CONSTANT = 273.15;

    /**
     * Convert temperature between degree, kelvin and fehrenheit
     *
     * @param temperature - temperature to convert
     * @param from - conversion from
     * @param to - conversion to
     * @return converted temperature
     */
    public double convertTemperature(double temperature, TemperatureType from, TemperatureType to){
        // Starting from the input means identical units, or any pair with no matching branch such
        // as a null unit, return the temperature unchanged. Example: 25 °C to Fahrenheit is 25 ×
        // 1.8 + 32 = 77, and 300 K to Celsius is 26.85.
        double converted = temperature;
        if(from == TemperatureType.KELVIN && to == TemperatureType.DEGREE) converted -= KELVIN_CONSTANT;
        else if(from == TemperatureType.KELVIN && to == TemperatureType.FEHRENHEIT) converted = (temperature - KELVIN_CONSTANT) * FEHRENHEIT_COEFFICIENT + FEHRENHEIT_CONSTANT;
        else if(from == TemperatureType.DEGREE && to == TemperatureType.KELVIN) converted += KELVIN_CONSTANT;
        else if(from == TemperatureType.DEGREE && to == TemperatureType.FEHRENHEIT) converted = ( (temperature) * FEHRENHEIT_COEFFICIENT) + FEHRENHEIT_CONSTANT;
        else if(from == TemperatureType.FEHRENHEIT && to == TemperatureType.KELVIN) converted = ((temperature - FEHRENHEIT_CONSTANT) / FEHRENHEIT_COEFFICIENT) + KELVIN_CONSTANT;
        else if(from == TemperatureType.FEHRENHEIT && to == TemperatureType.DEGREE) converted = (temperature - FEHRENHEIT_CONSTANT) / FEHRENHEIT_COEFFICIENT;

        return converted;
    }

    public void changeTemperatureType(Activity activity){
        //Temperature type cycle setting
        Map<TemperatureType, TemperatureType> tempTypeCycle = new HashMap<TemperatureType, TemperatureType>();
        // The cycle order is °C to °F to K and back to °C.
        tempTypeCycle.put(TemperatureType.DEGREE, TemperatureType.FEHRENHEIT);
        tempTypeCycle.put(TemperatureType.FEHRENHEIT, TemperatureType.KELVIN);
        tempTypeCycle.put(TemperatureType.KELVIN, TemperatureType.DEGREE);

        //Convert temperature and save
        TemperatureType actualType = Parameters.DefaultTemperatureType;

        // Every unit is both a key and a value here, so this check passes for any non-null type
        // and the lookup gives the next unit.
        if(tempTypeCycle.containsValue(actualType)){
            actualType = tempTypeCycle.get(actualType);
        }

        // Converts with the old unit as the source, so it has to run before DefaultTemperatureType
        // is overwritten; for example 77 °F becomes (77 − 32) / 1.8 + 273.15 = 298.15 K, narrowed
        // to float for the stored field.
        float convertedTemperature = (float)convertTemperature(Parameters.LastTemperature, Parameters.DefaultTemperatureType, actualType);
        Parameters.LastTemperature = convertedTemperature;
        Parameters.DefaultTemperatureType = actualType;

        Parameters.save(activity);
    }
}
