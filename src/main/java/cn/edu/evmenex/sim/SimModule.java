/*
 * Runs a simulator as a command-line module that feeds simulated records to a manager server and
 * collects the results the manager sends back. Options and config files fill a PropertyManager;
 * loadConfiguration then points two SocketClients at the manager, sizes the arrays that hold
 * per-record data, and initializes the Simulator. The run loop reloads either config file when it
 * changes, starts a connect thread for each client that is not connected, and starts the simulator
 * once the result client is connected. During simulation, SimDataHandler stores each true tag
 * position and forwards the record through the virtual serial client, and SimResultHandler stores
 * each returned result by record id. When the simulator reports it has finished, the loop prints
 * both arrays to standard output and ends the process.
 */
package cn.edu.evmenex.sim;

import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.GMMKFLocResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.net.client.SocketClient;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.google.protobuf.ByteString;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;

public class SimModule {
    public static final String MODULE_NAME = "sim";
    /**
     * The "D" option takes two values split at '=', so each -D key=value pair becomes a property
     * that setPropertyManager copies into the PropertyManager; "local" has no short name.
     */
    public static final Options COMMAND_LINE_OPTIONS = new Options()
            .addOption("h", "help", false, "Print usage information of module sim.")
            .addOption("l", "log", true, "Path to log file of sim module.")
            .addOption("c", "config", true, "Path to config file.")
            .addOption("C", "simconfig", true, "Path to config file of simulator.")
            .addOption("a", "autoreload", true, "Auto reload config file period (ms).")
            .addOption("s", "server", true, "Manager server ip.")
            .addOption("p", "port", true, "Manager server port.")
            .addOption(null, "local", false, "Launch in local mode.")
            .addOption(Option.builder()
                    .argName("property=value")
                    .numberOfArgs(2)
                    .valueSeparator('=')
                    .desc("Set manager module properties.")
                    .longOpt("D")
                    .build());

    private Logger logger;
    /**
     * Both flags are volatile because exit() writes stopRunning from another thread while the
     * module thread reads it on every pass, and isRunning is written by the module thread.
     */
    private volatile boolean isRunning = false;
    private volatile boolean stopRunning = false;
    private Thread moduleThread;
    /**
     * Gates all connecting and simulating; loadConfiguration sets it from simulator.initialize, or
     * to false when a property is missing or not a number.
     */
    private boolean isConfigValid = true;
    private CommandLine commandLine;
    private PropertyManager propertyManager;
    private File configFile;
    private File simConfigFile;
    /**
     * Modification times from the last load of each file; run compares the files against them to
     * detect edits.
     */
    private long configFileLastModified;
    private long simConfigFileLastModified;
    /**
     * Comes from -a and defaults to 0, which turns off reload checks and makes the loop sleep 2000
     * ms; any other value is both the check switch and the sleep in ms.
     */
    private int checkDuration;
    private SocketClient virtualSerialClient;
    private SocketClient resultClient;
    private SimResultHandler simResultHandler;
    private boolean isLocalMode = false;
    private Simulator simulator;
    private DeviceInfo deviceInfo;
    private SimDataHandler simDataHandler;
    /**
     * Sets the length of realPositions (x, y, z per record) and results, and both arrays are
     * indexed by record id, so ids must lie in 0 to totalPoints - 1.
     */
    private int totalPoints;
    private float[][] realPositions;
    private GMMKFLocResult[] results;

    /**
     * Constructor
     * @param commandLine Parsed options
     */
    public SimModule(CommandLine commandLine) {
        this.commandLine = commandLine;
        // Runs before loadConfiguration has created the logger, so any failure here prints to
        // standard output and exits the process.
        setPropertyManager();
        virtualSerialClient = new SocketClient();
        resultClient = new SocketClient();
        simResultHandler = new SimResultHandler();
        simulator = new Simulator();
        simDataHandler = new SimDataHandler();
    }

    /**
     * Start module thread
     * @throws Exception Exceptions
     */
    public void start() throws Exception {
        // Cleared here so the module can be started again after exit() has set it.
        stopRunning = false;
        moduleThread = new Thread(this::run, MODULE_NAME);
        moduleThread.start();
    }

