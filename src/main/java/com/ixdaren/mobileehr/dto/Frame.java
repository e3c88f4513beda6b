package com.ixdaren.mobileehr.dto;

/**
 * A rectangle: left, top, width and height. Every value starts at 0, which callers keep when a
 * coordinate cannot be read.
 */
public class Frame {

    public float x;
    public float y;
    public float width;
    public float height;

    public Frame() {
    }

    public Frame(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Frame(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
