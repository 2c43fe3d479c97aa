package cn.edu.evmenex.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.AnchorRecord;
import cn.edu.evmenex.Child;
import cn.edu.evmenex.serial.device.DeviceManager;
import cn.edu.evmenex.serial.device.config.DeviceConfig;
import cn.edu.evmenex.serial.port.DataPacketDecoder;
import cn.edu.evmenex.serial.port.SerialConfig;
import cn.edu.evmenex.serial.port.SerialPort;
import cn.edu.evmenex.util.PropertyManager;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device manager's commands against the anchor stand-in.
 */
class DeviceManagerTest {
    @Test
    void commandsConfigAndTimeouts(@TempDir Path dir) throws Exception {
        PropertyManager.loadDefaultProperties();
        PropertyManager props = new PropertyManager();
        props.setProperty("serial_config.com", "ttyUSB35");
        SerialConfig serialConfig = new SerialConfig(props);
        SerialPort port = new SerialPort();
        DataPacketDecoder decoder = new DataPacketDecoder();
        DeviceManager device = new DeviceManager(port);
        decoder.registerListener(device);
        new Thread(decoder).start();
        try (Child anchor = Child.anchor(dir, "ttyUSB35", "1.0,2.0,0.5")) {
            assertTrue(port.openSerial(serialConfig, decoder.getRecvQueue()));
            assertTrue(device.connectDevice());
            assertEquals(AnchorRecord.ANCHOR_ID, device.getDeviceId());

            assertTrue(device.updateDeviceConfig(props));
            assertFalse(device.readConfig().isValid());
            assertTrue(device.configDevice());
            assertArrayEquals(new DeviceConfig(props).toBytes(), device.readConfig().toBytes());
            assertTrue(device.configDevice());

            assertFalse(device.isDeviceRunning());
            assertTrue(device.startDevice());
            assertTrue(device.isDeviceRunning());
            // Command ids run from 00 to 99 and wrap; each answer must reach its own command.
            for (int i = 0; i < 100; i++) {
                assertTrue(device.pingDevice());
            }

            new ProcessBuilder("kill", "-STOP", Long.toString(anchor.pid())).start().waitFor();
            long start = System.currentTimeMillis();
            assertNull(device.executeCommand("config"));
            assertTrue(System.currentTimeMillis() - start >= 1000);
            // The config command that timed out holds no later command.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), device::pingDevice));
            assertFalse(device.isDeviceConnected());
            new ProcessBuilder("kill", "-CONT", Long.toString(anchor.pid())).start().waitFor();
        } finally {
            port.closeSerial();
            decoder.stop();
        }
    }
}