    /**
     * Main routine
     */
    private void run() {
        isRunning = true;
        // Must come before the next line, because loadConfiguration is what creates the logger.
        loadConfiguration();
        logger.info("Start {} module.", MODULE_NAME);
        Thread.currentThread().setName(MODULE_NAME);
        while (!stopRunning) {
            if (checkDuration != 0) {
                // configFile is null when no -c was given; simConfigFile needs no null check
                // because setPropertyManager exits when it is null.
                if (configFile != null && configFile.exists() &&
                        configFile.lastModified() > configFileLastModified) {
                    // Both clients are disconnected first so that the connect step below
                    // reconnects them with the reloaded host and port.
                    virtualSerialClient.disconnect();
                    resultClient.disconnect();
                    // With propertyManager already set, this skips option parsing and only reloads
                    // the two config files.
                    setPropertyManager();
                    loadConfiguration();
                }
                if (simConfigFile.exists() &&
                        simConfigFile.lastModified() > simConfigFileLastModified) {
                    // The simulator is stopped before the reload, and loadConfiguration then
                    // initializes it again with the new properties.
                    simulator.shutdown();
                    setPropertyManager();
                    loadConfiguration();
                }
            }
            if (isConfigValid) {
                if (!virtualSerialClient.isConnected()) {
                    // Connecting runs on its own thread so the loop is not held up; the second
                    // debug line is logged when connect returns.
                    new Thread(() -> {
                        logger.debug("Virtual serial socket client is starting.");
                        virtualSerialClient.connect(isLocalMode);
                        logger.debug("Manager socket client is disconnected.");
                    }, "client").start();
                }
                // The simulator is only started or checked once the result client reports a
                // connection, so no records are sent before results can be received.
                if (!resultClient.isConnected()) {
                    new Thread(() -> {
                        logger.debug("Result socket client is starting.");
                        resultClient.connect(isLocalMode);
                        logger.debug("Result socket client is disconnected.");
                    }, "client").start();
                } else {
                    if (!simulator.isRunning()) {
                        if (!simulator.isSimFinished()) {
                            simulator.start();
                        } else {
                            // Output all data and results after simulation
                            try {
                                // The one-second pause lets results that arrive just after the
                                // simulator stops still be stored before printing.
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // One line per point: the point count, then x, y, z, then 1; with
                            // totalPoints 3, every line starts with "3, ".
                            for (int i = 0; i < totalPoints; i++) {
                                System.out.println(String.format("%d, %.5f, %.5f, %.5f, 1",
                                        totalPoints,
                                        realPositions[i][0],
                                        realPositions[i][1],
                                        realPositions[i][2]));
                            }
                            // Points with no received result are skipped; each location
                            // probability of a result prints as its record id i followed by x, y,
                            // z and w.
                            for (int i = 0; i < totalPoints; i++) {
                                if (results[i] == null) {
                                    continue;
                                }
                                for (int j = 0; j < results[i].getLocProbsCount(); j++) {
                                    System.out.println(String.format("%d, %.5f, %.5f, %.5f, %.5f",
                                            i,
                                            results[i].getLocProbs(j).getX(),
                                            results[i].getLocProbs(j).getY(),
                                            results[i].getLocProbs(j).getZ(),
                                            results[i].getLocProbs(j).getW()));
                                }
                            }
                            // System.exit never returns to its caller, so running it on a fresh
                            // thread lets this loop reach its sleep while the JVM shuts down.
                            new Thread(() -> System.exit(0)).start();
                        }
                    }
                }
            }
            try {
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
     * Stop module thread, shutdown simulator and disconnect all clients
     */
    public void exit() {
        logger.info("Sim module is shutting down.");
        // The join waits for the loop to finish its current pass, including a sleep of up to
        // checkDuration ms, before the simulator and clients are shut down.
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
        simulator.shutdown();
        if (virtualSerialClient.isConnected()) {
            virtualSerialClient.disconnect();
        }
        if (resultClient.isConnected()) {
            resultClient.disconnect();
        }
    }

    /**
     * Load options and config file
     */
    public void setPropertyManager() {
        // Options are parsed only on the first call; later calls only reload the two config files,
        // whose properties are loaded after the command-line values.
        if (propertyManager == null) {
            try {
                propertyManager = new PropertyManager();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to load default config.");
                // Without default config the module cannot run at all, so the process ends.
                System.exit(0);
            }
            if (commandLine.hasOption("C")) {
                simConfigFile = new File(getOptionValue("C"));
                if (simConfigFile.exists()) {
                    simConfigFileLastModified = simConfigFile.lastModified();
                }
            }
            if (commandLine.hasOption("l")) {
                propertyManager.setProperty("log_config.sim_module_log", getOptionValue("l"));
            }
            if (commandLine.hasOption("c")) {
                configFile = new File(getOptionValue("c"));
                if (configFile.exists()) {
                    configFileLastModified = configFile.lastModified();
                }
            }
            if (commandLine.hasOption("a")) {
                // A non-numeric -a value throws NumberFormatException out of this method.
                checkDuration = Integer.parseInt(getOptionValue("a"));
            }
            if (commandLine.hasOption("s")) {
                propertyManager.setProperty("net_config.manager_module_host", getOptionValue("s"));
            }
            if (commandLine.hasOption("p")) {
                propertyManager.setProperty("net_config.manager_module_port", getOptionValue("p"));
            }
            if (commandLine.hasOption("local")) {
                isLocalMode = true;
            }
            // Each -D pair is set after the named options, so a -D key equal to one set above,
            // such as net_config.manager_module_host, replaces that value.
            Properties cmdProperties = commandLine.getOptionProperties("D");
            for (String property : cmdProperties.stringPropertyNames()) {
                propertyManager.setProperty(property, cmdProperties.getProperty(property));
            }
        }
        // Reached when -C was not given, because the simulator config is required.
        if (simConfigFile == null) {
            System.out.println("Failed to load simulator config which is required.");
            System.exit(0);
        }
        // The logger is null only during the constructor's call, so a load failure then exits,
        // while a failure on a later reload is only logged and the loop keeps running.
        if (configFile != null) {
            try {
                if (configFile.exists() && configFile.isFile()) {
                    propertyManager.loadProperties(configFile.getAbsolutePath());
                    configFileLastModified = configFile.lastModified();
                } else {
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
        if (simConfigFile != null) {
            try {
                if (simConfigFile.exists() && simConfigFile.isFile()) {
                    propertyManager.loadProperties(simConfigFile.getAbsolutePath());
                    simConfigFileLastModified = simConfigFile.lastModified();
                } else {
                    if (logger != null) {
                        logger.warn("Config file of simulator doesn't exist: {}.", simConfigFile.getAbsolutePath());
                    } else {
                        System.out.println("Config file of simulator doesn't exist: " + simConfigFile.getAbsolutePath() + ".");
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error(e.getMessage(), e);
                    logger.error("Failed to load config file of simulator: {}.", simConfigFile.getAbsolutePath());
                } else {
                    e.printStackTrace();
                    System.out.println("Failed to load config file of simulator: " + simConfigFile.getAbsolutePath() + ".");
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Load properties
     */
    public void loadConfiguration() {
        try {
            FileLoggerUtils.setModuleOutputFile(
                    MODULE_NAME,
                    propertyManager.getPropertyNotNull("log_config.sim_module_log"));
            FileLoggerUtils.setModuleOutputFile(
                    "net",
                    propertyManager.getPropertyNotNull("log_config.net_module_log"));
            // The logger is created once; later reloads only repoint the log output files.
            if (logger == null) {
                logger = FileLoggerUtils.getLogger(MODULE_NAME, SimModule.class.getName());
            }
            logger.info("Loading new configuration...");

            // Both clients target the same manager host, port and heartbeat; only resultClient
            // gets a handler, so only it feeds received frames to SimResultHandler.
            virtualSerialClient
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.manager_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE);
            resultClient
                    .setHandlerAdapter(simResultHandler)
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.manager_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE);

            totalPoints = Integer.parseInt(propertyManager.getPropertyNotNull("sim_config.total_points"));
            long tagId = Long.parseLong(propertyManager.getPropertyNotNull("sim_config.virtual_tag_id"));
            // Both arrays are reallocated on every reload, which drops any positions and results
            // stored before.
            realPositions = new float[totalPoints][3];
            results = new GMMKFLocResult[totalPoints];

            DeviceInfo.Builder builder = DeviceInfo.newBuilder();
            // initialize fills the builder with the device info used below, and its return value
            // decides whether the loop will connect and simulate.
            isConfigValid = simulator.initialize(propertyManager, simDataHandler, builder, tagId);
            deviceInfo = builder.build();
            // Each client sends its own info frame: the virtual serial client uses extra type 4
            // with the device info, the result client uses extra type 3, 0 with the tag id's
            // bytes.
            virtualSerialClient.setClientInfo(SocketFrame.newBuilder()
                    .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                    .setExtraType(ByteString.copyFrom(new byte[]{ 4 }))
                    .setPayload(deviceInfo.toByteString())
                    .build());
            resultClient.setClientInfo(SocketFrame.newBuilder()
                    .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                    .setExtraType(ByteString.copyFrom(new byte[]{ 3, 0 }))
                    .setPayload(ByteString.copyFrom(NumberUtils.getBytes(tagId)))
                    .build());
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
     * Get option value by option name, if has multiple, get last one
     * @param opt Option name
     * @return Value of the option
     */
    public String getOptionValue(String opt) {
        // Commons CLI returns null for an absent option, so callers check hasOption first; for "-s
        // a -s b" this gives "b".
        String[] values = commandLine.getOptionValues(opt);
        return values[values.length - 1];
    }

    /**
     * In charge of handling results from manager
     */
    @ChannelHandler.Sharable
    private class SimResultHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Sim result handler channelRead is called.");
            if (msg instanceof SocketFrame) {
                SocketFrame socketFrame = (SocketFrame)msg;
                if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                    // The first byte of the extra type picks the result type; any other type is
                    // logged and the frame dropped.
                    if (SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0)) !=
                            SocketFrame.ResultType.MSG_RESULT_TYPE_GMMKF_LOC) {
                        logger.warn("Received wrong result from manager.");
                        return;
                    }
                    SocketDataWrapper data = SocketDataWrapper.parseFrom(socketFrame.getPayload());
                    // The first eight bytes of the wrapped payload are skipped, and the rest is
                    // parsed as a GMMKFLocResult.
                    GMMKFLocResult result = GMMKFLocResult.parseFrom(data.getPayload().substring(8));
                    int recordId = data.getRecordHeader().getRecordId();
                    // A local copy makes the bounds check and the store use the same array, even
                    // if loadConfiguration reallocates results on the module thread.
                    GMMKFLocResult[] currentResults = results;
                    // Ids outside the array, or no array yet, are logged and dropped instead of
                    // throwing inside the channel pipeline.
                    if (currentResults == null || recordId < 0 || recordId >= currentResults.length) {
                        logger.warn("Received result with unknown record id {}.", recordId);
                        return;
                    }
                    currentResults[recordId] = result;
                    logger.info("Receive result of record {}.", recordId);
                }
            }
        }

        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Sim result handler is added.");
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Sim result handler is removed.");
        }
    }

    /**
     * In charge of processing data from simulator
     */
    private class SimDataHandler implements Simulator.SimulationDataListener {
        @Override
        public void newSimulationData(float[] tagCoord, RecordFile recordFile) {
            // The record id is used directly as the index into realPositions, so it must lie in 0
            // to totalPoints - 1; only the first three entries of tagCoord are copied.
            int id = recordFile.getRecordHeader().getRecordId();
            for (int i = 0; i < 3; i++) {
                realPositions[id][i] = tagCoord[i];
            }
            // The whole record file goes to the manager with extra type 5; its result later comes
            // back through SimResultHandler under the same record id.
            virtualSerialClient.send(SocketFrame
                    .newBuilder()
                    .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                    .setExtraType(ByteString.copyFrom(new byte[]{ 5 }))
                    .setPayload(recordFile.toByteString())
                    .build());
        }
    }
}
