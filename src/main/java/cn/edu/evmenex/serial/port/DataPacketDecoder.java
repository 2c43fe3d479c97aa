/*
 * Turns a byte stream into framed packets on its own thread. A producer puts bytes into the queue
 * returned by getRecvQueue, and run() takes them one at a time through three stages: header
 * search, body read and trailer check. Each packet that passes goes to every registered listener
 * that accepts its type. reset() and stop() set a flag and push a dummy byte so that a blocked
 * take() returns. Each stage then stops after its next take, and the loop drops the partial packet
 * and empties the queue before searching again.
 */
package cn.edu.evmenex.serial.port;

import cn.edu.evmenex.serial.port.interfaces.DataPacketListener;
import cn.edu.evmenex.util.FileLoggerUtils;
import cn.edu.evmenex.util.NumberUtils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Autonomously receive data packets from receive queue.
 */
public class DataPacketDecoder implements Runnable {
    /**
     * Data packet layout: two 0xFF header bytes, three bytes holding type (upper 6 bits of the first),
     * frame index and a 10-bit data length, the data, a checksum byte, then CR LF.
     */
    public static final int DATA_PACKET_TYPE_CMD = 1;
    public static final int DATA_PACKET_TYPE_BINARY = 2;
    public static final int DATA_PACKET_TYPE_SS_TWR = 3;
    public static final int DATA_PACKET_TYPE_LOG = 4;
    /**
     * Highest accepted type value; a header whose type is 0 or above this count is discarded.
     */
    public static final int DATA_PACKET_TYPE_COUNT = 4;

    /**
     * Data packet structure.
     */
    public static class DataPacket {
        public int type;
        public int frameIndex;
        public int length;
        public byte[] data;
    }

    private static final Logger logger = FileLoggerUtils.getLogger("serial",
            DataPacketDecoder.class.getName());

    /**
     * volatile because stop() writes it from another thread while run() loops on it.
     */
    private volatile boolean isRunning = false;
    private LinkedBlockingQueue<Byte> recvQueue;
    private DataPacket recvPacket;
    private ArrayList<DataPacketListener> listeners = new ArrayList<>();
    private boolean resetting = false;

    /**
     * Constructor
     */
    public DataPacketDecoder() {
        recvQueue = new LinkedBlockingQueue<>();
    }

    /**
     * Terminate decoding and finish the task.
     */
    public void stop() {
        isRunning = false;
        // Wakes a take() blocked in run() so that the loop sees the flag.
        reset();
    }

    /**
     * Get the receiving buffer queue.
     *
     * @return Receiving buffer.
     */
    public LinkedBlockingQueue<Byte> getRecvQueue() {
        return recvQueue;
    }

