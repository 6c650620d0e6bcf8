/*
 * Public-field holder for temperature, pressure, humidity and min/max readings.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Main {
    public double temp;
    public double pressure;
    public double humidity;
    public double temp_min;
    public double temp_max;
}
