package cn.edu.evmenex.serial.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.serial.device.config.DeviceConfig;
import cn.edu.evmenex.serial.device.config.RegisterSlotConfig;
import cn.edu.evmenex.serial.device.config.SlotConfig;
import cn.edu.evmenex.util.PropertyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The device config's bytes, as written to and read from the anchor, and its validity rules.
 */
class DeviceConfigTest {
    @Test
    void bytesRoundTripAndInvalidConfigsGiveNoBytes() throws Exception {
        PropertyManager.loadDefaultProperties();
        DeviceConfig config = new DeviceConfig(new PropertyManager());
        assertTrue(config.isValid());
        byte[] bytes = config.toBytes();
        assertEquals(DeviceConfig.DEVICE_CONFIG_BYTES, bytes.length);
        assertEquals(3, bytes[32]);
        assertEquals(10, bytes[49]);

        DeviceConfig read = new DeviceConfig();
        assertTrue(read.fromBytes(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)));
        assertEquals(config, read);
        assertFalse(new DeviceConfig().fromBytes(ByteBuffer.wrap(new byte[DeviceConfig.DEVICE_CONFIG_BYTES])));
        // Read past a 4-byte head, one byte short of each config.
        ByteBuffer head = ByteBuffer.wrap(new byte[DeviceConfig.DEVICE_CONFIG_BYTES + 3]).order(ByteOrder.LITTLE_ENDIAN);
        assertFalse(new DeviceConfig().fromBytes(head.position(4)));
        assertFalse(new SlotConfig().fromBytes(head.position(head.limit() - 15)));
        assertFalse(new RegisterSlotConfig().fromBytes(head.position(head.limit() - 15)));

        for (Map.Entry<String, String> bad : Map.of(
                "device_config.uwb_config.enabled_uwb", "2",
                "device_config.uwb_config.working_channel_config.rxCode", "10",
                "device_config.slot_config.idle_slot_ratio", "1",
                "device_config.ss_twr_slot_config.resp_count", "16",
                "device_config.collector_config.cir_length", "1017").entrySet()) {
            PropertyManager props = new PropertyManager();
            props.setProperty(bad.getKey(), bad.getValue());
            DeviceConfig invalid = new DeviceConfig(props);
            assertFalse(invalid.isValid(), bad.getKey());
            assertNull(invalid.toBytes());
        }
    }
}
