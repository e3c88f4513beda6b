package com.ixdaren.mobileehr.dto;

/**
 * A width and height, in dip where the caller measures text.
 */
public class SizeF {

    public float width;
    public float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
