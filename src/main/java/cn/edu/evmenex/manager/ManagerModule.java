/*
 * Receives UWB measurement frames from serial or simulator connections and runs each record
 * through a measurement solver, the ML server and the GmmKfLocSolver location stage. Location
 * results go to user clients that registered the record's tag, and records can also be written to
 * a data file. Each record in flight lives in recordFiles and starttimes under an integer record
 * id. These maps are shared by the Netty handlers, the solver callbacks and the writer thread;
 * every stage either passes the id on, hands it to RecordFileWriter (which removes it after
 * writing) or removes it itself. A module thread loads the configuration, starts the console,
 * keeps the servers and the ML client open, and reloads when the config file changes. In collector
 * mode a connected collector opens and closes the data file, and only records inside a requested
 * time window are written, renumbered and rebased.
 */
package cn.edu.evmenex.manager;

import cn.edu.evmenex.alg.MeanFilter;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.Duration;
import cn.edu.evmenex.data.GMMKFLocResult;
import cn.edu.evmenex.data.MLResult;
import cn.edu.evmenex.data.MeaResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.data.UwbResult;
import cn.edu.evmenex.net.client.SocketClient;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.net.server.SocketServer;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

/**
 * Built from parsed command-line options; call start to launch the module thread and exit to stop
 * it and release servers, solvers and the data file.
 */
public class ManagerModule {
    public static final String MODULE_NAME = "manager";
    /**
     * The repeatable -D option takes property=value pairs. setPropertyManager applies them after
     * the other flags, so they win over -l, -s, -p and -P for the same keys; calmode only takes
     * effect together with -d and without --collector.
     */
    public static final Options COMMAND_LINE_OPTIONS = (new Options())
            .addOption("h", "help", false, "Print usage information of module manager.")
            .addOption("l", "log", true, "Path to log file of manager module.")
            .addOption("c", "config", true, "Path to config file.")
            .addOption("a", "autoreload", true, "Auto reload config file period (ms).")
            .addOption("s", "server", true, "ML server ip.")
            .addOption("p", "port", true, "ML server port.")
            .addOption("P", "listen_port", true, "Manager server listening port.")
            .addOption("d", "data", true, "The path to data file.")
            .addOption("f", "format", true, "Data format (protobuf or json). Default: json.")
            .addOption("o", "overwrite", false, "Overwrite data file.")
            .addOption(null, "local", false, "Launch in local mode.")
            .addOption(null, "local_server", false, "Launch manager server in local mode.")
            .addOption(null, "local_client", false, "Launch mlserver client in local mode.")
            .addOption(null, "calmode", true, "Launch manager module in calibration mode. Amount of data required.")
            .addOption(null, "single", false, "Aggregate results into one measurement.")
            .addOption(null, "smooth", false, "Smooth aggregated measurement. Should be used within single mode.")
            .addOption(null, "reset_vz", false, "Reset vertical speed to 0 every time.")
            .addOption(null, "display_quality", true, "Display quality of UWB signals every ? samples.")
            .addOption(null, "disable_filter", false, "Disable Gaussian sum filter.")
            .addOption(null, "collector", true, "Enable collector mode. Save data file into folder given as arg.")
            .addOption(Option.builder()
                    .argName("property=value")
                    .numberOfArgs(2)
                    .valueSeparator('=')
                    .desc("Set manager module properties.")
                    .longOpt("D").build());

    private Logger logger;
    /**
     * Written by the module thread itself; volatile so other threads reading it see the current
     * state.
     */
    private volatile boolean isRunning = false;
    /**
     * Set by exit from another thread and polled by the run loop once per sleep; volatile so the
     * loop sees the change without locking.
     */
    private volatile boolean stopRunning = false;
    private Thread moduleThread;
    /**
     * Cleared when loadConfiguration fails. While false, the run loop stops reopening servers and
     * the client until a later reload succeeds.
     */
    private boolean isConfigValid = true;

    private CommandLine commandLine;
    private PropertyManager propertyManager;
    private File configFile;
    /**
     * Modification time of the config file as last loaded; a newer time on disk triggers a reload
     * in run.
     */
    private long lastModified;
    /**
     * Auto-reload period in ms from -a. Zero disables the reload check, and the run loop then
     * sleeps a fixed 2000 ms per pass.
     */
    private int checkDuration;

    private SocketServer managerServer;
    private SocketServer managerLocalServer;
    private ChannelInboundHandlerAdapter serialAppHandler;
    private ChannelInboundHandlerAdapter simAppHandler;
    private ChannelInboundHandlerAdapter clientAppHandler;
    private boolean isServerLocalMode = false;

    private SocketClient mlserverClient;
    private ChannelInboundHandlerAdapter mlserverClientHandler;
    private boolean isClientLocalMode = false;

    /**
     * Maps anchor id to the channel it connected on; the console looks up the selected device here
     * to send it commands.
     */
    private HashMap<Long , Channel> devices;
    private HashMap<Long ,DeviceInfo> deviceInfos; //deviceId, deviceInfo
    /**
     * Per anchor, whether its antenna info has already gone to the ML server on the current
     * connection. It is reset to false when that connection's handler is removed, so the info is
     * sent again before the next result.
     */
    private HashMap<Long ,Boolean> isDeviceInfoSentToMlserver;
    private CommandLineInterface cli = new CommandLineInterface();

    /**
     * Builders of records still moving through the pipeline, keyed by record id; an entry is
     * removed when the record is written or dropped.
     */
    private ConcurrentHashMap<Integer, RecordFile.Builder> recordFiles;
    /**
     * System.nanoTime at the start of the current solver stage for each record; the callbacks
     * subtract it to fill the duration fields in the header.
     */
    private ConcurrentHashMap<Integer, Long> starttimes;

    private MeaResultSolver meaResultSolver;
    private MeaResultSolver.ProcessFinishedCallback meaResultCallback;

    private GmmKfLocSolver gmmKfLocSolver;
    private GmmKfLocSolver.ProcessFinishedCallback gmmKfLocCallback;

    /**
     * Tag ids each user-client channel registered; GmmKfLocCallback sends a location to every
     * channel whose set holds the record's tag.
     */
    private ConcurrentHashMap<Channel, HashSet<Long>> clients; //channel, tagIds

    private int displayQuality = 0;
    /**
     * Id of the last record whose quality was printed; -1 means nothing has been printed yet, so
     * the first eligible record prints at once.
     */
    private int lastDisplayQualityId = -1;
    private final Object displayQualityMutex = new Object();
    private boolean isSingleMeaResult = false;
    private boolean enableSmoother = false;
    private boolean resetVz = false;
    private boolean disableGmmKf = false;

    /**
     * True only when --calmode and -d are both given without --collector. In that mode records
     * stop after the measurement stage, and the writer exits the process once record nCalCount is
     * reached.
     */
    private boolean isCalMode = false;
    private int nCalCount;
    private BufferedOutputStream dataOutputStream;
    /**
     * Chooses JSON lines over length-prefixed protobuf in writeFile; JSON is the default unless -f
     * protobuf is given.
     */
    private boolean isDataFormatJson = true;
    private RecordFileWriter recordWriter;

    private boolean enableCollector = false;
    private CollectorAppHandler collectorAppHandler;
    private String collectorFolder;

