/*
 * Holds the metadata of an attachment as configuration-item properties: file name, content type,
 * size and creation date. There is no field for the bytes themselves. The getters and setters are
 * plain field access with no checks.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A file attached to a release; its content is kept by the attachment service.
 */
public class Attachment extends BaseConfigurationItem {

    @Property
    private String fileName;

    @Property
    private String contentType;

    /**
     * A long, so sizes beyond the int range fit; it is 0 until set.
     */
    @Property
    private long fileSize;

    @Property
    private Date dateCreated;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
