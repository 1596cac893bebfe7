package com.lanlaza.win32;

/**
 * A Windows registry operation failed.
 */
public class RegistryException extends WindowsException {
    public RegistryException(String message) {
        super(message);
    }
}
