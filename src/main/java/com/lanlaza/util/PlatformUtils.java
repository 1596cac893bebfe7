package com.lanlaza.util;

/**
 * Operating system facts used when choosing a bundled Java VM.
 * <p>
 * OS codes, shared with the {@code BundledJavaVM} records of a package: 0 other, 1 Linux,
 * 2 Windows, 3 Mac OS.
 */
public final class PlatformUtils {
    private static final int OS_OTHER = 0;
    private static final int OS_LINUX = 1;
    private static final int OS_WINDOWS = 2;
    private static final int OS_MAC = 3;

    private PlatformUtils() {
    }

    /**
     * Returns the code of the running operating system, from {@code os.name}.
     */
    public static int getOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("linux")) return OS_LINUX;
        if (name.startsWith("windows")) return OS_WINDOWS;
        if (name.startsWith("mac")) return OS_MAC;
        return OS_OTHER;
    }

    /**
     * Returns 64 when {@code os.arch} contains "64", else 32. The running VM's architecture
     * stands for the system's, whatever the code passed.
     */
    public static int getWordSize(int os) {
        return System.getProperty("os.arch", "").contains("64") ? 64 : 32;
    }

    /**
     * Returns a display name for an OS code.
     */
    public static String getOSName(int os) {
        switch (os) {
            case OS_LINUX:
                return "Linux";
            case OS_WINDOWS:
                return "Windows";
            case OS_MAC:
                return "Mac OS";
            default:
                return "Other";
        }
    }

    public static boolean isWindows() {
        return getOS() == OS_WINDOWS;
    }
}
