package cn.edu.evmenex.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.AnchorRecord;
import cn.edu.evmenex.Child;
import cn.edu.evmenex.data.LocationProb;
import cn.edu.evmenex.data.RecordFile;

import com.google.protobuf.util.JsonFormat;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial module with the anchor stand-in, feeding the manager and the mlserver.
 */
class SerialJobTest {
    private static final double[] TAG = {1.0, 2.0, 0.5};

    @TempDir
    Path dir;

    @Test
    void serialRecordsAreMeasuredLocatedAndWrittenToTheDataFile() throws Exception {
        Path data = dir.resolve("data/data_ch5.bin");
        try (Child anchor = Child.anchor(dir, "ttyUSB31", "1.0,2.0,0.5");
             Child child = serial(dir, "ttyUSB31", "18230", "-d", data.toString(), "-f", "protobuf",
                     "--display_quality", "10", "mlserver", "--local")) {
            waitForRecords(data, false, 30);
            assertTrue(child.output().contains("Quality: [1.00 1.00 1.00 1.00 1.00 1.00 1.00 1.00 ] RecordId: "));
        }
        assertTrue(Files.readString(dir.resolve("logs/serial.log")).contains("Anchor started."));
        List<RecordFile> records = read(data, false);
        double sum = 0;
        for (RecordFile record : records) {
            sum += record.getMeaResult().getDistance();
        }
        assertEquals(AnchorRecord.distance(TAG, 0), sum / records.size(), 0.1);
        LocationProb location = records.get(records.size() - 5).getGmmkfLocResult().getLocProbs(0);
        assertEquals(0, Math.hypot(Math.hypot(location.getX() - TAG[0], location.getY() - TAG[1]), location.getZ() - TAG[2]), 0.2);

        // AlgorithmTest, run from a project root that holds the recorded file.
        copyDeviceFile(dir);
        try (Child child = Child.java(dir, "cn.edu.evmenex.test.AlgorithmTest")) {
            String[] lines = child.waitForExit(60).trim().split("\n");
            assertEquals(records.size() + 2, lines.length);
            assertEquals(AnchorRecord.distance(TAG, 0), Double.parseDouble(lines[0]), 0.1);
            assertTrue(lines[lines.length - 1].startsWith("Elapsed time: "));
        }
    }

    @Test
    void consoleForwardsCommandsToTheSelectedDevice() throws Exception {
        try (Child anchor = Child.anchor(dir, "ttyUSB32", "1.0,2.0,0.5");
             Child child = serial(dir, "ttyUSB32", "18232")) {
            child.waitFor("Serial is connected", 30);
            child.type("help");
            child.waitFor("select [index]  - Select a device.", 10);
            child.type("devices");
            child.waitFor("1. 402c186cfc4c40a", 10);
            child.type("select 1");
            child.type("ping");
            child.waitFor("pong", 10);
            child.type("status");
            child.waitFor("running", 10);
            child.type("..");
            child.type("quit");
            assertTrue(child.waitForExit(30).contains("[uwb-host@402C186CFC4C40A]>>"));
        }
    }

    @Test
    void calibrationModeStopsAfterItsRecords() throws Exception {
        Path data = dir.resolve("cal.json");
        try (Child anchor = Child.anchor(dir, "ttyUSB33", "1.0,2.0,0.5");
             Child child = serial(dir, "ttyUSB33", "18233", "--calmode", "30", "-d", data.toString())) {
            assertTrue(child.waitForExit(60).contains("Finished."));
        }
        List<RecordFile> records = read(data, true);
        assertEquals(30, records.size());
        assertEquals(30, records.get(29).getRecordHeader().getRecordId());
        assertTrue(records.get(29).hasMeaResult());
    }

