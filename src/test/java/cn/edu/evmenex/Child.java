package cn.edu.evmenex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A process started the way a user starts it, in its own folder, with stdin kept open and its
 * output collected in out.txt there.
 */
public final class Child implements AutoCloseable {
    public static final Path ROOT = Path.of(System.getProperty("user.dir"));
    private final Process process;
    private final Path out;

    private Child(Path dir, List<String> command) throws IOException {
        out = dir.resolve("out-" + System.nanoTime() + ".txt");
        process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** The launcher in a child JVM: java cn.edu.evmenex.AppLauncher args. */
    public static Child launch(Path dir, String... args) throws IOException {
        return java(dir, AppLauncher.class.getName(), args);
    }

    public static Child java(Path dir, String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        return new Child(dir, command);
    }

    /**
     * manager on the port and mlserver on the next, in one process, once the manager is linked to
     * the mlserver.
     */
    public static Child hub(Path dir, int port) throws Exception {
        Child hub = launch(dir, "manager", "-P", Integer.toString(port), "-p", Integer.toString(port + 1),
                "mlserver", "-P", Integer.toString(port + 1));
        hub.waitFor("Manager app handler is added.", 60);
        return hub;
    }

    /** The anchor stand-in on a pseudo-terminal linked as /dev/<port>, for a tag at x,y,z. */
    public static Child anchor(Path dir, String port, String tag) throws Exception {
        Child anchor = new Child(dir, List.of("python3", ROOT.resolve("stubs/anchor.py").toString(),
                "--link", "/dev/" + port, "--tag", tag));
        anchor.waitFor("Anchor stand-in", 10);
        return anchor;
    }

    public String output() throws IOException {
        return Files.readString(out, StandardCharsets.UTF_8);
    }

    /** Waits until the output holds the text, and returns the output. */
    public String waitFor(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No \"" + text + "\" in:\n" + output());
            }
            Thread.sleep(100);
        }
        return output();
    }

    /** Waits for the process to end by itself, and returns its output. */
    public String waitForExit(int seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new AssertionError("Still running:\n" + output());
        }
        return output();
    }

    public void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public long pid() {
        return process.pid();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    public static String path(String projectFile) {
        return ROOT.resolve(projectFile).toString();
    }
}
