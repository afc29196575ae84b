/*
 * Plain configuration item for a comment: its text, its author as a string and a creation date.
 * Each field has a getter and a setter that do no checks.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

public class Comment extends BaseConfigurationItem {

    @Property
    private String text;

    /**
     * The author is a plain string here, unlike the User that Changes.TaskComment holds.
     */
    @Property
    private String author;

    @Property
    private Date creationDate;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
}
