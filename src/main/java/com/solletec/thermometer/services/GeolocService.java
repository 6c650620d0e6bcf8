/*
 * Declares an empty service class with no fields or methods.
 */
package com.solletec.thermometer.services;

public class GeolocService{
}
