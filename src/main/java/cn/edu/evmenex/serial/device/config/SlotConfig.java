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
 * Slot settings, loaded either from the property file or from a 16-byte little-endian frame.
 * Unlike the register and SS-TWR slot settings, an invalid config is never encoded.
 */
public class SlotConfig {
    private static final Logger logger = FileLoggerUtils.getLogger("serial", SlotConfig.class.getName());

    private static final int SLOT_CONFIG_BYTES = 16;
    private boolean isValid = false;
    /** The time length of each slot in milliseconds */
    private int slotTimeMs;
    /** The maximum number of registered devices */
    private int maxRegisteredDevice;
    private int precalSlotNum;
    /** Maximum number of slots reserved */
    private int maxReservedSlotNum;
    private int maxReservedSlotOffset;
    /** Must lie strictly between 0 and 1 */
    private float idleSlotRatio;
    private int maxUpdateRateCoef;
    private int minUpdateSum;

    public SlotConfig() {}

    public SlotConfig(PropertyManager pm) {
        updateConfig(pm);
    }

    /**
     * Load slot config from config file.
     * @param pm PropertyManager object.
     */
    public void updateConfig(PropertyManager pm) {
        // If a value fails to parse, the config is invalid until a later load succeeds.
        try {
            slotTimeMs = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.slot_time_ms"));
            maxRegisteredDevice = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.max_registered_device"));
            precalSlotNum = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.precal_slot_num"));
            maxReservedSlotNum = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.max_reserved_slot_num"));
            maxReservedSlotOffset = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.max_reserved_slot_offset"));
            idleSlotRatio = Float.parseFloat(pm.getPropertyNotNull("device_config.slot_config.idle_slot_ratio"));
            maxUpdateRateCoef = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.max_update_rate_coef"));
            minUpdateSum = Integer.parseInt(pm.getPropertyNotNull("device_config.slot_config.min_update_sum"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to load configuration.");
            isValid = false;
            return;
        }

        isValid = validate();
        if (isValid) logger.debug("Slot Config: {}.", toJSONObject().toJSONString());
        else logger.warn("Slot config is invalid. Please check.");
    }

    /**
     * Check the validity of the config information.
     * @return If the config is valid.
     */
    private boolean validate() {
        // The limits follow the wire format: shorts read back signed (0..32767) and single bytes
        // (0..255).
        if (slotTimeMs < 0 || slotTimeMs > 32767) return false;
        if (maxRegisteredDevice < 0 || maxRegisteredDevice > 32767) return false;
        if (precalSlotNum < 0 || precalSlotNum > 32767) return false;
        if (maxReservedSlotNum < 0 || maxReservedSlotNum > 32767) return false;
        if (maxReservedSlotOffset < 0 || maxReservedSlotOffset > 32767) return false;
        // The check is written as a negated range so that NaN, which fails both comparisons, is
        // rejected as well.
        if (!(idleSlotRatio > 0 && idleSlotRatio < 1)) return false;
        if (maxUpdateRateCoef < 0 || maxUpdateRateCoef > 255) return false;
        if (minUpdateSum < 0 || minUpdateSum > 255) return false;
        return true;
    }

    /**
     * Convert slot config to JSON object.
     * @return JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("slot_time_ms", slotTimeMs);
        settings.put("max_registered_device", maxRegisteredDevice);
        settings.put("precal_slot_num", precalSlotNum);
        settings.put("max_reserved_slot_num", maxReservedSlotNum);
        settings.put("max_reserved_slot_offset", maxReservedSlotOffset);
        settings.put("idle_slot_ratio", idleSlotRatio);
        settings.put("max_update_rate_coef", maxUpdateRateCoef);
        settings.put("min_update_sum", minUpdateSum);
        return settings;
    }

    /**
     * If the slot config is valid.
     * @return The slot config valid flag.
     */
    public boolean isValid() {
        return isValid;
    }

    public int getSize() {
        return SLOT_CONFIG_BYTES;
    }

    /**
     * Construct a byte array of the slot config.
     * @return The slot config byte array, or null if the config is invalid.
     */
    public byte[] toBytes() {
        // An invalid config yields null instead of bytes, so callers must check the result before
        // using it.
        if (!isValid)
            return null;

        //16 bytes, little-endian
        ByteBuffer buf = ByteBuffer.allocate(SLOT_CONFIG_BYTES);
        // The layout is 2*5 + 4 + 1 + 1 = 16 bytes. The float is written as its 4-byte IEEE 754
        // bit pattern, and the casts keep only the low bits of each value.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort((short) slotTimeMs);
        buf.putShort((short) maxRegisteredDevice);
        buf.putShort((short) precalSlotNum);
        buf.putShort((short) maxReservedSlotNum);
        buf.putShort((short) maxReservedSlotOffset);
        buf.putFloat(idleSlotRatio);
        buf.put((byte) maxUpdateRateCoef);
        buf.put((byte) minUpdateSum);
        return buf.array();
    }

    /**
     * Read slot config from byte buffer.
     * @param bb Byte buffer from which the method reads the slot config information.
     * @return If successfully read from the byte buffer.
     */
    public boolean fromBytes(ByteBuffer bb) {
        // Fields are read from bb's current position in bb's own byte order, while toBytes always
        // writes little-endian. A successful read advances the position by 16 bytes.
        if (bb.remaining() < SLOT_CONFIG_BYTES)
            return false;
        slotTimeMs = bb.getShort();
        maxRegisteredDevice = bb.getShort();
        precalSlotNum = bb.getShort();
        maxReservedSlotNum = bb.getShort();
        maxReservedSlotOffset = bb.getShort();
        idleSlotRatio = bb.getFloat();
        maxUpdateRateCoef = NumberUtils.byte2uint8(bb.get());
        minUpdateSum = NumberUtils.byte2uint8(bb.get());

        isValid = validate();
        return isValid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(slotTimeMs, maxRegisteredDevice, precalSlotNum, maxReservedSlotNum, maxReservedSlotOffset,
                idleSlotRatio, maxUpdateRateCoef, minUpdateSum);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SlotConfig that = (SlotConfig) o;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0. This matches
        // the boxed Float hash used in hashCode, so equals and hashCode stay consistent.
        return slotTimeMs == that.slotTimeMs &&
                maxRegisteredDevice == that.maxRegisteredDevice &&
                precalSlotNum == that.precalSlotNum &&
                maxReservedSlotNum == that.maxReservedSlotNum &&
                maxReservedSlotOffset == that.maxReservedSlotOffset &&
                Float.compare(that.idleSlotRatio, idleSlotRatio) == 0 &&
                maxUpdateRateCoef == that.maxUpdateRateCoef &&
                minUpdateSum == that.minUpdateSum;
    }

    @Override
    public String toString() {
        return toJSONObject().toJSONString();
    }
}
