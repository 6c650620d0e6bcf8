/*
 * Public-field holder for a single cloud value, with no logic.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Clouds {
    public double all;
}
