package com.solletec.thermometer.models.OpenWeather;

import java.util.List;

/**
 * Current weather reply of OpenWeather, made of the blocks beside it.
 */
public class OpenWeatherModel {
    public Coord coord;
    public List<Weather> weather;
    public Main main;
    public Wind wind;
    public Clouds clouds;
    public Sys sys;
}
