/*
 * Sends text commands to a device over a SerialPort and pairs each numbered reply with its caller,
 * either through a CommandResultListener or by a polling wait in executeCommand. Every command
 * gets an id from 0 to 99. That id keys the command's start time in startTimes and its callback in
 * listeners. dataPacketDetected completes the command when a reply with that id arrives, and a
 * Timer thread fails it with a null result once more than COMMAND_TIMEOUT ms have passed. The
 * "config" command also sets isExecutingConfig, which holds back later commands until its reply is
 * handled and, on "OK!", the locally loaded DeviceConfig bytes have been sent. The device
 * operations from connectDevice to validConfig each wrap executeCommand and call disconnectDevice
 * on a null result, which is how a timeout shows up.
 */
package cn.edu.evmenex.serial.device;

import cn.edu.evmenex.serial.device.config.DeviceConfig;
import cn.edu.evmenex.serial.device.interfaces.CommandResultListener;
import cn.edu.evmenex.serial.port.DataPacketDecoder;
import cn.edu.evmenex.serial.port.SerialPort;
import cn.edu.evmenex.serial.port.interfaces.DataPacketListener;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * 设备管理类
 */
public class DeviceManager implements DataPacketListener {

    private static final Logger logger = FileLoggerUtils.getLogger("serial", DeviceManager.class.getName());
    /**
     * Lines the device reports in log packets go to this separate logger rather than to logger.
     */
    private static final Logger deviceLogger = FileLoggerUtils.getLogger("serial", "DeviceLogger");

    /**
     * A command fails only when strictly more than this many ms have passed at a Timer check, and
     * checks run about every 100 ms, so a failure is reported roughly 1 to 1.1 s after sending.
     */
    private static final int COMMAND_TIMEOUT = 1000; // 命令最大执行时间 (ms)

    private SerialPort serialPort; // 端口
    private long deviceId; // 标签 ID
    private boolean isDeviceConnected = false; // 标签是否连接
    /**
     * Set only for the "config" command and cleared by its reply, its timeout, any failed send or
     * disconnectDevice; while true, executeCommandAsync spins before sending anything.
     */
    private volatile boolean isExecutingConfig = false; // 是否正在写配置文件
    /**
     * Id of the pending "config" command, compared with each reply id and each timed-out id.
     */
    private volatile int configCommandId; // 当前正在执行的 "配置写命令" ID

    /**
     * Next id to assign, kept in 0..99 so that %02d always yields exactly the two digits that
     * dataPacketDetected parses back.
     */
    private int commandId = 0; // 当前命令 ID
    /**
     * Both maps are keyed by command id and are touched by callers, the reply path and the Timer
     * thread; the Timer loop keeps running while startTimes has any entry.
     */
    private ConcurrentHashMap<Integer, Long> startTimes = new ConcurrentHashMap<>(); // 命令执行开始时间，用于检查是否超时
    private ConcurrentHashMap<Integer, CommandResultListener> listeners
            = new ConcurrentHashMap<>(); // 命令结果回调方法

    /**
     * The listener writes blockCommandResult before this volatile flag, so a waiter that reads
     * true also sees the result.
     */
    private volatile boolean isBlockCommandFinished = false; // 阻塞命令是否结束
    private byte[] blockCommandResult; // 阻塞命令执行结果

    /**
     * Read and changed under the DeviceManager monitor, both when a command starts a timer and
     * when a timer exits, so only one cmd_timer loop runs at a time.
     */
    private volatile boolean isTimerRunning = false; // 超时检测线程是否正在运行

    /**
     * Loaded from properties through updateDeviceConfig; its bytes are what a confirmed "config"
     * command sends, and configDevice compares it with the device's copy.
     */
    private DeviceConfig deviceConfig = new DeviceConfig(); // 设备配置

    /**
     * 构造函数
     * @param serialPort 端口
     */
    public DeviceManager(SerialPort serialPort) {
        this.serialPort = serialPort;
    }

    /**
     * 读取设备配置文件
     * @param props 配置文件
     * @return 配置是否有效
     */
    public boolean updateDeviceConfig(PropertyManager props) {
        deviceConfig.updateConfig(props);
        // Returns the validity computed by that load, so a failed parse yields false.
        return deviceConfig.isValid();
    }

