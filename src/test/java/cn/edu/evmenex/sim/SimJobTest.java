package cn.edu.evmenex.sim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.Child;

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
        try (Child hub = Child.hub(dir, 18220);
             Child child = Child.launch(dir, "sim", "-p", "18220", "-C", Child.path("config/sim.properties"))) {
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
