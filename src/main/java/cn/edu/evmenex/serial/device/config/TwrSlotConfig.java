/*
 * Holds ten SS-TWR slot settings, loaded from the ss_twr_slot_config property keys by updateConfig
 * or decoded from a 17-byte little-endian record by fromBytes, and encoded again by toBytes. Each
 * loader sets isValid from validate, and in updateConfig that flag decides whether the JSON form
 * or a warning is logged. The record is one byte, seven shorts, then two bytes with no padding, so
 * toBytes, fromBytes and the size constant must change together.
 */
package cn.edu.evmenex.serial.device.config;

import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

public class TwrSlotConfig {
    private static final Logger logger = FileLoggerUtils.getLogger("serial", TwrSlotConfig.class.getName());

    /**
     * 1 + 7×2 + 1 + 1 = 17 bytes, an odd length because no field is padded for alignment.
     */
    private static final int TWR_SLOT_CONFIG_BYTES = 17;
    private boolean isValid = false;
    /** Responder count for each TWR */
    private int respCount;
    private int broadcastPrepareTime;
    private int twrPrepareTime;
    private int pollRespInterval;
    private int respInterval;
    private int rxenableGuardTime;
    private int rxTimeout;
    private int txWaitTime;
    /** Successive failure tolerance */
    private int failTol;
    private int broadcastUwb;

    public TwrSlotConfig() {}

    public TwrSlotConfig(PropertyManager pm) {
        updateConfig(pm);
    }

    /**
     * Load SS-TWR slot config from config file.
     * @param pm PropertyManager object.
     */
    public void updateConfig(PropertyManager pm) {
        try {
            // Assigned in order, so a parse failure part way leaves earlier fields updated and
            // later ones holding their previous values.
            respCount = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.resp_count"));
            broadcastPrepareTime = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.broadcast_prepare_time"));
            twrPrepareTime = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.twr_prepare_time"));
            pollRespInterval = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.poll_resp_interval"));
            respInterval = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.resp_interval"));
            rxenableGuardTime = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.rxenable_guard_time"));
            rxTimeout = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.rxtimeout"));
            txWaitTime = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.txwaittime"));
            failTol = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.fail_tol"));
            broadcastUwb = Integer.parseInt(pm.getPropertyNotNull("device_config.ss_twr_slot_config.broadcast_uwb"));

            // validate() runs only when every value has parsed. A parse failure leaves the
            // config invalid.
            isValid = validate();
        } catch (Exception e) {
            // Catches any parse error, e.g. NumberFormatException for a non-numeric value. There
            // is no return, so control falls through to the warning below with isValid false.
            logger.error(e.getMessage(), e);
            logger.error("Failed to load configuration.");
            isValid = false;
        }

        // The JSON dump runs only for a valid config; after a failed parse the fields could mix
        // old and new values.
        if (isValid) logger.debug("SS-TWR Slot Config: {}.", toJSONObject().toJSONString());
        else logger.warn("SS-TWR slot config is invalid. Please check.");
    }

    /**
     * Check the validity of the config information.
     * @return If the config is valid.
     */
    private boolean validate() {
        // respCount is capped at 15, and failTol and broadcastUwb at 7, which is tighter than
        // their byte. The short fields allow 0..32767, the non-negative signed-short range, so
        // valid values round-trip unchanged.
        if (respCount < 0 || respCount > 15) return false;
        if (broadcastPrepareTime < 0 || broadcastPrepareTime > 32767) return false;
        if (twrPrepareTime < 0 || twrPrepareTime > 32767) return false;
        if (pollRespInterval < 0 || pollRespInterval > 32767) return false;
        if (respInterval < 0 || respInterval > 32767) return false;
        if (rxenableGuardTime < 0 || rxenableGuardTime > 32767) return false;
        if (rxTimeout < 0 || rxTimeout > 32767) return false;
        if (txWaitTime < 0 || txWaitTime > 32767) return false;
        if (failTol < 0 || failTol > 7) return false;
        if (broadcastUwb < 0 || broadcastUwb > 7) return false;
        return true;
    }

