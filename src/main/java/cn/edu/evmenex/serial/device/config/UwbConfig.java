/*
 * Holds one set of UWB radio settings and loads them from dotted property keys under a prefix or
 * from a 12-byte binary record. It writes them back out as a JSON view using setting names, or as
 * the same 12-byte record. Both loading paths end in validate(), whose result sets isValid, and
 * toBytes refuses to encode while isValid is false. Settings are kept as small integer codes, and
 * preambLengthMap translates preamble-length names to codes for parsing, validation and JSON
 * output. equals and hashCode compare only the ten setting fields.
 */
package cn.edu.evmenex.serial.device.config;

import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;
import cn.edu.evmenex.util.PropertyManager;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Objects;

import org.apache.logging.log4j.Logger;

public class UwbConfig {
    public static final String REGISTER_CHANNEL_PREFIX = "device_config.uwb_config.register_channel_config";
    public static final String WORKING_CHANNEL_PREFIX = "device_config.uwb_config.working_channel_config";
    private static final Logger logger = FileLoggerUtils.getLogger("serial",
            UwbConfig.class.getName());
    /**
     * Size of the binary record: nine one-byte settings, one zero padding byte and a two-byte
     * sfdTO, giving 12.
     */
    private static final int UWB_CONFIG_BYTES = 12;

    private boolean isValid;
    private int chan;
    private int prf;
    private int txPreambLength;
    private int rxPAC;
    private int txCode;
    private int rxCode;
    private int nsSFD;
    private int dataRate;
    private int phrMode;
    private int sfdTO;
    /**
     * Maps each preamble-length name to its byte code; filled by the no-argument constructor and
     * only read afterwards.
     */
    private HashMap<String, Integer> preambLengthMap;

    public UwbConfig() {
        isValid = false;

        preambLengthMap = new HashMap<>();
        preambLengthMap.put("DWT_PLEN_64", 0x4);
        preambLengthMap.put("DWT_PLEN_128", 0x14);
        preambLengthMap.put("DWT_PLEN_256", 0x24);
        preambLengthMap.put("DWT_PLEN_512", 0x34);
        preambLengthMap.put("DWT_PLEN_1024", 0x8);
        preambLengthMap.put("DWT_PLEN_1536", 0x18);
        preambLengthMap.put("DWT_PLEN_2048", 0x28);
        preambLengthMap.put("DWT_PLEN_4096", 0xC);
    }

    /**
     * Chains to the no-argument constructor first, because updateConfig needs preambLengthMap to
     * be filled already.
     */
    public UwbConfig(PropertyManager props, String prefix) {
        this();
        updateConfig(props, prefix);
    }

