package com.solletec.thermometer.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solletec.thermometer.AppConfig;

/**
 * Fetches current weather by coordinates. The caller's listeners receive the raw JSON string.
 */
public class OpenWeatherService {

    private Context activity;
    private static RequestQueue queue;

    public OpenWeatherService(Context cxt){
        activity = cxt;
    }

    public void GetTemperature(double lat, double lon, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The key is appended after formatting, so a '%' in it is never read as a format
        // specifier. Coordinates print via %s, e.g. 48.85.
        String url = String.format("https://api.openweathermap.org/data/2.5/weather?lat=%s&lon=%s&APPID=", lat, lon) + AppConfig.OpenWeatherApiKey;
        // Instantiate the RequestQueue once; its worker threads serve every later request.
        if (queue == null) {
            queue = Volley.newRequestQueue(activity);
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest= new StringRequest(
                Request.Method.GET,
                url,
                listener,
                errorListener
        );
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
