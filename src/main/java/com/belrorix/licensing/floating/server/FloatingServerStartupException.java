/*
 * Unchecked error for startup problems such as bad arguments or unreadable files; main turns it
 * into exit status 1.
 */
package com.belrorix.licensing.floating.server;

public final class FloatingServerStartupException extends RuntimeException {

    public FloatingServerStartupException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public FloatingServerStartupException(final String message) {
        super(message);
    }
}