    /**
     * Reads every setting from keys formed as prefix + ".chan", ".prf" and so on. Unknown names
     * for prf, rxPAC, dataRate and phrMode are not errors: each logs a warning and falls back to a
     * default code. A missing key, a non-numeric number or an unknown txPreambLength name throws,
     * is caught below and leaves isValid false; fields assigned before the failure keep their new
     * values.
     */
    public void updateConfig(PropertyManager props, String prefix) {
        try {
            chan = Integer.parseInt(props.getPropertyNotNull(prefix + ".chan"));

            switch (props.getPropertyNotNull(prefix + ".prf")) {
                case "DWT_PRF_16M":
                    prf = 1;
                    break;
                case "DWT_PRF_64M":
                    prf = 2;
                    break;
                default:
                    logger.warn("Invalid prf setting \"{}\". Set to default DWT_PRF_64M.",
                            props.getPropertyNotNull(prefix + ".prf"));
                    prf = 2;
                    break;
            }

            // An unknown name gives null from the map, and unboxing it into the int field throws,
            // which sends control to the catch block.
            txPreambLength = preambLengthMap.get(props.getPropertyNotNull(prefix + ".txPreambLength"));

            switch (props.getPropertyNotNull(prefix + ".rxPAC")) {
                case "DWT_PAC8":
                    rxPAC = 0;
                    break;
                case "DWT_PAC16":
                    rxPAC = 1;
                    break;
                case "DWT_PAC32":
                    rxPAC = 2;
                    break;
                case "DWT_PAC64":
                    rxPAC = 3;
                    break;
                default:
                    logger.warn("Invalid rxPAC setting \"{}\". Set to default DWT_PAC8.",
                            props.getPropertyNotNull(prefix + ".rxPAC"));
                    rxPAC = 0;
                    break;
            }

            txCode = Integer.parseInt(props.getPropertyNotNull(prefix + ".txCode"));
            rxCode = Integer.parseInt(props.getPropertyNotNull(prefix + ".rxCode"));

            // Boolean.parseBoolean yields true only for "true" in any letter case, so text such as
            // "yes" or "1" becomes 0.
            if (Boolean.parseBoolean(props.getPropertyNotNull(prefix + ".nsSFD"))) {
                nsSFD = 1;
            } else {
                nsSFD = 0;
            }

            switch (props.getPropertyNotNull(prefix + ".dataRate")) {
                case "DWT_BR_110K":
                    dataRate = 0;
                    break;
                case "DWT_BR_850K":
                    dataRate = 1;
                    break;
                case "DWT_BR_6M8":
                    dataRate = 2;
                    break;
                default:
                    logger.warn("Invalid dataRate setting \"{}\". Set to default DWT_BR_6M8.",
                            props.getPropertyNotNull(prefix + ".dataRate"));
                    dataRate = 2;
                    break;
            }

            switch (props.getPropertyNotNull(prefix + ".phrMode")) {
                case "DWT_PHRMODE_STD":
                    phrMode = 0;
                    break;
                case "DWT_PHRMODE_EXT":
                    phrMode = 3;
                    break;
                default:
                    logger.warn("Invalid phrMode setting \"{}\". Set to default DWT_PHRMODE_STD.",
                            props.getPropertyNotNull(prefix + ".phrMode"));
                    phrMode = 0;
                    break;
            }

            sfdTO = Integer.parseInt(props.getPropertyNotNull(prefix + ".sfdTO"));

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("Failed to load configuration.");
            isValid = false;
            return;
        }

        // After a clean parse, isValid comes from the current field values.
        isValid = validate();

        if (isValid) {
            logger.debug("UWB Config: {}.", toJSONObject().toJSONString());
        } else {
            logger.warn("UWB config is invalid. Please check.");
        }
    }

    /**
     * Checks each field against its allowed set and stops at the first failure. Example: txCode
     * and rxCode both 9 pass, while txCode 9 with rxCode 10, or both set to 14, return false.
     */
    private boolean validate() {
        // Accepted channels are 1 to 5 and 7; 0 and 6 both return false here.
        if (chan < 1 || chan > 5) {
            if (chan != 7) {
                return false;
            }
        }
        if (prf != 1 && prf != 2)
            return false;
        if (!preambLengthMap.containsValue(txPreambLength))
            return false;
        if ((rxPAC < 0) || (rxPAC > 3))
            return false;
        if (txCode != rxCode)
            return false;
        // The then-branch is empty: codes 1 to 12 and 17 to 20 fall through to the next check, and
        // any other code, such as 13 to 16, returns false.
        if ((txCode >= 1 && txCode <= 12) || (txCode >= 17 && txCode <= 20)) {
        } else {
            return false;
        }
        if (nsSFD != 0 && nsSFD != 1)
            return false;
        if (dataRate < 0 || dataRate > 2)
            return false;
        if (phrMode != 0 && phrMode != 3)
            return false;
        if (sfdTO < 0 || sfdTO > 4161)
            return false;
        return true;
    }

