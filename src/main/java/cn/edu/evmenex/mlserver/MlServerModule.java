/*
 * Runs a server module that takes measurement results and antenna geometry from a manager module,
 * passes each measurement to an AmbiSolver, and sends the solver's result back on the channel the
 * measurement arrived on. start() launches a background loop that loads configuration and brings
 * up the socket server and solver while the config is valid. When autoreload is on, the loop also
 * closes the server and reloads properties each time the config file's modification time advances.
 * ManagerAppHandler stores per-anchor antenna data and records a Task under each record id, and
 * SolverCallback finds that Task by the same id to build the reply. exit() stops the loop, waits
 * for it, then shuts down the solver and server.
 */
package cn.edu.evmenex.mlserver;

import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.Duration;
import cn.edu.evmenex.data.MLResult;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.mlserver.jni.AmbiSolver;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.net.server.SocketServer;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;

public class MlServerModule {
    public final static String MODULE_NAME = "mlserver";
    /**
     * The D option takes two values split on '=', so -Dkey=value reaches setPropertyManager as one
     * entry of getOptionProperties("D"). Such entries are copied into the property manager on the
     * first call only.
     */
    public final static Options COMMAND_LINE_OPTIONS = new Options()
            .addOption("h", "help",false,"Print usage information of module " + MODULE_NAME + ".")
            .addOption("l", "log",true,"Path to log file of "+ MODULE_NAME +" module.")
            .addOption("c", "config",true,"Path to config file.")
            .addOption("a", "autoreload", true, "Auto reload config file period (ms).")
            .addOption("P", "listen_port",true,"ML server listening port.")
            .addOption(null, "omit_tdoa", false, "Omit tdoa measurements.")
            .addOption(null, "local", false, "Launch in local mode.")
            .addOption(Option.builder().argName("property=value").numberOfArgs(2).valueSeparator('=')
                    .desc("Set " + MODULE_NAME + " module properties.").longOpt("D").build());

    /**
     * Indexed by the channel number in a measurement's record header and passed to submitTask as
     * the per-channel float. The length of 8 sets the accepted channel range 0..7 that channelRead
     * checks. Entries 0 and 6 are 0.0f.
     */
    private final static float[] CHANNEL_TO_LAMBDA = new float[]{
            0.0f, 0.08579226f, 0.07506822f, 0.06672731f, 0.07506822f, 0.04619583f, 0.0f, 0.04619583f
    };

    private Logger logger;
    /**
     * Volatile so that exit(), called from another thread, and the module thread each see the
     * other's writes to these flags without extra locking.
     */
    private volatile boolean isRunning = false;
    private volatile boolean stopRunning = false;
    private Thread moduleThread;
    /**
     * Gates the loop from starting the server and solver. It is set false by a failed
     * loadConfiguration and true again only by a later successful one.
     */
    private boolean isConfigValid = true;

    private CommandLine commandLine;
    private PropertyManager propertyManager;
    private File configFile;
    /**
     * Modification time of the config file as last loaded; the run loop reloads only when the
     * file's time is newer than this.
     */
    private long lastModified;
    /**
     * Autoreload period in ms from option a. Zero disables reloading and makes the loop sleep a
     * fixed 2000 ms instead.
     */
    private int checkDuration;
    private SocketServer mlserver;
    private ManagerAppHandler managerAppHandler;

    private boolean isLocalMode = false;
    private boolean omitTdoa = false;
    private AmbiSolver.SolverParams solverParams;
    private AmbiSolver ambiSolver;
    private SolverCallback solverCallback;
    /**
     * Maps record id to the pending Task. It is written by the network handler and read and
     * removed by the solver callback, which may run on another thread, hence the concurrent map.
     */
    private ConcurrentHashMap<Integer, Task> tasklist = new ConcurrentHashMap<>();
    /**
     * Keyed by anchor id. A later MSG_MODULE_INFO for the same anchor replaces both its
     * coordinates and its hemisphere flag.
     */
    private HashMap<Long, float[][]> antennaInfos = new HashMap<>();
    private HashMap<Long, Boolean> isHemispheres = new HashMap<>();

    /**
     * Properties are read here, before any logger exists, so a bad default or config file at this
     * point prints to stdout and exits. Nothing is bound or started until start().
     */
    public MlServerModule(CommandLine commandLine) {
        this.commandLine = commandLine;

        setPropertyManager();

        mlserver = new SocketServer();
        managerAppHandler = new ManagerAppHandler();
        solverParams = new AmbiSolver.SolverParams();
        ambiSolver = new AmbiSolver();
        solverCallback = new SolverCallback();
    }

    public void start() throws Exception {
        stopRunning = false;
        moduleThread = new Thread(this::run, MODULE_NAME);
        moduleThread.start();
    }

