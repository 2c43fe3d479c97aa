package cn.edu.evmenex.sim;

import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RecordHeader;
import cn.edu.evmenex.data.SocketDataWrapper;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.net.message.SocketFrame;

import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Loads recorded RecordFiles, orders them by record id, rewrites them into SocketFrames for one
 * device with the delay before each, and replays them through a listener.
 */
public class Replayer {
    private ArrayList<RecordFile> recordFiles = new ArrayList<>();
    private long replayDeviceId;
    private ArrayList<SocketFrame> socketFrames = new ArrayList<>();
    private ArrayList<Integer> intervals = new ArrayList<>();
    private HashMap<Long, Long> tagIdMapping = new HashMap<>();
    private HashMap<Long, Long> vTag2rTag = new HashMap<>();

    /**
     * Load data file
     * @param dataFile Data file
     * @param isDataFileJson Is data file in json format or not
     * @return Number of data points loaded
     * @throws Exception Exceptions
     */
    public int loadDataFile(File dataFile, boolean isDataFileJson) throws Exception {
        if (!isDataFileJson) {
            try (DataInputStream dis = new DataInputStream(new FileInputStream(dataFile))) {
                while (true) {
                    if (dis.available() == 0) {
                        break;
                    }
                    // Each binary record is a 4-byte big-endian length followed by that many
                    // bytes. Loading stops when nothing is available or a read returns fewer bytes
                    // than the length, so a truncated last record is dropped.
                    int size = dis.readInt();
                    byte[] buf = new byte[size];
                    if (dis.read(buf) != size) {
                        break;
                    }
                    recordFiles.add(RecordFile.parseFrom(buf));
                }
            }
        } else {
            // JSON input holds one RecordFile per line.
            try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
                String data;
                while ((data = br.readLine()) != null) {
                    RecordFile.Builder builder = RecordFile.newBuilder();
                    JsonFormat.parser().merge(data, builder);
                    recordFiles.add(builder.build());
                }
            }
        }
        // Sorts everything loaded so far by record id ascending. List.sort is stable, so records
        // with equal ids keep their load order.
        recordFiles.sort(new Comparator<RecordFile>() {
            @Override
            public int compare(RecordFile o1, RecordFile o2) {
                int id1 = o1.getRecordHeader().getRecordId();
                int id2 = o2.getRecordHeader().getRecordId();
                if (id1 < id2) {
                    return -1;
                } else if (id1 == id2) {
                    return 0;
                } else if (id1 > id2) {
                    return 1;
                }
                return 0;
            }
        });
        return recordFiles.size();
    }

    /**
     * Prepare payloads of packages to be send
     * @param deviceId Device id whose data will be replayed, 0 for the device of the first record
     * @param tagId 0 to give each recorded tag its own virtual id, otherwise only this tag's data, under virtualTagId
     * @param virtualDeviceId Device id used in replaying
     * @param virtualTagId Tag id used in replaying
     * @param skipInterval If data between ids is to be skipped, interval of two packages after skipping(ms)
     * @param skipIds Pairs of ids that will be skipped, pair[0] is start(inclusive), pair[1] is end(inclusive)
     * @return Number of packages will be replayed, 0 if failed
     */
    public int prepareData(long deviceId, long tagId, long virtualDeviceId, long virtualTagId, int skipInterval, int[] skipIds) {
        // Frames, intervals and tag mappings are appended to on every call and never cleared here.
        if (recordFiles.size() == 0) {
            return 0;
        }
        if (deviceId == 0) {
            // After the sort this is the anchor id of the record with the lowest record id.
            replayDeviceId = recordFiles.get(0).getRecordHeader().getResultHeader().getAnchorId();
        } else {
            replayDeviceId = deviceId;
        }
        // Seconds and nanos of the last emitted frame, used for intervals and skip gaps.
        long seconds = 0;
        int nanos = 0;
        // An odd-length skipIds disables skipping entirely, as does a non-positive skipInterval.
        boolean enableSkip = skipInterval > 0 && skipIds != null && skipIds.length != 0 && (skipIds.length % 2 == 0);
        int timeOffsetMs = 0;
        boolean skipFlag = false;
        int skipOffset = 0;
        for (RecordFile recordFile : recordFiles) {
            // The part of the gap before this record that a closed skip takes out.
            int shiftMs = 0;
            if (recordFile.getRecordHeader().getResultHeader().getAnchorId() != replayDeviceId
                    || (tagId != 0 && recordFile.getRecordHeader().getResultHeader().getTagId() != tagId)) {
                continue;
            }
            // skipIds is walked once as start, end, start, end... and assumes ascending ids.
            // skipOffset moves past each bound, and once it reaches the end no more records are
            // skipped.
            if (enableSkip && skipOffset != skipIds.length) {
                int recordId = recordFile.getRecordHeader().getRecordId();
                if (!skipFlag) {
                    // The first record with id >= start opens the skip and is itself dropped; one
                    // past the end passes over a range that held no records.
                    if (recordId > skipIds[skipOffset + 1]) {
                        skipOffset += 2;
                    } else if (recordId >= skipIds[skipOffset]) {
                        skipFlag = true;
                        skipOffset++;
                        // This packet is skipped, whatever.
                        continue;
                    }
                } else {
                    // The first record with id > end closes the skip and is kept.
                    if (recordId > skipIds[skipOffset]) {
                        skipFlag = false;
                        skipOffset++;
                        // A skip before any emitted frame has no earlier timestamp, so no shift is
                        // added.
                        if (socketFrames.size() != 0) {
                            // This packet isn't skipped, but needs to process time span
                            Timestamp timestamp = recordFile.getRecordHeader().getDataTimestamp();
                            // Collapses the gap to skipInterval. For example, last emitted 10.000
                            // s, next kept 25.500 s, skipInterval 200 adds 15500 − 200 = 15300,
                            // and this record is stamped 10.200 s.
                            shiftMs = (int)((timestamp.getSeconds() - seconds) * 1000L + (timestamp.getNanos() - nanos) / 1e6) - skipInterval;
                            timeOffsetMs += shiftMs;
                        }
                    } else {
                        // This packet is skipped, whatever.
                        continue;
                    }
                }
            }
            long recordTagId = recordFile.getRecordHeader().getResultHeader().getTagId();
            // With tagId 0, each distinct recorded tag gets virtualTagId plus its first-seen
            // index. Tags 7, 3, 7 with virtualTagId 100 become 100, 101, 100.
            if (tagId == 0) {
                if (!tagIdMapping.containsKey(recordTagId)) {
                    tagIdMapping.put(recordTagId, virtualTagId + tagIdMapping.size());
                }
                vTag2rTag.put(tagIdMapping.get(recordTagId), recordTagId);
                recordTagId = tagIdMapping.get(recordTagId);
            } else {
                // Only the chosen tag's records get here, all under virtualTagId.
                tagIdMapping.put(recordTagId, virtualTagId);
                vTag2rTag.put(virtualTagId, recordTagId);
                recordTagId = virtualTagId;
            }
            RecordHeader.Builder header = recordFile.getRecordHeader().toBuilder();
            header.getResultHeaderBuilder().setAnchorId(virtualDeviceId);
            header.getResultHeaderBuilder().setTagId(recordTagId);
            Timestamp timestamp = recordFile.getRecordHeader().getDataTimestamp();
            // Subtracts the accumulated offset with a borrow. 25 s 100000000 ns minus 15300 ms
            // gives 10 s, −200000000 ns, then 9 s 800000000 ns.
            if (timeOffsetMs != 0) {
                long offsetSeconds = timestamp.getSeconds() - timeOffsetMs / 1000;
                long offsetNanos = timestamp.getNanos() - timeOffsetMs % 1000 * 1000000;
                if (offsetNanos < 0) {
                    offsetSeconds -= 1;
                    offsetNanos += 1000000000L;
                } else if (offsetNanos >= 1000000000L) {
                    offsetSeconds += 1;
                    offsetNanos -= 1000000000L;
                }
                header.setDataTimestamp(Timestamp
                        .newBuilder()
                        .setSeconds(offsetSeconds)
                        .setNanos((int)offsetNanos)
                        .build());
            }
            // The payload wraps the rewritten header with the unchanged UWB result bytes.
            socketFrames.add(SocketFrame
                    .newBuilder()
                    .setType(SocketFrame.MessageType.MSG_TYPE_RESULTS)
                    .setExtraType(ByteString.copyFrom(new byte[]{ 0 }))
                    .setPayload(SocketDataWrapper
                            .newBuilder()
                            .setRecordHeader(header)
                            .setPayload(recordFile.getUwbResult().toByteString())
                            .build()
                            .toByteString())
                    .build());
            // The first frame never waits. Later frames wait the milliseconds since the previous
            // emitted record, truncated: 10.000 s to 10.2505 s gives 250.
            if (socketFrames.size() == 1) {
                intervals.add(0);
            } else {
                intervals.add((int) ((timestamp.getSeconds() - seconds) * 1000L + (timestamp.getNanos() - nanos) / 1e6) - shiftMs);
            }
            seconds = timestamp.getSeconds();
            nanos = timestamp.getNanos();
        }
        return socketFrames.size();
    }

    /**
     * Callback method that will be invoked after data is processed, user can send the processed data out
     */
    public interface ReplayDataListener {
        /**
         * Send data out in this method
         * @param frame SocketFrame that will be sent out
         */
        void replayData(SocketFrame frame);
    }

    /**
     * Replay data returned by method prepareData()
     * @param listener After data is processed, user can send the processed data out in this method
     * @param realInterval Whether to wait between packets, using the recorded intervals divided by 10
     * @throws InterruptedException Exceptions
     */
    public void start(ReplayDataListener listener, boolean realInterval) throws InterruptedException {
        for (int i = 0; i < socketFrames.size(); i++) {
            // Waits one tenth of the recorded interval, so 250 ms becomes 25 ms. Zero intervals
            // send at once. Frames and intervals are added in pairs, so index i matches.
            if (realInterval && intervals.get(i) != 0) {
                Thread.sleep(intervals.get(i) / 10);
            }
            // The listener runs on the calling thread, one frame at a time.
            listener.replayData(socketFrames.get(i));
        }
    }

    /**
     * Get device id whose data will be replayed
     * @return Id of the device
     */
    public long getReplayDeviceId() {
        return replayDeviceId;
    }

    /**
     * Get all virtual tag ids
     * @return All virtual tag ids
     */
    public Collection<Long> getTagIds() {
        return tagIdMapping.values();
    }

    /**
     * Get real tag id according from the virtual one
     * @param virtualTagId Virtual tag id
     * @return Real tag id
     */
    public long getRealTagId(long virtualTagId) {
        // Unboxes the map entry, so the id must have been assigned by prepareData.
        return vTag2rTag.get(virtualTagId);
    }
}
