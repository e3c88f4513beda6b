/*
 * Five public string constants naming document categories, so callers share one spelling instead
 * of repeating literals.
 */
package com.ixdaren.mobileehr.model;

public final class DocumentCategory {

    public static final String ALL_CLIENTS = "All Clients";
    public static final String PRIMARY_CARE_CLIENT = "Primary Care Client";
    public static final String DOULA_CLIENT = "Doula Client";
    public static final String PREGNANT_CLIENT = "Pregnant Client";
    public static final String LACTATION_CLIENT = "Lactation Client";
}
