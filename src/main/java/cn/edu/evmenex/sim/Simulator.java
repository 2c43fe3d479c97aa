/*
 * Produces simulated UWB measurement records on a background thread. initialize reads a property
 * set into a precomputed movement path, native simulator parameters and antenna geometry, and
 * fills the caller's DeviceInfo builder with the anchor id and antennas. start then launches a
 * thread that walks the path, asks the native simulator for a MeaResult at each position, wraps it
 * in a RecordFile with a synthetic timestamp and header, and hands it to the listener. stopRunning
 * and isFinished are volatile because the worker thread and the caller both read and write them.
 * shutdown joins the thread and releases the native simulator, so initialize must run again before
 * the next start.
 */
package cn.edu.evmenex.sim;

import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.data.UwbResultHeader;
import cn.edu.evmenex.sim.jni.AmbiSolverSim;
import cn.edu.evmenex.util.PropertyManager;

import java.util.Arrays;

public class Simulator {
    /**
     * Set by initialize and also by MovementController.initialize, which writes this outer field;
     * cleared by shutdown.
     */
    private boolean isInitialized = false;
    private MovementController movementController = new MovementController();
    private AmbiSolverSim.SimParams simParams;
    private AmbiSolverSim simulator = new AmbiSolverSim();
    private SimulationDataListener dataListener;
    private int sleepIntervalMs;
    private Thread simulateThread;
    /**
     * True means idle; it starts true so the first initialize is accepted.
     */
    private volatile boolean stopRunning = true;
    /**
     * True once every point has been emitted, or at once when totalPoints is 0.
     */
    private volatile boolean isFinished;

    private long deviceId;
    private long tagId;
    private boolean isHemisphere;

    public boolean initialize(PropertyManager props, SimulationDataListener dataListener,
                              DeviceInfo.Builder deviceInfo, long tagId) throws PropertyManager.PropertyMissingException {
        // Reconfiguring is refused while a run is active, because the worker thread reads
        // simParams, dataListener and the movement points.
        if (!stopRunning) {
            return false;
        }
        // The movement reads it to mirror the path.
        isHemisphere = Boolean.parseBoolean(props.getPropertyNotNull("sim_config.is_hemisphere"));
        // Throws if a movement key is missing, so nothing below this line is set on that path.
        movementController.initialize(props);

        // Antennas are separated by ';' and each is "x,y,z"; for example "0,0,0;0.1,0,0" yields
        // two rows. A row with fewer than three parts throws ArrayIndexOutOfBoundsException, and
        // extra parts are ignored.
        String tmp = props.getPropertyNotNull("sim_config.measure.ant_array");
        String[] ants = tmp.split(";");
        float[][] antArray = new float[ants.length][3];
        AntennaInfo.Builder antennaInfo = AntennaInfo.newBuilder();
        for (int i = 0; i < ants.length; i++) {
            String[] coord = ants[i].split(",");
            for (int j = 0; j < 3; j++) {
                antArray[i][j] = Float.parseFloat(coord[j]);
            }
            antennaInfo.addAntennas(AntennaInfo.Coordinate.newBuilder()
                    .setX(antArray[i][0]).setY(antArray[i][1]).setZ(antArray[i][2]).build());
        }
        simParams = new AmbiSolverSim.SimParams();
        simParams.antArray = antArray;
        simParams.master = Integer.parseInt(props.getPropertyNotNull("sim_config.measure.master"));
        simParams.channel = Integer.parseInt(props.getPropertyNotNull("sim_config.measure.channel"));
        simParams.respCount = Integer.parseInt(props.getPropertyNotNull("sim_config.measure.respCount"));
        simParams.successProb = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.successProb"));
        simParams.relNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.relNoise"));
        simParams.phaseNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.phaseNoise"));
        simParams.timeNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.timeNoise"));
        simParams.distanceNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.distanceNoise"));
        simParams.phaseSigmaNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.phaseSigmaNoise"));
        simParams.timeSigmaNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.timeSigmaNoise"));
        simParams.disSigmaNoise = Float.parseFloat(props.getPropertyNotNull("sim_config.measure.disSigmaNoise"));
        simParams.seed = Long.parseLong(props.getPropertyNotNull("sim_config.measure.seed"));

        sleepIntervalMs = Integer.parseInt(props.getPropertyNotNull("sim_config.sleep_interval_ms"));
        deviceId = Long.parseLong(props.getPropertyNotNull("sim_config.virtual_device_id"));
        this.tagId = tagId;

        // The native result is returned, but the method still completes, so isInitialized becomes
        // true even when this is false.
        boolean ret = simulator.initialize(simParams);
        movementController.initializeMeasurePoints();
        this.dataListener = dataListener;

        deviceInfo.setAnchorId(deviceId);
        antennaInfo.setAnchorId(deviceId).setIsHemisphere(isHemisphere);
        deviceInfo.setAntennaInfo(antennaInfo);

        isInitialized = true;
        stopRunning = true;
        // With zero points there is nothing to emit, so the run counts as finished and start does
        // nothing.
        if (movementController.totalPoints != 0) {
            isFinished = false;
        } else {
            isFinished = true;
        }
        return ret;
    }

