/*
 * Drives the native AmbiSolver with simulated measurements and prints its results as JSON. main
 * sets the solver parameters, calls getSolver and initialize with a SolverCallback, then starts
 * NTHREADS GenerateThreads. Each thread builds REPEAT_TIME measurements with AmbiSolverSim, waits
 * on a shared counter until every thread has finished simulating, then submits its tasks. The
 * callback stores each finished result in a shared map by task id and times the run from id 0 to
 * id 9. After joining the threads and releasing the solver, main prints every stored result.
 */
package cn.edu.evmenex.test;

import cn.edu.evmenex.data.MLResult;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.mlserver.jni.AmbiSolver;
import cn.edu.evmenex.sim.jni.AmbiSolverSim;

import com.google.protobuf.util.JsonFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class JniTest {
    private static final int NTHREADS = 1;
    /**
     * Task ids are i * NTHREADS + threadId, so with one thread and ten repeats they run from 0 to
     * 9.
     */
    private static final int REPEAT_TIME = 10;

    /**
     * Counts threads that have finished simulating; it serves as a barrier so that no submission
     * starts before every thread has its data.
     */
    private static AtomicInteger fenceCount = new AtomicInteger(0);
    /**
     * Written from the callback and read by main at the end; a repeated id replaces the earlier
     * result.
     */
    private static ConcurrentHashMap<Integer, MLResult> results = new ConcurrentHashMap<>();
    private static long startTime;
    private static long stopTime;

    public static void main(String[] args) {
        AmbiSolver.SolverParams solverParams = new AmbiSolver.SolverParams();
        solverParams.submitWorker = 2;
        solverParams.solverWorker = 6;
        solverParams.callbackWorker = 1;

        solverParams.maxOutputCount = 10;
        solverParams.minReliability = 0.1f;
        solverParams.globalSearchSpacing = 0.3f;
        solverParams.memoryPoolSize = 100;
        solverParams.maxAntennas = 10;
        solverParams.maxResponses = 5;
        solverParams.maxLocalSearchSize = 32;
        solverParams.localMaximumGapRatio = 0.34f;
        solverParams.lsDistanceRatio = 3.0f;
        solverParams.lsTargetAccuracy = 1.0f;
        solverParams.lsOversampling = 5;
        solverParams.resultOutputGap = 10.0f;

        AmbiSolver solver = new AmbiSolver();
        solver.getSolver();

        // The callback given here is called once per finished task with that task's id.
        solver.initialize(solverParams, 0, new SolverCallback());
        GenerateThread[] threads = new GenerateThread[NTHREADS];
        for (int i = 0; i < NTHREADS; i++) {
            threads[i] = new GenerateThread(solver, i);
            threads[i].start();
        }

        for(int i = 0; i < NTHREADS; i++) {
            try {
                threads[i].join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The threads are joined first so that every task has been submitted before the solver is
        // released.
        solver.release();

        try {
            for (Map.Entry<Integer, MLResult> result : results.entrySet()) {
                System.out.print(result.getKey() + " ");
                String jsonString = JsonFormat.printer().print(result.getValue());
                System.out.println(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides the fixed constant by a per-channel divisor: channel 1 by 7, channels 2 and 4 by 8,
     * channel 3 by 9, channels 5 and 7 by 13; any other channel gives 0. For channel 5 the result
     * is 0.60054576 / 13 ≈ 0.0462.
     */
    private static float getLambdaOfChannel(int channel) {
        final float channelToLambda = 0.60054576f;

        switch (channel) {
            case 1:
                return channelToLambda / 7;
            case 2:
            case 4:
                return channelToLambda / 8;
            case 3:
                return channelToLambda / 9;
            case 5:
            case 7:
                return channelToLambda / 13;
            default:
                return 0.0f;
        }
    }

    public static class SolverCallback implements AmbiSolver.ProcessFinishedCallback {
        @Override
        public void processFinished(int recordFileId, MLResult result) {
            System.out.println("Callback: " + recordFileId);
            if (recordFileId == 0) {
                startTime = System.currentTimeMillis();
            } else if (recordFileId == 9) {
                stopTime = System.currentTimeMillis();
                System.out.println((stopTime - startTime) / 1000.0 + "s");
            } else if (recordFileId % 1000 == 0) {
                System.out.println(recordFileId);
            }
            results.put(recordFileId, result);
        }
    }

    /**
     * Simulates measurements for one thread, then submits them to the shared solver under ids that
     * differ between threads.
     */
    public static class GenerateThread extends Thread {
        private AmbiSolver solver;
        private int threadId;

        GenerateThread(AmbiSolver solver, int threadId) {
            this.solver = solver;
            this.threadId = threadId;
        }

        @Override
        public void run() {
            // Simulate data
            AmbiSolverSim sim = new AmbiSolverSim();

            AmbiSolverSim.SimParams simParams = new AmbiSolverSim.SimParams();
            // Eight antenna positions as {x, y, z}; the same array is passed to submitTask, so the
            // solver works with the geometry the data was simulated with.
            simParams.antArray = new float[][] {
                    {0.1f, -0.1f, 0.0f},
                    {0.0f, -0.085f, 0.06f},
                    {-0.1f, -0.1f, 0.0f},
                    {-0.085f, 0.0f, 0.06f},
                    {-0.1f, 0.1f, 0.0f},
                    {0.0f, 0.085f, 0.06f},
                    {0.1f, 0.1f, 0.0f},
                    {0.085f, 0.0f, 0.06f},
            };
            simParams.channel = 5;
            simParams.respCount = 3;
            simParams.successProb = 0.9f;
            simParams.relNoise = 0.3f;
            // 5 degrees in radians, about 0.0873.
            simParams.phaseNoise = (float) (5 * Math.PI / 180);
            simParams.timeNoise = 8f;
            simParams.distanceNoise = 0.1f;
            simParams.phaseSigmaNoise = (float) (3 * Math.PI / 180);
            simParams.timeSigmaNoise = 6.0f;
            simParams.disSigmaNoise = 0.05f;
            // A distinct seed per thread gives each thread different but repeatable data.
            simParams.seed = 2020 + threadId;
            sim.initialize(simParams);

            MeaResult[] meaResults = new MeaResult[REPEAT_TIME];
            for (int i = 0; i < REPEAT_TIME; i++) {
                meaResults[i] = sim.genSimulateData(new float[] {60.0f, 60.0f, 60.0f});
            }

            sim.release();
            fenceCount.addAndGet(1);
            // Spins in 10 ms sleeps until all NTHREADS threads have incremented the counter.
            while(fenceCount.get() != NTHREADS) {
                try {
                    sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Process data
            for (int i = 0; i < REPEAT_TIME; i++) {
                // For example, thread 0 at i = 3 submits id 3; with two threads, thread 1 at i = 3
                // would submit id 7.
                solver.submitTask(i * NTHREADS + threadId, meaResults[i], simParams.antArray, getLambdaOfChannel(simParams.channel), true);
            }
        }
    }

}
