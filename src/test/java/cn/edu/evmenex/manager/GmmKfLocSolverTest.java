package cn.edu.evmenex.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.data.GMMKFLocResult;
import cn.edu.evmenex.data.LocationProb;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.util.PropertyManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The manager's Gaussian sum filter over the ML candidates of a tag.
 */
class GmmKfLocSolverTest {
    private final GmmKfLocSolver solver = new GmmKfLocSolver();
    private final BlockingQueue<GMMKFLocResult> results = new LinkedBlockingQueue<>();

    @BeforeEach
    void initialize() throws Exception {
        PropertyManager.loadDefaultProperties();
        solver.initialize(new PropertyManager(), (id, result) -> results.add(result.build()));
    }

    @Test
    void consistentlyMovingCandidateBecomesTheHeaviestAndAJumpRestarts() throws Exception {
        LocationProb best = null;
        for (int k = 0; k < 20; k++) {
            best = solve(k, false, new double[] {1 + 0.1 * k, 2, 0.5}, new double[] {-1, -2 + k % 2, 0.5}).getLocProbs(0);
        }
        assertEquals(2.9, best.getX(), 0.1);
        assertEquals(2.0, best.getY(), 0.1);
        assertTrue(best.getW() > 0.9);

        GMMKFLocResult restarted = solve(20, false, new double[] {5, 5, 0.5});
        assertEquals(1, restarted.getLocProbsCount());
        assertEquals(5, restarted.getLocProbs(0).getX(), 1e-9);
        assertEquals(1, restarted.getLocProbs(0).getW(), 1e-9);
    }

    @Test
    void resetVzStopsTheTrackFromFollowingAClimb() throws Exception {
        double[] lag = new double[2];
        for (boolean resetVz : new boolean[] {false, true}) {
            solver.initialize(new PropertyManager(), (id, result) -> results.add(result.build()));
            for (int k = 0; k < 30; k++) {
                double z = solve(k, resetVz, new double[] {1, 2, 0.1 * k}).getLocProbs(0).getZ();
                lag[resetVz ? 1 : 0] = 0.1 * k - z;
            }
        }
        assertEquals(0, lag[0], 0.05);
        assertTrue(lag[1] > 0.2, "lag " + lag[1]);
    }

    /** One ML result at time k / 10 s with the given candidates of equal weight. */
    private GMMKFLocResult solve(int k, boolean resetVz, double[]... candidates) throws Exception {
        RecordFile.Builder record = RecordFile.newBuilder();
        record.getRecordHeaderBuilder().setRecordId(k).getDataTimestampBuilder().setSeconds(k / 10).setNanos(k % 10 * 100000000);
        record.getRecordHeaderBuilder().getResultHeaderBuilder().setTagId(2);
        for (double[] c : candidates) {
            record.getMlResultBuilder().addMlProbsBuilder().setX(c[0]).setY(c[1]).setZ(c[2]).setW(1.0 / candidates.length);
        }
        solver.submitTask(record, resetVz);
        return results.poll(5, TimeUnit.SECONDS);
    }
}
