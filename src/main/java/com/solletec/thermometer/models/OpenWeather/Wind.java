/*
 * Public-field holder for wind speed and direction in degrees.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Wind {
    public double speed;
    public double deg;
}
