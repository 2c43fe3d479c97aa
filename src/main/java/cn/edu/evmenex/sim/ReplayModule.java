/*
 * Replays recorded positioning records to a manager server as if they came from one virtual
 * anchor, and writes the location results the server returns to a text file. The constructor reads
 * the command line into a PropertyManager and fields. start() runs run() on its own thread, and
 * run() first calls loadConfiguration(), which sets up logging, both socket clients, the replay
 * data and the device info. When both clients are connected, run() sends every prepared frame
 * through the virtual serial client and then ends the process. ReplayResultHandler runs on the
 * result client's channel and fills the shared results map, which run() later sorts by record id
 * and writes out.
 */
package cn.edu.evmenex.sim;

import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.GMMKFLocResult;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.net.client.SocketClient;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.FileUtils;
import cn.edu.evmenex.util.NumberUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;

/**
 * Each instance drives one replay run and owns both socket clients, the Replayer and the collected
 * results, so setPropertyManager must finish before loadConfiguration reads any property.
 */
public class ReplayModule {

    /* fixed fields */
    public final static String MODULE_NAME = "replay";

    /* constant fields */
    public static final Options COMMAND_LINE_OPTIONS = new Options()
            .addOption("h", "help", false, "Print usage information of module sim.")
            .addOption("l", "log", true, "Path to log file of sim module.")
            .addOption("c", "config", true, "Path to config file.")
            .addOption("C", "replay_config", true, "Path to config file of replay module.")
            .addOption("s", "server", true, "Manager server ip.")
            .addOption("p", "port", true, "Manager server port.")
            .addOption(null, "local", false, "Launch in local mode.")
            .addOption("i", "input", true, "Path to input data file.")
            .addOption("f", "format", true, "Data format (protobuf or json).")
            .addOption("o", "output", true, "Path to output file. (Localization results)")
            .addOption("df", "device_file", true, "Path to device file.")
            .addOption("dd", "device_dir", true, "Path to device config folder.")
            .addOption("d", "device_id", true, "The device to replay.")
            .addOption("t", "tag_id", true, "The tag to replay.")
            .addOption(null, "skip", true, "Skip some records defined by config file. Concatenate record time (ms).")
            .addOption(Option.builder().argName("property=value").numberOfArgs(2).valueSeparator('=')
                    .desc("Set manager module properties.").longOpt("D").build());

    /* shared with other threads (atomic) */
    private volatile boolean isRunning = false;				// whether sim module is running
    /**
     * Set by exit() or by run() after a finished replay and read at the top of each loop pass;
     * volatile makes a write from another thread visible to the module thread.
     */
    private volatile boolean stopRunning = false;			// manual interrupt for whether to stop module

    /* private fields */
    private Thread moduleThread;							// the thread of this module
    private Logger logger;									// the logger of this module
    /**
     * Cleared by either catch block in loadConfiguration; the run() loop only runs while this is
     * true.
     */
    private boolean isConfigValid = true;					// whether the configuration is valid

    /* configurable fields */
    private CommandLine commandLine;						// command line arguments
    /**
     * Filled from defaults, then command-line values, then the two config files; loadConfiguration
     * reads every network, log and replay setting from it.
     */
    private PropertyManager propertyManager;				// property manager
    private File configFile;								// config file (user specified)
    private File replayConfigFile;							// config file (user specified, replay module)
    /**
     * Sends the replayed frames and registers with a frame that carries the device info.
     */
    private SocketClient virtualSerialClient;				// socket client for anchor virtual serial (data replay)
    /**
     * Registers with the list of replayed tag ids and receives the location results through
     * replayResultHandler.
     */
    private SocketClient resultClient;						// socket client for localization result
    private boolean isLocalMode = false;					// whether in local mode (ip addresses are different)
    private ReplayResultHandler replayResultHandler;		// socket handler for localization result
    private DeviceInfo deviceInfo;							// the device info
    private Replayer replayer;								// the data replayer
    /**
     * Number of records prepareData returned; zero makes loadConfiguration end the process.
     */
    private int dataCount;									// total replay record count
    private File inputDataFile;								// the input data file
    private boolean isDataFileJson = true;					// whether the data file is in json format
    private File outputFile;								// the output file (containing location results)
    /**
     * Stays 0 when -d is absent; passed as-is to prepareData.
     */
    private long deviceId = 0;								// the old id of device
    /**
     * Stays 0 when -t is absent; passed as-is to prepareData.
     */
    private long tagId = 0;									// the old id of tag
    private long virtualDeviceId;							// Id of the virtual anchor
    private long virtualTagId;								// Id of the virtual tag
    /**
     * A non-zero value makes loadConfiguration read replay_config.skip_record_ids; otherwise
     * skipIds stays null.
     */
    private int skipInterval = 0;							// skip records that are replayed within x ms after the last record of the combined source
    private int[] skipIds;									// the ids of devices that are processed with skip-record function
    /**
     * Keyed by record id and written in ascending key order; a second result for the same record
     * id replaces the first.
     */
    private HashMap<Integer, String> results;				// the localization results
    
