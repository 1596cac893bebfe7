package testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class in a child JVM on the test classpath, as a user would start it, with a temp
 * folder as home and working directory. Paths that end in System.exit are tested this way.
 */
public final class ChildJvm {
    public final int exitCode;
    public final String stdout;
    public final String stderr;

    private ChildJvm(int exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public static ChildJvm run(Path home, List<String> jvmOptions, String mainClass, String... args)
            throws Exception {
        return run(home, "", jvmOptions, mainClass, args);
    }

    /**
     * @param stdin the text the child reads from standard input
     */
    public static ChildJvm run(Path home, String stdin, List<String> jvmOptions, String mainClass,
            String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Duser.home=" + home);
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        Path in = Files.writeString(Files.createTempFile(home, "in", ".txt"), stdin);
        Path out = Files.createTempFile(home, "out", ".txt");
        Path err = Files.createTempFile(home, "err", ".txt");
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectInput(in.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError(mainClass + " did not exit; stdout: " + Files.readString(out)
                    + " stderr: " + Files.readString(err));
        }
        return new ChildJvm(process.exitValue(), Files.readString(out, StandardCharsets.UTF_8),
                Files.readString(err, StandardCharsets.UTF_8));
    }
}
