/*
 * Holds the CIR collector part of the device configuration: a start offset, a length and a
 * compression flag. It is filled from properties or from five little-endian bytes, and either path
 * sets isValid through validate, which only bounds the two numbers.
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
 * CIR 收集器配置
 */
public class CollectorConfig {

    private static final Logger logger = FileLoggerUtils.getLogger("serial", CollectorConfig.class.getName());

    private static final int COLLECTOR_CONFIG_BYTES = 5; // 收集器配置所需字节数 byte

    /**
     * Stays false after the no-argument constructor until a load succeeds.
     */
    private boolean isValid = false; // 配置是否合法

    private int cirStartOffset; // CIR记录偏移 (uint16)
    private int cirLength; // CIR记录长度 (uint16)
    private boolean cirCompressEnabled; // 是否启用CIR压缩 (bool)

    /**
     * 构造函数1
     */
    public CollectorConfig() {}

    /**
     * 构造函数2
     * @param props 配置文件
     */
    public CollectorConfig(PropertyManager props) {
        updateConfig(props);
    }

    /**
     * 更新配置
     * @param props 配置文件
     */
    public void updateConfig(PropertyManager props) {
        // 更新属性
        try {
            // If a parse throws, the config is invalid until a later load succeeds.
            cirStartOffset = Integer.parseInt(props.getPropertyNotNull("device_config.collector_config.cir_start_offset"));
            cirLength = Integer.parseInt(props.getPropertyNotNull("device_config.collector_config.cir_length"));
            // Boolean.parseBoolean does not throw: any value other than "true", ignoring case,
            // gives false.
            cirCompressEnabled = Boolean.parseBoolean(props.getPropertyNotNull("device_config.collector_config.cir_compress_enabled"));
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
            logger.debug("Collector Config: {}.", toJSONObject().toJSONString());
        } else {
            logger.warn("Collector config is invalid. Please check.");
        }
    }

    /**
     * 配置是否合法
     * @return 配置是否合法
     */
    private boolean validate() {
        // Offset and length are each limited to 0..1016, well inside the 16-bit fields they are
        // written to.
        if (cirStartOffset < 0 || cirStartOffset > 1016) {
            return false;
        }
        if (cirLength < 0 || cirLength > 1016) {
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
        settings.put("cir_start_offset", cirStartOffset);
        settings.put("cir_length", cirLength);
        settings.put("cir_compress_enabled", cirCompressEnabled);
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
        return COLLECTOR_CONFIG_BYTES;
    }

    /**
     * 导出为字节流
     * @return 字节流数据
     */
    public byte[] toBytes() {
        // Unlike ChannelConfig and DeviceConfig, this writes bytes even when isValid is false.
        // Layout is offset, length, flag: offset 16, length 64 and compression on give 10 00 40 00
        // 01.
        ByteBuffer buf = ByteBuffer.allocate(COLLECTOR_CONFIG_BYTES);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) cirStartOffset);
        buf.putShort((short) cirLength);
        buf.put(cirCompressEnabled ? (byte)1 : (byte)0);
        return buf.array();
    }

    /**
     * 从字节流读入，要求字节流 Little Endian
     * @param bb 字节流
     * @return 是否读取成功
     */
    public boolean fromBytes(ByteBuffer bb) {
        if (bb.remaining() < COLLECTOR_CONFIG_BYTES) {
            return false;
        }
        // Read as signed shorts, so raw values of 0x8000 and above come back negative and fail
        // validate.
        cirStartOffset = bb.getShort();
        cirLength = bb.getShort();
        // Only the byte value 1 reads as enabled; 0 or any other value reads as disabled.
        cirCompressEnabled = bb.get() == 1;
        isValid = validate();
        return isValid;
    }

    /**
     * hashCode and equals use the three values and ignore isValid.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cirStartOffset, cirLength, cirCompressEnabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectorConfig that = (CollectorConfig) o;
        return cirStartOffset == that.cirStartOffset &&
                cirLength == that.cirLength &&
                cirCompressEnabled == that.cirCompressEnabled;
    }

    @Override
    public String toString() {
        return toJSONObject().toJSONString();
    }
}