    /**
     * Register a listener.
     *
     * @param listener DataPacketListener.
     */
    public void registerListener(DataPacketListener listener) {
        // Skips a listener that is already present by equals, so one listener is not called twice
        // for the same packet.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove the listener.
     *
     * @param listener DataPacketListener.
     */
    public void unregisterListener(DataPacketListener listener) {
        listeners.remove(listener);
    }

    /**
     * Remove all listeners.
     */
    public void unregisterAll() {
        listeners.clear();
    }

    /**
     * Reset all receiving states.
     */
    public void reset() {
        // The flag is set before the dummy byte is queued. When a blocked take() returns that
        // byte, the stage sees the flag and returns instead of using the byte as data.
        resetting = true;
        try {
            recvQueue.put(Byte.valueOf((byte) 0));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Run the task. Decode the incoming packets.
     */
    @Override
    public void run() {
        isRunning = true;

        // Each stage returns early once resetting is set. continue then goes back to the clear at
        // the top before a new header search starts.
        while (isRunning) {
            if (resetting) {
                recvPacket = null;
                // Clearing also drops the dummy byte from reset() if no take() consumed it.
                recvQueue.clear();
                resetting = false;
            }

            recvPacketHeader();
            if (resetting) {
                continue;
            }

            recvPacketBody();
            if (resetting) {
                continue;
            }

            recvPacketCheck();
            if (resetting) {
                continue;
            }

            // recvPacket is null here when the trailer check failed. A packet that passes goes to
            // listeners as it is, and the next header search builds a new DataPacket rather than
            // reusing it.
            if (recvPacket != null) {
                logger.debug("Receive data packet with type-{} index-{} length-{}", recvPacket.type,
                        recvPacket.frameIndex, recvPacket.length);
                for (DataPacketListener listener : listeners) {
                    if (listener.isListeningDataType(recvPacket.type)) {
                        listener.dataPacketDetected(recvPacket);
                    }
                }
            }
        }
    }

    /**
     * Needs two 0xFF bytes in a row, and any other byte restarts the count; in 0xFF 0x12 0xFF
     * 0xFF, only the last pair starts a header.
     */
    private void recvPacketHeader() {
        try {
            boolean isPacketDetected = false;
            int headerCount = 0;

            while (!isPacketDetected) {
                if (headerCount < 2) {
                    if (recvQueue.take() == (byte) 0xFF)
                        headerCount++;
                    else
                        headerCount = 0;

                    if (resetting) {
                        return;
                    }
                } else {
                    int byte1 = NumberUtils.byte2uint8(recvQueue.take());
                    if (resetting) {
                        return;
                    }
                    // The upper six bits of the first byte give the type, and its lower two bits
                    // become the top of the frame index.
                    int type = byte1 >> 2;
                    if ((type == 0) || (type > DATA_PACKET_TYPE_COUNT)) {
                        headerCount = 0;
                    } else {
                        recvPacket = new DataPacket();
                        recvPacket.type = type;

                        int byte2 = NumberUtils.byte2uint8(recvQueue.take());
                        if (resetting) {
                            return;
                        }
                        int byte3 = NumberUtils.byte2uint8(recvQueue.take());
                        if (resetting) {
                            return;
                        }
                        // Example: bytes 0x05 0x09 0x10 give type 1, frameIndex (0x140 + 0x02) &
                        // 0xFF = 66 and length 0x910 & 0x3FF = 272. frameIndex keeps 8 bits, and
                        // length is at most 1023.
                        recvPacket.frameIndex = (((byte1 << 6) + (byte2 >> 2)) & 0xFF);
                        recvPacket.length = (((byte2 << 8) + byte3) & 0x03FF);
                        // A zero-length header is dropped, and the search needs two fresh 0xFF
                        // bytes again.
                        if (recvPacket.length == 0) {
                            recvPacket = null;
                            headerCount = 0;
                        } else {
                            isPacketDetected = true;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            logger.warn("Failed to get bytes from queue.");
        }
    }

    private void recvPacketBody() {
        try {
            recvPacket.data = new byte[recvPacket.length];
            for (int i = 0; i < recvPacket.length; i++) {
                recvPacket.data[i] = recvQueue.take();
                if (resetting) {
                    return;
                }
            }
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            logger.warn("Failed to get bytes from queue.");
        }
    }

    /**
     * The checksum byte plus all data bytes must sum to 0xFF in their low 8 bits, and the next two
     * bytes must be CR (13) and LF (10). Otherwise recvPacket is cleared so run() skips dispatch.
     * Example: data 0x01 0x02 with checksum 0xFC gives 3 + 252 = 255 and passes.
     */
    private void recvPacketCheck() {
        try {
            int byte1 = NumberUtils.byte2uint8(recvQueue.take());
            if (resetting) {
                return;
            }
            byte byte2 = recvQueue.take();
            if (resetting) {
                return;
            }
            byte byte3 = recvQueue.take();
            if (resetting) {
                return;
            }

            int sumCheck = 0;
            for (byte b : recvPacket.data) {
                // Data bytes are added as signed values, which does not change the low 8 bits
                // compared below.
                sumCheck += b;
            }

            sumCheck += byte1;
            if ((sumCheck & 0xFF) != 0xFF || byte2 != 13 || byte3 != 10) {
                recvPacket = null;
            }
        } catch (InterruptedException e) {
            logger.warn(e.getMessage(), e);
            logger.warn("Failed to get bytes from queue.");
        }
    }
}
