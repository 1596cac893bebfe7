package com.lanlaza.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Tells whether a Java VM is a 64-bit one.
 */
public class Is64BitCheck {
    /**
     * Runs {@code <javaExecutable> -XshowSettings:properties -version} and looks for
     * {@code sun.arch.data.model = 64} in its output.
     *
     * @return true for a 64-bit VM; false for any other VM and on any error
     */
    public static boolean is64BitVM(File javaExecutable) {
        try {
            ProcessBuilder builder = new ProcessBuilder(javaExecutable.getAbsolutePath(),
                    "-XshowSettings:properties", "-version");
            builder.redirectErrorStream(true);
            Process process = builder.start();
            process.getOutputStream().close();

            boolean is64Bit = false;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().equals("sun.arch.data.model = 64")) {
                        is64Bit = true;
                    }
                }
            }
            process.waitFor();
            return is64Bit;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
