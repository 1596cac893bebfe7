package com.lanlaza.win32;

/**
 * Gateway to the Windows registry through an external registry executable.
 * <p>
 * No registry operation is implemented: the installer only creates the gateway.
 */
public class WindowsRegistry {
    private final String regExePath;

    /**
     * @param regExePath path of the registry executable
     */
    public WindowsRegistry(String regExePath) {
        this.regExePath = regExePath;
    }
}
