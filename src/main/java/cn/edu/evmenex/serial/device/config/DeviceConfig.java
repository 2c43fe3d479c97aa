/*
 * Combines the five device configuration blocks and treats them as one unit for loading,
 * validation, comparison and byte transfer. updateConfig passes the same properties to each block,
 * and the whole is valid only when every block is. The byte form is the blocks concatenated in a
 * fixed order: slot, register slot, SS-TWR slot, collector, channel. fromBytes reads them in that
 * same order so the fields line up.
 */
package cn.edu.evmenex.serial.device.config;

import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

/**
 * 定位标签配置。包含配置文件和命令配置，
 * 以及设备配置参数的合法性，读取，写入方法
 */
public class DeviceConfig {

    /**
     * DeviceManager.readConfig uses this to reject short replies; with 5 collector bytes and 28
     * channel bytes, the three slot blocks take the other 49.
     */
    public static final int DEVICE_CONFIG_BYTES = 82; // 代表 82 字节

    private static final Logger logger = FileLoggerUtils.getLogger("serial", DeviceConfig.class.getName());

    private boolean isValid = false; // 配置是否合法

    private SlotConfig slotConfig; // 时隙设置
    private RegisterSlotConfig registerSlotConfig; // 注册时隙设置
    private TwrSlotConfig twrSlotConfig; // SS-TWR 时隙设置
    private CollectorConfig collectorConfig; // CIR 收集器配置
    private ChannelConfig channelConfig; // 信道设置

    /**
     * 构造函数1
     */
    public DeviceConfig() {
        // All blocks are created here so later loads always have objects to fill.
        slotConfig = new SlotConfig();
        registerSlotConfig = new RegisterSlotConfig();
        twrSlotConfig = new TwrSlotConfig();
        collectorConfig = new CollectorConfig();
        channelConfig = new ChannelConfig();
    }

    /**
     * 构造函数2
     * @param props 配置文件
     */
    public DeviceConfig(PropertyManager props) {
        this();
        updateConfig(props);
    }

    /**
     * 更新配置
     * @param props 配置文件
     */
    public void updateConfig(PropertyManager props) {
        // Validity is recomputed below from the flags these loads leave in each block.
        slotConfig.updateConfig(props);
        registerSlotConfig.updateConfig(props);
        twrSlotConfig.updateConfig(props);
        collectorConfig.updateConfig(props);
        channelConfig.updateConfig(props);

        // 检查配置是否合法
        isValid = validate();

        // 打印日志
        if (isValid) {
            logger.info("Device Config From Config File: {}.", toString());
        } else {
            logger.warn("Device config is invalid. Please check.");
        }
    }

    /**
     * 验证配置合法性
     * @return 配置是否合法
     */
    private boolean validate() {
        // Uses each block's stored flag, as set by that block's most recent load.
        if (!slotConfig.isValid()) {
            return false;
        }
        if (!registerSlotConfig.isValid()) {
            return false;
        }
        if (!twrSlotConfig.isValid()) {
            return false;
        }
        if (!collectorConfig.isValid()) {
            return false;
        }
        if (!channelConfig.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * 配置是否有效
     * @return 配置是否有效
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * 获取字节大小
     * @return 字节大小
     */
    public int getSize() {
        return DEVICE_CONFIG_BYTES;
    }

    /**
     * 导出为字节流
     * @return 字节流数据
     */
    public byte[] toBytes() {
        // Returns null while invalid; DeviceManager sends this array only after the device answers
        // "OK!" to a config command.
        if (!isValid) {
            // 配置不合法，返回空
            return null;
        }
        // The five blocks are written into this 82-byte buffer in the order fromBytes reads them
        // back.
        ByteBuffer buf = ByteBuffer.allocate(DEVICE_CONFIG_BYTES);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(slotConfig.toBytes());
        buf.put(registerSlotConfig.toBytes());
        buf.put(twrSlotConfig.toBytes());
        buf.put(collectorConfig.toBytes());
        buf.put(channelConfig.toBytes());
        return buf.array();
    }

    /**
     * 从字节流读取，要求字节流 Little Endian
     * @param bb 字节流
     * @return 是否读取成功
     */
    public boolean fromBytes(ByteBuffer bb) {
        // Checks all 82 bytes up front so that every block can read its part; each block's return
        // value is ignored and validity is rebuilt from their flags.
        if (bb.remaining() < DEVICE_CONFIG_BYTES) {
            return false;
        }
        slotConfig.fromBytes(bb);
        registerSlotConfig.fromBytes(bb);
        twrSlotConfig.fromBytes(bb);
        collectorConfig.fromBytes(bb);
        channelConfig.fromBytes(bb);
        isValid = validate();
        if (isValid) {
            logger.info("Device Config From Device: {}.", toString());
        } else {
            logger.warn("Device config is invalid. Please check.");
        }
        return isValid;
    }

    /**
     * 导出为 json 对象
     * @return json 对象
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("slot_config", slotConfig.toJSONObject());
        settings.put("register_slot_config", registerSlotConfig.toJSONObject());
        settings.put("ss_twr_slot_config", twrSlotConfig.toJSONObject());
        settings.put("collector_config", collectorConfig.toJSONObject());
        // The channel block is keyed "uwb_config", the same name as its properties prefix.
        settings.put("uwb_config", channelConfig.toJSONObject());
        return settings;
    }

    /**
     * equals and hashCode cover the five blocks and not isValid; DeviceManager.configDevice uses
     * equals to skip rewriting an identical config.
     */
    @Override
    public int hashCode() {
        return Objects.hash(slotConfig, registerSlotConfig,
                twrSlotConfig, collectorConfig, channelConfig);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceConfig that = (DeviceConfig) o;
        return slotConfig.equals(that.slotConfig) &&
                registerSlotConfig.equals(that.registerSlotConfig) &&
                twrSlotConfig.equals(that.twrSlotConfig) &&
                collectorConfig.equals(that.collectorConfig) &&
                channelConfig.equals(that.channelConfig);
    }

    @Override
    public String toString() {
        return "DeviceConfig{" +
                "\r\n    slotConfig=" + slotConfig +
                ",\r\n    registerSlotConfig=" + registerSlotConfig +
                ",\n    twrSlotConfig=" + twrSlotConfig +
                ",\n    collectorConfig=" + collectorConfig +
                ",\n    channelConfig=" + channelConfig +
                '}';
    }
}
