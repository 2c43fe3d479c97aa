package cn.edu.evmenex.manager;

import cn.edu.evmenex.alg.GmmKalmanFilter;
import cn.edu.evmenex.data.GMMKFLocResult;
import cn.edu.evmenex.data.LocationProb;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.util.PropertyManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Gaussian sum filter of the manager. Per tag it keeps a mixture over [x y z vx vy vz], fuses the
 * candidates of each ML result into it and hands out the filtered locations, heaviest first.
 */
public class GmmKfLocSolver {
    private ExecutorService executors;
    private ProcessFinishedCallback callback;
    private HashMap<Long, GmmKalmanFilter.GmmPdf> states;
    private HashMap<Long, Timestamp> lastTimestamps;

    private double coefQ;
    private double outputThreshold;
    private double minSeparateDis;
    private double initVelocitySigma;
    private double defaultObsSigma;

    public interface ProcessFinishedCallback {
        /**
         * Called on the solver's worker; locResult is null when no location could be computed.
         */
        void processFinished(int recordFileId, GMMKFLocResult.Builder locResult);
    }

    /**
     * Drains the old worker, loads the filter settings, forgets every track and starts a fresh
     * worker.
     */
    public void initialize(PropertyManager props, ProcessFinishedCallback callback)
            throws PropertyManager.PropertyMissingException {
        shutdown();
        coefQ = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.coef_q"));
        outputThreshold = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.output_threshold"));
        minSeparateDis = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.min_separate_dis"));
        GmmKalmanFilter.minMaxWeight = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.min_max_weight"));
        initVelocitySigma = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.init_velocity_sigma"));
        defaultObsSigma = Double.parseDouble(props.getPropertyNotNull("gmmkf_solver.default_obs_sigma"));
        this.callback = callback;
        executors = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("GmmKfLocSolver-Pool-%d").build());
        states = new HashMap<>();
        lastTimestamps = new HashMap<>();
    }

    public void submitTask(RecordFile.Builder recordFile, boolean resetVz) {
        int recordFileId = recordFile.getRecordHeader().getRecordId();
        executors.execute(() -> callback.processFinished(recordFileId, solve(recordFile, resetVz)));
    }

    private GMMKFLocResult.Builder solve(RecordFile.Builder recordFile, boolean resetVz) {
        long tagId = recordFile.getRecordHeader().getResultHeader().getTagId();
        Timestamp timestamp = recordFile.getRecordHeader().getDataTimestamp();
        GmmKalmanFilter.GmmPdf obs = new GmmKalmanFilter.GmmPdf();
        obs.components = new ArrayList<>();
        for (LocationProb prob : recordFile.getMlResult().getMlProbsList()) {
            GmmKalmanFilter.GmmComponent component = new GmmKalmanFilter.GmmComponent();
            component.X = MatrixUtils.createRealVector(new double[]{prob.getX(), prob.getY(), prob.getZ()});
            component.P = MatrixUtils.createRealIdentityMatrix(3).scalarMultiply(defaultObsSigma * defaultObsSigma);
            if (prob.getLocSigmaMatCount() == 9) {
                for (int i = 0; i < 9; i++) {
                    component.P.setEntry(i / 3, i % 3, prob.getLocSigmaMat(i));
                }
            }
            component.w = prob.getW();
            obs.components.add(component);
        }

        GmmKalmanFilter.GmmPdf state = states.get(tagId);
        boolean isUpdated = false;
        if (state != null) {
            Timestamp last = lastTimestamps.get(tagId);
            double dt = timestamp.getSeconds() - last.getSeconds() + (timestamp.getNanos() - last.getNanos()) / 1e9;
            RealMatrix I = MatrixUtils.createRealIdentityMatrix(3);
            GmmKalmanFilter.KFModel model = new GmmKalmanFilter.KFModel();
            // Constant velocity, driven by white acceleration noise of variance coefQ.
            model.A = blockMatrix(I, I.scalarMultiply(dt), I.scalarMultiply(0), I);
            model.Q = blockMatrix(I.scalarMultiply(Math.pow(dt, 4) / 4), I.scalarMultiply(Math.pow(dt, 3) / 2),
                    I.scalarMultiply(Math.pow(dt, 3) / 2), I.scalarMultiply(dt * dt));
            model.coefQ = coefQ;
            model.H = MatrixUtils.createRealMatrix(3, 6);
            model.H.setSubMatrix(I.getData(), 0, 0);
            model.obs = obs;
            GmmKalmanFilter.predict(state, model);
            isUpdated = GmmKalmanFilter.update(state, model, outputThreshold, minSeparateDis);
        }
        // A new tag, or one whose observation fits none of its components, starts over from the
        // observations at rest.
        if (!isUpdated) {
            state = new GmmKalmanFilter.GmmPdf();
            state.components = new ArrayList<>();
            double weightSum = 0;
            for (GmmKalmanFilter.GmmComponent o : obs.components) {
                weightSum += o.w;
            }
            for (GmmKalmanFilter.GmmComponent o : obs.components) {
                GmmKalmanFilter.GmmComponent component = new GmmKalmanFilter.GmmComponent();
                component.X = o.X.append(MatrixUtils.createRealVector(new double[3]));
                component.P = blockMatrix(o.P, MatrixUtils.createRealMatrix(3, 3), MatrixUtils.createRealMatrix(3, 3),
                        MatrixUtils.createRealIdentityMatrix(3).scalarMultiply(initVelocitySigma * initVelocitySigma));
                component.w = o.w / weightSum;
                state.components.add(component);
            }
            state.components.sort(Collections.reverseOrder());
        }
        states.put(tagId, state);
        lastTimestamps.put(tagId, timestamp);

        GMMKFLocResult.Builder result = GMMKFLocResult.newBuilder();
        for (GmmKalmanFilter.GmmComponent component : state.components) {
            if (resetVz) {
                component.X.setEntry(5, 0);
            }
            LocationProb.Builder prob = LocationProb.newBuilder()
                    .setX(component.X.getEntry(0))
                    .setY(component.X.getEntry(1))
                    .setZ(component.X.getEntry(2))
                    .setW(component.w);
            for (int i = 0; i < 9; i++) {
                prob.addLocSigmaMat(component.P.getEntry(i / 3, i % 3));
            }
            result.addLocProbs(prob);
        }
        return result;
    }

    /**
     * Joins four 3x3 blocks into the 6x6 matrix [[a b] [c d]].
     */
    private static RealMatrix blockMatrix(RealMatrix a, RealMatrix b, RealMatrix c, RealMatrix d) {
        RealMatrix m = MatrixUtils.createRealMatrix(6, 6);
        m.setSubMatrix(a.getData(), 0, 0);
        m.setSubMatrix(b.getData(), 0, 3);
        m.setSubMatrix(c.getData(), 3, 0);
        m.setSubMatrix(d.getData(), 3, 3);
        return m;
    }

    /**
     * Lets the queued tasks finish, then stops the worker.
     */
    public void shutdown() {
        if (executors == null) {
            return;
        }
        executors.shutdown();
        try {
            while (!executors.awaitTermination(10, TimeUnit.MILLISECONDS)) {
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executors = null;
    }
}
