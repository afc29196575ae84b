/*
 * Mutable holder for the start and end dates of a release search range. The setters return the
 * same instance so calls can be chained after the no-argument constructor, which leaves both dates
 * null.
 */
package com.torrotro.xlrelease.search;

import java.util.Date;

public class ReleaseDateRangeResults {

    private Date start;
    private Date end;

    public ReleaseDateRangeResults() {
    }

    public ReleaseDateRangeResults(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public ReleaseDateRangeResults setStart(Date start) {
        this.start = start;
        return this;
    }

    public Date getEnd() {
        return end;
    }

    public ReleaseDateRangeResults setEnd(Date end) {
        this.end = end;
        return this;
    }
}
