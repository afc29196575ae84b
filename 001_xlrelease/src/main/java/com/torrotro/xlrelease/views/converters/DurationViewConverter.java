/*
 * Scales durations by 1000 between the Integer domain value and the Long view value, and passes
 * null through.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.primitives.Ints;

public class DurationViewConverter {
    public static Long toDurationView(Integer duration) {
        return duration != null ? ((long) duration) * 1000 : null;
    }

    public static Integer fromDurationView(Long duration) {
        // Integer division truncates, so 2500 becomes 2, and checkedCast throws when the quotient
        // does not fit in an int.
        return duration != null ? Ints.checkedCast(duration / 1000) : null;
    }
}
