package cn.edu.evmenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help and stop, as a user runs them.
 */
class AppLauncherTest {
    @TempDir
    Path dir;

    @Test
    void helpIsPrintedForNoArgsForAModuleAndForABadOption() throws Exception {
        try (Child child = Child.launch(dir)) {
            String out = child.waitForExit(30);
            assertTrue(out.contains("usage: java -jar uwb-host.jar") && out.contains("Args for module replay:"), out);
        }
        try (Child child = Child.launch(dir, "manager", "-h")) {
            String out = child.waitForExit(30);
            assertTrue(out.contains("Args for module manager:") && out.contains("--collector"), out);
            assertFalse(out.contains("Args for module sim:"), out);
        }
        try (Child child = Child.launch(dir, "sim", "--bogus")) {
            String out = child.waitForExit(30);
            assertTrue(out.contains("Unrecognized option: --bogus") && out.contains("Args for module sim:"), out);
        }
    }

    @Test
    void stopEndsTheProcessOfThePidFile() throws Exception {
        for (String[] pid : new String[][] {{"--pid", "run.pid"}, {}}) {
            Path pidFile = dir.resolve(pid.length == 0 ? "uwb-host.pid" : "run.pid");
            try (Child manager = Child.launch(dir, concat(pid, "manager", "-P", "18210", "-p", "18211"))) {
                manager.waitFor("[uwb-host]>>", 30);
                assertEquals(Long.toString(manager.pid()), Files.readString(pidFile));
                try (Child stop = Child.launch(dir, concat(new String[] {"stop"}, pid))) {
                    String out = stop.waitForExit(30);
                    assertTrue(out.contains("is stopped."), out);
                }
                assertTrue(manager.waitForExit(30).contains("Manager module is shutting down."));
                assertFalse(Files.exists(pidFile));
            }
        }
    }

    private static String[] concat(String[] first, String... rest) {
        String[] all = new String[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }
}
