/*
 * Models the states of a rating prompt as int codes 0 to 3, so Parameters can persist one with
 * getValue and restore it with fromValue. Unknown codes fall back to NOT_YET, and toString gives a
 * display label.
 */
package com.solletec.thermometer.enums;

public enum RatingState {
    NOT_YET(0),
    RATED(1),
    LATER(2),
    NEVER(3);

    RatingState(int value){
        this.value = value;
    }
    private final int value;
    public int getValue(){
        return this.value;
    }

    /**
     * Reverse of getValue; any code outside 0 to 3, such as a stored 7 or a negative, yields
     * NOT_YET, which is also what Parameters gets when nothing was saved.
     */
    public static RatingState fromValue(int value){
        switch (value){
            case 0:
                return NOT_YET;
            case 1:
                return RATED;
            case 2:
                return LATER;
            case 3:
                return NEVER;
            default:
                return NOT_YET;
        }
    }

    @Override
    public String toString(){
        switch (value){
            case 0:
                return "NOT YET";
            case 1:
                return "RATED";
            case 2:
                return "LATER";
            case 3:
                return "NEVER";
            default:
                return "NOT_YET";
        }
    }
}