    /**
     * Convert SS-TWR slot config to JSON object.
     * @return JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("resp_count", respCount);
        settings.put("broadcast_prepare_time", broadcastPrepareTime);
        settings.put("twr_prepare_time", twrPrepareTime);
        settings.put("poll_resp_interval", pollRespInterval);
        settings.put("resp_interval", respInterval);
        settings.put("rxenable_guard_time", rxenableGuardTime);
        settings.put("rxtimeout", rxTimeout);
        settings.put("txwaittime", txWaitTime);
        settings.put("fail_tol", failTol);
        settings.put("broadcast_uwb", broadcastUwb);
        return settings;
    }

    /**
     * If the SS-TWR slot config is valid.
     * @return The SS-TWR slot config valid flag.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Fixed length, returned whether or not the config is valid.
     */
    public int getSize() {
        return TWR_SLOT_CONFIG_BYTES;
    }

    /**
     * Construct a byte array of the SS-TWR slot config.
     * @return The SS-TWR slot config byte array.
     */
    public byte[] toBytes() {
        //17 bytes, little-endian, no padding
        ByteBuffer buf = ByteBuffer.allocate(TWR_SLOT_CONFIG_BYTES);
        // Set before any put, since ByteBuffer defaults to big-endian; broadcastPrepareTime 500
        // (0x01F4) is stored as F4 01.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Nothing checks isValid here, and the casts keep only the low bits. For example, failTol
        // 8 writes 0x08, which fromBytes reads back as 8 and rejects.
        buf.put((byte)respCount);
        buf.putShort((short)broadcastPrepareTime);
        buf.putShort((short)twrPrepareTime);
        buf.putShort((short)pollRespInterval);
        buf.putShort((short)respInterval);
        buf.putShort((short)rxenableGuardTime);
        buf.putShort((short)rxTimeout);
        buf.putShort((short)txWaitTime);
        buf.put((byte)failTol);
        buf.put((byte)broadcastUwb);
        return buf.array();
    }

    /**
     * Read SS-TWR slot config from byte buffer.
     * @param bb Byte buffer from which the method reads the SS-TWR slot config information.
     * @return If successfully read from the byte buffer.
     */
    public boolean fromBytes(ByteBuffer bb) {
        // Counts from the current position. On success the position advances by 17; on a short
        // buffer nothing is read.
        if (bb.remaining() < TWR_SLOT_CONFIG_BYTES)
            return false;
        // bb.get() sign-extends, so bytes 0x80..0xFF read as -128..-1 and fail validate. The byte
        // order is whatever the caller set on bb.
        respCount = bb.get();
        broadcastPrepareTime = bb.getShort();
        twrPrepareTime = bb.getShort();
        pollRespInterval = bb.getShort();
        respInterval = bb.getShort();
        rxenableGuardTime = bb.getShort();
        rxTimeout = bb.getShort();
        txWaitTime = bb.getShort();
        failTol = bb.get();
        broadcastUwb = bb.get();

        // The decoded values stay in the fields even when this returns false.
        isValid = validate();
        return isValid;
    }

    @Override
    public int hashCode() {
        // isValid is left out here and in equals, so configs with the same settings are equal
        // whatever their validity.
        return Objects.hash(respCount, broadcastPrepareTime, twrPrepareTime, pollRespInterval, respInterval,
                rxenableGuardTime, rxTimeout, txWaitTime, failTol, broadcastUwb);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TwrSlotConfig that = (TwrSlotConfig) o;
        return respCount == that.respCount &&
                broadcastPrepareTime == that.broadcastPrepareTime &&
                twrPrepareTime == that.twrPrepareTime &&
                pollRespInterval == that.pollRespInterval &&
                respInterval == that.respInterval &&
                rxenableGuardTime == that.rxenableGuardTime &&
                rxTimeout == that.rxTimeout &&
                txWaitTime == that.txWaitTime &&
                failTol == that.failTol &&
                broadcastUwb == that.broadcastUwb;
    }

    @Override
    public String toString() {
        // Same JSON text as the debug log in updateConfig.
        return toJSONObject().toJSONString();
    }
}
