/*
 * Reassembles the bytes of consecutive serial packets of type DATA_PACKET_TYPE_SS_TWR into one
 * RecordFile and passes each completed record to every registered listener. Each packet's bytes
 * are appended to a shared buffer, and decodePartial runs a state machine over it: state 0 reads a
 * 29-byte header, state 1 reads a 10-byte poll frame, and each later state consumes one response
 * frame until respCount responses are stored. The header fields kept in instance fields decide the
 * size and layout of every response frame that follows. A frame-index gap or a malformed response
 * calls reset, which drops the buffer, the state and the partial record.
 */
package cn.edu.evmenex.serial.port;

import cn.edu.evmenex.data.PollFrameResult;
import cn.edu.evmenex.data.RecordFile;
import cn.edu.evmenex.data.RespFrameResult;
import cn.edu.evmenex.data.Timestamp;
import cn.edu.evmenex.data.UwbResultHeader;
import cn.edu.evmenex.serial.port.interfaces.DataPacketListener;
import cn.edu.evmenex.serial.port.interfaces.UwbResultListener;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.logging.log4j.Logger;

/**
 * Decode and generate an UwbResult according
 * to a partial data packet.
 */
public class UwbResultDecoder implements DataPacketListener {
    private static final Logger logger =
            FileLoggerUtils.getLogger("serial", UwbResultDecoder.class.getName());

    // The record file being assembled, handed to the listeners when complete
    private RecordFile.Builder recordFileBuilder = RecordFile.newBuilder();

    // Buffered serial data, consumed as the parts of a result are decoded
    private LinkedList<Byte> buffer = new LinkedList<Byte>();

    // Current index of the buffered sequence number
    private int currentFrameIndex = 0;

    // Current state of the Uwb loop
    private int currentState = 0;

    // Number of responses expected
    private int respCount;

    // Channel Impulse Response length, in points
    private int cirLength;

    // Whether CIR is compressed
    private boolean isCirCompressed;

    // Index of the master UWB
    private int masterUwb;

    /**
     * Each listener appears only once, and listeners are notified in the order they registered.
     */
    private ArrayList<UwbResultListener> listeners = new ArrayList<UwbResultListener>();

