package cn.edu.evmenex.manager;

import cn.edu.evmenex.alg.MeaResultAlg;
import cn.edu.evmenex.alg.MeanFilter;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.util.PropertyManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Turns serial records into measurements off the network threads. One worker handles the records
 * in arrival order, because MeanFilter keeps a time-ordered history per anchor and tag.
 */
public class MeaResultSolver {
    private ExecutorService executors;
    private ProcessFinishedCallback callback;

    public interface ProcessFinishedCallback {
        /**
         * Called on the solver's worker; meaResult is null when the record gave no measurement.
         */
        void processFinished(int recordFileId, MeaResult.Builder meaResult);
    }

    /**
     * Drains the old worker, loads the algorithm settings and starts a fresh worker.
     */
    public void initialize(PropertyManager props, ProcessFinishedCallback callback)
            throws PropertyManager.PropertyMissingException {
        shutdown();
        MeaResultAlg.updateConfig(props);
        this.callback = callback;
        executors = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("MeaResultSolver-Pool-%d").build());
    }

    public void submitTask(RecordFile.Builder recordFile, DeviceInfo deviceInfo, boolean isSingleMeaResult,
                           boolean enableSmoother) {
        int recordFileId = recordFile.getRecordHeader().getRecordId();
        executors.execute(() -> {
            MeaResult.Builder meaResult = MeaResultAlg.calcMeaResult(recordFile, deviceInfo);
            if (meaResult != null && isSingleMeaResult) {
                meaResult = MeaResultAlg.aggMeaResult(meaResult);
            }
            if (meaResult != null && enableSmoother) {
                meaResult = MeanFilter.smooth(meaResult, recordFile.getRecordHeader());
            }
            callback.processFinished(recordFileId, meaResult);
        });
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