    @Test
    void changedConfigFileIsReloadedAndTheDeviceReconfigured() throws Exception {
        Path config = copyConfig();
        Path data = dir.resolve("rec.json");
        try (Child anchor = Child.anchor(dir, "ttyUSB34", "1.0,2.0,0.5");
             Child child = Child.launch(dir, "serial", "-c", config.toString(), "-a", "1000", "-C", "ttyUSB34", "--local",
                     "-p", "18234", "manager", "--local", "-P", "18234", "-d", data.toString())) {
            waitForRecords(data, true, 5);
            Files.writeString(config, "device_config.ss_twr_slot_config.resp_count=4\n", StandardOpenOption.APPEND);
            long end = System.currentTimeMillis() + 30000;
            while (read(data, true).stream()
                    .noneMatch(r -> r.getRecordHeader().getResultHeader().getRespCount() == 4 && r.hasMeaResult())) {
                assertTrue(System.currentTimeMillis() < end, child.output());
                Thread.sleep(200);
            }
        }
    }

    @Test
    void deviceWithABrokenFileGetsTheConfiguredAntennaDelayOnce() throws Exception {
        Path config = copyConfig();
        Path device = dir.resolve("config/device/402C186CFC4C40A.json");
        String file = Files.readString(device);
        Files.writeString(device, file.replace("16436", "16000"));
        Path log = dir.resolve("logs/serial.log");
        Path data = dir.resolve("rec.json");
        try (Child anchor = Child.anchor(dir, "ttyUSB37", "1.0,2.0,0.5");
             Child child = Child.launch(dir, "serial", "-c", config.toString(), "-a", "1000", "-C", "ttyUSB37", "--local",
                     "-p", "18236", "manager", "--local", "-P", "18236", "-d", data.toString())) {
            waitForLog(log, "\"trxAntDelay\":16000");
            // The changed file reconnects the device; it no longer parses.
            Files.writeString(device, file.replace("16436", "16000").replace("\"0.1,-0.1,0.0\"", "\"0.1,-0.1\""));
            waitForLog(log, "\"trxAntDelay\":16436");
            // 30 more records take 3 s, three reload periods.
            waitForRecords(data, true, read(data, true).size() + 30);
            assertEquals(2, Files.readString(log).split("Device info of ", -1).length - 1);
        }
    }

    private static void waitForLog(Path log, String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Files.exists(log) || !Files.readString(log).contains(text)) {
            assertTrue(System.currentTimeMillis() < end, "No " + text + " in " + log);
            Thread.sleep(200);
        }
    }

    /** The shipped serial config and device file, in config of the test folder. */
    private Path copyConfig() throws Exception {
        Path config = dir.resolve("config/serial.properties");
        Files.createDirectories(config.getParent());
        Files.copy(Path.of(Child.path("config/serial.properties")), config);
        copyDeviceFile(dir);
        return config;
    }

    /** The shipped device file, in config/device of a folder. */
    private static void copyDeviceFile(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config/device"));
        Files.copy(Path.of(Child.path("config/device/402C186CFC4C40A.json")), dir.resolve("config/device/402C186CFC4C40A.json"));
    }

    /** serial, with the shipped config, and manager, both local, in one process. */
    private static Child serial(Path dir, String port, String managerPort, String... managerArgs) throws Exception {
        List<String> args = new ArrayList<>(List.of("serial", "-c", Child.path("config/serial.properties"), "-C", port,
                "--local", "-p", managerPort, "manager", "--local", "-P", managerPort));
        args.addAll(List.of(managerArgs));
        return Child.launch(dir, args.toArray(new String[0]));
    }

    private static void waitForRecords(Path data, boolean isJson, int count) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!Files.exists(data) || read(data, isJson).size() < count) {
            assertTrue(System.currentTimeMillis() < end, "Too few records in " + data);
            Thread.sleep(200);
        }
    }

    /** The complete records of a data file that the manager writes, JSON lines or length-prefixed. */
    static List<RecordFile> read(Path data, boolean isJson) throws Exception {
        List<RecordFile> records = new ArrayList<>();
        if (isJson) {
            // The text after the last CR LF is a record still being written.
            List<String> lines = List.of(Files.readString(data).split("\r\n", -1));
            for (String line : lines.subList(0, lines.size() - 1)) {
                RecordFile.Builder record = RecordFile.newBuilder();
                JsonFormat.parser().merge(line, record);
                records.add(record.build());
            }
            return records;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(data.toFile()))) {
            while (in.available() >= 4) {
                byte[] buf = new byte[in.readInt()];
                if (in.read(buf) != buf.length) {
                    break;
                }
                records.add(RecordFile.parseFrom(buf));
            }
        }
        return records;
    }
}
