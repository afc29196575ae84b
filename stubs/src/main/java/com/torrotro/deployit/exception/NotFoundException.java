// Stand-in for the platform's not-found error: thrown when a requested item does not exist.
package com.torrotro.deployit.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
