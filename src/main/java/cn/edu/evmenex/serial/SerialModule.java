/*
 * Runs a module on its own thread that drives a UWB device over a serial port and forwards decoded
 * results to a manager server over a socket. The constructor wires a DataPacketDecoder so that
 * received packets reach both a UwbResultDecoder, whose results go to UwbResultHandler, and the
 * DeviceManager. run() loops until exit() sets stopRunning. On each pass it reloads changed config
 * files, reopens the serial port, connects and configures the device with its per-device
 * calibration JSON, and keeps the socket client connected. Command-line values are applied once,
 * before the config file is loaded; results are withheld while isDeviceInfoSent is false.
 */
package cn.edu.evmenex.serial;

import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.DeviceInfo;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.net.client.SocketClient;
import cn.edu.evmenex.net.message.AppType;
import cn.edu.evmenex.net.message.SocketFrame;
import cn.edu.evmenex.serial.device.DeviceManager;
import cn.edu.evmenex.serial.port.DataPacketDecoder;
import cn.edu.evmenex.serial.port.SerialConfig;
import cn.edu.evmenex.serial.port.SerialPort;
import cn.edu.evmenex.serial.port.UwbResultDecoder;
import cn.edu.evmenex.serial.port.interfaces.UwbResultListener;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.FileUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Logger;

public class SerialModule {

    public static final String MODULE_NAME = "serial";

    /**
     * -D may repeat and takes property=value pairs split on '='. The -a value is a period in
     * milliseconds: 0 or absent disables file-change checks, and the loop then sleeps 2000 ms per
     * pass.
     */
    public static final Options COMMAND_LINE_OPTIONS = new Options()
            .addOption("h",     "help",         false, "Print usage information of module serial.")
            .addOption("l",     "log",          true, "Path to log file of serial module.")
            .addOption("c",     "config",       true, "Path to config file.")
            .addOption("a",     "autoreload",   true, "Auto reload config file period (ms).")
            .addOption("C",     "COM",          true, "Serial COM port.")
            .addOption("br",    "baudrate",     true, "Serial baudrate.")
            .addOption("s",     "server",       true, "Manager server ip.")
            .addOption("p",     "port",         true, "Manager server port.")
            .addOption(null,    "local",        false, "Launch in local mode.")
            .addOption("r",     "reset",        false, "Restart UWB Anchor.")
            .addOption(Option.builder().argName("property=value").numberOfArgs(2).valueSeparator('=')
                    .desc("Set serial module properties.").longOpt("D").build());

    private Logger logger;
    /**
     * Both flags are volatile because exit() writes stopRunning from the caller's thread while
     * run() reads it on the module thread.
     */
    private volatile boolean isRunning = false;
    private volatile boolean stopRunning = false;
    private Thread moduleThread;
    /**
     * When false, the loop skips serial, device and socket work but still polls the config file,
     * so a corrected file can bring the module back.
     */
    private boolean isConfigValid = true;

    private CommandLine commandLine;
    private PropertyManager propertyManager;
    private File configFile;
    private String deviceConfigDir;
    private File deviceFile;
    /**
     * These hold the lastModified values seen at the last load; a file counts as changed only when
     * its timestamp is strictly greater than the stored one.
     */
    private long configFileLastModified;
    private long deviceFileLastModified;
    private int checkDuration;

    private SerialConfig serialConfig;
    private SerialPort serialPort;
    private DataPacketDecoder dataPacketDecoder;
    private DeviceManager deviceManager;

    private SocketClient socketClient;
    private SerialSocketHandler serialSocketHandler;

    /**
     * Read by UwbResultHandler on another thread. It is cleared after a reconfigure or a new
     * device, and set again once the device-info frame is sent or a fresh connection is started,
     * so no results go out in between.
     */
    private volatile boolean isDeviceInfoSent = true;

    private boolean isLocalMode = false;