    /**
     * Turns the codes back into the names that updateConfig reads. Codes with no case of their own
     * fall to a default name, so rxPAC 5 prints as "DWT_PAC8" and dataRate 7 as "DWT_BR_6M8".
     */
    public JSONObject toJSONObject() {
        JSONObject settings = new JSONObject();
        settings.put("chan", chan);
        settings.put("prf", prf == 1 ? "DWT_PRF_16M" : "DWT_PRF_64M");

        // Reverse lookup by value, with the Integer from the map unboxed for the == test. If no
        // entry matches, the txPreambLength key is left out of the JSON.
        for (String key : preambLengthMap.keySet()) {
            if (preambLengthMap.get(key) == txPreambLength) {
                settings.put("txPreambLength", key);
                break;
            }
        }

        switch (rxPAC) {
            case 1:
                settings.put("rxPAC", "DWT_PAC16");
                break;
            case 2:
                settings.put("rxPAC", "DWT_PAC32");
                break;
            case 3:
                settings.put("rxPAC", "DWT_PAC64");
                break;
            default:
                settings.put("rxPAC", "DWT_PAC8");
                break;
        }
        settings.put("txCode", txCode);
        settings.put("rxCode", rxCode);

        if (nsSFD == 1) {
            settings.put("nsSFD", true);
        } else {
            settings.put("nsSFD", false);
        }

        switch (dataRate) {
            case 0:
                settings.put("dataRate", "DWT_BR_110K");
                break;
            case 1:
                settings.put("dataRate", "DWT_BR_850K");
                break;
            default:
                settings.put("dataRate", "DWT_BR_6M8");
                break;
        }

        if (phrMode == 0) {
            settings.put("phrMode", "DWT_PHRMODE_STD");
        } else {
            settings.put("phrMode", "DWT_PHRMODE_EXT");
        }
        settings.put("sfdTO", sfdTO);

        return settings;
    }

    public boolean isValid() {
        return isValid;
    }

    public int getSize() {
        return UWB_CONFIG_BYTES;
    }

    /**
     * Returns null while the config is invalid, so callers must check the result before using the
     * record.
     */
    public byte[] toBytes() {
        if (!isValid) {
            return null;
        }

        // Bytes are written in field order, and each int is cast to a byte; validate has already
        // limited these fields to small values.
        ByteBuffer buf = ByteBuffer.allocate(UWB_CONFIG_BYTES);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) chan);
        buf.put((byte) prf);
        buf.put((byte) txPreambLength);
        buf.put((byte) rxPAC);
        buf.put((byte) txCode);
        buf.put((byte) rxCode);
        buf.put((byte) nsSFD);
        buf.put((byte) dataRate);
        buf.put((byte) phrMode);
        // Padding byte that keeps sfdTO at offsets 10 and 11.
        buf.put((byte) 0);
        // Little-endian because of the order set above, so sfdTO 129 is written as 0x81 then 0x00.
        buf.putShort((short) sfdTO);

        return buf.array();
    }

    /**
     * Consumes exactly 12 bytes from the buffer's current position, in the order toBytes writes
     * them, and returns the validate() result. With fewer than 12 bytes remaining it returns false
     * and leaves the buffer position, the fields and isValid unchanged.
     */
    public boolean fromBytes(ByteBuffer bb) {
        if (bb.remaining() < UWB_CONFIG_BYTES) {
            return false;
        }

        chan = NumberUtils.byte2uint8(bb.get());
        prf = NumberUtils.byte2uint8(bb.get());
        txPreambLength = NumberUtils.byte2uint8(bb.get());
        rxPAC = NumberUtils.byte2uint8(bb.get());
        txCode = NumberUtils.byte2uint8(bb.get());
        rxCode = NumberUtils.byte2uint8(bb.get());
        nsSFD = NumberUtils.byte2uint8(bb.get());
        dataRate = NumberUtils.byte2uint8(bb.get());
        phrMode = NumberUtils.byte2uint8(bb.get());
        // Skips the padding byte so that sfdTO is read from offsets 10 and 11.
        bb.get();
        sfdTO = bb.getShort();

        isValid = validate();

        return isValid;
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields that equals compares, so equal configs share a hash; isValid
        // and the map are left out.
        return Objects.hash(chan, prf, txPreambLength, rxPAC, txCode, rxCode, nsSFD, dataRate, phrMode, sfdTO);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        UwbConfig uwbConfig = (UwbConfig) o;
        return chan == uwbConfig.chan && prf == uwbConfig.prf && txPreambLength == uwbConfig.txPreambLength && rxPAC == uwbConfig.rxPAC && txCode == uwbConfig.txCode && rxCode == uwbConfig.rxCode && nsSFD == uwbConfig.nsSFD && dataRate == uwbConfig.dataRate && phrMode == uwbConfig.phrMode && sfdTO == uwbConfig.sfdTO;
    }

    @Override
    public String toString() {
        return toJSONObject().toJSONString();
    }
}