    /**
     * 配置文件是否有效
     * @return 是否有效
     */
    public boolean isDeviceConfigValid() {
        return deviceConfig.isValid();
    }

    /**
     * 阻塞方式执行命令
     * @param cmd 命令
     * @return 命令执行结果
     */
    public byte[] executeCommand(String cmd) {
        // 重置阻塞响应命令状态
        isBlockCommandFinished = false;
        // 执行命令
        executeCommandAsync(cmd, (isSuccess, result) -> {
            // 设置命令执行结果
            blockCommandResult = result;
            // 设置命令执行结束
            isBlockCommandFinished = true;
        });
        // 等待结果
        try {
            // Polls every 100 ms with no deadline of its own; the Timer's timeout is what ends the
            // wait with a null result.
            while (!isBlockCommandFinished) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
        }
        // 返回阻塞命令返回的结果
        return blockCommandResult;
    }

    /**
     * 非阻塞执行命令
     * 注意：第一次调用之后会创建一个计时器线程，以后不再创建，除非线程自动返回销毁
     * @param cmd 命令
     * @param listener 回调方法
     */
    public void executeCommandAsync(String cmd, CommandResultListener listener) {
        // 没有回调方法，直接返回，不执行命令
        if (listener == null) {
            // Without a listener the command is neither sent nor given an id.
            return;
        }

        // 记录日志
        logger.info("Execute command {}: {}.", commandId, cmd);

        while (isExecutingConfig) {}
        // The empty loop above holds new commands while a config write is pending, until its "OK!"
        // arrives and the config bytes have been sent. The frame sent below is the trimmed,
        // lowercased command, then the two-digit id, then a newline; "ping" with id 7 becomes
        // "ping07\n".

        // 正在执行配置文件
        if ("config".equals(cmd)) {
            // The id saved here is the one placed in the frame below, because commandId only
            // advances after a successful send.
            isExecutingConfig = true;
            configCommandId = commandId;
        }

        // 记录命令执行开始时间
        startTimes.put(commandId, System.currentTimeMillis());

        // 设置回调方法
        listeners.put(commandId, listener);

        // The command is registered above before it is sent, because a fast device answers before
        // sendData returns.
        // 发送命令
        if (!serialPort.sendData(String.format("%s%02d\n", cmd.trim().toLowerCase(), commandId).getBytes())) {
            // 端口未打开
            isDeviceConnected = false;
            // A failed send undoes the registration and clears the config hold; since commandId is
            // not advanced, the next command reuses this id.
            isExecutingConfig = false;
            startTimes.remove(commandId);
            listeners.remove(commandId);
            // 返回结果
            listener.commandComplete(false, "Serial is not opened.".getBytes());
            return;
        }

        // 递推command_id
        commandId++;
        // Wrapping at 100 keeps ids to the two digits carried in the frame and in replies; after
        // 99 comes 0.
        if (commandId == 100) {
            commandId = 0;
        }

        // 如果超时计时器线程没有开启，开启超时计时器
        synchronized (this) {
            // The check and the start happen under the same lock Timer takes when it exits, so a
            // command registered just as the timer stops still gets a timer.
            if (!isTimerRunning) {
                isTimerRunning = true;
                // 启动计时器
                (new Thread(new Timer(), "cmd_timer")).start();
            }
        }
    }

    /**
     * 连接设备
     * @return 是否连接成功
     */
    public boolean connectDevice() {
        // The reply is read as an unsigned hexadecimal id, so "1A2B" gives 6699; a timeout or an
        // unparsable reply both leave the device disconnected with id 0.
        byte[] result = executeCommand("id");
        if (result == null) {
            disconnectDevice();
        } else {
            String res = new String(result).trim();
            try {
                deviceId = Long.parseUnsignedLong(res, 16);
                isDeviceConnected = true;
            } catch (Exception e) {
                logger.warn("Failed to get device id. {}", res);
                disconnectDevice();
            }
        }
        return isDeviceConnected;
    }

    /**
     * 断开设备
     */
    public void disconnectDevice() {
        deviceId = 0;
        isDeviceConnected = false;
        isExecutingConfig = false;
    }