    public boolean isRunning() {
        return !stopRunning;
    }

    public boolean isSimFinished() {
        return isFinished;
    }

    /**
     * Does nothing unless initialized, idle and not finished. After shutdown or a finished run,
     * initialize must run again before this has any effect.
     */
    public void start() {
        if (isInitialized && stopRunning && !isFinished) {
            stopRunning = false;
            // A new thread is created for each run; the previous one has ended because stopRunning
            // was true.
            simulateThread = new Thread(this::simulate, "simulator");
            simulateThread.start();
        }
    }

    private void simulate() {
        long starttime = System.currentTimeMillis();
        int i;
        // stopRunning is checked once per iteration, so shutdown ends the loop after the current
        // sleep and listener call.
        for (i = 0; i < movementController.totalPoints && !stopRunning; i++) {
            float[] coord = movementController.getMeasurePoint();
            MeaResult meaResult = simulator.genSimulateData(coord);
            RecordFile.Builder recordFile = RecordFile.newBuilder();
            recordFile.setMeaResult(meaResult);

            // Points are spaced by whole milliseconds. At measureFreq 10 each step is 100 ms, so
            // point 3 is stamped starttime+300; at 3 Hz the cast truncates 333.3 to 333.
            long timestamp = starttime + (long) i * (long) (1000.0 / movementController.measureFreq);
            // Splits epoch milliseconds into seconds and nanos; for example 5123 ms gives seconds
            // 5 and nanos 123000000.
            int seconds = (int) Math.floor(timestamp / 1000.0);
            int nanos = (int) ((timestamp - seconds * 1000.0) * 1000000);
            RecordHeader header = RecordHeader.newBuilder()
                    .setRecordId(i)
                    .setDataTimestamp(Timestamp.newBuilder()
                    .setSeconds(seconds)
                    .setNanos(nanos)
                    .build())
                    .setResultHeader(UwbResultHeader.newBuilder()
                    .setAnchorId(deviceId)
                    .setTagId(tagId)
                    .setRespCount(simParams.respCount)
                    .setUwbCount(simParams.antArray.length)
                    .setChannel(simParams.channel)
                    .setMasterUwb(simParams.master)
                    .build())
                    .build();
            recordFile.setRecordHeader(header);
            // The sleep paces delivery independently of measureFreq, so the stamped timestamps do
            // not follow the wall clock. An interrupt is only printed and the loop goes on.
            try {
                Thread.sleep(sleepIntervalMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on the simulator thread; coord is the same position that was passed to the
            // native generator.
            dataListener.newSimulationData(coord, recordFile.build());
        }
        // Only a run that reached the last point is marked finished; a run stopped by shutdown
        // leaves isFinished false.
        if (i == movementController.totalPoints) {
            isFinished = true;
        }
        // Reset by the worker itself so isRunning reports false after a natural end.
        stopRunning = true;
    }

    public void shutdown() {
        // The worker must be joined before release, so the native handle is not freed during
        // genSimulateData.
        stopRunning = true;
        try {
            if (simulateThread != null) {
                simulateThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            simulateThread = null;
        }
        simulator.release();
        isInitialized = false;
    }

    /**
     * Turns the turning-point polyline into totalPoints evenly stepped positions, which are handed
     * out one per call.
     */
    private class MovementController {

        private double[][] turningPoints;
        private double speed;
        private boolean isCyclic;

        private double measureFreq;
        private int totalPoints;
        private int currentIndex;
        private double[][] measurePoints;

        /**
         * Turning points use the same "x,y,z;..." format as the antennas. In hemisphere mode a
         * negative z is mirrored to positive.
         */
        public void initialize(PropertyManager props) throws PropertyManager.PropertyMissingException {
            isCyclic = Boolean.parseBoolean(props.getPropertyNotNull("sim_config.movement.is_cyclic"));
            speed = Double.parseDouble(props.getPropertyNotNull("sim_config.movement.speed"));
            String tmp = props.getPropertyNotNull("sim_config.movement.turning_points");
            String[] points = tmp.split(";");
            turningPoints = new double[points.length][3];
            for (int i = 0; i < points.length; i++) {
                String[] coord = points[i].split(",");
                for (int j = 0; j < 3; j++) {
                    turningPoints[i][j] = Double.parseDouble(coord[j]);
                }
                if (isHemisphere) {
                    if (turningPoints[i][2] < 0) {
                        turningPoints[i][2] = -turningPoints[i][2];
                    }
                }
            }
            // Zero turning points are reported as a missing property.
            if (turningPoints.length == 0) {
                throw new PropertyManager.PropertyMissingException("Value must not be zero.",
                        "sim_config.movement.turning_points");
            }
            measureFreq = Double.parseDouble(props.getPropertyNotNull("sim_config.measure_frequency"));
            totalPoints = Integer.parseInt(props.getPropertyNotNull("sim_config.total_points"));

            // measureFreq and totalPoints must already be read because the points depend on them.
            // currentIndex is reset so the next run starts at the first point.
            initializeMeasurePoints();
            currentIndex = 0;
            isInitialized = true;
        }

        public float[] getMeasurePoint() {
            // Returns null after the last point; simulate bounds its loop by totalPoints, so it
            // stops before that.
            if (currentIndex == totalPoints) {
                return null;
            }
            float[] ret = new float[3];
            for (int i = 0; i < 3; i++) {
                ret[i] = (float) measurePoints[currentIndex][i];
            }
            currentIndex++;
            return ret;
        }

        /**
         * Moves along the polyline by a fixed step of speed / measureFreq per point; for example
         * speed 1 and frequency 10 give 0.1 per point. A single turning point repeats for every
         * point.
         */
        private void initializeMeasurePoints() {
            measurePoints = new double[totalPoints][3];
            if (turningPoints.length == 1) {
                for (int i = 0; i < totalPoints; i++) {
                    measurePoints[i] = Arrays.copyOf(turningPoints[0], 3);
                }
            } else {
                measurePoints[0] = Arrays.copyOf(turningPoints[0], 3);
                double step = speed / measureFreq;
                int leftIndex = 0;
                int rightIndex = 1;
                double segLength = getDistance(turningPoints[leftIndex], turningPoints[rightIndex]);
                double currentOffset = 0;
                for (int i = 1; i < totalPoints; i++) {
                    // Equal indices occur only after the last turning point of a non-cyclic path,
                    // so the position stays parked at the end.
                    if (leftIndex == rightIndex) {
                        measurePoints[i] = Arrays.copyOf(turningPoints[leftIndex], 3);
                    } else {
                        currentOffset = currentOffset + step;
                        // At a segment end the point snaps exactly onto the turning point and the
                        // leftover distance is dropped, so corners are never cut. For example,
                        // with segLength 0.25 and step 0.1 the offsets are 0.1 and 0.2, then 0.3 ≥
                        // 0.25 yields the corner, and the next segment restarts at 0. The 1e-5
                        // tolerance absorbs accumulated rounding.
                        if (currentOffset >= segLength - 1e-5) {
                            measurePoints[i] = Arrays.copyOf(turningPoints[rightIndex], 3);
                            leftIndex++;
                            rightIndex++;
                            // When cyclic, indices wrap so the path runs from the last point back
                            // to the first. When not cyclic, both clamp to the last index: with 3
                            // points, left 2 and right 3→2.
                            if (leftIndex >= turningPoints.length) {
                                if (isCyclic) {
                                    leftIndex = 0;
                                } else {
                                    leftIndex--;
                                }
                            }
                            if (rightIndex >= turningPoints.length) {
                                if (isCyclic) {
                                    rightIndex = 0;
                                } else {
                                    rightIndex--;
                                }
                            }
                            // Duplicate consecutive turning points give a zero-length segment,
                            // which the snap check above finishes in one step.
                            segLength = getDistance(turningPoints[leftIndex], turningPoints[rightIndex]);
                            currentOffset = 0;
                        } else {
                            // Linear interpolation between the segment's ends; ratio stays below 1
                            // because of the check above.
                            double ratio = currentOffset / segLength;
                            for (int j = 0; j < 3; j++) {
                                measurePoints[i][j] = (1 - ratio) * turningPoints[leftIndex][j] + ratio * turningPoints[rightIndex][j];
                            }
                        }
                    }
                }

            }
        }

        /**
         * Euclidean distance over the three coordinates.
         */
        private double getDistance(double[] a, double[] b) {
            double ret = 0;
            for (int i = 0; i < 3; i++) {
                ret = ret + Math.pow(a[i] - b[i], 2);
            }
            return Math.sqrt(ret);
        }
    }

    /**
     * Called from the simulator thread once for each generated record.
     */
    public interface SimulationDataListener {
        void newSimulationData(float[] coord, RecordFile recordFile);
    }
}