    /**
     * setPropertyManager must run first because it sets isServerLocalMode, which decides whether a
     * second, local SocketServer is created. The logger does not exist yet at this point, so
     * errors during that call go to standard output.
     */
    public ManagerModule(CommandLine commandLine) {
        this.commandLine = commandLine;
        setPropertyManager();

        managerServer = new SocketServer();
        if (isServerLocalMode) {
            managerLocalServer = new SocketServer();
        }
        serialAppHandler = new SerialAppHandler();
        clientAppHandler = new ClientAppHandler();
        simAppHandler = new SimAppHandler();

        mlserverClient = new SocketClient();
        mlserverClientHandler = new MlserverClientHandler();

        devices = new HashMap<>();
        deviceInfos = new HashMap<>();
        isDeviceInfoSentToMlserver = new HashMap<>();

        recordFiles = new ConcurrentHashMap<Integer, RecordFile.Builder>();
        starttimes = new ConcurrentHashMap<>();

        meaResultSolver = new MeaResultSolver();
        meaResultCallback = new MeaResultCallback();

        gmmKfLocSolver = new GmmKfLocSolver();
        gmmKfLocCallback = new GmmKfLocCallback();

        clients = new ConcurrentHashMap<>();
    }

    /**
     * Clears the stop flag before starting, so a module stopped by exit can be started again on a
     * new thread.
     */
    public void start() {
        stopRunning = false;
        moduleThread = new Thread(this::run, MODULE_NAME);
        moduleThread.start();
    }