    /**
     * 标签是否连接
     * @return 标签是否连接
     */
    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    /**
     * 获取标签 ID
     * @return 标签 ID
     */
    public long getDeviceId() {
        if (isDeviceConnected) {
            return deviceId;
        }
        return 0;
    }

    /**
     * 判断标签是否在运行（定位）
     * @return 执行结果
     */
    public boolean isDeviceRunning() {
        // "idle" is checked before "running", and a reply containing neither gives false without
        // disconnecting.
        byte[] result = executeCommand("status");
        if (result == null) {
            disconnectDevice();
        } else {
            String res = new String(result).trim();
            if (res.toLowerCase().contains("idle")) {
                return false;
            } else if (res.toLowerCase().contains("running")){
                return true;
            }
        }
        return false;
    }

    /**
     * 检查串口连接
     * @return 串口是否连接
     */
    public boolean pingDevice() {
        // Any reply containing "pong", in any letter case, counts as alive; other replies return
        // false, and only a timeout also disconnects.
        byte[] result = executeCommand("ping");
        if (result == null) {
            disconnectDevice();
        } else {
            String res = new String(result).trim();
            if (res.toLowerCase().contains("pong")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标签开始定位
     * @return 执行结果
     */
    public boolean startDevice() {
        // Here and in stopDevice and resetDevice, only a reply that is exactly "OK!" after
        // trimming counts as success.
        byte[] result = executeCommand("start");
        if (result == null) {
            disconnectDevice();
            return false;
        } else {
            String res = new String(result).trim();
            if ("OK!".equals(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止定位
     * @return 执行结果
     */
    public boolean stopDevice() {
        byte[] result = executeCommand("stop");
        if (result == null) {
            disconnectDevice();
            return false;
        } else {
            String res = new String(result).trim();
            if ("OK!".equals(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重启
     */
    public boolean resetDevice() {
        byte[] result = executeCommand("reset");
        if (result == null) {
            disconnectDevice();
            return false;
        } else {
            String res = new String(result).trim();
            if ("OK!".equals(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取设备配置
     * @return 配置
     */
    public DeviceConfig readConfig() {
        // The reply must carry at least DEVICE_CONFIG_BYTES bytes and is decoded little-endian;
        // the object is returned whether or not fromBytes found it valid.
        byte[] result = executeCommand("rconfig");
        if (result == null) {
            disconnectDevice();
        } else {
            if (result.length < DeviceConfig.DEVICE_CONFIG_BYTES) {
                // 信息不全
                return null;
            }
            ByteBuffer res = ByteBuffer.wrap(result);
            res.order(ByteOrder.LITTLE_ENDIAN);
            DeviceConfig config = new DeviceConfig();
            config.fromBytes(res);
            return config;
        }
        return null;
    }

    /**
     * 配置设备
     * @return 配置是否写入和验证成功
     */
    public boolean configDevice() {

        // A null from readConfig never equals deviceConfig, so an unreadable device config leads
        // to a write whenever the local one is valid.
        DeviceConfig config = readConfig();

        // DeviceConfig.equals compares only the five sub-configs, so a device already holding the
        // same values is not rewritten.
        if (deviceConfig.equals(config)) {
            return true;
        }

        // 配置参数不合法
        if (!deviceConfig.isValid()) {
            return false;
        }

        // 写配置
        byte[] result = executeCommand("config");
        // By the time this result arrives, dataPacketDetected has already sent the config bytes on
        // an "OK!" reply, so validConfig then asks the device to check what it received.
        if (result == null) {
            disconnectDevice();
        } else {
            String res = new String(result).trim();
            if ("OK!".equals(res)) {
                return validConfig();
            }
        }
        return false;
    }

    /**
     * 验证配置
     * @return 配置是否验证成功
     */
    public boolean validConfig() {
        // Success needs the trimmed reply to be exactly "Valid!".
        byte[] result = executeCommand("vconfig");
        if (result == null) {
            disconnectDevice();
            return false;
        } else {
            String res = new String(result).trim();
            if ("Valid!".equals(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否监听这个数据包类型
     * @param type 数据包类型
     * @return 是否监听
     */
    @Override
    public boolean isListeningDataType(int type) {
        // 命令响应
        if (type == DataPacketDecoder.DATA_PACKET_TYPE_CMD) {
            return true;
        }

        // 设备日志消息
        if (type == DataPacketDecoder.DATA_PACKET_TYPE_LOG) {
            return true;
        }

        return false;
    }

    /**
     * 收到新的数据包
     * @param dataPacket 数据包
     */
    @Override
    public void dataPacketDetected(DataPacketDecoder.DataPacket dataPacket) {
        if (dataPacket.type == DataPacketDecoder.DATA_PACKET_TYPE_CMD) {
            // A packet of 3 bytes or fewer carries no payload and is dropped without completing
            // anything, so its command can only time out.
            if (dataPacket.length <= 3) {
                // 长度错误
                return;
            }

            // The first two bytes are ASCII digits: for "07" the id is ('0'-'0')*10 + ('7'-'0') =
            // 7, and the payload starts at index 3.
            int cmdId = (dataPacket.data[0] - '0') * 10 + (dataPacket.data[1] - '0');

            // 准备执行的配置命令
            if (isExecutingConfig && configCommandId == cmdId) {
                byte[] result = new byte[dataPacket.length - 3];
                System.arraycopy(dataPacket.data, 3, result, 0, result.length);
                // Only "OK!" releases the config bytes; any reply ends the config write. The config
                // command's own listener still receives this reply below.
                if ("OK!".equals(new String(result).trim())) {
                    // 发送配置文件
                    serialPort.sendData(deviceConfig.toBytes());
                }
                isExecutingConfig = false;
            }

            // 如果命令在执行队列中，执行回调方法，并移除
            // Removing the listener claims the command, so a timeout and a late reply never both
            // complete it.
            CommandResultListener listener = listeners.remove(cmdId);
            if (listener != null) {
                byte[] result = new byte[dataPacket.length - 3];
                System.arraycopy(dataPacket.data, 3, result, 0, result.length);
                listener.commandComplete(true, result);
                // The start time is removed only after the callback, so the Timer loop can end
                // once nothing is open.
                logger.info("Command {} is executed successfully. Execution time {} ms.", cmdId, System.currentTimeMillis() - startTimes.remove(cmdId));
            }
        } else if (dataPacket.type == DataPacketDecoder.DATA_PACKET_TYPE_LOG) {
            // Log packets are trimmed, written to deviceLogger and never touch command state.
            deviceLogger.info((new String(dataPacket.data).trim()));
        }
    }

    /**
     * 计时器线程，检查命令是否超时，没有命令执行后自动退出
     */
    private class Timer implements Runnable {
        /**
         * Loops until startTimes is empty, checking every 100 ms. An entry whose reply already
         * took the listener is skipped here and cleared when that reply is logged. Example: a
         * command started at 5000 ms is still open at a check at 6000 (age 1000) and fails at a
         * check at 6001 or later.
         */
        @Override
        public void run() {
            isTimerRunning = true;
            try {
                while (startTimes.size() != 0) {
                    long checkStartTime = System.currentTimeMillis();
                    for (Map.Entry<Integer, Long> entry : startTimes.entrySet()) {
                        CommandResultListener listener;
                        if (checkStartTime - entry.getValue() > COMMAND_TIMEOUT
                                && (listener = listeners.remove(entry.getKey())) != null) {
                            // A config command that timed out ends the config write.
                            if (isExecutingConfig && configCommandId == entry.getKey()) {
                                isExecutingConfig = false;
                            }
                            // 给出超时回调结果
                            listener.commandComplete(false, null);
                            logger.info("Failed to execute command {}.", entry.getKey());

                            // 命令执行完成
                            startTimes.remove(entry.getKey());
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // An exception ends the loop but still reaches the restart check below.
                logger.error(e.getMessage());
            }
            // A command added after the last check gets a new timer.
            synchronized (DeviceManager.this) {
                isTimerRunning = false;
                if (startTimes.size() != 0) {
                    isTimerRunning = true;
                    (new Thread(new Timer(), "cmd_timer")).start();
                }
            }
        }
    }
}
