package cn.edu.evmenex.sim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.Child;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Simulated measurements through manager and mlserver, and JniTest's solving of them.
 */
class SimJobTest {
    @TempDir
    Path dir;

    @Test
    void simPrintsLocationsNearTheTruePositions() throws Exception {
        // The path runs below the anchor, and hemisphere mode mirrors it. The sim starts with a
        // config whose point count is no number, and goes on once the file is mended.
        Path config = dir.resolve("sim.properties");
        String shipped = Files.readString(Path.of(Child.path("config/sim.properties")))
                .replace("1.0,2.0,0.5;3.0,2.0,0.5;3.0,4.0,1.0", "1.0,2.0,-0.5;3.0,2.0,-0.5;3.0,4.0,-1.0");
        Files.writeString(config, shipped.replace("total_points=40", "total_points=forty"));
        try (Child hub = Child.hub(dir, 18220);
             Child child = Child.launch(dir, "sim", "-p", "18220", "-C", config.toString(), "-a", "500")) {
            Path log = dir.resolve("logs/sim.log");
            long end = System.currentTimeMillis() + 30000;
            while (!Files.exists(log) || !Files.readString(log).contains("Loading new configuration")) {
                assertTrue(System.currentTimeMillis() < end, child.output());
                Thread.sleep(100);
            }
            Files.writeString(config, shipped);
            String out = child.waitForExit(90);
            Map<Integer, double[]> truth = new HashMap<>();
            Map<Integer, double[]> best = new HashMap<>();
            for (String line : out.split("\n")) {
                String[] v = line.split(", ");
                if (v.length != 5 || !v[0].matches("\\d+")) {
                    continue;
                }
                double[] p = {Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]), Double.parseDouble(v[4])};
                if (v[0].equals("40") && v[4].equals("1")) {
                    truth.put(truth.size(), p);
                } else if (!best.containsKey(Integer.parseInt(v[0])) || best.get(Integer.parseInt(v[0]))[3] < p[3]) {
                    best.put(Integer.parseInt(v[0]), p);
                }
            }
            int near = 0;
            for (int i = 5; i < 40; i++) {
                double[] b = best.get(i);
                if (b != null && Math.hypot(Math.hypot(b[0] - truth.get(i)[0], b[1] - truth.get(i)[1]), b[2] - truth.get(i)[2]) < 0.5) {
                    near++;
                }
            }
            assertTrue(truth.size() == 40 && near >= 30, out);
        }
    }

    @Test
    void jniTestPrintsTheSolvedResults() throws Exception {
        try (Child child = Child.java(dir, "cn.edu.evmenex.test.JniTest")) {
            String out = child.waitForExit(60);
            assertTrue(out.contains("Callback: ") && out.contains("\"mlProbs\"") && out.contains("\"locSigmaMat\""), out);
        }
    }
}
