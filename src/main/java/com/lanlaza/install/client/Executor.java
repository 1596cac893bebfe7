package com.lanlaza.install.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a pre- or post-install action file that has just been installed.
 */
public class Executor {
    public Executor() {
    }

    /**
     * Runs {@code <dir>/<fileName>} with {@code dir} as working directory and waits for it: a
     * {@code .jar} with {@code java -jar}, a {@code .class} with {@code java -cp <dir> <name>},
     * anything else as a program. {@code java} is the running VM's ({@code javaw.exe} on
     * Windows). The action's output is copied to {@code System.out} and {@code System.err}.
     *
     * @return the exit code of the action
     * @throws IOException if the action cannot be started, or the wait is interrupted
     */
    public int execute(String dir, String fileName) throws IOException {
        File workDir = new File(dir);
        File file = new File(workDir, fileName);
        File javaBin = new File(System.getProperty("java.home"), "bin");
        File java = new File(javaBin, GeneratorBase.isWindows() ? "javaw.exe" : "java");

        List<String> cmd = new ArrayList<String>();
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".jar")) {
            cmd.add(java.getAbsolutePath());
            cmd.add("-jar");
            cmd.add(file.getAbsolutePath());
        } else if (lowerName.endsWith(".class")) {
            cmd.add(java.getAbsolutePath());
            cmd.add("-cp");
            cmd.add(workDir.getAbsolutePath());
            cmd.add(fileName.substring(0, fileName.length() - ".class".length()));
        } else {
            cmd.add(file.getAbsolutePath());
        }
        if (Updater.isTrace()) System.err.println("Executor: running " + cmd + " in " + workDir);

        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.directory(workDir);
        Process process = builder.start();
        process.getOutputStream().close();
        Thread out = drain(process.getInputStream(), System.out);
        Thread err = drain(process.getErrorStream(), System.err);
        try {
            int exitCode = process.waitFor();
            out.join();
            err.join();
            if (Updater.isTrace()) System.err.println("Executor: " + fileName + " exited with code " + exitCode);
            return exitCode;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for " + fileName);
        }
    }

    /**
     * Copies {@code in} to {@code out} on a new thread until the end of {@code in}, so that the
     * action never blocks on a full pipe.
     */
    private static Thread drain(InputStream in, PrintStream out) {
        Thread thread = new Thread(() -> {
            try (InputStream input = in) {
                input.transferTo(out);
            } catch (IOException e) {
                if (Updater.isTrace()) e.printStackTrace();
            }
            out.flush();
        }, "Executor output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
