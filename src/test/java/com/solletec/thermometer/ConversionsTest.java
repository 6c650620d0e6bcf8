/*
 * Runs as plain JUnit with no Robolectric runner, calling TemperatureService, the static
 * Parameters and the two enums directly.
 */
package com.solletec.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solletec.thermometer.enums.RatingState;
import com.solletec.thermometer.enums.TemperatureType;
import com.solletec.thermometer.models.Parameters;
import com.solletec.thermometer.services.TemperatureService;

import org.junit.Test;

import java.util.Date;

/** Unit conversions, the obsolete-reading rule and the persisted codes, without Android. */
public class ConversionsTest {
    private final TemperatureService service = new TemperatureService();

    @Test
    public void convertsBetweenEachPairOfUnits() {
        // 300 K − 273.15 = 26.85 °C, and 26.85 × 9/5 + 32 = 80.33 °F. The other lines check the
        // reverse directions with 20 °C = 68 °F = 293.15 K.
        assertEquals(26.85, service.convertTemperature(300, TemperatureType.KELVIN, TemperatureType.DEGREE), 1e-9);
        assertEquals(80.33, service.convertTemperature(300, TemperatureType.KELVIN, TemperatureType.FEHRENHEIT), 1e-9);
        assertEquals(293.15, service.convertTemperature(20, TemperatureType.DEGREE, TemperatureType.KELVIN), 1e-9);
        assertEquals(68, service.convertTemperature(20, TemperatureType.DEGREE, TemperatureType.FEHRENHEIT), 1e-9);
        assertEquals(293.15, service.convertTemperature(68, TemperatureType.FEHRENHEIT, TemperatureType.KELVIN), 1e-9);
        assertEquals(20, service.convertTemperature(68, TemperatureType.FEHRENHEIT, TemperatureType.DEGREE), 1e-9);
        // The same unit in and out returns the value untouched, so no tolerance is allowed.
        assertEquals(68, service.convertTemperature(68, TemperatureType.FEHRENHEIT, TemperatureType.FEHRENHEIT), 0);
    }

    @Test
    public void readingIsObsoleteAfterTenWholeMinutes() {
        // A reading 10 min 30 s old is still fresh and one 11 min old is obsolete, so the limit
        // lies between those two ages.
        Parameters.LastMeasureTime = new Date(System.currentTimeMillis() - 10 * 60000 - 30000);
        assertFalse(Parameters.isObsoleteTemperature());
        Parameters.LastMeasureTime = new Date(System.currentTimeMillis() - 11 * 60000);
        assertTrue(Parameters.isObsoleteTemperature());
        // After loadDefault the reading counts as obsolete, so a fresh start fetches. The reset
        // also keeps this test's times from reaching later tests that share the static state.
        Parameters.loadDefault();
        assertTrue(Parameters.isObsoleteTemperature());
    }

    @Test
    public void persistedCodesReadBackAndUnknownOnesFallBack() {
        for (TemperatureType type : TemperatureType.values()) {
            assertEquals(type, TemperatureType.fromValue(type.getValue()));
        }
        for (RatingState state : RatingState.values()) {
            assertEquals(state, RatingState.fromValue(state.getValue()));
        }
        // Unknown codes fall back: 0 gives DEGREE and 9 gives NOT_YET.
        assertEquals(TemperatureType.DEGREE, TemperatureType.fromValue(0));
        assertEquals(RatingState.NOT_YET, RatingState.fromValue(9));
    }
}