    /**
     * Register an UwbResultListener, used by front-end.
     * @param listener
     */
    public void registerListener(UwbResultListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregister an UwbResultListener, used by front-end.
     * @param listener
     */
    public void unregisterListener(UwbResultListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unregister all UwbResultListeners.
     */
    public void unregisterAll() {
        listeners.clear();
    }

    @Override
    public boolean isListeningDataType(int type) {
        return type == DataPacketDecoder.DATA_PACKET_TYPE_SS_TWR;
    }

    @Override
    public void dataPacketDetected(DataPacketDecoder.DataPacket dataPacket) {
        // Listeners are called only when this packet completes a record, so a partial result never
        // reaches them.
        if (decodePartial(dataPacket)) {
            RecordFile recordFile = recordFileBuilder.build();
            for (UwbResultListener listener : listeners) {
                listener.uwbResultReceived(recordFile);
            }
            // Clearing after notification makes sure the next result starts from an empty record.
            recordFileBuilder.clear();
        }
    }

    /**
     * For each serial data packet, do partial decoding and use them
     * to construct the full record file
     * @param dataPacket
     * @return True if a record file is completed in {@code recordFileBuilder}.
     */
    private boolean decodePartial(DataPacketDecoder.DataPacket dataPacket) {
        // Packets of one result must have consecutive frame indexes starting at 0. Any gap drops
        // everything assembled so far, and the mismatching packet is discarded too unless its
        // index 0 starts the next result.
        if (dataPacket.frameIndex != currentFrameIndex) {
            // For example, if index 3 is expected but 0 arrives, the reset is followed by decoding
            // the packet as a new result. If 5 arrives, the reset is followed by dropping the
            // packet.
            reset();
            if (dataPacket.frameIndex != 0) {
                return false;
            }
        }
        // Every packet must follow this order
        currentFrameIndex++;
        // Bytes join whatever earlier packets left over, so one part of a result can span two or
        // more packets.
        for (byte b : dataPacket.data) {
            buffer.add(b);
        }

        // A stage that lacks bytes returns false without advancing, and the next packet retries
        // that same stage with more data.
        if (currentState == 0) {
            if (!decodeHeader()) {
                return false;
            }
            currentState++;
        }

        if (currentState == 1) {
            if (!decodePollFrame()) {
                return false;
            }
            currentState++;
        }

        // From here on, currentState is 2 plus the number of decoded responses. The loop decodes
        // as many whole responses as the buffer holds.
        if (currentState >= 2) {
            while (decodeRespFrame()) {
                currentState++;
                // With respCount 3, the record is complete when the state reaches 5.
                if (currentState == respCount + 2) {
                    logger.debug("UWB result is received.");
                    // Set the timestamp when all results are received.
                    long millis = System.currentTimeMillis();
                    // The timestamp is split into whole seconds and nanoseconds. For example,
                    // 12345 ms gives 12 s and 345000000 ns.
                    recordFileBuilder.getRecordHeaderBuilder().setDataTimestamp(Timestamp.newBuilder()
                            .setSeconds(millis / 1000)
                            .setNanos((int) ((millis % 1000) * 1000 * 1000)).build());
                    // The buffer is not cleared here, so any bytes past the last response remain
                    // and are read as the next header.
                    currentFrameIndex = 0;
                    currentState = 0;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Used to reset the decoder or handle failing cases
     */
    public void reset() {
        currentFrameIndex = 0;
        currentState = 0;
        buffer.clear();
        recordFileBuilder.clear();
    }

    private boolean decodeHeader() {
        // Header layout: 64-bit values at offsets 0, 8 and 16. Byte 24 holds respCount in its high
        // nibble and uwbCount in its low nibble. In byte 25, the top three bits are the channel
        // and bit 4 is the compression flag. Byte 28 is the master UWB.
        if (buffer.size() < 29) {
            return false;
        }
        byte[] buf = new byte[29];
        for (int i=0; i<buf.length; i++) {
            buf[i] = buffer.pop();
        }
        // The CIR start offset is ten bits: the low four bits of byte 25 and the top six bits of
        // byte 26. For example, 0x13 and 0x88 give (0x4C0 | 0x22) & 0x3FF = 226.
        recordFileBuilder.getRecordHeaderBuilder().setResultHeader(UwbResultHeader.newBuilder()
                .setSlotNumber(NumberUtils.byte2long(buf, 0))
                .setAnchorId(NumberUtils.byte2long(buf, 8))
                .setTagId(NumberUtils.byte2long(buf, 16))
                .setRespCount(NumberUtils.byte2uint8(buf[24]) >> 4)
                .setUwbCount(buf[24] & 0x0F)
                .setChannel(NumberUtils.byte2uint8(buf[25]) >> 5)
                .setCirStartOffset(((NumberUtils.byte2uint8(buf[25]) << 6 |
                        NumberUtils.byte2uint8(buf[26]) >> 2) & 0x3FF))
                .setMasterUwb(NumberUtils.byte2uint8(buf[28])).build());
        respCount = NumberUtils.byte2uint8(buf[24]) >> 4;
        // The CIR length is ten bits: the low two bits of byte 26 and all of byte 27. For example,
        // 0x01 and 0x00 give 256 points.
        cirLength = ((NumberUtils.byte2uint8(buf[26]) << 8) |
                NumberUtils.byte2uint8(buf[27])) & 0x3FF;
        isCirCompressed = (buf[25] & 0x10) != 0;
        masterUwb = NumberUtils.byte2uint8(buf[28]);
        return true;
    }

    private boolean decodePollFrame() {
        // The poll frame holds two five-byte timestamps, the transmit time at offset 0 and the
        // receive time at offset 5.
        if (buffer.size() < 10) {
            return false;
        }
        byte[] buf = new byte[10];
        for (int i=0; i<buf.length; i++) {
            buf[i] = buffer.pop();
        }
        recordFileBuilder.getUwbResultBuilder().setPollResult(PollFrameResult.newBuilder()
                .setPollTxTs(NumberUtils.byte2long(buf, 5, 0))
                .setPollRxTs(NumberUtils.byte2long(buf, 5, 5)).build());
        return true;
    }

    private boolean decodeRespFrame() {
        if (buffer.size() <= 0) {
            return false;
        }
        // The mask byte is only peeked at, because the frame size depends on it and the whole
        // frame may not be buffered yet.
        int recvUwbIndex = NumberUtils.byte2uint8(buffer.getFirst());
        // masterIndex is the master's position among the set bits. For example, mask 0b1011 with
        // masterUwb 1 gives successUwbCount 3 and masterIndex 1.
        int successUwbCount = Integer.bitCount(recvUwbIndex & 0xFF);
        int masterIndex = 0;
        for (int i=0; i<masterUwb; i++) {
            if ((recvUwbIndex & (1 << i)) != 0) {
                masterIndex++;
            }
        }
        // The other receive times are stored relative to the master's, so without the master bit
        // the frame cannot be decoded. Resetting also empties the buffer, which ends the caller's
        // loop.
        if ((recvUwbIndex & (1 << masterUwb)) == 0) {
            logger.warn("Malformed UWB response frame, dropping the result.");
            reset();
            return false;
        }
        // Frame layout: mask (1 byte), transmit time (5), master receive time (5), master rsmpdel
        // (1), two bytes for each other UWB, then one CIR block per UWB. Each CIR block is 1 +
        // 2*cirLength bytes when compressed and 1 + 4*cirLength bytes otherwise. For example, 3
        // UWBs with 16 compressed points give 12 + 4 + 99 = 115 bytes, or 211 bytes uncompressed.
        int respFrameSize
                = 12 + 2 * (successUwbCount - 1) + (2 * cirLength + 1) * successUwbCount;
        if (!isCirCompressed) {
            respFrameSize += 2 * cirLength * successUwbCount;
        }
        if (buffer.size() < respFrameSize) {
            return false;
        }

        byte[] buf = new byte[respFrameSize];
        for (int i=0; i<buf.length; i++) {
            buf[i] = buffer.pop();
        }

        long respTxTs = NumberUtils.byte2long(buf, 5, 1);
        long[] respRxTs = new long[successUwbCount];
        int[] respRsmpdel = new int[successUwbCount];
        respRxTs[masterIndex] = NumberUtils.byte2long(buf, 5, 6);
        respRsmpdel[masterIndex] = buf[11];
        // The two-byte entries skip the master, so a UWB after the master reads the slot one
        // earlier (hence the -2 and -1). In each entry, the low byte plus the two low bits of the
        // next byte form a ten-bit difference, and the top six bits are rsmpdel.
        for (int i=0; i<successUwbCount; i++) {
            if (i < masterIndex) {
                int rxdiff = NumberUtils.byte2uint8(buf[12 + 2*i])
                    + (buf[12 + 2*i + 1] & 0x03) * 256;
                // This turns the ten-bit difference into a signed value. For example, 1000 becomes
                // -24, while 512 stays positive.
                if (rxdiff > 512) {
                    rxdiff -= 1024;
                }
                respRxTs[i] = respRxTs[masterIndex] + rxdiff;
                respRsmpdel[i] = buf[12 + 2*i + 1] >> 2;
                // Shifting a negative byte right keeps the sign, so 64 is added back. For example,
                // 0xFD (-3) >> 2 is -1, which becomes 63.
                if (respRsmpdel[i] < 0) {
                    respRsmpdel[i] += 64;
                }
            } else if (i > masterIndex) {
                int rxdiff = NumberUtils.byte2uint8(buf[12 + 2*i - 2])
                    + (buf[12 + 2*i - 1] & 0x03) * 256;
                if (rxdiff > 512) {
                    rxdiff -= 1024;
                }
                respRxTs[i] = respRxTs[masterIndex] + rxdiff;
                respRsmpdel[i] = buf[12 + 2*i - 1] >> 2;
                if (respRsmpdel[i] < 0) {
                    respRsmpdel[i] += 64;
                }
            }
        }
        ArrayList<RespFrameResult.SingleUwbResult.RespCirResult> cirs =
                new ArrayList<RespFrameResult.SingleUwbResult.RespCirResult>();
        // The CIR blocks start right after the difference entries, one block per receiving UWB in
        // mask order.
        for (int i=0; i<successUwbCount; i++) {
            if (isCirCompressed) {
                cirs.add(decodeCir(buf, 12 + 2 * (successUwbCount - 1)
                        + i * (2 * cirLength + 1)));
            } else {
                cirs.add(decodeCir(buf, 12 + 2 * (successUwbCount - 1)
                        + i * (4 * cirLength + 1)));
            }
        }

        RespFrameResult.Builder respFrameBuilder = RespFrameResult.newBuilder()
                .setRecvUwbIndex(recvUwbIndex)
                .setRespTxTs(respTxTs);
        // The compact arrays are spread out to uwbCount slots, and a UWB missing from the mask
        // gets a default entry. This keeps each list position equal to the UWB's index, while
        // offset walks the compact arrays.
        int uwbCount = recordFileBuilder.getRecordHeader().getResultHeader().getUwbCount();
        int offset = 0;
        for (int i=0; i<uwbCount; i++) {
            if ((recvUwbIndex & (1 << i)) != 0) {
                respFrameBuilder.addSingleUwbResults(RespFrameResult.SingleUwbResult.newBuilder()
                        .setRespRxTs(respRxTs[offset])
                        .setRespRsmpdel(respRsmpdel[offset])
                        .setRespCir(cirs.get(offset)).build());
                offset++;
            } else {
                respFrameBuilder.addSingleUwbResults(
                        RespFrameResult.SingleUwbResult.getDefaultInstance());
            }
        }
        recordFileBuilder.getUwbResultBuilder().addRespResults(respFrameBuilder.build());
        return true;
    }

    /**
     * Compressed blocks hold a scale byte, then an amplitude byte and a phase byte for each point,
     * with 256 phase steps per full turn. For example, scale 2, amplitude 10 and phase 64 give 20
     * at π/2, so real 0 and imag 20. Uncompressed blocks hold a phase byte with 128 steps per
     * turn, then a little-endian signed 16-bit real and imaginary part for each point, each pair
     * rotated by minus that phase. The int casts truncate toward zero.
     */
    private RespFrameResult.SingleUwbResult.RespCirResult decodeCir(byte[] buf, int offset) {
        int[] realValues = new int[cirLength];
        int[] imagValues = new int[cirLength];
        if (isCirCompressed) {
            int ratio = NumberUtils.byte2uint8(buf[offset]);
            for (int i=0; i<cirLength; i++) {
                int ampl = ratio * NumberUtils.byte2uint8(buf[offset + 1 + 2 * i]);
                double angle = NumberUtils.byte2uint8(buf[offset + 2 + 2 * i])
                        / 128.0 * Math.PI;
                realValues[i] = (int) (ampl * Math.cos(angle));
                imagValues[i] = (int) (ampl * Math.sin(angle));
            }
        } else {
            double rcphase = NumberUtils.byte2uint8(buf[offset]) / 64.0 * Math.PI;
            double cosRc = Math.cos(rcphase);
            double sinRc = Math.sin(rcphase);
            for (int i=0; i<cirLength; i++) {
                int tmpReal = NumberUtils.byte2uint8(buf[offset + 1 + 4 * i])
                        + buf[offset + 2 + 4 * i] * 256;
                int tmpImag = NumberUtils.byte2uint8(buf[offset + 3 + 4 * i])
                        + buf[offset + 4 + 4 * i] * 256;
                realValues[i] = (int) (tmpReal * cosRc + tmpImag * sinRc);
                imagValues[i] = (int) (-tmpReal * sinRc + tmpImag * cosRc);
            }
        }
        return RespFrameResult.SingleUwbResult.RespCirResult.newBuilder()
                .addAllCirReals(Ints.asList(realValues))
                .addAllCirImags(Ints.asList(imagValues)).build();
    }
}
