package com.ixdaren.mobileehr.model;

/**
 * Where a document file offered to the client comes from.
 */
public enum MWFileSource
{
    // The practice's standard document templates.
    MWFileSource_Templates,
}
