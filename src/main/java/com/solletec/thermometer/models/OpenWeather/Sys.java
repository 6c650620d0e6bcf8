/*
 * Public-field holder for a country code, sunrise, sunset and numeric fields.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Sys {
    public double type;
    public double id;
    public double message;
    public String country;
    public double sunrise;
    public double sunset;
}