    /**
     * Reads the command line and config files before the clients exist; a missing replay config or
     * an unloadable default config ends the process here.
     */
    public ReplayModule(CommandLine commandLine) {
        this.commandLine = commandLine;
        
        setPropertyManager();

        virtualSerialClient = new SocketClient();
        resultClient = new SocketClient();
        replayResultHandler = new ReplayResultHandler();
        replayer = new Replayer();
        results = new HashMap<>();
    }

    /**
     * Returns at once; resetting stopRunning lets a module that was stopped by exit() be started
     * again.
     */
    public void start() throws Exception {
        stopRunning = false;
        moduleThread = new Thread(this::run, MODULE_NAME);
        moduleThread.start();
    }

    /**
     * Runs on moduleThread, and the configuration is loaded here, not in the constructor, so that
     * the file logger is created on this thread's path.
     */
    private void run() {
        isRunning = true;

        /* load configuration */
        loadConfiguration();

        // The logger is only non-null here if loadConfiguration reached its getLogger call; an
        // early failure there has already ended the process.
        logger.info("Start {} module.", MODULE_NAME);
        Thread.currentThread().setName(MODULE_NAME);

        // Each pass either starts connection attempts or, once both links are up, performs the
        // whole replay and stops the loop.
        while(!stopRunning && isConfigValid) {
            // connect blocks for as long as the connection lasts, as the log after it shows, so it
            // runs on a separate thread while this loop keeps polling isConnected.
            if (!virtualSerialClient.isConnected()) {
                new Thread(() -> {
                    logger.debug("Virtual serial socket client is starting.");
                    virtualSerialClient.connect(isLocalMode);
                    logger.debug("Manager socket client is disconnected.");
                }, "client").start();
            }
            // Same pattern as the virtual serial client; the result client needs its own blocking
            // connect thread.
            if (!resultClient.isConnected()) {
                new Thread(() -> {
                    logger.debug("Result socket client is starting.");
                    resultClient.connect(isLocalMode);
                    logger.debug("Result socket client is disconnected.");
                }, "client").start();
            }
            // The replay only starts when both links are up, so no result can be sent before the
            // result client is registered.
            if (virtualSerialClient.isConnected() && resultClient.isConnected()) {
                try {
                    // Short pause before the first frame and after the last one; the second pause
                    // leaves time for the final results to reach the handler before the clients
                    // are disconnected.
                    Thread.sleep(100);
                    // The listener forwards each SocketFrame the replayer emits straight to the
                    // manager over the virtual serial link.
                    replayer.start(new Replayer.ReplayDataListener() {
                        @Override
                        public void replayData(SocketFrame data) {
                            virtualSerialClient.send(data);
                        }
                    }, true);
                    Thread.sleep(100);
                    virtualSerialClient.disconnect();
                    resultClient.disconnect();
                    System.out.println("Finished!");
                    StringBuilder sb = new StringBuilder();
                    // Sorting makes the file follow record order, e.g. results that arrive for ids
                    // 3, 1, 2 are written as 1, 2, 3.
                    List<Integer> keys = new ArrayList<>(results.keySet());
                    Collections.sort(keys);
                    for (int key:keys) {
                        sb.append(results.get(key));
                    }
                    // Without -o the collected results are simply dropped.
                    if (null != outputFile) {
                        // FileWriter replaces any existing file; a write failure is only logged
                        // and the process still exits.
                        try (BufferedWriter br = new BufferedWriter(new FileWriter(outputFile))) {
                            br.write(sb.toString());
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                        }
                    }
                    // Ends the loop after this pass; System.exit is called from a new thread so
                    // that this thread is not the one left blocked inside exit.
                    stopRunning = true;
                    new Thread(()->{System.exit(0);}).start();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            } else {
                // While the links are down, connection state is checked about once a second, and
                // new connect threads are started on each check.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // Reached on a normal stop or at once when the configuration is invalid, since the loop
        // condition then fails on its first check.
        isRunning = false;
    }

    /**
     * Blocks until run() returns, which during a replay means waiting for the whole replay, then
     * closes any client that is still connected.
     */
    public void exit() {
        logger.info("Replay module is shutting down.");
        stopRunning = true;
        if (moduleThread != null) {
            try {
                // join waits for the loop to see stopRunning; an interrupt here is printed and the
                // thread reference is still cleared.
                moduleThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                moduleThread = null;
            }
        }
        if (virtualSerialClient.isConnected()) {
            virtualSerialClient.disconnect();
        }
        if (resultClient.isConnected()) {
            resultClient.disconnect();
        }
    }

    /**
     * Only the first call builds the PropertyManager and reads command-line options, because of
     * the null check; the config-file loading below runs on every call.
     */
    public void setPropertyManager(){
        if (propertyManager == null) {
            try {
                propertyManager = new PropertyManager();
            } catch (Exception e) {
                // No logger exists yet at this point, so failures are printed to the console and
                // end the process.
                e.printStackTrace();
                System.out.println("Failed to load default config.");
                System.exit(0);
            }

            // Every getOptionValue call here takes the last value when an option is given more
            // than once.
            if (commandLine.hasOption("C")) {
                replayConfigFile = new File(getOptionValue("C"));
            }

            if (commandLine.hasOption("l")) {
                propertyManager.setProperty("log_config.replay_module_log", getOptionValue("l"));
            }

            if (commandLine.hasOption("c")) {
                configFile = new File(getOptionValue("c"));
            }

            if (commandLine.hasOption("s")) {
                propertyManager.setProperty("net_config.manager_module_host", getOptionValue("s"));
            }

            if (commandLine.hasOption("p")) {
                propertyManager.setProperty("net_config.manager_module_port", getOptionValue("p"));
            }

            // Local mode is passed to connect on every connection attempt.
            if (commandLine.hasOption("local")) {
                isLocalMode = true;
            }

            if (commandLine.hasOption("i")) {
                inputDataFile = new File(getOptionValue("i"));
            }

            // The check ignores case, so "JSON" or "Protobuf" are accepted; any other value only
            // prints a message and keeps the current format, json by default.
            if (commandLine.hasOption("f")) {
                String v = getOptionValue("f").toLowerCase();
                if ("protobuf".equals(v)) {
                    isDataFileJson = false;
                } else if ("json".equals(v)) {
                    isDataFileJson = true;
                } else {
                    System.out.println("Invalid data format. " + v);
                }
            }

            if (commandLine.hasOption("o")) {
                outputFile = new File(getOptionValue("o"));
            }

            if (commandLine.hasOption("d")) {
                // A non-numeric -d or -t value throws NumberFormatException out of the
                // constructor.
                deviceId = Long.parseLong(getOptionValue("d"));
            }

            if (commandLine.hasOption("t")) {
                tagId = Long.parseLong(getOptionValue("t"));
            }

            if (commandLine.hasOption("skip")) {
                // Interval in milliseconds; a non-zero value also requires
                // replay_config.skip_record_ids to be set.
                skipInterval = Integer.parseInt(getOptionValue("skip"));
            }
            
            /* set command line properties */
            Properties cmdProperties = commandLine.getOptionProperties("D");
            // The -D pairs are applied after the single-letter options, so a -D value for the same
            // key, such as the log path, replaces the one set by -l, -s or -p.
            for (String property : cmdProperties.stringPropertyNames()) {
                propertyManager.setProperty(property, cmdProperties.getProperty(property));
            }
        }


        // A replay config must be given with -C; the replay ids and skip ids are read from the
        // properties it loads.
        if (replayConfigFile == null) {
            System.out.println("Failed to load replay config which is required.");
            System.exit(0);
        }

        /* further configure propertyManager */
        if (null != configFile) {
            // A missing file is only reported; a load error ends the process only when no logger
            // exists yet, as on the first call from the constructor.
            try {
                if (configFile.exists() && configFile.isFile()) {
                    propertyManager.loadProperties(configFile.getAbsolutePath());
                } else {
                    // The logger is still null when this runs from the constructor, so the console
                    // is used instead.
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

        // Loaded after the general config file, and uses the same missing-file and error handling.
        if (replayConfigFile != null) {
            try {
                if (replayConfigFile.exists() && replayConfigFile.isFile()) {
                    propertyManager.loadProperties(replayConfigFile.getAbsolutePath());
                } else {
                    if (logger != null) {
                        logger.warn("Config file of replay module doesn't exist: {}.", replayConfigFile.getAbsolutePath());
                    } else {
                        System.out.println("Config file of replay module doesn't exist: " + replayConfigFile.getAbsolutePath() + ".");
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.error(e.getMessage(), e);
                    logger.error("Failed to load config file of replay module: {}.", replayConfigFile.getAbsolutePath());
                } else {
                    e.printStackTrace();
                    System.out.println("Failed to load config file of replay module: " + replayConfigFile.getAbsolutePath() + ".");
                    System.exit(0);
                }
            }
        }

        // the only config needs value in manager module from command line
        if (commandLine.hasOption("dd")) {
            // -dd takes precedence over the calibration directory from the config files and is
            // used as given.
            propertyManager.setProperty("device_config.calibration_dir", getOptionValue("dd"));
        } else {
            // Otherwise a configured directory is resolved against the config file's folder, e.g.
            // config /opt/sim/conf.properties with "devices" gives /opt/sim/devices; it stays
            // unchanged when no -c file was given.
            String deviceConfigDir = propertyManager.getProperty("device_config.calibration_dir");
            if (deviceConfigDir != null && configFile != null) {
                deviceConfigDir = configFile.getAbsolutePath().substring(0, configFile.getAbsolutePath().lastIndexOf(File.separator)) + File.separator + deviceConfigDir;
                propertyManager.setProperty("device_config.calibration_dir", deviceConfigDir);
            }
        }
    }

    /**
     * Runs once on the module thread; getPropertyNotNull throws PropertyMissingException for any
     * unset key, which lands in the first catch.
     */
    public void loadConfiguration() {
        try {
            // Output files are set before getLogger so the module and net loggers write to the
            // configured paths.
            FileLoggerUtils.setModuleOutputFile(ReplayModule.MODULE_NAME, propertyManager.getPropertyNotNull("log_config.replay_module_log"));
            FileLoggerUtils.setModuleOutputFile("net", propertyManager.getPropertyNotNull("log_config.net_module_log"));

            if (logger == null) {
                logger = FileLoggerUtils.getLogger(ReplayModule.MODULE_NAME, ReplayModule.class.getName());
            }

            logger.info("Loading new configuration...");
            // Both clients use the same manager host, port and heartbeat; only the result client
            // gets a handler for incoming frames.
            virtualSerialClient
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.manager_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE);
            resultClient
                    .setHandlerAdapter(replayResultHandler)
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.manager_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE);

            // The virtual ids replace the recorded device and tag ids in the replayed data.
            virtualDeviceId = Long.parseLong(propertyManager.getPropertyNotNull("replay_config.virtual_device_id"));
            virtualTagId = Long.parseLong(propertyManager.getPropertyNotNull("replay_config.virtual_tag_id"));

            if (skipInterval != 0) {
                // The comma-separated list is parsed as ints, e.g. "3,5" gives {3, 5}; a
                // non-numeric entry throws and is reported as an input data failure.
                skipIds = Stream.of(propertyManager.getPropertyNotNull("replay_config.skip_record_ids").split(",")).mapToInt(Integer::parseInt).toArray();
            }

            // Both the load and prepareData throw into the generic catch, which logs "Failed to
            // load input data file".
            replayer.loadDataFile(inputDataFile, isDataFileJson);
            dataCount = replayer.prepareData(deviceId, tagId, virtualDeviceId, virtualTagId, skipInterval, skipIds);

            // With nothing to send, the process exit is started from a new thread and the method
            // returns without registering the clients.
            if (dataCount == 0) {
                logger.warn("No data to replay.");
                new Thread(() -> System.exit(0)).start();
                return;
            }
    
            // The device id comes from the replayer's prepared data, not directly from -d.
            DeviceInfo deviceInfo = loadDeviceInfo(replayer.getReplayDeviceId(), virtualDeviceId);
            if (deviceInfo == null) {
                logger.warn("Failed to load device info.");
                new Thread(() -> System.exit(0)).start();
                return;
            }

            // The virtual serial client registers with extra type byte 1 and the serialized device
            // info as its payload.
            virtualSerialClient
                    .setClientInfo(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[]{1}))
                            .setPayload(deviceInfo.toByteString())
                            .build());
            
            // Each tag id's bytes from NumberUtils.getBytes are appended in collection order,
            // giving the payload the result client registers with under extra type {3, 0}.
            Collection<Long> virtualTagIds = replayer.getTagIds();
            
            ByteString tagIds = ByteString.EMPTY;
            for (Long tagId:virtualTagIds) {
                tagIds = tagIds.concat(ByteString.copyFrom(NumberUtils.getBytes(tagId)));
            }
            resultClient
                    .setClientInfo(SocketFrame.newBuilder()
                            .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                            .setExtraType(ByteString.copyFrom(new byte[]{3, 0}))
                            .setPayload(tagIds)
                            .build());
            // A missing property or any other failure clears isConfigValid, so run() skips its
            // loop.
            isConfigValid = true;
        } catch (PropertyManager.PropertyMissingException e) {
            // Before a logger exists a missing property ends the process; afterwards it is logged
            // and run() skips its loop.
            if (logger == null) {
                e.printStackTrace();
                System.out.println("Failed to load configuration.");
                System.exit(0);
            } else {
                logger.error(e.getMessage(), e);
                logger.error("Failed to load configuration.");
            }
            isConfigValid = false;
        } catch (Exception e) {
            // Any other failure, such as a bad number, a replay load error or an I/O error, takes
            // the same two paths.
            if (logger == null) {
                e.printStackTrace();
                System.out.println("Failed to load input data file.");
                System.exit(0);
            } else {
                logger.error(e.getMessage(), e);
                logger.error("Failed to load input data file.");
            }
            isConfigValid = false;
        }
    }

    /**
     * Builds the DeviceInfo from a JSON file and stamps both DeviceInfo and AntennaInfo with the
     * virtual device id, not an id from the file; a missing file returns null.
     */
    private DeviceInfo parseDeviceFile(File deviceFile) throws Exception {
        if (deviceFile.exists()) {
            String jsonString = FileUtils.ReadFile(deviceFile.getAbsolutePath());
            JSONObject jsonObject = JSON.parseObject(jsonString);
            DeviceInfo.Builder retBuilder = DeviceInfo.newBuilder()
                    .setAnchorId(virtualDeviceId)
                    .setTrxAntDelay(jsonObject.getIntValue("trx_antDelay"));
            JSONArray antCoords = jsonObject.getJSONArray("antenna_info");
            JSONArray phaseCali = jsonObject.getJSONArray("phase_diff_cali");
            JSONArray timeCali = jsonObject.getJSONArray("time_diff_cali");
            // All three arrays must have equal length because the loop below reads index i from
            // each.
            if (antCoords.size() != phaseCali.size() || antCoords.size() != timeCali.size()) {
                throw new Exception("The lengths of antenna_info, phase_diff_cali and time_diff_cali are different.");
            }
            float[][] antArray = new float[antCoords.size()][3];
            for (int i = 0; i<antCoords.size(); i++){
                // Each entry must be a string "x,y,z", e.g. "0.1,0.2,0.0"; a non-string entry
                // throws ClassCastException, which callers catch as Exception.
                String[] tmp = ((String) antCoords.get(i)).split(",");
                if (tmp.length != 3) {
                    throw new Exception("Format of antenna info is wrong.");
                }
                for (int j = 0; j<3;j++){
                    antArray[i][j] = Float.parseFloat(tmp[j]);
                }
            }
            AntennaInfo.Builder antennaInfo = AntennaInfo.newBuilder();
            antennaInfo.setAnchorId(virtualDeviceId);
            // The loop bound is phaseCali.size(), which equals the antenna count after the length
            // check.
            for (int i = 0; i<phaseCali.size(); i++) {
                antennaInfo.addAntennas(AntennaInfo.Coordinate.newBuilder().setX(antArray[i][0]).setY(antArray[i][1]).setZ(antArray[i][2]).build());
                retBuilder.addPhaseDiffCali(phaseCali.getDoubleValue(i));
                retBuilder.addTimeDiffCali(timeCali.getDoubleValue(i));
            }
            antennaInfo.setIsHemisphere(jsonObject.getBooleanValue("is_hemisphere"));
            retBuilder.setAntennaInfo(antennaInfo);
            return retBuilder.build();
        }
        return null;
    }
    /**
     * Used only when -df is given; the device id arguments are not read, and any parse error is
     * logged and turned into null.
     */
    private DeviceInfo loadDeviceFile(long deviceId, long virtualDeviceId) {
        if (!commandLine.hasOption("df")) {
            return null;
        }
        try {
            File deviceFile = new File(getOptionValue("df"));
            return parseDeviceFile(deviceFile);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to read device file.");
            return null;
        }
    }

    /**
     * Falls back to the calibration directory, where the file name is the device id in upper-case
     * hex, e.g. id 4660 gives "1234.json"; it returns null when neither source yields a device.
     */
    private DeviceInfo loadDeviceInfo(long deviceId, long virtualDeviceId) {
        DeviceInfo deviceInfo = loadDeviceFile(deviceId, virtualDeviceId);
        if (deviceInfo != null) {
            return deviceInfo;
        }

        String deviceFileDir = propertyManager.getProperty("device_config.calibration_dir");
        if (deviceFileDir != null) {
            try {
                File deviceFile = new File(deviceFileDir + File.separator + Long.toHexString(deviceId).toUpperCase() + ".json");
                return parseDeviceFile(deviceFile);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("Failed to read device file.");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the last value when an option repeats, e.g. "-i a -i b" gives "b"; the option must
     * be present, which every caller checks with hasOption first.
     */
    public String getOptionValue(String opt) {
        String values[] = commandLine.getOptionValues(opt);
        return values[values.length - 1];
    }

    /**
     * Sharable lets the same handler instance be added to more than one pipeline, for example one
     * per reconnection of the result client.
     */
    @ChannelHandler.Sharable
    private class ReplayResultHandler extends ChannelInboundHandlerAdapter {
        /**
         * Twenty-four spaces match the width of the "%4d, %16X: " prefix (4 + 2 + 16 + 2), so
         * follow-up probability lines line up under the first one.
         */
        private String whitespace = String.join("", Collections.nCopies(24, " "));

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.debug("Replay result handler channelRead is called.");
            if (msg instanceof SocketFrame) {
                SocketFrame socketFrame = (SocketFrame) msg;
                if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_RESULTS) {
                    // Only results whose first extra-type byte is GMMKF_LOC are stored; any other
                    // result type is logged and dropped.
                    if (SocketFrame.ResultType.forNumber(socketFrame.getExtraType().byteAt(0)) != SocketFrame.ResultType.MSG_RESULT_TYPE_GMMKF_LOC){
                        logger.warn("Received wrong result from manager.");
                        return;
                    }
                    // The wrapper payload holds an 8-byte tag id, followed by the serialized
                    // GMMKFLocResult.
                    SocketDataWrapper data = SocketDataWrapper.parseFrom(socketFrame.getPayload());
                    GMMKFLocResult result = GMMKFLocResult.parseFrom(data.getPayload().substring(8));
                    // The virtual tag id is mapped back to the recorded tag id through the
                    // replayer, so the output shows the real tag.
                    long tagId = replayer.getRealTagId(NumberUtils.byte2long(data.getPayload().substring(0,8).toByteArray(), 0));
                    // E.g. record 7 for tag 0x1A starts with "   7,               1A: ", and each
                    // probability line after it ends with a newline.
                    StringBuilder sb = new StringBuilder(String.format("%4d, %16X: ",data.getRecordHeader().getRecordId(), tagId));
                    for (int i = 0; i < result.getLocProbsCount(); i++) {
                        String tmp = String.format("%.5f, %.5f, %.5f, %.5f\n",
                                result.getLocProbs(i).getX(),
                                result.getLocProbs(i).getY(),
                                result.getLocProbs(i).getZ(),
                                result.getLocProbs(i).getW());
                        // Every line after the first is indented by the prefix width instead of
                        // repeating the record and tag.
                        if (0 != i) {
                            sb.append(whitespace);
                        }
                        sb.append(tmp);
                    }
                    // Writes from the Netty channel thread into the map that run() reads after the
                    // replay; a repeated record id overwrites the earlier text.
                    results.put(data.getRecordHeader().getRecordId(), sb.toString());
                }
            }
        }

        /**
         * Logs only; no state is set when the handler joins a pipeline.
         */
        @Override
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
            logger.info("Replay result handler is added.");
        }

        /**
         * Logs only; results already stored stay in the map after removal.
         */
        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
            logger.info("Replay result handler is removed.");
        }
    }
}
