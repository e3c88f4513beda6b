package com.ixdaren.mobileehr.dto;

/**
 * A boolean that a called method can set for its caller.
 */
public class BoolRef {

    private boolean _value;

    public BoolRef(boolean value) {
        _value = value;
    }

    public boolean getBool() {
        return _value;
    }

    public void setBool(boolean value) {
        _value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
