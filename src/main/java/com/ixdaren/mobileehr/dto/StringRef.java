package com.ixdaren.mobileehr.dto;

/**
 * A string (null allowed) that a called method can set for its caller.
 */
public class StringRef {

    private String _value;

    public StringRef() {
        _value = null;
    }

    public String getString() {
        return _value;
    }

    public void setString(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(_value);
    }
}
