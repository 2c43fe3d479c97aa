package cn.edu.evmenex.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.evmenex.AnchorRecord;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RespFrameResult;
import cn.edu.evmenex.data.UwbResultHeader;
import cn.edu.evmenex.serial.port.DataPacketDecoder;
import cn.edu.evmenex.serial.port.UwbResultDecoder;
import cn.edu.evmenex.serial.port.interfaces.DataPacketListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Rules of the serial data packets and of the UWB records they carry.
 */
class SerialDecodingTest {
    private static final double[] TAG = {1.0, 2.0, 0.5};

    @Test
    void packetDecoderKeepsOnlyWellFormedPackets() throws Exception {
        DataPacketDecoder decoder = new DataPacketDecoder();
        List<DataPacketDecoder.DataPacket> packets = new CopyOnWriteArrayList<>();
        decoder.registerListener(new DataPacketListener() {
            @Override
            public boolean isListeningDataType(int type) {
                return true;
            }

            @Override
            public void dataPacketDetected(DataPacketDecoder.DataPacket dataPacket) {
                packets.add(dataPacket);
            }
        });
        byte[] first = new byte[300];
        Arrays.fill(first, (byte) 0x5A);
        byte[] badSum = AnchorRecord.packet(1, 0, "ping".getBytes());
        badSum[badSum.length - 3]++;
        byte[] badEnd = AnchorRecord.packet(1, 0, "ping".getBytes());
        badEnd[badEnd.length - 1] = '\r';
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(new byte[] {1, 2, (byte) 0xFF, 3});
        stream.writeBytes(AnchorRecord.packet(3, 197, first));
        stream.writeBytes(badSum);
        stream.writeBytes(badEnd);
        stream.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, 4, 0, 0, (byte) 0xFF, '\r', '\n'});
        stream.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x14, 0, 1, 7, (byte) 0xF8, '\r', '\n'});
        stream.writeBytes(AnchorRecord.packet(4, 0, "Anchor started.".getBytes()));
        for (byte b : stream.toByteArray()) {
            decoder.getRecvQueue().put(b);
        }
        Thread thread = new Thread(decoder);
        thread.start();
        long end = System.currentTimeMillis() + 10000;
        while (packets.isEmpty() || packets.get(packets.size() - 1).type != 4) {
            assertTrue(System.currentTimeMillis() < end, packets.size() + " packets");
            Thread.sleep(10);
        }
        decoder.stop();
        thread.join(10000);
        assertFalse(thread.isAlive());

        assertEquals(2, packets.size());
        assertEquals(List.of(3, 197, 300), List.of(packets.get(0).type, packets.get(0).frameIndex, packets.get(0).length));
        assertArrayEquals(first, packets.get(0).data);
        assertEquals(4, packets.get(1).type);
        assertEquals("Anchor started.", new String(packets.get(1).data));
    }

    @Test
    void recordIsAssembledFromItsPacketsInOrder() {
        for (boolean compressed : new boolean[] {true, false}) {
            List<RecordFile> records = new ArrayList<>();
            UwbResultDecoder decoder = new UwbResultDecoder();
            decoder.registerListener(records::add);
            List<DataPacketDecoder.DataPacket> packets = AnchorRecord.packets(AnchorRecord.build(TAG, 3, compressed));
            assertTrue(packets.size() > 1);

            decoder.dataPacketDetected(packets.get(1));
            decoder.dataPacketDetected(packets.get(0));
            decoder.dataPacketDetected(packets.get(0));
            packets.forEach(decoder::dataPacketDetected);

            assertEquals(1, records.size());
            UwbResultHeader header = records.get(0).getRecordHeader().getResultHeader();
            assertEquals(List.of(AnchorRecord.ANCHOR_ID, 2L, 3, 8, 5, AnchorRecord.CIR_OFFSET, 0),
                    List.of(header.getAnchorId(), header.getTagId(), header.getRespCount(), header.getUwbCount(),
                            header.getChannel(), header.getCirStartOffset(), header.getMasterUwb()));
            assertEquals(3, records.get(0).getUwbResult().getRespResultsCount());
            for (RespFrameResult resp : records.get(0).getUwbResult().getRespResultsList()) {
                long masterRx = resp.getSingleUwbResults(0).getRespRxTs();
                for (int i = 0; i < 8; i++) {
                    RespFrameResult.SingleUwbResult single = resp.getSingleUwbResults(i);
                    double expected = (AnchorRecord.distance(TAG, i) - AnchorRecord.distance(TAG, 0)) / AnchorRecord.DIS_PER_DWTTIME;
                    assertEquals(expected, single.getRespRxTs() - masterRx, 1);
                    assertEquals(AnchorRecord.CIR_LENGTH, single.getRespCir().getCirRealsCount());
                    int peak = AnchorRecord.CIR_OFFSET + 1 + (int) Math.round(((single.getRespRxTs() + 47040 + AnchorRecord.ANT_DELAY) % 64) / 64.0);
                    double phase = Math.atan2(single.getRespCir().getCirImags(peak), single.getRespCir().getCirReals(peak));
                    double expectedPhase = -2 * Math.PI * AnchorRecord.distance(TAG, i) / AnchorRecord.LAMBDA;
                    assertEquals(0, Math.IEEEremainder(phase - expectedPhase, 2 * Math.PI), 0.03);
                    assertEquals(8000, Math.hypot(single.getRespCir().getCirImags(peak), single.getRespCir().getCirReals(peak)), 2500);
                }
            }
        }
    }

    @Test
    void recordWithoutTheMasterInItsReceiveMaskIsDropped() {
        List<RecordFile> records = new ArrayList<>();
        UwbResultDecoder decoder = new UwbResultDecoder();
        decoder.registerListener(records::add);
        byte[] bad = AnchorRecord.build(TAG, 3, true);
        bad[39] = (byte) 0xFE;
        AnchorRecord.packets(bad).forEach(decoder::dataPacketDetected);
        assertEquals(0, records.size());
        // A well-sized response of UWBs 1..7: mask 0xFE, no time difference of UWB 1, no CIR of
        // UWB 0.
        byte[] one = AnchorRecord.build(TAG, 1, true);
        ByteArrayOutputStream without = new ByteArrayOutputStream();
        without.write(one, 0, 51);
        without.write(one, 53, 12);
        without.write(one, 130, one.length - 130);
        byte[] withoutMaster = without.toByteArray();
        withoutMaster[39] = (byte) 0xFE;
        AnchorRecord.packets(withoutMaster).forEach(decoder::dataPacketDetected);
        assertEquals(0, records.size());
        AnchorRecord.packets(AnchorRecord.build(TAG, 3, true)).forEach(decoder::dataPacketDetected);
        assertEquals(1, records.size());
    }
}
