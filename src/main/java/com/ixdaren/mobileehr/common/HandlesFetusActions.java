package com.ixdaren.mobileehr.common;

/**
 * Implemented by the pregnancy form, which is told when the outcome of one of its fetuses changes.
 */
public interface HandlesFetusActions {

    void outcomeChanged();
}
