/*
 * Lists three temperature units with int codes 1 to 3, used by Parameters to persist the chosen
 * unit and by TemperatureService to pick a conversion. fromValue turns an unknown code into
 * DEGREE, and toString yields the unit symbol.
 */
package com.solletec.thermometer.enums;

public enum TemperatureType {
    DEGREE(1),
    KELVIN(2),
    FEHRENHEIT(3);

    TemperatureType(int value){
        this.value = value;
    }
    private final int value;
    public int getValue(){
        return this.value;
    }

    public static TemperatureType fromValue(int value){
        switch (value){
            case 1:
                return DEGREE;
            case 2:
                return KELVIN;
            case 3:
                return FEHRENHEIT;
            default:
                return DEGREE;
        }
    }

    /**
     * Returns the symbol shown next to a temperature, for example °F for code 3.
     */
    @Override
    public String toString(){
        String typeToString = "";
        switch (value){
            case 1:
                typeToString = "°C";
               break;
            case 2:
                typeToString = "K";
                break;
            case 3:
                typeToString = "°F";
                break;
        }
        return typeToString;
    }
}
