package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.MWFileSource;

/**
 * Describes a document file offered to the client, such as a practice's standard template.
 */
public class FileDataEntity {

    public String fileName;
    public String categoryKey;
    public String answerGroupName;
    public String documentGroup;
    public String documentCategory;
    public String pdfThumbNail;
    public int fileSize;
    public long uniqueID;
    public MWFileSource fileSource;

    public FileDataEntity() {
    }
}