    private void run() {
        isRunning = true;

        // loadConfiguration creates the logger on its first call, so no logging in this thread may
        // come before it.
        loadConfiguration();

        logger.info("Start {} module.", MODULE_NAME);
        Thread.currentThread().setName(MODULE_NAME);

        try {
            // A console that fails to start is only logged; the module keeps running without it.
            cli.initialize();
            Thread t = new Thread(cli::mainLoop, "CLI");
            t.start();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to start command line interface.");
        }

        while (!stopRunning) {
            // Reload path: for example, with -a 500 and the file saved again, the next pass closes
            // the servers and disconnects the client, and then setPropertyManager rereads only the
            // file, because the command line was applied on the first call. loadConfiguration then
            // rebuilds everything, and the checks below reopen it all on the same pass.
            if (checkDuration != 0 && configFile != null && configFile.exists() && configFile.lastModified() > lastModified) {
                managerServer.close();
                if (isServerLocalMode) {
                    managerLocalServer.close();
                }
                mlserverClient.disconnect();
                setPropertyManager();
                loadConfiguration();
            }

            // Each closed server, and a disconnected client, is reopened on its own thread,
            // because the loop must keep polling. Each log line after a bind or connect call
            // appears once that call returns.
            if (isConfigValid) {
                if (!managerServer.isOpened()) {
                    new Thread(() -> {
                        logger.debug("Manager server is starting.");
                        managerServer.bind(false);
                        logger.debug("Manager server is closed.");
                    }, "server").start();
                }
                if (isServerLocalMode && !managerLocalServer.isOpened()) {
                    new Thread(() -> {
                        logger.debug("Manager local server is starting.");
                        managerLocalServer.bind(true);
                        logger.debug("Manager local server is closed.");
                    }, "local_server").start();
                }
                if (!mlserverClient.isConnected()) {
                    new Thread(() -> {
                        logger.debug("Manager socket client is starting.");
                        mlserverClient.connect(isClientLocalMode);
                        logger.debug("Manager socket client is disconnected.");
                    }, "client").start();
                }
            }

            try {
                // Sleeps the auto-reload period, or 2000 ms when auto reload is off, which also
                // sets how soon a dropped connection is retried.
                if (checkDuration == 0) {
                    Thread.sleep(2000);
                } else {
                    Thread.sleep(checkDuration);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        isRunning = false;
    }

    /**
     * Joins the module thread first, so that its loop cannot reopen servers after they are closed
     * below. The solvers are shut down before the servers and the client.
     */
    public void exit() {
        logger.info("Manager module is shutting down.");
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
        meaResultSolver.shutdown();
        gmmKfLocSolver.shutdown();
        if (managerServer.isOpened()) {
            managerServer.close();
        }
        if (isServerLocalMode && managerLocalServer.isOpened()) {
            managerLocalServer.close();
        }
        if (mlserverClient.isConnected()) {
            mlserverClient.disconnect();
        }
        // The record writer is shut down before the stream is flushed and closed, so that queued
        // writes finish while the stream is still open.
        if (dataOutputStream != null) {
            try {
                if (recordWriter != null) {
                    recordWriter.shutdown();
                }
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The first call, from the constructor, builds the PropertyManager and applies every
     * command-line option once. Later calls from the reload path skip that block and only reload
     * the config file on top of the existing properties.
     */
    public void setPropertyManager() {
        if (propertyManager == null) {
            try {
                propertyManager = new PropertyManager();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to load default config.");
                // Without the default configuration the module cannot start, so the process exits
                // here.
                System.exit(0);
            }

            if (commandLine.hasOption("l")) {
                propertyManager.setProperty("log_config.manager_module_log", getOptionValue("l"));
            }
            if (commandLine.hasOption("c")) {
                // lastModified is recorded now so that the run loop does not treat the file as
                // changed on its first pass.
                configFile = new File(getOptionValue("c"));
                if (configFile.exists()) {
                    lastModified = configFile.lastModified();
                }
            }
            if (commandLine.hasOption("a")) {
                checkDuration = Integer.parseInt(getOptionValue("a"));
            }
            if (commandLine.hasOption("s")) {
                propertyManager.setProperty("net_config.mlserver_module_host", getOptionValue("s"));
            }
            if (commandLine.hasOption("p")) {
                propertyManager.setProperty("net_config.mlserver_module_port", getOptionValue("p"));
            }
            if (commandLine.hasOption("P")) {
                propertyManager.setProperty("net_config.manager_module_port", getOptionValue("P"));
            }
            if (commandLine.hasOption("local")) {
                // --local sets both local flags; --local_server and --local_client set one flag
                // each.
                isServerLocalMode = true;
                isClientLocalMode = true;
            }
            if (commandLine.hasOption("local_server")) {
                isServerLocalMode = true;
            }
            if (commandLine.hasOption("local_client")) {
                isClientLocalMode = true;
            }
            // In collector mode -d is ignored, because the collector opens its own files.
            // Otherwise the file's missing parent folders are created, and the file is opened for
            // appending unless -o asks to overwrite.
            if (!commandLine.hasOption("collector") && commandLine.hasOption("d")) {
                try {
                    File file = new File(getOptionValue("d"));
                    File fileParent = file.getParentFile();
                    if (fileParent != null && !fileParent.exists()) {
                        fileParent.mkdirs();
                    }
                    dataOutputStream = new BufferedOutputStream(new FileOutputStream(file,
                            !commandLine.hasOption("o")));
                    // The writer exists only when some data file may be used; code that writes
                    // checks dataOutputStream first and only then calls recordWriter.
                    if (recordWriter == null) {
                        recordWriter = new RecordFileWriter();
                    }
                } catch (Exception e) {
                    dataOutputStream = null;
                    e.printStackTrace();
                    System.out.println("Failed to open data file. " + getOptionValue("d"));
                }
            }
            if (commandLine.hasOption("f")) {
                String v = getOptionValue("f").toLowerCase();
                if ("protobuf".equals(v)) {
                    isDataFormatJson = false;
                } else if ("json".equals(v)) {
                    isDataFormatJson = true;
                } else {
                    // An unknown format name is reported, and the current choice, JSON by default,
                    // stays in force.
                    System.out.println("Invalid data format. " + v);
                }
            }
            if (commandLine.hasOption("disable_filter")) {
                disableGmmKf = true;
            }
            if (!commandLine.hasOption("collector")) {
                if (commandLine.hasOption("calmode")) {
                    if (commandLine.hasOption("d")) {
                        isCalMode = true;
                        nCalCount = Integer.parseInt(getOptionValue("calmode"));
                    }
                }
            }
            if (commandLine.hasOption("single")) {
                isSingleMeaResult = true;
            }
            if (commandLine.hasOption("smooth")) {
                enableSmoother = true;
            }
            if (commandLine.hasOption("reset_vz")) {
                resetVz = true;
            }
            if (commandLine.hasOption("display_quality")) {
                displayQuality = Integer.parseInt(getOptionValue("display_quality"));
            }
            // The collector folder is created if missing and replaced by its canonical path.
            // collectorModeStart compares canonical file paths against it, so both sides must be
            // in the same form.
            if (commandLine.hasOption("collector")) {
                enableCollector = true;
                collectorAppHandler = new CollectorAppHandler();
                collectorFolder = getOptionValue("collector");
                try {
                    File file = new File(collectorFolder);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    collectorFolder = file.getCanonicalPath();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // The -D properties are applied last among the command-line settings, overriding the
            // same keys set from -l, -s, -p or -P.
            Properties cmdProperties = commandLine.getOptionProperties("D");
            for (String property : cmdProperties.stringPropertyNames()) {
                propertyManager.setProperty(property, cmdProperties.getProperty(property));
            }
        }

        // Runs on every call, the first one and each reload. A missing file is only warned about,
        // and the properties already set stay in force.
        if (configFile != null) {
            try {
                if (configFile.exists() && configFile.isFile()) {
                    propertyManager.loadProperties(configFile.getAbsolutePath());
                    lastModified = configFile.lastModified();
                } else {
                    // On the first call the logger is still null, so messages go to standard
                    // output, and a failed load there ends the process. On later calls a failure
                    // is only logged.
                    if (logger != null) {
                        logger.warn("Config file doesn't exist: {}.", configFile.getAbsolutePath());
                    } else {
                        System.out.println("Config file doesn't exist: " + configFile.getAbsolutePath() + ".");
                    }
                }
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
     * Points the module, net and alg log files at their configured paths, then configures the
     * servers, the ML client, both solvers and the writer. Any missing property or bad number is
     * caught below and marks the configuration invalid instead of stopping the module, except on
     * the first call, before a logger exists.
     */
    public void loadConfiguration() {
        try {
            FileLoggerUtils.setModuleOutputFile(MODULE_NAME, propertyManager.getPropertyNotNull("log_config.manager_module_log"));
            FileLoggerUtils.setModuleOutputFile("net", propertyManager.getPropertyNotNull("log_config.net_module_log"));
            FileLoggerUtils.setModuleOutputFile("alg", propertyManager.getPropertyNotNull("log_config.alg_module_log"));
            if (logger == null) {
                logger = FileLoggerUtils.getLogger(MODULE_NAME, ManagerModule.class.getName());
            }

            logger.info("Loading new configuration...");

            // Heartbeat, port and module-info frame come from the properties; user clients are
            // always accepted on the main server.
            managerServer
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setListeningPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setServerInfo(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[]{0}))
                            .build()
                    )
                    .addAppHandler(AppType.APP_TYPE_USER_CLIENT, clientAppHandler);

            if (enableCollector) {
                managerServer.addAppHandler(AppType.APP_TYPE_COLLECTOR_MODULE, collectorAppHandler);
            }

            // In local mode the serial and simulator handlers are registered on the local server
            // instead of the main one. The local server also takes user clients and uses the same
            // port property.
            if (!isServerLocalMode) {
                managerServer
                        .addAppHandler(AppType.APP_TYPE_SERIAL_MODULE, serialAppHandler)
                        .addAppHandler(AppType.APP_TYPE_SIM_MODULE, simAppHandler);
            } else {
                managerLocalServer
                        .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                        .setListeningPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                        .setServerInfo(SocketFrame.newBuilder()
                                .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                                .setExtraType(ByteString.copyFrom(new byte[]{0}))
                                .build()
                        )
                        .addAppHandler(AppType.APP_TYPE_SERIAL_MODULE, serialAppHandler)
                        .addAppHandler(AppType.APP_TYPE_SIM_MODULE, simAppHandler)
                        .addAppHandler(AppType.APP_TYPE_USER_CLIENT, clientAppHandler);
            }

            mlserverClient
                    .setHandlerAdapter(mlserverClientHandler)
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.mlserver_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.mlserver_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MLSERVER_MODULE)
                    .setClientInfo(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[]{0}))
                            .build()
                    );

            // The measurement solver gets the callback that carries its results into the rest of
            // the pipeline.
            meaResultSolver.initialize(propertyManager, meaResultCallback);
            if (enableSmoother) {
                MeanFilter.updateConfig(propertyManager);
            }

            gmmKfLocSolver.initialize(propertyManager, gmmKfLocCallback);

            // Replaces the writer's executor, draining the previous one first.
            if (recordWriter != null) {
                recordWriter.initialize();
            }

            // Device tables start empty after every load, so each device must send its module info
            // again before its results are processed.
            devices.clear();
            deviceInfos.clear();
            isDeviceInfoSentToMlserver.clear();

            isConfigValid = true;
        } catch (PropertyManager.PropertyMissingException | NumberFormatException e) {
            if (logger == null) {
                e.printStackTrace();
                System.out.println("Failed to load configuration.");
                System.exit(0);
            } else {
                logger.error(e.getMessage(), e);
                logger.error("Failed to load configuration.");
            }
            isConfigValid = false;
        }
    }

    /**
     * Returns the last value when an option is repeated; for example "-d a.txt -d b.txt" yields
     * "b.txt". Callers check hasOption first, because the values array is null for an absent
     * option.
     */
    public String getOptionValue(String opt) {
        String[] values = commandLine.getOptionValues(opt);
        return values[values.length - 1];
    }

    /**
     * Sharable, so one instance serves every serial channel, and the warn-once flag below is
     * shared by all of them.
     */
    @ChannelHandler.Sharable
    private class SerialAppHandler extends ChannelInboundHandlerAdapter {
        /**
         * Limits the missing-device-info warning to once until the next module-info frame arrives
         * on any serial channel.
         */
        private boolean isDeviceInfoWarned = false;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Serial app handler channelRead is called.");

            if (!(msg instanceof SocketFrame)) {
                return;
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            // A module-info frame registers the anchor with the console and the device tables. It
            // also stores the anchor id on the channel, where the warning path and handlerRemoved
            // look it up.
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
                isDeviceInfoWarned = false;
                DeviceInfo deviceInfo = DeviceInfo.parseFrom(socketFrame.getPayload());
                cli.addDevice(deviceInfo.getAnchorId());
                devices.put(deviceInfo.getAnchorId(), ctx.channel());
                deviceInfos.put(deviceInfo.getAnchorId(), deviceInfo);
                isDeviceInfoSentToMlserver.put(deviceInfo.getAnchorId(), false);
                ctx.channel().attr(AttributeKey.valueOf("deviceId")).set(deviceInfo.getAnchorId());
                logger.info("Serial is connected. Id: 0x{}", Long.toHexString(deviceInfo.getAnchorId()).toUpperCase());
            } else if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD) {
                // Command frames whose first extra-type byte is 1 go to the console, which prints
                // them only if it is waiting on this channel.
                if (socketFrame.getExtraType().byteAt(0) == 1) {
                    cli.newCommandResponse(ctx.channel(), socketFrame.getPayload().toStringUtf8());
                }
            } else if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                // Only UWB results are accepted here; other result types are logged against the
                // anchor id stored on the channel and dropped.
                SocketFrame.ResultType resultType = SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0));
                if (resultType != SocketFrame.ResultType.MSG_RESULT_TYPE_UWB) {
                    logger.warn("Received wrong uwb result from 0x{}.",
                            Long.toHexString((Long) ctx.channel().attr(AttributeKey.valueOf("deviceId")).get()).toUpperCase());
                    return;
                }

                SocketDataWrapper data = SocketDataWrapper.parseFrom(socketFrame.getPayload());
                UwbResult uwbResult = UwbResult.parseFrom(data.getPayload());
                // Each result gets a fresh process-wide id that replaces the one in the incoming
                // header. That id keys recordFiles and starttimes for the rest of the pipeline.
                int recordFileId = RecordFileIdGenerator.generateRecordFileId();
                RecordFile.Builder recordFile = RecordFile.newBuilder()
                        .setRecordHeader(data.getRecordHeader().toBuilder().setRecordId(recordFileId))
                        .setUwbResult(uwbResult);

                logger.debug("Uwb result is received");

                long deviceId = data.getRecordHeader().getResultHeader().getAnchorId();
                // The measurement solver needs the anchor's info with at least one TimeDiffCali
                // entry. Without it the raw UWB record is written directly when a data file is
                // open, or else it is never added to the maps.
                if (!deviceInfos.containsKey(deviceId) || deviceInfos.get(deviceId).getTimeDiffCaliCount() == 0) {
                    if (!isDeviceInfoWarned) {
                        logger.warn("Device info of 0x{} doesn't exist.",
                                Long.toHexString(deviceId).toUpperCase());
                        isDeviceInfoWarned = true;
                    }
                    if (dataOutputStream != null) {
                        recordFiles.put(recordFileId, recordFile);
                        starttimes.put(recordFileId, System.nanoTime());
                        recordWriter.writeToFile(recordFileId);
                    }
                    return;
                }
                // The record is stored and its timer started before submission, so that the
                // callback can find both when the solver finishes.
                recordFiles.put(recordFileId, recordFile);
                starttimes.put(recordFileId, System.nanoTime());

                meaResultSolver.submitTask(recordFile, deviceInfos.get(deviceId), isSingleMeaResult, enableSmoother);
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Serial app handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Serial app handler is removed.");
            // The attribute is set only after a module-info frame, so channels that never sent one
            // leave the device tables unchanged.
            if (ctx.channel().hasAttr(AttributeKey.valueOf("deviceId"))) {
                Long deviceId = (Long) ctx.channel().attr(AttributeKey.valueOf("deviceId")).get();
                cli.removeDevice(deviceId);
                devices.remove(deviceId);
                deviceInfos.remove(deviceId);
                isDeviceInfoSentToMlserver.remove(deviceId);
            }
        }
    }

    /**
     * Handles simulator connections, whose result frames carry a whole RecordFile with the
     * measurement result already filled in. Such a record skips the measurement solver and goes
     * straight to the ML server, keeping the record id the simulator put in its header.
     */
    @ChannelHandler.Sharable
    private class SimAppHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Sim app handler channelRead is called.");
            if (!(msg instanceof SocketFrame)) {
                return;
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
                DeviceInfo deviceInfo = DeviceInfo.parseFrom(socketFrame.getPayload());
                cli.addDevice(deviceInfo.getAnchorId());
                devices.put(deviceInfo.getAnchorId(), ctx.channel());
                deviceInfos.put(deviceInfo.getAnchorId(), deviceInfo);
                isDeviceInfoSentToMlserver.put(deviceInfo.getAnchorId(), false);
                ctx.channel().attr(AttributeKey.valueOf("deviceId")).set(deviceInfo.getAnchorId());
                logger.info("Serial is connected. Id: 0x{}", Long.toHexString(deviceInfo.getAnchorId()).toUpperCase());
            } else if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                SocketFrame.ResultType resultType = SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0));
                // Only simulation results are accepted; other result types are logged and dropped.
                if (resultType != SocketFrame.ResultType.MSG_RESULT_TYPE_SIMULATION) {
                    logger.warn("Received wrong uwb result from 0x{}.",
                            Long.toHexString((Long) ctx.channel().attr(AttributeKey.valueOf("deviceId")).get()).toUpperCase());
                    return;
                }

