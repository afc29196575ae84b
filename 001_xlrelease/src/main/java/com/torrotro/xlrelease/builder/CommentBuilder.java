package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Comment;

import java.util.Date;

public class CommentBuilder {

    private String id;
    private Date creationDate;
    private String author;
    private int limit = Integer.MAX_VALUE;

    public static CommentBuilder newComment() {
        return new CommentBuilder();
    }

    public CommentBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public CommentBuilder withCreationDate(Date creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    /**
     * The most characters the comment's text may have; the builder gives the text no content of its own, so the
     * caller fills it within this size (CommentServiceHelper).
     */
    public CommentBuilder withLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public CommentBuilder withAuthor(String author) {
        this.author = author;
        return this;
    }

    public Comment build() {
        Comment comment = new Comment();
        comment.setId(id);
        comment.setCreationDate(creationDate);
        comment.setAuthor(author);
        comment.setText("");
        return comment;
    }
}