    /**
     * setPropertyManager runs before any logger exists, so a config failure here prints to stdout
     * and ends the process instead of logging.
     */
    public SerialModule(CommandLine commandLine) {
        this.commandLine = commandLine;
        setPropertyManager();
        serialConfig = new SerialConfig();
        serialPort = new SerialPort();
        dataPacketDecoder = new DataPacketDecoder();
        UwbResultDecoder uwbResultDecoder = new UwbResultDecoder();
        uwbResultDecoder.registerListener(new UwbResultHandler());
        // DeviceManager shares the serial port so it can write commands, and it also receives the
        // decoder's packets so it can see replies.
        deviceManager = new DeviceManager(serialPort);
        dataPacketDecoder.registerListener(uwbResultDecoder);
        dataPacketDecoder.registerListener(deviceManager);
        socketClient = new SocketClient();
        serialSocketHandler = new SerialSocketHandler();
    }

    /**
     * Start module thread.
     */
    public void start() {
        // Cleared here so that the module can be started again after exit() has set it.
        stopRunning = false;
        moduleThread = new Thread(this::run, MODULE_NAME);
        moduleThread.start();
    }

    private void run() {
        isRunning = true;
        // loadConfiguration creates the logger on its first call, so it must run before any logger
        // use below; if it fails with no logger, the process exits.
        loadConfiguration();
        logger.info("Start {} module.", MODULE_NAME);
        Thread.currentThread().setName(MODULE_NAME);

        // The decoder thread consumes the receive queue that openSerial fills, so it is started
        // once, before the loop first opens the port.
        Thread decoder = new Thread(dataPacketDecoder, "decoder");
        decoder.start();

        while (!stopRunning) {
            if (checkDuration != 0) {
                // A config change takes precedence: socket, device and serial port are torn down,
                // and the checks below reopen each on this same pass. A device-file change only
                // drops the device, so the next connect re-reads its JSON.
                if (configFile != null && configFile.exists() && configFile.lastModified() > configFileLastModified) {
                    socketClient.disconnect();
                    deviceManager.disconnectDevice();
                    serialPort.closeSerial();
                    setPropertyManager();
                    loadConfiguration();
                } else if (deviceFile != null && deviceFile.exists() && deviceFile.lastModified() > deviceFileLastModified) {
                    deviceManager.disconnectDevice();
                }
            }
            if (isConfigValid) {
                // ensure that serial is opened
                if (!serialPort.isOpen()) {
                    // Passing the decoder's queue makes bytes from the port flow to the decoder
                    // thread.
                    if (!serialPort.openSerial(serialConfig, dataPacketDecoder.getRecvQueue())) {
                        logger.error("Failed to open serial port.");
                    }
                }
                // ensure that device is connected and started
                if (serialPort.isOpen() && !deviceManager.isDeviceConnected()) {
                    if (!deviceManager.connectDevice()) {
                        logger.debug("Failed to connect device.");
                    } else {
                        DeviceInfo deviceInfo = loadDeviceInfo(deviceManager.getDeviceId());
                        try {
                            logger.info("Device info of {}: {}.",
                                    deviceManager.getDeviceId(), JsonFormat.printer().omittingInsignificantWhitespace().print(deviceInfo));
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        }

                        // try to set trx_antDelay of device read from device file
                        propertyManager.setProperty("device_config.calibration.trx_antDelay", Integer.toString(deviceInfo.getTrxAntDelay()));
                        if (!deviceManager.updateDeviceConfig(propertyManager)) {
                            logger.warn("Device config may be invalid.");
                        }
                        // The device's value is dropped again, so that a device without its own
                        // file gets the configured one.
                        propertyManager.setProperty("device_config.calibration.trx_antDelay",
                                commandLine.getOptionProperties("D").getProperty("device_config.calibration.trx_antDelay"));
                        // With -r, the device is reset on every connect, not only the first.
                        if (commandLine.hasOption("r")) {
                            deviceManager.resetDevice();
                        }
                        deviceManager.configDevice();
                        deviceManager.startDevice();

                        // Module-info frames use extra type 0x01, while result frames use 0x00.
                        // When the socket is already up, isDeviceInfoSent is cleared so that the
                        // else branch below resends this frame on a later pass.
                        socketClient.setClientInfo(SocketFrame.newBuilder()
                                .setType(SocketFrame.MessageType.MSG_MODULE_INFO)
                                .setExtraType(ByteString.copyFrom(new byte[]{0x01}))
                                .setPayload(deviceInfo.toByteString())
                                .build());
                        if (socketClient.isConnected()) {
                            isDeviceInfoSent = false;
                        }
                    }
                }
                // connect to server and start sending results to server.
                if (!socketClient.isConnected()) {
                    // connect blocks until the link drops, so it runs on its own thread. The flag
                    // is set before connecting so that results flow once the new link is up.
                    new Thread(() -> {
                        isDeviceInfoSent = true;
                        logger.debug("Serial socket client is starting.");
                        socketClient.connect(isLocalMode);
                        logger.debug("Serial socket client is disconnected.");
                    }, "client").start();
                } else {
                    // A failed send leaves the flag false, so the frame is retried on the next
                    // pass and results stay blocked until it succeeds.
                    if (!isDeviceInfoSent) {
                        logger.info("Send new device info.");
                        if (socketClient.send(socketClient.getClientInfo()))
                            isDeviceInfoSent = true;
                    }
                }
            }
            try {
                // The sleep also limits how quickly exit() returns, because exit() joins this
                // thread. That can take up to one period, e.g. 2000 ms with no -a.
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
     * Exit module thread.
     */
    public void exit() {
        // The loop is stopped and joined first, so the serial port and socket are not closed while
        // run() may still be reopening them.
        logger.info("Serial module is shutting down.");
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

        dataPacketDecoder.stop();
        if (serialPort.isOpen()) {
            serialPort.closeSerial();
        }
        if (socketClient.isConnected()) {
            socketClient.disconnect();
        }
    }

    /**
     * The first call builds default properties and applies the command-line options. Every call,
     * including reloads from run(), re-reads the config file. Any failure on the first call exits
     * the process.
     */
    private void setPropertyManager() {
        if (propertyManager == null) {
            try {
                propertyManager = new PropertyManager();
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to load default config.");
                System.exit(0);
            }

            if (commandLine.hasOption("l")) {
                propertyManager.setProperty("log_config.serial_module_log", getOptionValue("l"));
            }

            if (commandLine.hasOption("c")) {
                configFile = new File(getOptionValue("c"));
                if (configFile.exists()) {
                    // Taken at startup so that an unchanged file is not treated as modified on the
                    // first check.
                    configFileLastModified = configFile.lastModified();
                }
            }

            if (commandLine.hasOption("C")) {
                propertyManager.setProperty("serial_config.com", getOptionValue("C"));
            }

            if (commandLine.hasOption("br")) {
                propertyManager.setProperty("serial_config.baudrate", getOptionValue("br"));
            }

            if (commandLine.hasOption("a")) {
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

            // -D values are applied after the dedicated options, so for the same key, e.g. -C COM3
            // with -D serial_config.com=COM4, COM4 wins.
            Properties cmdProperties = commandLine.getOptionProperties("D");
            for (String property : cmdProperties.stringPropertyNames()) {
                propertyManager.setProperty(property, cmdProperties.getProperty(property));
            }
        }

        if (configFile != null) {
            try {
                if (configFile.exists() && configFile.isFile()) {
                    // Recorded before the load, so a file that fails to load is not reloaded every
                    // period.
                    configFileLastModified = configFile.lastModified();
                    propertyManager.loadProperties(configFile.getAbsolutePath());
                    deviceConfigDir = propertyManager.getProperty("device_config.calibration_dir");
                    if (deviceConfigDir != null) {
                        deviceConfigDir = configFile.getAbsolutePath().substring(0, configFile.getAbsolutePath().
                                        lastIndexOf(File.separator)) + File.separator + deviceConfigDir;
                    }
                } else {
                    if (logger != null) {
                        logger.warn("Config file doesn't exist: {}.", configFile.getAbsolutePath());
                    } else {
                        System.out.println("Config file doesn't exist: " + configFile.getAbsolutePath() + ".");
                    }
                }
            } catch (Exception e) {
                // Once a logger exists, a failed reload is only logged, and the module keeps
                // running with the properties it already holds.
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
     * Load configurations.
     */
    private void loadConfiguration() {
        // Log files are set before the logger is fetched so that it writes to the configured file.
        // A missing property or a non-numeric port or interval marks the config invalid, and the
        // loop then idles.
        try {
            FileLoggerUtils.setModuleOutputFile("serial", propertyManager.getPropertyNotNull("log_config.serial_module_log"));
            FileLoggerUtils.setModuleOutputFile("net", propertyManager.getPropertyNotNull("log_config.net_module_log"));
            if (logger == null) {
                logger = FileLoggerUtils.getLogger("serial", SerialModule.class.getName());
            }
            logger.info("Loading new configuration...");

            serialConfig.updateConfig(propertyManager);
            logger.info(serialConfig.toString());
            if (!deviceManager.updateDeviceConfig(propertyManager)) {
                logger.warn("Device config may be invalid.");
            }

            // The same handler instance is passed on every reload, which is why
            // SerialSocketHandler is marked Sharable.
            socketClient.setHandlerAdapter(serialSocketHandler)
                    .setServerIp(propertyManager.getPropertyNotNull("net_config.manager_module_host"))
                    .setServerPort(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.manager_module_port")))
                    .setHeartbeatInterval(Integer.parseInt(propertyManager.getPropertyNotNull("net_config.heartbeat_interval")))
                    .setRemoteAppType(AppType.APP_TYPE_MANAGER_MODULE);
            // Results are held back until device info has been re-sent under the new settings.
            isDeviceInfoSent = false;

            dataPacketDecoder.reset();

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
     * Builds a DeviceInfo from "<dir><ID>.json", where ID is the upper-case hex device id, e.g.
     * 43981 gives "ABCD.json". If the file is missing or cannot be parsed, it falls back to a
     * DeviceInfo holding only the trx_antDelay from properties.
     */
    private DeviceInfo loadDeviceInfo(long deviceId) {
        deviceFile = new File(deviceConfigDir + Long.toHexString(deviceId).toUpperCase() + ".json");

        if (deviceFile.exists()) {
            // Recorded before parsing, so a file that fails to parse is not reloaded every period.
            deviceFileLastModified = deviceFile.lastModified();
            try {
                String jsonString = FileUtils.ReadFile(deviceFile.getAbsolutePath());
                JSONObject jsonObject = JSON.parseObject(jsonString);
                DeviceInfo.Builder retBuilder = DeviceInfo.newBuilder().setAnchorId(deviceId)
                        .setTrxAntDelay(jsonObject.getIntValue("trx_antDelay"));

                JSONArray antCoords = jsonObject.getJSONArray("antenna_info");
                JSONArray phaseCali = jsonObject.getJSONArray("phase_diff_cali");
                JSONArray timeCali = jsonObject.getJSONArray("time_diff_cali");
                // Entry i of each of the three arrays describes the same antenna, so their lengths
                // must match.
                if (antCoords.size() != phaseCali.size() || antCoords.size() != timeCali.size()) {
                    throw new Exception("The lengths of antenna_info, phase_diff_cali and time_diff_cali are different.");
                }

                float[][] antArray = new float[antCoords.size()][3];
                for (int i = 0; i < antCoords.size(); i++) {
                    // Each antenna entry must be a JSON string of three comma-separated floats,
                    // such as "0.1,0.2,0.0"; any other form throws, and the fallback is used.
                    String string = (String) antCoords.get(i);
                    String[] tmp = string.split(",");
                    if (tmp.length != 3) {
                        throw new Exception("Format of antenna info is wrong.");
                    }
                    for (int j = 0; j < 3; j++) {
                        antArray[i][j] = Float.parseFloat(tmp[j]);
                    }
                }

                AntennaInfo.Builder antennaInfo = AntennaInfo.newBuilder();
                antennaInfo.setAnchorId(deviceId);
                for (int i = 0; i < phaseCali.size(); i++) {
                    antennaInfo.addAntennas(AntennaInfo.Coordinate.newBuilder().setX(antArray[i][0])
                            .setY(antArray[i][1]).setZ(antArray[i][2]).build());
                    retBuilder.addPhaseDiffCali(phaseCali.getDoubleValue(i));
                    retBuilder.addTimeDiffCali(timeCali.getDoubleValue(i));
                }
                // getBooleanValue yields false when is_hemisphere is absent.
                antennaInfo.setIsHemisphere(jsonObject.getBooleanValue("is_hemisphere"));

                retBuilder.setAntennaInfo(antennaInfo);

                return retBuilder.build();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("Failed to read device info.");
            }
        }

        DeviceInfo ret;
        // getPropertyNotNull is tried first; if it throws, the same key is read again through
        // getProperty.
        try {
            // use local trx_antDelay config
            ret = DeviceInfo.newBuilder().setAnchorId(deviceId)
                    .setTrxAntDelay(Integer.parseInt(propertyManager.
                            getPropertyNotNull("device_config.calibration.trx_antDelay"))).build();
        } catch (Exception e) {
            // use default trx_antDelay config
            ret = DeviceInfo.newBuilder().setAnchorId(deviceId)
                    .setTrxAntDelay(Integer.parseInt(propertyManager.
                            getProperty("device_config.calibration.trx_antDelay"))).build();
        }
        return ret;
    }

    /**
     * When an option is repeated, the last value wins, e.g. "-C COM3 -C COM4" gives COM4.
     */
    private String getOptionValue(String opt) {
        String[] values = commandLine.getOptionValues(opt);
        return values[values.length - 1];
    }

    /**
     * Sharable lets Netty add this one instance to the pipeline of each new connection.
     */
    @ChannelHandler.Sharable
    private class SerialSocketHandler extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
            logger.info("Serial client handler channelRead is called.");
            if (msg instanceof SocketFrame) {
                SocketFrame socketFrame = (SocketFrame) msg;
                if (socketFrame.getType() == SocketFrame.MessageType.MSG_TYPE_CMD) {
                    String cmd = socketFrame.getPayload().toStringUtf8();
                    logger.info("Receive command from server. {}", cmd);
                    if (deviceManager.isDeviceConnected()) {
                        deviceManager.executeCommandAsync(cmd, (isSuccess, result) -> {
                            if (!isSuccess) {
                                ctx.writeAndFlush(SocketFrame.newBuilder()
                                        .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                        .setExtraType(ByteString.copyFrom(new byte[]{1}))
                                        .setPayload(result == null ? ByteString.copyFromUtf8("Device is in unknown state.") :
                                                ByteString.copyFrom(result))
                                        .build());
                            } else {
                                ctx.writeAndFlush(SocketFrame.newBuilder()
                                        .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                        .setExtraType(ByteString.copyFrom(new byte[]{1}))
                                        .setPayload(ByteString.copyFrom(result))
                                        .build());
                            }
                        });
                    } else {
                        // With no device connected, the same fixed message is sent at once, so the
                        // server always gets a reply.
                        ctx.writeAndFlush(SocketFrame.newBuilder()
                                .setType(SocketFrame.MessageType.MSG_TYPE_CMD)
                                .setExtraType(ByteString.copyFrom(new byte[]{1}))
                                .setPayload(ByteString.copyFromUtf8("Device is in unknown state."))
                                .build());
                    }
                }
            }
        }

        @Override
        public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
            logger.info("Serial client handler is added.");
        }

        @Override
        public void handlerRemoved(final ChannelHandlerContext ctx) throws Exception {
            logger.info("Serial client handler is removed.");
        }
    }

    /**
     * Called from the decoder side for each UWB result. It wraps the record header and the
     * serialized result in a SocketDataWrapper and sends it as a RESULTS frame with extra type
     * 0x00. While isDeviceInfoSent is false, results are dropped rather than queued.
     */
    class UwbResultHandler implements UwbResultListener {

        @Override
        public void uwbResultReceived(RecordFile recordFile) {
            if (!isDeviceInfoSent) return;
            socketClient.send(SocketFrame.newBuilder()
                    .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                    .setExtraType(ByteString.copyFrom(new byte[]{0x00}))
                    .setPayload(SocketDataWrapper.newBuilder()
                            .setRecordHeader(recordFile.getRecordHeader())
                            .setPayload(recordFile.getUwbResult().toByteString())
                            .build().toByteString())
                    .build());
        }
    }
}
