/*
 * Holds nine register slot timing settings, filled either from device_config.register_slot_config
 * property keys by updateConfig or from a 16-byte little-endian record by fromBytes, and written
 * back by toBytes. Both loaders finish by storing validate's result in isValid, which callers can
 * read through isValid(); toJSONObject feeds the debug log and toString. The wire layout is one
 * unsigned byte, four shorts, one unsigned byte and three shorts, so toBytes, fromBytes and the
 * size constant must change together.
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

public class RegisterSlotConfig {
    private static final Logger logger = FileLoggerUtils.getLogger("serial", RegisterSlotConfig.class.getName());

    /**
     * 1 + 4×2 + 1 + 3×2 = 16 bytes, exactly the fields that toBytes writes.
     */
    private static final int REGISTER_SLOT_CONFIG_BYTES = 16;
    /**
     * False until a load passes validate, so a config built with the no-argument constructor
     * reports invalid. equals and hashCode ignore this flag.
     */
    private boolean isValid = false;
    private int devIdDiv;
    private int prepareTime;
    private int pollRespInterval;
    private int subslotInterval;
    private int respFinalInterval;
    private int subslotCount;
    private int rxenableGuardTime;
    private int rxTimeout;
    private int txWaitTime;

    public RegisterSlotConfig() {}

    public RegisterSlotConfig(PropertyManager pm) {
        updateConfig(pm);
    }

    /**
     * Load register slot config from config file.
     * @param pm PropertyManager object.
     */
    public void updateConfig(PropertyManager pm) {
        // If a value fails to parse, the config is invalid until a later load succeeds.
        try {
            // Fields are assigned one by one, so if a later key fails to parse, the earlier fields
            // already hold new values while the rest keep their old ones.
            devIdDiv = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.devid_div"));
            prepareTime = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.prepare_time"));
            pollRespInterval = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.poll_resp_interval"));
            subslotInterval = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.subslot_interval"));
            respFinalInterval = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.resp_final_interval"));
            subslotCount = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.subslot_count"));
            rxenableGuardTime = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.rxenable_guard_time"));
            rxTimeout = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.rxtimeout"));
            txWaitTime = Integer.parseInt(pm.getPropertyNotNull("device_config.register_slot_config.txwaittime"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to load configuration.");
            isValid = false;
            return;
        }

        // Reached only when all nine values parsed, and the JSON dump is built only for a valid
        // config.
        isValid = validate();
        if (isValid) logger.debug("Register Slot Config: {}.", toJSONObject().toJSONString());
        else logger.warn("Register slot config is invalid. Please check.");
    }

    /**
     * Check the validity of the config information.
     * @return If the config is valid.
     */
    private boolean validate() {
        // The byte fields allow 0..255 and the short fields 0..32767, the non-negative range of a
        // signed short, so every valid value survives the casts in toBytes and the reads in
        // fromBytes unchanged.
        if (devIdDiv < 0 || devIdDiv > 255) return false;
        if (prepareTime < 0 || prepareTime > 32767) return false;
        if (pollRespInterval < 0 || pollRespInterval > 32767) return false;
        if (subslotInterval < 0 || subslotInterval > 32767) return false;
        if (respFinalInterval < 0 || respFinalInterval > 32767) return false;
        if (subslotCount < 0 || subslotCount > 255) return false;
        if (rxenableGuardTime < 0 || rxenableGuardTime > 32767) return false;
        if (rxTimeout < 0 || rxTimeout > 32767) return false;
        if (txWaitTime < 0 || txWaitTime > 32767) return false;
        return true;
    }

    /**
     * Convert register slot config to JSON object.
     * @return JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("devid_div", devIdDiv);
        settings.put("prepare_time", prepareTime);
        settings.put("poll_resp_interval", pollRespInterval);
        settings.put("subslot_interval", subslotInterval);
        settings.put("resp_final_interval", respFinalInterval);
        settings.put("subslot_count", subslotCount);
        settings.put("rxenable_guard_time", rxenableGuardTime);
        settings.put("rxtimeout", rxTimeout);
        settings.put("txwaittime", txWaitTime);
        return settings;
    }

    /**
     * If the register slot config is valid.
     * @return The register slot config valid flag.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * The fixed record length, returned whether or not the config is valid.
     */
    public int getSize() {
        return REGISTER_SLOT_CONFIG_BYTES;
    }

    /**
     * Construct a byte array of the register slot config.
     * @return The register slot config byte array.
     */
    public byte[] toBytes() {
        //16 bytes, little-endian
        ByteBuffer buf = ByteBuffer.allocate(REGISTER_SLOT_CONFIG_BYTES);
        // Must come before the puts, since ByteBuffer defaults to big-endian; prepareTime 300
        // (0x012C) is stored as 2C 01.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Nothing checks isValid here, and out-of-range values are truncated by the casts, e.g.
        // devIdDiv 256 becomes byte 0.
        buf.put((byte)devIdDiv);
        buf.putShort((short)prepareTime);
        buf.putShort((short)pollRespInterval);
        buf.putShort((short)subslotInterval);
        buf.putShort((short)respFinalInterval);
        buf.put((byte)subslotCount);
        buf.putShort((short)rxenableGuardTime);
        buf.putShort((short)rxTimeout);
        buf.putShort((short)txWaitTime);
        return buf.array();
    }

    /**
     * Read register slot config from byte buffer.
     * @param bb Byte buffer from which the method reads the register slot config information.
     * @return If successfully read from the byte buffer.
     */
    public boolean fromBytes(ByteBuffer bb) {
        // Counts bytes from the current position. On success the position advances by 16; on a
        // short buffer nothing is read and the fields are untouched.
        if (bb.remaining() < REGISTER_SLOT_CONFIG_BYTES)
            return false;
        // Uses the caller's byte order, which is not set here. Shorts are read signed, so a stored
        // 0x8000 becomes -32768 and validate rejects it.
        devIdDiv = NumberUtils.byte2uint8(bb.get());
        prepareTime = bb.getShort();
        pollRespInterval = bb.getShort();
        subslotInterval = bb.getShort();
        respFinalInterval = bb.getShort();
        subslotCount = NumberUtils.byte2uint8(bb.get());
        rxenableGuardTime = bb.getShort();
        rxTimeout = bb.getShort();
        txWaitTime = bb.getShort();

        // A false result still leaves the rejected values in the fields.
        isValid = validate();
        return isValid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(devIdDiv, prepareTime, pollRespInterval, subslotInterval, respFinalInterval, subslotCount, rxenableGuardTime, rxTimeout, txWaitTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegisterSlotConfig that = (RegisterSlotConfig) o;
        return devIdDiv == that.devIdDiv &&
                prepareTime == that.prepareTime &&
                pollRespInterval == that.pollRespInterval &&
                subslotInterval == that.subslotInterval &&
                respFinalInterval == that.respFinalInterval &&
                subslotCount == that.subslotCount &&
                rxenableGuardTime == that.rxenableGuardTime &&
                rxTimeout == that.rxTimeout &&
                txWaitTime == that.txWaitTime;
    }

    @Override
    public String toString() {
        // Same JSON text as the debug log in updateConfig.
        return toJSONObject().toJSONString();
    }
}
