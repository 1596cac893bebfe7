package com.lanlaza.win32;

/**
 * A Windows system operation failed.
 */
public class WindowsException extends Exception {
    public WindowsException(String message) {
        super(message);
    }
}
