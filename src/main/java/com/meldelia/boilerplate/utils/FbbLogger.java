package com.meldelia.boilerplate.utils;

/**
 * Common logging contract of managers and base classes; each implementation prefixes its own tag
 * and forwards to FbbUtils.
 */
public interface FbbLogger {

    void log(String data);

    /**
     * Error-level counterpart of log, with the same tag prefix and forwarding.
     */
    void logError(String data);

    void logWarning(String data);
}
