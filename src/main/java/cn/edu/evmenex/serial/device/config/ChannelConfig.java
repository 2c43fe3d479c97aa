/*
 * Holds the UWB channel part of the device configuration: an antenna delay, the register and
 * working UwbConfig blocks, a master chip index and an enabled chip mask. Values arrive either
 * from properties in updateConfig or from little-endian bytes in fromBytes, and both paths end by
 * recomputing isValid through validate. toBytes writes the same fields in the same order that
 * fromBytes reads them, filling 28 bytes.
 */
package cn.edu.evmenex.serial.device.config;

import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

/**
 * 信道配置
 */
public class ChannelConfig {

    private static final Logger logger = FileLoggerUtils.getLogger("serial", ChannelConfig.class.getName());

    /**
     * Two bytes of delay plus one byte each for master and mask leave 24 bytes for the two
     * UwbConfig blocks.
     */
    private static final int CHANNEL_CONFIG_BYTES = 28; // 信道配置所需字节数 byte

    private boolean isValid = false; // 配置是否合法

    private int trxAntDelay; // 天线延时
    private UwbConfig registerChannelConfig; // 定位标签注册信道的配置
    private UwbConfig workingChannelConfig; // 定位标签定位信道的配置
    private int masterUwb; // 主UWB芯片编号 (0-7)
    private int enabledUwb; // 使用的UWB芯片掩码 (uint8)

    /**
     * 构造函数1
     */
    public ChannelConfig() {
        registerChannelConfig = new UwbConfig();
        workingChannelConfig = new UwbConfig();
    }

    /**
     * 构造函数2
     * @param props 配置文件
     */
    public ChannelConfig(PropertyManager props) {
        // this() runs first so that both UwbConfig objects exist before updateConfig fills them.
        this();
        updateConfig(props);
    }

    /**
     * 更新配置
     * @param props 配置文件
     */
    public void updateConfig(PropertyManager props) {
        // 更新属性
        try {
            // If any parse throws, the config is invalid until a later load succeeds.
            trxAntDelay = Integer.parseInt(props.getPropertyNotNull("device_config.calibration.trx_antDelay"));
            // Fields parsed before a failing key keep their new values, but isValid is set false.
            masterUwb = Integer.parseInt(props.getPropertyNotNull("device_config.uwb_config.master_uwb"));
            enabledUwb = Integer.parseInt(props.getPropertyNotNull("device_config.uwb_config.enabled_uwb"));
            registerChannelConfig.updateConfig(props,
                    "device_config.uwb_config.register_channel_config");
            workingChannelConfig.updateConfig(props,
                    "device_config.uwb_config.working_channel_config");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to load configuration.");
            isValid = false;
            return;
        }

        // 验证配置合法性
        isValid = validate();

        // 输出日志
        if (isValid) {
            logger.info("Channel Config: {}.", toJSONObject().toJSONString());
        } else {
            logger.warn("Channel config is invalid. Please check.");
        }
    }

    /**
     * 配置是否合法
     * @return 配置是否合法
     */
    private boolean validate() {
        // The delay must be a non-negative signed 16-bit value, the 0..32767 range that putShort
        // and getShort round-trip without a sign change.
        if (trxAntDelay < 0 || trxAntDelay > 32767) {
            return false;
        }
        if (masterUwb < 0 || masterUwb > 7) {
            return false;
        }
        // The mask must be non-zero and include the master's bit: master 2 with mask 5 (binary
        // 101) passes since 1<<2 = 4 and 4 & 5 = 4, while mask 3 (binary 011) fails since 4 & 3 =
        // 0.
        if (enabledUwb == 0) {
            return false;
        }
        // 主UWB芯片必须处于启用状态
        if (((1 << masterUwb) & enabledUwb) == 0) {
            return false;
        }
        if (!registerChannelConfig.isValid()) {
            return false;
        }
        if (!workingChannelConfig.isValid()) {
            return false;
        }
        return true;
    }

    /**
     * 导出为json对象
     * @return json对象
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("trx_antDelay", trxAntDelay);
        settings.put("register_channel_config", registerChannelConfig.toJSONObject());
        settings.put("working_channel_config", workingChannelConfig.toJSONObject());
        settings.put("master_uwb", masterUwb);
        settings.put("enabled_uwb", enabledUwb);
        return settings;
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
        return CHANNEL_CONFIG_BYTES;
    }

    /**
     * 导出为字节流
     * @return 字节流数据
     */
    public byte[] toBytes() {
        // Returns null while invalid, so a caller must check isValid before placing this into a
        // larger buffer.
        if (!isValid) {
            // 如果配置非法，不导出数据
            return null;
        }
        ByteBuffer buf = ByteBuffer.allocate(CHANNEL_CONFIG_BYTES);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short)trxAntDelay);
        buf.put(registerChannelConfig.toBytes());
        buf.put(workingChannelConfig.toBytes());
        buf.put((byte)masterUwb);
        buf.put((byte)enabledUwb);
        return buf.array();
    }

    /**
     * 从字节流读入，要求字节流 Little Endian
     * @param bb 字节流
     * @return 是否读取成功
     */
    public boolean fromBytes(ByteBuffer bb) {
        // Reads nothing if fewer than 28 bytes remain; otherwise it consumes the fields in toBytes
        // order and advances the caller's buffer.
        if (bb.remaining() < CHANNEL_CONFIG_BYTES) {
            return false;
        }
        // The delay and the master index are read as signed values, so a delay of 0x8000 or more
        // and a master byte above 0x7F come back negative, and validate rejects both.
        trxAntDelay = bb.getShort();
        registerChannelConfig.fromBytes(bb);
        workingChannelConfig.fromBytes(bb);
        masterUwb = bb.get();
        enabledUwb = NumberUtils.byte2uint8(bb.get());
        isValid = validate();
        return isValid;
    }

    /**
     * hashCode and equals use the same five fields and ignore isValid, so a config read from the
     * device can equal one loaded from properties.
     */
    @Override
    public int hashCode() {
        return Objects.hash(trxAntDelay, masterUwb, enabledUwb,
                registerChannelConfig, workingChannelConfig);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChannelConfig that = (ChannelConfig) o;
        return trxAntDelay == that.trxAntDelay &&
                masterUwb == that.masterUwb &&
                enabledUwb == that.enabledUwb &&
                registerChannelConfig.equals(that.registerChannelConfig) &&
                workingChannelConfig.equals(that.workingChannelConfig);
    }

    @Override
    public String toString() {
        // The \r\n breaks put each UwbConfig on its own line when DeviceConfig logs this.
        return "ChannelConfig{" +
                "trxAntDelay=" + trxAntDelay +
                ", masterUwb=" + masterUwb +
                ", enabledUwb=" + enabledUwb +
                ",\r\n    registerChannelConfig=" + registerChannelConfig +
                ",\r\n    workingChannelConfig=" + workingChannelConfig +
                '}';
    }
}
