/*
 * Public-field holder for a longitude and latitude pair, with no logic.
 */
package com.solletec.thermometer.models.OpenWeather;

public class Coord {
    public double lon;
    public double lat;
}
