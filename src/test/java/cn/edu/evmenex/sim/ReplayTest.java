package cn.edu.evmenex.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.AnchorRecord;
import cn.edu.evmenex.Child;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.serial.port.UwbResultDecoder;
import cn.edu.evmenex.util.NumberUtils;

import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replaying a data file that the manager wrote.
 */
class ReplayTest {
    private static final long OTHER_ANCHOR = 77;

    @TempDir
    Path dir;

    @Test
    void replayWritesTheLocationsOfEveryRecord() throws Exception {
        // Records 2..6 lie 30 s (3 s when replayed) after record 1 and before record 7, so that
        // start-up and the replay's short wait after its last frame touch neither of them.
        List<RecordFile> records = new ArrayList<>(List.of(record(1, AnchorRecord.ANCHOR_ID, 2, 0),
                record(7, AnchorRecord.ANCHOR_ID, 2, 60000)));
        for (int id : new int[] {4, 2, 3, 6, 5}) {
            records.add(record(id, AnchorRecord.ANCHOR_ID, 2, 30000 + id * 100));
        }
        File input = write(records, true, "rec.json");
        Path output = dir.resolve("out.txt");
        // The replay config names the device folder, and no -c is given.
        Path config = dir.resolve("replay.properties");
        Files.writeString(config, Files.readString(Path.of(Child.path("config/replay.properties")))
                + "device_config.calibration_dir=" + Child.path("config/device") + "\n");
        try (Child hub = Child.hub(dir, 18240);
             Child replay = Child.launch(dir, "replay", "-p", "18240", "-C", config.toString(),
                     "-i", input.toString(), "-f", "json", "-o", output.toString())) {
            assertTrue(replay.waitForExit(60).contains("Finished!"));
        }
        List<Integer> ids = new ArrayList<>();
        for (String line : Files.readAllLines(output)) {
            String[] v = line.split("[:,] +");
            if (v.length != 6 || !v[0].trim().matches("[2-6]")) {
                continue;
            }
            ids.add(Integer.parseInt(v[0].trim()));
            assertEquals("2", v[1], line);
            assertEquals(0, Math.hypot(Math.hypot(Double.parseDouble(v[2]) - 1.0, Double.parseDouble(v[3]) - 2.0),
                    Double.parseDouble(v[4]) - 0.5), 0.2, line);
        }
        assertEquals(List.of(2, 3, 4, 5, 6), ids, Files.readString(output));
    }

    @Test
    void replayerOrdersRecordsAndPicksTheDeviceAndTag() throws Exception {
        List<RecordFile> records = List.of(record(3, AnchorRecord.ANCHOR_ID, 2, 3000), record(1, AnchorRecord.ANCHOR_ID, 2, 1000),
                record(4, OTHER_ANCHOR, 7, 4000), record(2, AnchorRecord.ANCHOR_ID, 9, 2000));
        for (boolean isJson : new boolean[] {true, false}) {
            Replayer replayer = new Replayer();
            assertEquals(4, replayer.loadDataFile(write(records, isJson, "rec" + isJson), isJson));
            assertEquals(3, replayer.prepareData(0, 0, 3, 100, 0, null));
            assertEquals(AnchorRecord.ANCHOR_ID, replayer.getReplayDeviceId());
            assertEquals(List.of("1 3 100", "2 3 101", "3 3 100"), frames(replayer));
            assertEquals(9, replayer.getRealTagId(101));
        }
        Replayer other = new Replayer();
        other.loadDataFile(write(records, true, "rec"), true);
        assertEquals(List.of("4 3 100"), prepared(other, OTHER_ANCHOR, 0));
        Replayer tag = new Replayer();
        tag.loadDataFile(write(records, true, "rec"), true);
        assertEquals(List.of("2 3 100"), prepared(tag, 0, 9));
        assertEquals(List.of(100L), new ArrayList<>(tag.getTagIds()));
        assertEquals(9, tag.getRealTagId(100));
    }

    @Test
    void skippedRecordsAreLeftOutAndTheirGapCloses() throws Exception {
        List<RecordFile> records = new ArrayList<>();
        // Records 6..8 come 100 s later; the replay waits a tenth of the closed gap, not 10 s.
        for (int id = 1; id <= 8; id++) {
            records.add(record(id, AnchorRecord.ANCHOR_ID, 2, id * 1000 + (id >= 6 ? 100000 : 0)));
        }
        Replayer replayer = new Replayer();
        replayer.loadDataFile(write(records, true, "rec"), true);
        assertEquals(5, replayer.prepareData(0, 0, 3, 100, 200, new int[] {3, 5}));
        List<Long> times = new ArrayList<>();
        long start = System.currentTimeMillis();
        replayer.start(frame -> times.add(timeMs(frame)), true);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(List.of(1000L, 2000L, 2200L, 3200L, 4200L), times);
    }

    private static List<String> prepared(Replayer replayer, long deviceId, long tagId) throws Exception {
        replayer.prepareData(deviceId, tagId, 3, 100, 0, null);
        return frames(replayer);
    }

    /** "recordId anchorId tagId" of each replayed frame, in order. */
    private static List<String> frames(Replayer replayer) throws Exception {
        List<String> frames = new ArrayList<>();
        replayer.start(frame -> frames.add(header(frame).getRecordId() + " " + header(frame).getResultHeader().getAnchorId()
                + " " + header(frame).getResultHeader().getTagId()), false);
        return frames;
    }

    private static RecordHeader header(cn.edu.evmenex.net.message.SocketFrame frame) {
        try {
            return SocketDataWrapper.parseFrom(frame.getPayload()).getRecordHeader();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long timeMs(cn.edu.evmenex.net.message.SocketFrame frame) {
        return header(frame).getDataTimestamp().getSeconds() * 1000 + header(frame).getDataTimestamp().getNanos() / 1000000;
    }

    /** A record as the manager writes it: the anchor's raw result with its header. */
    private static RecordFile record(int id, long anchorId, long tagId, long timeMs) {
        List<RecordFile> decoded = new ArrayList<>();
        UwbResultDecoder decoder = new UwbResultDecoder();
        decoder.registerListener(decoded::add);
        AnchorRecord.packets(AnchorRecord.build(new double[] {1.0, 2.0, 0.5}, 3, true)).forEach(decoder::dataPacketDetected);
        RecordFile.Builder record = decoded.get(0).toBuilder();
        record.getRecordHeaderBuilder().setRecordId(id).getDataTimestampBuilder()
                .setSeconds(timeMs / 1000).setNanos((int) (timeMs % 1000) * 1000000);
        record.getRecordHeaderBuilder().getResultHeaderBuilder().setAnchorId(anchorId).setTagId(tagId);
        return record.build();
    }

    /** The records in the manager's data file format: JSON lines, or length-prefixed bytes. */
    private File write(List<RecordFile> records, boolean isJson, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (RecordFile record : records) {
            if (isJson) {
                out.writeBytes(JsonFormat.printer().omittingInsignificantWhitespace().includingDefaultValueFields()
                        .print(record).getBytes());
                out.writeBytes("\r\n".getBytes());
            } else {
                out.writeBytes(NumberUtils.getBytes(record.getSerializedSize()));
                out.writeBytes(record.toByteArray());
            }
        }
        return Files.write(dir.resolve(name), out.toByteArray()).toFile();
    }
}
