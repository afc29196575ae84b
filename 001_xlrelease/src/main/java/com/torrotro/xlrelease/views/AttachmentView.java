/*
 * Holds a fixed snapshot of one attachment's id, file name, content type, size and creation date,
 * taken from an Attachment when the view is built.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Attachment;

import java.util.Date;

public class AttachmentView {
    private final String id;
    private final String fileName;
    private final String contentType;
    private final long fileSize;
    private final Date dateCreated;

    /**
     * Reads each value once, at construction, so values set on the Attachment later do not reach
     * this view; a null attachment throws NullPointerException here.
     */
    public AttachmentView(Attachment attachment) {
        this.id = attachment.getId();
        this.fileName = attachment.getFileName();
        this.contentType = attachment.getContentType();
        this.fileSize = attachment.getFileSize();
        this.dateCreated = attachment.getDateCreated();
    }

    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Date getDateCreated() {
        return dateCreated;
    }
}
