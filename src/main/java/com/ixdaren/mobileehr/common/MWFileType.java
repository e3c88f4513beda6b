package com.ixdaren.mobileehr.common;

/**
 * Kind of file downloaded from the server; it decides where the file is stored and how it is read.
 */
public enum MWFileType {
    IMAGE,
    PDF,
    TEXT
}
