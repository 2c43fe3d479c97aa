package cn.edu.evmenex.mlserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.Child;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mlserver's reload of its config file.
 */
class MlServerTest {
    @TempDir
    Path dir;

    @Test
    void serverRebindsOnceAMalformedConfigIsMended() throws Exception {
        Path config = dir.resolve("mlserver.properties");
        Files.writeString(config, "mlserver_config.solver_config.max_output_count=10\n");
        try (Child mlserver = Child.launch(dir, "mlserver", "-P", "18238", "-c", config.toString(), "-a", "500")) {
            waitForLog("net.log", "Server start listen at 18238.", 1, mlserver);
            Files.writeString(config, "mlserver_config.solver_config.max_output_count=ten\n");
            waitForLog("mlserver.log", "Failed to load configuration.", 1, mlserver);
            Files.writeString(config, "mlserver_config.solver_config.max_output_count=10\n");
            waitForLog("net.log", "Server start listen at 18238.", 2, mlserver);
        }
    }

    private void waitForLog(String name, String text, int count, Child child) throws Exception {
        Path log = dir.resolve("logs").resolve(name);
        long end = System.currentTimeMillis() + 30000;
        while (!Files.exists(log) || Files.readString(log).split(text, -1).length - 1 < count) {
            assertTrue(System.currentTimeMillis() < end, child.output());
            Thread.sleep(100);
        }
    }
}
