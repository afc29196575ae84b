package com.torrotro.xlrelease.script;

import org.slf4j.Logger;

/**
 * Receives each line of a script's output, without its line end.
 */
@FunctionalInterface
public interface OutputHandler {

    void handleLine(String line);

    static OutputHandler info(Logger logger) {
        return logger::info;
    }

    static OutputHandler debug(Logger logger) {
        return logger::debug;
    }
}
