/*
 * Checked exception that carries only an underlying cause, without its own message.
 */
package com.lanlaza.install.common;

public class SSLValidationFailedException extends Exception {
    public SSLValidationFailedException(Throwable cause) {
        super(cause);
    }
}
