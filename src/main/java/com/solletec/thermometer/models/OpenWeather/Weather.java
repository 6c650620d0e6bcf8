/*
 * Public-field holder for a weather id, main label, description and icon.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Weather {
    public double id;
    public String main;
    public String description;
    public String icon;
}
