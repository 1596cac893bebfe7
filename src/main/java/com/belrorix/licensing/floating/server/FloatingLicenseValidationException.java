/*
 * Unchecked error that FloatingServerLicenseValidator throws when a license fails a
 * floating-server check.
 */
package com.belrorix.licensing.floating.server;

public final class FloatingLicenseValidationException extends RuntimeException {
    public FloatingLicenseValidationException(final String message) {
        super(message);
    }
}
