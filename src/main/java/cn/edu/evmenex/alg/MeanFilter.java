/*
 * Smooths each anchor-tag link's measurement results with an exponentially time-weighted mean. The
 * static smooth call picks a filter by anchor and tag id. It flattens the distance and each UWB's
 * phase and time difference into parallel value, sigma and reliability arrays, runs the filter on
 * them in place, and builds a new result from the arrays. Each filter keeps a queue of past
 * samples per array slot plus running sums, decays them by the time since the previous call, and
 * drops samples that have aged past a threshold. updateConfig must run first; until then smooth
 * returns its input untouched.
 */
package cn.edu.evmenex.alg;

import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.RespMeaResult;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

public class MeanFilter {
    private MeanFilter() {
    }

    /**
     * Map key for one anchor-tag link; equals and hashCode use only the two ids, so hasWarned
     * never affects lookup.
     */
    private static class AnchorTagPair {
        long anchorId, tagId;
        boolean hasWarned = false;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AnchorTagPair that = (AnchorTagPair) o;
            return anchorId == that.anchorId && tagId == that.tagId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(anchorId, tagId);
        }
    }

    /**
     * Weighted mean over an exponentially decaying window: a sample's weight is reliability /
     * sigma * exp(-timeCoefficient * age), with timeCoefficient read from the enclosing class's
     * static field.
     */
    private static class WMeanFilter {
        private static class DataHolder {
            double value;
            double sigma;
            double reliability;
            /**
             * Age in seconds since the sample was added, advanced by the elapsed time on each
             * later call.
             */
            double lastTime;
        }

        private boolean isDataInit = false;
        private int dataCount = 0;
        private ArrayList<LinkedList<DataHolder>> dataList = new ArrayList<>();
        /**
         * Rows hold, per slot, the sum of weights, the sum of weight*value and the sum of
         * weight^2*sigma^2 over the queued samples at their current ages.
         */
        private double[][] tmpSum;
        private Timestamp lastTimestamp;
        private double removeThreshold = 1.0;
        private int dimension;

        /**
         * Example: timeCoefficient 2 and minCoefficient 0.01 give -ln(0.01)/2 ≈ 2.30 s.
         */
        public void setParameter(double timeCoefficient, double minCoefficient) {
            // Age at which the exponential weight drops below minCoefficient
            removeThreshold = -Math.log(minCoefficient) / timeCoefficient;
        }

        /**
         * Makes the next smooth call rebuild the queues and sums for the array length it is given.
         */
        public void reset() {
            isDataInit = false;
            dataCount = 0;
            dataList.clear();
            lastTimestamp = null;
        }

        /**
         * Overwrites value and sigma in place; every call must pass the length seen on the first
         * call, or it is logged and ignored.
         */
        public void smooth(double[] value, double[] sigma, double[] reliability, Timestamp timestamp) {
            if (!isDataInit) {
                tmpSum = new double[3][value.length];
                for (int i = 0; i < value.length; ++i) {
                    tmpSum[0][i] = 0;
                    tmpSum[1][i] = 0;
                    tmpSum[2][i] = 0;
                    dataList.add(new LinkedList<>());
                    isDataInit = true;
                }
                dimension = value.length;
            }
            if (value.length != dimension) {
                logger.error("Data length is inconsistent.");
                return;
            }
            // Skipped on the first sample, when there is nothing to age or drop.
            if (lastTimestamp != null && dataCount != 0) {
                double duration = timestamp.getSeconds() - lastTimestamp.getSeconds() + (timestamp.getNanos() - lastTimestamp.getNanos()) / 1e9;
                int removeIndex = 0;
                // Only slot 0's queue is scanned, because every call appends one entry to every
                // slot, so all queues share the same ages; scanning stops at the first young
                // entry, so only a leading run of old ones is dropped.
                while (removeIndex < dataCount && !(dataList.get(0).get(removeIndex).lastTime + duration < removeThreshold)) {
                    ++removeIndex;
                }
                while (removeIndex != 0) {
                    for (int i = 0; i < dimension; ++i) {
                        var ret = dataList.get(i).removeFirst();
                        if (ret.reliability != 0) {
                            // This runs before the sums decay, so the weight is recomputed at the
                            // entry's old age, matching what the sums hold.
                            double weight = ret.reliability / ret.sigma * Math.exp(-timeCoefficient * ret.lastTime);
                            tmpSum[0][i] -= weight;
                            tmpSum[1][i] -= weight * ret.value;
                            tmpSum[2][i] -= weight * weight * ret.sigma * ret.sigma;
                        }
                    }
                    --removeIndex;
                    --dataCount;
                }
                // Decays the remaining sums to the new ages: weights scale by exp(-timeCoefficient
                // * duration), the variance term by its square.
                var timeRatio = Math.exp(-timeCoefficient * duration);
                for (int d = 0; d < dimension; ++d) {
                    for (int i = 0; i < dataCount; ++i) {
                        dataList.get(d).get(i).lastTime += duration;
                    }
                    tmpSum[0][d] *= timeRatio;
                    tmpSum[1][d] *= timeRatio;
                    tmpSum[2][d] *= timeRatio * timeRatio;
                }
            }

            lastTimestamp = Timestamp.newBuilder(timestamp).build();

            for (int i = 0; i < value.length; ++i) {
                DataHolder dataHolder = new DataHolder();
                dataHolder.value = value[i];
                dataHolder.sigma = sigma[i];
                dataHolder.reliability = reliability[i];
                dataHolder.lastTime = 0;

                // Phase entries are unwrapped relative to the previous sample
                if (dataCount != 0 && i >= 1 && i <= (value.length - 1) / 2) {
                    // Example: a previous phase of 3.0 and a new one of -3.0 differ by -6.0 < -π,
                    // so the new one becomes -3.0 + 2π ≈ 3.28.
                    double lastPhase = dataList.get(i).getLast().value;
                    while (dataHolder.value - lastPhase > Math.PI) dataHolder.value -= 2 * Math.PI;
                    while (dataHolder.value - lastPhase < -Math.PI) dataHolder.value += 2 * Math.PI;
                }

                dataList.get(i).addLast(dataHolder);

                // Zero-reliability samples are still queued so all slots stay in step, but they
                // add nothing to the sums.
                if (dataHolder.reliability != 0) {
                    var weight = dataHolder.reliability / dataHolder.sigma;
                    tmpSum[0][i] += weight;
                    tmpSum[1][i] += weight * dataHolder.value;
                    tmpSum[2][i] += weight * weight * dataHolder.sigma * dataHolder.sigma;
                }
            }
            ++dataCount;

            for (int i = 0; i < value.length; ++i) {
                // Slots with no weight, or whose current input is unreliable, keep their input
                // value and sigma.
                if (tmpSum[0][i] == 0 || reliability[i] == 0) continue;
                value[i] = tmpSum[1][i] / tmpSum[0][i];
                if (i >= 1 && i <= (value.length - 1) / 2) {
                    value[i] = wrapToPi(value[i]);
                }
                // Example: two samples with reliability 1, sigma 0.5 and values 1 and 3 each weigh
                // 2, giving mean 8/4 = 2 and sigma sqrt(1 + 1)/4 ≈ 0.35.
                sigma[i] = Math.sqrt(tmpSum[2][i]) / tmpSum[0][i];
            }
        }

        private static double wrapToPi(double angle) {
            while (angle > Math.PI) angle -= 2 * Math.PI;
            while (angle <= -Math.PI) angle += 2 * Math.PI;
            return angle;
        }
    }

    private static boolean isInitialized = false;
    private static double timeCoefficient, minCoefficient;
    /**
     * One filter per link, created on first sight and kept until updateConfig replaces the map.
     */
    private static HashMap<AnchorTagPair, WMeanFilter> filters;
    private static Logger logger;

    /**
     * Replaces the filter map, so every link's history is discarded; throws if a property is
     * missing or not a number.
     */
    public static void updateConfig(PropertyManager props) throws PropertyManager.PropertyMissingException, NumberFormatException {
        timeCoefficient = Double.parseDouble(props.getPropertyNotNull("mea_solver.mean_filter.time_coefficient"));
        minCoefficient = Double.parseDouble(props.getPropertyNotNull("mea_solver.mean_filter.min_coefficient"));
        filters = new HashMap<>();
        logger = FileLoggerUtils.getLogger("alg", MeaResultAlg.class.getName());
        isInitialized = true;
    }

    public static MeaResult.Builder smooth(MeaResult.Builder meaResult, RecordHeader recordHeader) {
        if (!isInitialized) return meaResult;

        AnchorTagPair anchorTagPair = new AnchorTagPair();
        anchorTagPair.anchorId = recordHeader.getResultHeader().getAnchorId();
        anchorTagPair.tagId = recordHeader.getResultHeader().getTagId();

        if (!filters.containsKey(anchorTagPair)) {
            var filter = new WMeanFilter();
            filter.setParameter(timeCoefficient, minCoefficient);
            filters.put(anchorTagPair, filter);
        }

        // Swaps the fresh probe key for the stored one so that hasWarned persists between calls.
        for (var p : filters.keySet()) {
            if (anchorTagPair.equals(p)) {
                anchorTagPair = p;
                break;
            }
        }

        var filter = filters.get(anchorTagPair);

        // Only the first response result is read, so a different count is warned about once per
        // link.
        if (meaResult.getRespMeaResultsCount() != 1 && !anchorTagPair.hasWarned) {
            logger.warn("Please enable single mode first. A:0x{}, T:0x{}.",
                    Long.toHexString(anchorTagPair.anchorId).toUpperCase(),
                    Long.toHexString(anchorTagPair.tagId).toUpperCase());
            anchorTagPair.hasWarned = true;
        }
        // Layout: [distance, phase diffs (nUwb), time diffs (nUwb)]
        var nUwb = recordHeader.getResultHeader().getUwbCount();
        // Example: nUwb 3 gives length 7, with distance at 0, phases at 1 to 3 and time
        // differences at 4 to 6; the filter treats 1 to (7-1)/2 = 3 as phases.
        var value = new double[2 * nUwb + 1];
        var sigma = new double[2 * nUwb + 1];
        var reliability = new double[2 * nUwb + 1];

        value[0] = meaResult.getDistance();
        sigma[0] = meaResult.getDistanceSigma();
        for (int i = 0; i < nUwb; ++i) {
            value[i + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getPhaseDiff();
            value[i + nUwb + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getTimeDiff();
            sigma[i + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getPhaseSigma();
            sigma[i + nUwb + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getTimeSigma();
            reliability[i + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getReliability();
            reliability[i + nUwb + 1] = meaResult.getRespMeaResults(0).getSingleMeaResults(i).getReliability();
        }
        // The distance slot takes the master UWB's reliability.
        reliability[0] = reliability[meaResult.getMasterUwb() + 1];

        filter.smooth(value, sigma, reliability, recordHeader.getDataTimestamp());

        // A fresh builder, so only the master UWB, distance, its sigma and one response result
        // with the smoothed per-UWB values are set.
        var result = MeaResult.newBuilder();
        result.setMasterUwb(meaResult.getMasterUwb());
        result.setDistance(value[0]);
        result.setDistanceSigma(sigma[0]);

        var resBuilder = RespMeaResult.newBuilder();
        for (int i = 0; i < nUwb; ++i) {
            resBuilder.addSingleMeaResults(
                    RespMeaResult.SingleMeaResult.newBuilder()
                            .setReliability(reliability[i + 1])
                            .setPhaseDiff(value[i + 1])
                            .setPhaseSigma(sigma[i + 1])
                            .setTimeDiff(value[i + nUwb + 1])
                            .setTimeSigma(sigma[i + nUwb + 1])
            );
        }
        result.addRespMeaResults(resBuilder);
        return result;
    }
}
