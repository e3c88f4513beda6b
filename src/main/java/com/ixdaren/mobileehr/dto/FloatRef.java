package com.ixdaren.mobileehr.dto;

/**
 * A float that a called method can set for its caller.
 */
public class FloatRef {

    private float _value;

    public FloatRef(float value) {
        _value = value;
    }

    public float getFloat() {
        return _value;
    }

    public void setFloat(float value) {
        _value = value;
    }
}