    /**
     * Body of the module thread. The logger is created inside loadConfiguration, so no logging can
     * happen before that call.
     */
    private void run() {
        isRunning = true;
        loadConfiguration();
        logger.info("Start {} module.", MODULE_NAME);
        Thread.currentThread().setName(MODULE_NAME);

        while(!stopRunning) {
            // Reload happens only when autoreload is on and the file exists and is newer. The
            // server is closed first so the next step rebinds it with any new port or heartbeat
            // setting.
            if (checkDuration != 0 && configFile != null && configFile.exists() && configFile.lastModified() > lastModified) {
                mlserver.close();

                setPropertyManager();
                loadConfiguration();
            }

            if (isConfigValid) {
                // bind appears to block until the server closes, judging by the log line after it,
                // so it gets its own thread. After a reload closes the server, this branch starts
                // a fresh one.
                if (!mlserver.isOpened()) {
                    new Thread(() -> {
                        logger.debug("Mlserver is starting");
                        mlserver.bind(isLocalMode);
                        logger.debug("Mlserver is closed.");
                    },"server").start();
                }

                // Initialisation is retried on every pass while it fails, and uses whatever
                // solverParams the last successful load filled in.
                if (!ambiSolver.isInitialized()) {
                    boolean ret = ambiSolver.initialize(solverParams, solverCallback);
                    if (!ret) logger.error("Failed to initialize AmbiSolver.");
                    else logger.info("AmbiSolver is running.");
                }
            }

            // stopRunning is checked only between sleeps, so exit() can wait up to one full period
            // (2000 ms or checkDuration) for the loop to end.
            try {
                if (checkDuration == 0)
                    Thread.sleep(2000);
                else
                    Thread.sleep(checkDuration);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        isRunning = false;
    }

    /**
     * Order matters: the loop is joined first so it cannot restart the server or reinitialise the
     * solver after they are shut down below.
     */
    public void exit() {
        logger.info("Mlserver module is shutting down.");
        stopRunning = true;
        if (moduleThread != null) {
            try {
                moduleThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                moduleThread = null;
            }
        }

        if (ambiSolver.isInitialized()) ambiSolver.shutdown();
        if (mlserver.isOpened()) mlserver.close();
    }

    /**
     * The first call builds the manager from defaults and command-line options; every call then
     * loads the config file over it if one was given. Later calls, from the reload path, skip the
     * command-line block, which is why those settings are kept in fields.
     */
    public void setPropertyManager() {
        if (propertyManager == null) {
            try {
                propertyManager = new PropertyManager();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to load default config.");
                System.exit(0);
            }

            // Command-line values for the log path and port are written under the same keys the
            // config loader reads, so loadConfiguration uses them without knowing their source.
            if (commandLine.hasOption("l")) {
                propertyManager.setProperty("log_config.mlserver_module_log", getOptionValue("l"));
            }

            if (commandLine.hasOption("c")) {
                configFile = new File(getOptionValue("c"));
                if (configFile.exists()) lastModified = configFile.lastModified();
            }

            if (commandLine.hasOption("a")) {
                checkDuration = Integer.parseInt(getOptionValue("a"));
            }

            if (commandLine.hasOption("P")) {
                propertyManager.setProperty("net_config.mlserver_module_port", getOptionValue("P"));
            }

            if (commandLine.hasOption("omit_tdoa")) {
                omitTdoa = true;
            }

            if (commandLine.hasOption("local")) {
                isLocalMode = true;
            }

            Properties cmdProperties = commandLine.getOptionProperties("D");
            for (String property : cmdProperties.stringPropertyNames()) {
                propertyManager.setProperty(property, cmdProperties.getProperty(property));
            }
        }

        // A missing file is only warned about and loading continues with current properties. A
        // load error exits the process only when no logger exists yet, i.e. at construction.
        if (configFile != null) {
            try {
                if (configFile.exists() && configFile.isFile()) {
                    propertyManager.loadProperties(configFile.getAbsolutePath());
                    lastModified = configFile.lastModified();
                } else if (logger != null)
                    logger.warn("Config file doesn't exist: {}.", configFile.getAbsolutePath());
                else
                    System.out.println("Config file doesn't exist: " + configFile.getAbsolutePath() + ".");
            } catch (Exception e) {
                if (logger != null) {
                    logger.error(e.getMessage(), e);
                    logger.error("Failed to load config file: {}.", configFile.getAbsolutePath());
                } else {
                    e.printStackTrace();
                    System.out.println("Failed to load config file: " + configFile.getAbsolutePath() + ".");
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Turns properties into logger outputs, server settings and solver parameters. Any missing key
     * or unparsable number aborts the rest of the block, so a partial reload can leave
     * solverParams with a mix of old and new values.
     */
    public void loadConfiguration() {
        try {
            FileLoggerUtils.setModuleOutputFile("mlserver", propertyManager.getPropertyNotNull("log_config.mlserver_module_log"));
            FileLoggerUtils.setModuleOutputFile("net", propertyManager.getPropertyNotNull("log_config.net_module_log"));
            FileLoggerUtils.setModuleOutputFile("alg", propertyManager.getPropertyNotNull("log_config.alg_module_log"));
            // The logger is created once; on reloads only the output files behind it are
            // re-pointed.
            if (logger == null) logger = FileLoggerUtils.getLogger(MODULE_NAME, MlServerModule.class.getName());

            // Runs on every load, so the same managerAppHandler is added again after each reload.
            mlserver.setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setListeningPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.mlserver_module_port")))
                    .setServerInfo(SocketFrame.newBuilder().setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                    .setExtraType(ByteString.copyFrom(new byte[]{2})).build())
                    .addAppHandler(AppType.APP_TYPE_MANAGER_MODULE, managerAppHandler);

            // These fields are read by ambiSolver.initialize. They take effect only when the
            // solver is not yet initialized.
            solverParams.submitWorker = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.submit_worker"));
            solverParams.solverWorker = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.solver_worker"));
            solverParams.callbackWorker = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.callback_worker"));
            solverParams.maxOutputCount = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.max_output_count"));
            solverParams.minReliability = Float.parseFloat(propertyManager.getPropertyNotNull("mlserver_config.solver_config.min_reliability"));
            solverParams.globalSearchSpacing = Float.parseFloat(propertyManager.getPropertyNotNull("mlserver_config.solver_config.global_search_spacing"));
            solverParams.memoryPoolSize = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.memory_pool_size"));
            solverParams.maxAntennas = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.max_antennas"));
            solverParams.maxResponses = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.max_responses"));
            solverParams.maxLocalSearchSize = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.max_local_search_size"));
            solverParams.localMaximumGapRatio = Float.parseFloat(propertyManager.getPropertyNotNull("mlserver_config.solver_config.local_maximum_gap_ratio"));
            solverParams.lsDistanceRatio = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.ls_distance_ratio"));
            solverParams.lsTargetAccuracy = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.ls_target_accuracy"));
            solverParams.lsOversampling = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.ls_oversampling"));
            solverParams.resultOutputGap = Integer.parseInt(propertyManager.getPropertyNotNull("mlserver_config.solver_config.result_output_gap"));

            isConfigValid = true;
        } catch (PropertyManager.PropertyMissingException | NumberFormatException e) {
            // A missing or malformed property on the first load ends the process, because there
            // is no logger yet. On a reload it only marks the config invalid.
            if (logger == null) {
                e.printStackTrace();
                System.out.println("Failed to load configuration.");
                System.exit(0);
            } else {
                logger.error(e.getMessage(), e);
                logger.error("Failed to load configuration.");
            }

            // With the config invalid, the run loop skips server and solver start-up until a later
            // reload succeeds.
            isConfigValid = false;
        }
    }

    /**
     * When an option is given more than once the last value wins, e.g. -c a.cfg -c b.cfg yields
     * b.cfg. Callers check hasOption first.
     */
    public String getOptionValue(String opt) {
        String[] values = commandLine.getOptionValues(opt);
        return values[values.length - 1];
    }

    /**
     * State kept between submitting a measurement and receiving its result: the start time for the
     * reported duration, the header to echo back, and the channel to reply on.
     */
    private class Task {
        public long startTimestamp;
        public RecordHeader header;
        public Channel channel;
    }

    /**
     * Sharable lets Netty put this single instance into the pipeline of every manager connection;
     * without it a second add would be rejected.
     */
    @ChannelHandler.Sharable
    private class ManagerAppHandler extends ChannelInboundHandlerAdapter{
        /**
         * Handles two frame types. MSG_MODULE_INFO updates antenna geometry for an anchor.
         * MSG_TYPE_RESULTS, when it carries a measurement result, is checked and submitted to the
         * solver. Other frames are ignored.
         */
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Manager app handler channelRead is called.");
            if (msg instanceof SocketFrame) {
                SocketFrame socketFrame = (SocketFrame) msg;
                if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
                    AntennaInfo antennaInfo = AntennaInfo.parseFrom(socketFrame.getPayload());
                    int N = antennaInfo.getAntennasCount();
                    // One row per antenna holding x, y, z in that order, which is the layout
                    // passed to submitTask for this anchor.
                    float[][] antennas = new float[N][3];

                    for (int i = 0; i < N; i++) {
                        antennas[i][0] = antennaInfo.getAntennas(i).getX();
                        antennas[i][1] = antennaInfo.getAntennas(i).getY();
                        antennas[i][2] = antennaInfo.getAntennas(i).getZ();
                    }

                    antennaInfos.put(antennaInfo.getAnchorId(), antennas);
                    isHemispheres.put(antennaInfo.getAnchorId(), antennaInfo.getIsHemisphere());
                    logger.info("New antenna info: {}", JsonFormat.printer().omittingInsignificantWhitespace().print(antennaInfo));
                }
                else if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                    // The result type is read from the first byte of extraType. Anything other
                    // than a measurement result is dropped with a warning.
                    if (SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0))
                            != SocketFrame.ResultType.MSG_RESULT_TYPE_MEA) {
                        logger.warn("Received wrong measurement result from manager.");
                        return;
                    }

                    SocketDataWrapper data = SocketDataWrapper.parseFrom(socketFrame.getPayload());
                    RecordHeader header = data.getRecordHeader();
                    MeaResult meaResult = MeaResult.parseFrom(data.getPayload());

                    long anchorId = header.getResultHeader().getAnchorId();
                    logger.debug("Receive measurement result from anchor: 0x{}", Long.toHexString(anchorId).toUpperCase());
                    // Measurements from an anchor whose antenna info has not arrived yet are
                    // dropped, not queued.
                    if (!antennaInfos.containsKey(anchorId)) {
                        logger.warn("Antenna info of anchor 0x{} doesn't exist.", Long.toHexString(anchorId).toUpperCase());
                        return;
                    }

                    // Keeps the CHANNEL_TO_LAMBDA lookup below in bounds: channel 8 or -1 is
                    // rejected here rather than throwing.
                    if (header.getResultHeader().getChannel() < 0
                            || header.getResultHeader().getChannel() >= CHANNEL_TO_LAMBDA.length) {
                        logger.warn("Unknown channel {} in measurement result from anchor 0x{}.",
                                header.getResultHeader().getChannel(), Long.toHexString(anchorId).toUpperCase());
                        return;
                    }

                    if (!ambiSolver.isInitialized()) {
                        logger.warn("AmbiSolver is not running.");
                        while (!ambiSolver.isInitialized()) { /* busy-wait until the solver is initialized */ }
                    }

                    Task task = new Task();
                    task.startTimestamp = System.nanoTime();
                    task.channel = ctx.channel();
                    task.header = header;
                    // The Task must be stored before submitting, because the callback looks it up
                    // by record id and drops results it cannot find. A repeated record id replaces
                    // the earlier Task, so that result goes to the newer header and channel.
                    tasklist.put(header.getRecordId(), task);

                    // The record id passed here is the key processFinished receives back, tying
                    // the result to the Task stored above.
                    ambiSolver.submitTask(
                            header.getRecordId(),
                            meaResult,
                            antennaInfos.get(anchorId),
                            CHANNEL_TO_LAMBDA[header.getResultHeader().getChannel()],
                            isHemispheres.get(anchorId),
                            omitTdoa
                    );
                }
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Manager app handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Manager app handler is removed.");
        }
    }

    /**
     * Called by the solver for each finished task. It turns the result into a reply frame with the
     * elapsed time and sends it to the connection that submitted the measurement.
     */
    private class SolverCallback implements AmbiSolver.ProcessFinishedCallback
    {
        @Override
        public void processFinished(int recordFileId, MLResult result) {
            Task task = tasklist.get(recordFileId);
            if (task != null) {
                // A null result still produces a reply, carrying an empty MLResult, so the manager
                // hears back for every task it sent.
                if (result == null) {
                    logger.warn("Failed to submit task {}.", recordFileId);
                    result = MLResult.getDefaultInstance();
                }

                long duration = System.nanoTime() - task.startTimestamp;
                // Splits elapsed nanoseconds into whole seconds and the remainder, e.g.
                // 2,500,000,000 ns gives seconds 2 and nanos 500,000,000.
                int seconds = (int) Math.floor(duration / 1e9);
                int nanos = (int) (duration - seconds * 1e9);
                SocketFrame socketFrame = SocketFrame.newBuilder()
                        .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                        .setExtraType(ByteString.copyFrom(new byte[]{2}))
                        .setPayload(SocketDataWrapper.newBuilder()
                                .setRecordHeader(task.header.toBuilder().setCalcMLResultDuration(
                                        Duration.newBuilder().setSeconds(seconds).setNanos(nanos)
                                ))
                                .setPayload(result.toByteString())
                                .build().toByteString())
                        .build();

                // If the manager's connection closed while solving, the reply is not sent, but the
                // task is still removed below.
                if (task.channel != null && task.channel.isOpen())
                    task.channel.writeAndFlush(socketFrame);

                tasklist.remove(recordFileId);
            } else {
                logger.warn("Task {} is null.", recordFileId);
            }
        }
    }
}
