package com.ixdaren.mobileehr.common;

/**
 * Area a log line belongs to. Normal lines are always logged; every other subtype is logged only
 * when its App.UseVerbose...Logging flag is on.
 */
public enum MWLogSubType {
    Normal,
    Activity,
    Background,
    Broadcast,
    Chat,
    Layout,
    Memory,
    PDF,
    Save,
    Sound,
    Tab,
    WebServiceDetail,
    WebServiceSummary
}