                logger.info("Receive simulation data.");
                RecordFile.Builder recordFile = RecordFile.parseFrom(socketFrame.getPayload()).toBuilder();
                int recordFileId = recordFile.getRecordHeader().getRecordId();
                long deviceId = recordFile.getRecordHeader().getResultHeader().getAnchorId();

                // Only the presence of device info is checked here, not the TimeDiffCali count.
                // The warning repeats for every frame from an unknown anchor.
                if (! deviceInfos.containsKey(deviceId)) {
                    logger.warn("Device info of 0x{} doesn't exist.",
                            Long.toHexString(deviceId).toUpperCase());
                    if (dataOutputStream != null) {
                        recordFiles.put(recordFileId, recordFile);
                        starttimes.put(recordFileId, System.nanoTime());
                        recordWriter.writeToFile(recordFileId);
                    }
                    return;
                }

                recordFiles.put(recordFileId, recordFile);
                // Same order as in MeaResultCallback: the anchor's antenna info goes to the ML
                // server once per connection, before its first result.
                if (mlserverClient.isConnected()) {
                    if (! isDeviceInfoSentToMlserver.get(deviceId)) {
                        mlserverClient.send(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[] {0}))
                            .setPayload(deviceInfos.get(deviceId).getAntennaInfo().toByteString()).build());
                        isDeviceInfoSentToMlserver.put(deviceId, true);
                    }
                    mlserverClient.send(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                            .setExtraType(ByteString.copyFrom(new byte[] {1}))
                            .setPayload(SocketDataWrapper.newBuilder()
                                    .setRecordHeader(recordFile.getRecordHeader())
                                    .setPayload(recordFile.getMeaResult().toByteString())
                                    .build().toByteString())
                            .build());
                } else if (dataOutputStream != null) {
                    // Without an ML connection the record ends here, written when a data file is
                    // open and dropped otherwise.
                    recordWriter.writeToFile(recordFileId);
                } else {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                }
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Sim app handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Sim app handler is removed.");
            if (ctx.channel().hasAttr(AttributeKey.valueOf("deviceId"))) {
                Long deviceId = (Long) ctx.channel().attr(AttributeKey.valueOf("deviceId")).get();
                cli.removeDevice(deviceId);
                devices.remove(deviceId);
                deviceInfos.remove(deviceId);
                isDeviceInfoSentToMlserver.remove(deviceId);
            }
        }
    }

    /**
     * Accepts user clients that subscribe to location results by tag id; only module-info frames
     * are acted on.
     */
    @ChannelHandler.Sharable
    private class ClientAppHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Client app handler channelRead is called.");

            if (!(msg instanceof SocketFrame)) {
                return;
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_MODULE_INFO) {
                boolean isRegisterFrame = socketFrame.getExtraType().byteAt(1) == 0;
                byte []payload = socketFrame.getPayload().toByteArray();
                // The payload is a run of 8-byte tag ids; for example, 16 bytes give ids at
                // offsets 0 and 8. Any trailing bytes short of 8 are ignored, and an empty payload
                // registers nothing.
                int N = payload.length/8;
                HashSet<Long> tagIds = new HashSet<>();
                if (N != 0) {
                    for (int i = 0; i < N; i++) {
                        tagIds.add(NumberUtils.byte2long(payload, 8, 8*i));
                    }
                    // Tags accumulate over repeated frames on the same channel; they are removed
                    // only all at once, when the channel's handler is removed.
                    if (!clients.containsKey(ctx.channel())) {
                        clients.put(ctx.channel(), new HashSet<>());
                    }
                    clients.get(ctx.channel()).addAll(tagIds);
                }

                StringBuilder sb = new StringBuilder("Client is connected.");
                if (N != 0) {
                    sb.append(" Register tags: ");
                    for (long tagId : tagIds) {
                        sb.append("0x").append(Long.toHexString(tagId).toUpperCase()).append(" ");
                    }
                }
                logger.info(sb);
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Client app handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Client app handler is removed.");
            // Removing the channel stops location results being sent to it.
            clients.remove(ctx.channel());
        }
    }

    /**
     * Serves the collector connection in collector mode. An initiator command's payload byte 0
     * selects ping (0) or start/stop (1); byte 1 selects start (1) or stop (2); byte 2 is a delay
     * in milliseconds; and the bytes from offset 3 are the file name for start.
     */
    @ChannelHandler.Sharable
    private class CollectorAppHandler extends ChannelInboundHandlerAdapter {
        /**
         * One prebuilt reply frame is reused for every ping.
         */
        SocketFrame pong = SocketFrame.newBuilder()
                .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                .setExtraType(ByteString.copyFrom(new byte[] { 1 }))
                .setPayload(ByteString.copyFrom(new byte[] { 0 }))
                .build();

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Collector app handler channelRead is called.");
            if (!(msg instanceof SocketFrame)) {
                return;
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD
                    && SocketFrame.CmdType.forNumber(socketFrame.getExtraType().byteAt(0))
                    == SocketFrame.CmdType.MSG_CMD_TYPE_INITIATOR) {
                int initiatorType = socketFrame.getPayload().byteAt(0);
                if (initiatorType == 0) {
                    ctx.writeAndFlush(pong);
                } else if (initiatorType == 1) {
                    int cmd = socketFrame.getPayload().byteAt(1);
                    if (cmd == 1) { // start
                        // The delay is read through NumberUtils.byte2uint8 and added to the
                        // current time to set the start of the recording window.
                        int delay = NumberUtils.byte2uint8(socketFrame.getPayload().byteAt(2));
                        String filename = socketFrame.getPayload().substring(3).toStringUtf8();
                        // Start is refused when a data file is already open, when the name
                        // resolves outside the collector folder or when the file cannot be opened;
                        // the reply is {1,1} when start is accepted and {1,0} when it is refused.
                        boolean ret = recordWriter.collectorModeStart(filename);
                        if (ret) {
                            ctx.writeAndFlush(
                                    SocketFrame.newBuilder()
                                            .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                            .setExtraType(ByteString.copyFrom(new byte[] { 1 }))
                                            .setPayload(ByteString.copyFrom(new byte[] { 1, 1 }))
                                            .build()
                            ).addListener(new ChannelFutureListener() {
                                @Override
                                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                                    // The window start is set only after the acknowledgement has
                                    // been written. Until then toStart stays false, and
                                    // writeToFile drops every record.
                                    if (channelFuture.isSuccess()) {
                                        recordWriter.setStartTime(System.currentTimeMillis() + delay);
                                    }
                                }
                            });
                            logger.info("Start recording: {}", filename);
                            System.out.println("Write to file: " + filename);
                        } else {
                            ctx.writeAndFlush(
                                    SocketFrame.newBuilder()
                                            .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                            .setExtraType(ByteString.copyFrom(new byte[] { 1 }))
                                            .setPayload(ByteString.copyFrom(new byte[] { 1, 0 }))
                                            .build()
                            );
                        }
                    } else if (cmd == 2) { // stop
                        // Stop acknowledges with {1,1} and sets the stop time once that reply is
                        // written. It then waits the delay on this thread, closes the file and
                        // replies {1,2}.
                        int delay = NumberUtils.byte2uint8(socketFrame.getPayload().byteAt(2));
                        ctx.writeAndFlush(
                                SocketFrame.newBuilder()
                                        .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                        .setExtraType(ByteString.copyFrom(new byte[] { 1 }))
                                        .setPayload(ByteString.copyFrom(new byte[] { 1, 1 }))
                                        .build()
                        ).addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture channelFuture) throws Exception {
                                if (channelFuture.isSuccess()) {
                                    recordWriter.setStopTime(System.currentTimeMillis() + delay);
                                }
                            }
                        });
                        Thread.sleep(delay);
                        // The file may already be closed by writeToFile, if a record past the stop
                        // time arrived during the wait; collectorModeStop then returns at once
                        // because the stream is null.
                        recordWriter.collectorModeStop();
                        ctx.writeAndFlush(
                                SocketFrame.newBuilder()
                                        .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                        .setExtraType(ByteString.copyFrom(new byte[] { 1 }))
                                        .setPayload(ByteString.copyFrom(new byte[] { 1, 2 }))
                                        .build()
                        );
                        logger.info("Stop recording.");
                        // Prints the window bounds in epoch milliseconds as they were set by the
                        // two acknowledgement listeners.
                        System.out.println(String.format("Stop recording. %d, %d", recordWriter.startTimestamp, recordWriter.stopTimestamp));
                    }
                }
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Collector app handler is added.");
            System.out.println("Collector is connected.");
            // Each collector connection gets a new writer with no executor and isFinished true, so
            // records are dropped until a start command succeeds.
            recordWriter = new RecordFileWriter();
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Collector app handler is removed.");
            System.out.println("Collector is disconnected.");
            // If the collector disconnects once a start was accepted, the file is closed here.
            if (!recordWriter.isFinished) {
                recordWriter.collectorModeStop();
                recordWriter.waitFinish();
                logger.info("Stop recording.");
                System.out.println("Stop recording.");
            }
        }
    }

    /**
     * Receives ML results for records previously sent to the ML server and passes them on to the
     * location stage.
     */
    @ChannelHandler.Sharable
    private class MlserverClientHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("MLServer client handler channelRead is called.");

            if (!(msg instanceof SocketFrame)) {
                return;
            }
            SocketFrame socketFrame = (SocketFrame) msg;
            if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                SocketFrame.ResultType resultType = SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0));
                // Only ML results are accepted; anything else is logged and ignored.
                if (resultType != SocketFrame.ResultType.MSG_RESULT_TYPE_ML) {
                    logger.warn("Received wrong result from mlserver.");
                    return;
                }

                SocketDataWrapper data = SocketDataWrapper.parseFrom(socketFrame.getPayload());
                MLResult mlResult = MLResult.parseFrom(data.getPayload());

                // The ML server echoes the record id from the header it was sent, and that id
                // finds the waiting record. Ids already removed, for example by a failed or
                // dropped stage, are only warned about.
                int recordFileId = data.getRecordHeader().getRecordId();
                if (! recordFiles.containsKey(recordFileId)) {
                    logger.warn("Record file id doesn't exist. (mlserver client)");
                    return;
                }
                RecordFile.Builder recordFile = recordFiles.get(recordFileId);
                // The ML server's own reported duration is copied into this record's header.
                recordFile.getRecordHeaderBuilder().setCalcMLResultDuration(data
                        .getRecordHeader().getCalcMLResultDuration());
                recordFile.setMlResult(mlResult);

                logger.debug("ML result is received.");

                // With no ML probabilities there is nothing to locate, so the record ends here,
                // written or dropped.
                if (mlResult.getMlProbsCount() == 0) {
                    if (dataOutputStream != null) {
                        recordWriter.writeToFile(recordFileId);
                    } else {
                        recordFiles.remove(recordFileId);
                        starttimes.remove(recordFileId);
                    }
                    return;
                }

                // The timer is restarted so that the location duration covers only the location
                // solver.
                starttimes.put(recordFileId, System.nanoTime());

                // With --disable_filter the pipeline ends after the ML stage.
                if (disableGmmKf) {
                    if (dataOutputStream != null) {
                        recordWriter.writeToFile(recordFileId);
                    } else {
                        recordFiles.remove(recordFileId);
                        starttimes.remove(recordFileId);
                    }
                } else {
                    gmmKfLocSolver.submitTask(recordFile, resetVz);
                }
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("MLServer client handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("MLServer client handler is removed.");
            // After the ML connection drops, every anchor is marked as not sent, so its antenna
            // info is sent again before its next result on a new connection.
            for (Map.Entry<Long, Boolean> entry : isDeviceInfoSentToMlserver.entrySet()) {
                entry.setValue(false);
            }
        }
    }

    /**
     * Called by MeaResultSolver with a record id and its measurement result, or null. It stamps
     * the duration, can print signal quality, and then either forwards the record to the ML server
     * or ends it.
     */
    private class MeaResultCallback implements MeaResultSolver.ProcessFinishedCallback {
        @Override
        public void processFinished(int recordFileId, MeaResult.Builder meaResult) {
            if (!recordFiles.containsKey(recordFileId)) {
                logger.warn("Invalid record file id.");
                return;
            }
            // Splits elapsed nanoseconds into a protobuf Duration; for example, 1,250,000,000 ns
            // gives seconds 1 and nanos 250,000,000.
            long duration = System.nanoTime() - starttimes.get(recordFileId);
            int seconds = (int)Math.floor(duration / 1e9);
            int nanos = (int)(duration - seconds * 1e9);

            RecordFile.Builder recordFile = recordFiles.get(recordFileId);
            recordFile.getRecordHeaderBuilder().setCalcMeaResultDuration(Duration.newBuilder()
                    .setSeconds(seconds).setNanos(nanos));

            long anchorId = recordFile.getRecordHeader().getResultHeader().getAnchorId();

            // With --display_quality N, the per-UWB reliability of the first response result is
            // printed at most once every N record ids; for example, with N 100 and the last print
            // at id 200, the next print comes at id 300 or later. A result is printed only when
            // its count of single results equals the header's UWB count.
            if (displayQuality != 0) {
                synchronized (displayQualityMutex) {
                    if (meaResult != null && (recordFileId - lastDisplayQualityId >= displayQuality || lastDisplayQualityId == -1)) {
                        int uwbCount = recordFile.getRecordHeader().getResultHeader().getUwbCount();
                        if (meaResult.getRespMeaResultsCount() != 0
                                && meaResult.getRespMeaResults(0).getSingleMeaResultsCount() == uwbCount) {
                            StringBuilder sb = new StringBuilder("Quality: [");
                            for (int i = 0; i < uwbCount; i++) {
                                sb.append(String.format("%.2f ",
                                        meaResult.getRespMeaResults(0).getSingleMeaResults(i).getReliability()));
                            }
                            sb.append("] RecordId: ").append(recordFileId);
                            System.out.println(sb);
                            lastDisplayQualityId = recordFileId;
                        }
                    }
                }
            }

            // A null result, or an anchor removed while the solver ran, ends the record here.
            if (meaResult == null || !deviceInfos.containsKey(anchorId)) {
                if (dataOutputStream != null) {
                    recordWriter.writeToFile(recordFileId);
                } else {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                }
                return;
            }

            recordFile.setMeaResult(meaResult);

            // In calibration mode only measurement results are recorded, and nothing is sent to
            // the ML server.
            if (isCalMode) {
                if (dataOutputStream != null) {
                    recordWriter.writeToFile(recordFileId);
                } else {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                }
                return;
            }

            // Antenna info goes first, once per anchor per connection, so the ML server has it
            // before the anchor's first result; the result itself is wrapped with the current
            // header, which includes the measurement duration.
            if (mlserverClient.isConnected()) {
                if (! isDeviceInfoSentToMlserver.get(anchorId)) {
                    mlserverClient.send(SocketFrame.newBuilder()
                        .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                        .setExtraType(ByteString.copyFrom(new byte[] {0}))
                        .setPayload(deviceInfos.get(anchorId).getAntennaInfo().toByteString()).build());
                    isDeviceInfoSentToMlserver.put(anchorId, true);
                }
                mlserverClient.send(SocketFrame.newBuilder()
                        .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                        .setExtraType(ByteString.copyFrom(new byte[] {1}))
                        .setPayload(SocketDataWrapper.newBuilder()
                                .setRecordHeader(recordFile.getRecordHeader())
                                .setPayload(meaResult.build().toByteString())
                                .build().toByteString())
                        .build());
            } else if (dataOutputStream != null) {
                recordWriter.writeToFile(recordFileId);
            } else {
                recordFiles.remove(recordFileId);
                starttimes.remove(recordFileId);
            }
        }
    }

    /**
     * Called by GmmKfLocSolver with a record id and its location, or null on failure. It stamps
     * the location duration, sends the location to every client subscribed to the record's tag,
     * and then ends the record.
     */
    private class GmmKfLocCallback implements GmmKfLocSolver.ProcessFinishedCallback {
        @Override
        public void processFinished(int recordFileId, GMMKFLocResult.Builder locResult) {
            if (!recordFiles.containsKey(recordFileId)) {
                logger.warn("Invalid record file id.");
                return;
            }

            if (locResult == null) {
                logger.warn("Failed to calculate position.");
                if (dataOutputStream != null) {
                    recordWriter.writeToFile(recordFileId);
                } else {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                }
                return;
            }

            // Same split as in MeaResultCallback, measured from the restart in
            // MlserverClientHandler.
            long duration = System.nanoTime() - starttimes.get(recordFileId);
            int seconds = (int)Math.floor(duration / 1e9);
            int nanos = (int)(duration - seconds * 1e9);

            RecordFile.Builder recordFile = recordFiles.get(recordFileId);
            recordFile.getRecordHeaderBuilder().setCalcLocResultDuration(Duration.newBuilder()
                    .setSeconds(seconds).setNanos(nanos));

            if (locResult != null) {
                recordFile.setGmmkfLocResult(locResult);
            }

            // Each client whose registered tags include this tag gets a frame whose payload is the
            // tag id's bytes from NumberUtils.getBytes followed by the serialized location.
            long tagId = recordFile.getRecordHeader().getResultHeader().getTagId();
            for (Map.Entry<Channel, HashSet<Long>> entry : clients.entrySet()) {
                if (entry.getValue().contains(tagId)) {
                    entry.getKey().writeAndFlush(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                            .setExtraType(ByteString.copyFrom(new byte[] { 3 }))
                            .setPayload(SocketDataWrapper.newBuilder()
                                    .setRecordHeader(recordFile.getRecordHeader())
                                    .setPayload(ByteString.copyFrom(NumberUtils.getBytes(tagId))
                                            .concat(locResult.build().toByteString()))
                                    .build().toByteString())
                            .build());
                }
            }

            // Last stage: the record is written when a data file is open and removed otherwise.
            if (dataOutputStream != null) {
                recordWriter.writeToFile(recordFileId);
            } else {
                recordFiles.remove(recordFileId);
                starttimes.remove(recordFileId);
            }
        }
    }

    /**
     * Serializes record writes on a single worker thread. In collector mode it also keeps only
     * records whose data timestamps fall between the acknowledged start and stop times,
     * renumbering them from 1 and rebasing their timestamps onto the start time.
     */
    private class RecordFileWriter {
        private ExecutorService executors;
        /**
         * Window bounds in epoch milliseconds, each set from the current time plus the collector's
         * delay.
         */
        private long startTimestamp;
        private long stopTimestamp;
        /**
         * toStart and toFinish become true once the start or stop time is set; isStarted once a
         * record reaches the start time; isFinished once the file is closed. isFinished starts
         * true, so records are dropped before any start.
         */
        private boolean toStart = false;
        private boolean isStarted = false;
        private boolean toFinish = false;
        private boolean isFinished = true;
        /**
         * Subtracted from record ids so that the first record in the window gets id 1.
         */
        private int idOffset;

        public RecordFileWriter() {
        }

        public void initialize() {
            // A reload drains the previous worker before replacing it.
            if (executors != null) {
                shutdown();
            }
            // One thread with an unbounded queue, so writes happen one at a time in the order they
            // were submitted.
            executors = new ThreadPoolExecutor(1, 1, 0,
                    TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                    new ThreadFactoryBuilder().setNameFormat("RecordFileWriter-Pool-%d").build());
        }

        /**
         * Outside collector mode records are written unconditionally; in collector mode they are
         * gated by the recording window.
         */
        public void writeToFile(int recordFileId) {
            if (! enableCollector) {
                writeFile(recordFileId);
            } else {
                // Before the start acknowledgement, or after the file has closed, records are
                // dropped.
                if (!toStart || isFinished) {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                    return;
                }

                // Timestamps are checked only while waiting for the window to open or for the stop
                // time to pass.
                if (!isStarted || toFinish) {
                    Timestamp tmp = recordFiles.get(recordFileId).getRecordHeader().getDataTimestamp();
                    // Converts the record's data timestamp to milliseconds; for example, 12 s and
                    // 345,000,000 ns give 12,345 ms.
                    long dataTimestamp = (long) (tmp.getSeconds() * 1000L + tmp.getNanos() / 1e6);

                    if (!isStarted && dataTimestamp >= startTimestamp) {
                        isStarted = true;
                        // For example, if the first record in the window has id 57, the offset is
                        // 56, so ids 57 and 58 are written as 1 and 2.
                        idOffset = recordFileId - 1;
                    } else if (toFinish && dataTimestamp >= stopTimestamp) {
                        // The first record at or past the stop time closes the file, and that
                        // record and all later ones are dropped.
                        collectorModeStop();
                        isFinished = true;
                    }
                }

                if (isStarted && !isFinished) {
                    RecordFile.Builder record = recordFiles.get(recordFileId);
                    record.getRecordHeaderBuilder().setRecordId(recordFileId - idOffset);
                    Timestamp.Builder time = record.getRecordHeaderBuilder().getDataTimestampBuilder();
                    // Rebases the timestamp onto the window start with a borrow. For example, a
                    // start of 10,300 ms and a record at 12 s 100,000,000 ns give 2 s and
                    // -200,000,000 ns, which becomes 1 s 800,000,000 ns, that is 12.1 s minus 10.3
                    // s.
                    long seconds = time.getSeconds() - startTimestamp / 1000;
                    long nanos = time.getNanos() - (startTimestamp % 1000) * (long) 1e6;
                    if (nanos < 0) {
                        time.setSeconds(seconds - 1).setNanos((int) (nanos + (long) 1e9));
                    } else {
                        time.setSeconds(seconds).setNanos((int) nanos);
                    }
                    writeFile(recordFileId);
                } else {
                    recordFiles.remove(recordFileId);
                    starttimes.remove(recordFileId);
                }
            }
        }

        /**
         * Blocks, polling every 10 ms, until every queued write has run, so the caller can then
         * flush and close the stream. Clearing the executor stops writeFile from submitting more
         * work.
         */
        public void shutdown() {
            executors.shutdown();
            try {
                while (! executors.awaitTermination(10, TimeUnit.MILLISECONDS)) {
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executors = null;
        }

        /**
         * Opens a new file in the collector folder, appending unless -o is given, and prepares a
         * fresh executor. The flags are reset so that records are still dropped until setStartTime
         * is called from the acknowledgement listener.
         */
        public boolean collectorModeStart(String filename) {
            if (dataOutputStream != null) {
                return false;
            }

            try {
                File file = new File(collectorFolder + File.separator + filename);
                // Keep the data file inside the collector folder.
                if (!file.getCanonicalPath().startsWith(collectorFolder + File.separator)) {
                    logger.warn("Invalid data file name: {}", filename);
                    return false;
                }
                dataOutputStream = new BufferedOutputStream(new FileOutputStream(file,
                        !commandLine.hasOption("o")));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            // An open failure is only logged above, and the still-null stream makes start fail
            // here.
            if (dataOutputStream == null) {
                return false;
            }
            initialize();

            toStart = false;
            isStarted = false;
            toFinish = false;
            isFinished = false;

            return true;
        }

        public void setStartTime(long starttime) {
            startTimestamp = starttime;
            toStart = true;
        }

        public void setStopTime(long stoptime) {
            stopTimestamp = stoptime;
            toFinish = true;
        }

        /**
         * Drains queued writes before closing. Clearing dataOutputStream makes later results drop
         * and allows a new start. A record past the stop time may have closed the file already.
         */
        private synchronized void collectorModeStop() {
            if (dataOutputStream == null) {
                return;
            }
            shutdown();
            try {
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            dataOutputStream = null;
            // Setting isFinished here lets waitFinish return, and makes writeToFile drop later
            // records.
            isFinished = true;
        }

        /**
         * Polls every 5 ms until the file is closed.
         */
        public void waitFinish() {
            while (!isFinished) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        private void writeFile(int recordFileId) {
            // A record is queued only while a stream is open and the executor accepts work.
            if (dataOutputStream != null && executors != null && !executors.isShutdown()) {
                if (isCalMode) {
                    // Calibration progress is printed every 100 ids up to nCalCount; for example,
                    // with 500 the ids 100 to 500 are printed. At exactly nCalCount the process is
                    // told to exit on a separate thread, so this method does not block in exit and
                    // goes on to queue that record.
                    if (recordFileId <= nCalCount && recordFileId % 100 == 0) {
                        System.out.println(recordFileId);
                    }
                    if (recordFileId == nCalCount) {
                        System.out.println("Finished.");
                        new Thread(() -> System.exit(0)).start();
                    }
                    // Records numbered above the calibration count are discarded, not written.
                    if (recordFileId > nCalCount) {
                        recordFiles.remove(recordFileId);
                        starttimes.remove(recordFileId);
                        return;
                    }
                }

                executors.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The entry may have been removed since the task was queued; such records
                        // are warned about and skipped.
                        if (! recordFiles.containsKey(recordFileId)) {
                            logger.warn("Record {} not found.", recordFileId);
                            return;
                        }
                        RecordFile recordFile = recordFiles.get(recordFileId).build();
                        try {
                            // JSON records are written as one compact object per line, ending in
                            // CRLF and including default-valued fields. Protobuf records are
                            // written as the bytes of their size from NumberUtils.getBytes
                            // followed by the serialized message.
                            if (isDataFormatJson) {
                                dataOutputStream.write(JsonFormat.printer().omittingInsignificantWhitespace()
                                        .includingDefaultValueFields().print(recordFile).getBytes());
                                dataOutputStream.write("\r\n".getBytes());
                            } else {
                                dataOutputStream.write(NumberUtils.getBytes(recordFile.getSerializedSize()));
                                dataOutputStream.write(recordFile.toByteArray());
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            logger.warn("Failed to write record file to outputstream.");
                        }

                        // The entry is removed even when the write failed, which ends the record's
                        // life in the maps.
                        recordFiles.remove(recordFileId);
                        starttimes.remove(recordFileId);
                    }
                });
            }
        }
    }

    /**
     * A process-wide counter: ids start at 1, and synchronization keeps them unique across Netty
     * threads. Past Integer.MAX_VALUE the int increment wraps to negative values.
     */
    private static class RecordFileIdGenerator {
        private static int recordCount = 0;

        public static synchronized int generateRecordFileId() {
            recordCount++;
            return recordCount;
        }
    }

    /**
     * Interactive console. A currentId of 0 means no device is selected, and lines are handled
     * locally; otherwise each line is sent as a command to the selected device's channel.
     */
    private class CommandLineInterface {
        private LineReader lineReader;
        private long currentId = 0;
        private String currentIdString = "";
        private ArrayList<Long> deviceList = new ArrayList<>();
        /**
         * Set after a command is sent and cleared by newCommandResponse on a Netty thread; it is
         * volatile so the waiting console thread sees the change.
         */
        private volatile Channel waitingChannel = null;

        public CommandLineInterface() {}

        public void initialize() throws Exception {
            // Uses the system terminal with JNA support enabled.
            Terminal terminal = TerminalBuilder.builder().system(true).jna(true).build();
            lineReader = LineReaderBuilder.builder().terminal(terminal).build();
        }

        /**
         * Ctrl-C or end of input ends the whole process, not just the console.
         */
        public void mainLoop() {
            while (true) {
                try {
                    while (true) {
                        String line;
                        if (currentId == 0) {
                            line = lineReader.readLine("[uwb-host]>>");
                            executeLocalCmd(line);
                        } else {
                            line = lineReader.readLine("[uwb-host@" + currentIdString + "]>>");
                            executeRemoteCmd(line);
                        }
                    }
                } catch (UserInterruptException | EndOfFileException e) {
                    System.out.println("Bye.");
                    System.exit(0);
                }
            }
        }

        /**
         * The list keeps its order and holds no duplicates, and positions in it, counted from 1,
         * are the indices that select uses.
         */
        public void addDevice(long deviceId) {
            if (!deviceList.contains(deviceId)) {
                deviceList.add(deviceId);
            }
        }

        public void removeDevice(long deviceId) {
            deviceList.remove(Long.valueOf(deviceId));
        }

        /**
         * A reply from any other channel, or one that arrives when nothing is waiting, is ignored.
         */
        public void newCommandResponse(Channel channel, String result) {
            if (waitingChannel == channel) {
                waitingChannel = null;
                System.out.println(result.trim());
            }
        }

        private void executeLocalCmd(String cmd) {
            if ("".equals(cmd)) {
                return;
            }
            if ("q".equals(cmd) || "exit".equals(cmd) || "quit".equals(cmd)
                    || "close".equals(cmd) || "bye".equals(cmd)) {
                System.out.println("Bye.");
                System.exit(0);
            } else if ("?".equals(cmd) || "h".equals(cmd) || "help".equals(cmd)) {
                printHelp();
            } else if ("devices".equals(cmd)) {
                printDeviceList();
            } else if (cmd.startsWith("select")) {
                try {
                    int selectedIndex = Integer.parseInt(cmd.split(" ")[1]);
                    if (deviceList.size() >= selectedIndex) {
                        currentId = deviceList.get(selectedIndex - 1);
                        currentIdString = Long.toHexString(currentId).toUpperCase();
                    } else {
                        System.out.println("Invalid index.");
                        printDeviceList();
                    }
                } catch (Exception e) {
                    System.out.println("Error command format.");
                    printHelp();
                }
            } else {
                System.out.println("Error command format.");
                printHelp();
            }
        }

        private void executeRemoteCmd(String cmd) {
            // ".." returns to the local prompt. Help prints the return hint and is still sent to
            // the device.
            if ("..".equals(cmd)) {
                currentId = 0;
                return;
            }
            if ("?".equals(cmd) || "h".equals(cmd) || "help".equals(cmd)) {
                System.out.println("..              - Return.");
            }

            // A device gone since it was selected sends the console back to the local prompt.
            Channel channel = devices.get(currentId);
            if (channel == null) {
                currentId = 0;
                System.out.println("Device is not connected.");
            } else {
                channel.writeAndFlush(SocketFrame.newBuilder()
                        .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                        .setExtraType(ByteString.copyFrom(new byte[] {0}))
                        .setPayload(ByteString.copyFromUtf8(cmd))
                        .build());
                // The console thread spins here until the device's reply arrives through
                // newCommandResponse.
                waitingChannel = channel;
                while (waitingChannel != null) {
                    // Wait for response.
                }
            }
        }

        private void printHelp() {
            System.out.println("q | quit | exit | close | bye");
            System.out.println("                - Exit system.");
            System.out.println("? | h | help    - Print this help message.");
            System.out.println("..              - Return.");
            System.out.println("devices         - List all connected devices.");
            System.out.println("select [index]  - Select a device.");
        }

        /**
         * Numbers devices from 1 to match select and prints their ids in hexadecimal.
         */
        private void printDeviceList() {
            if (deviceList.size() == 0) {
                System.out.println("No device.");
            } else {
                for (int i = 0; i < deviceList.size(); i++) {
                    System.out.println(i + 1 + ". " + Long.toHexString(deviceList.get(i)));
                }
            }
        }
    }

}
