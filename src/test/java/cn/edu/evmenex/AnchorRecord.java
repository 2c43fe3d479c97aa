package cn.edu.evmenex;

import cn.edu.evmenex.data.AntennaInfo;
import cn.edu.evmenex.data.DeviceInfo;

import cn.edu.evmenex.serial.port.DataPacketDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test data: the raw ranging record of an anchor with master UWB 0 and all UWBs received, laid out
 * as UwbResultDecoder reads it, for a tag at a given position.
 */
public final class AnchorRecord {
    public static final double DIS_PER_DWTTIME = 0.0046917639786157855;
    public static final double LAMBDA = 0.04619583;
    public static final long ANCHOR_ID = 0x402C186CFC4C40AL;
    public static final int ANT_DELAY = 16436;
    public static final int CIR_OFFSET = 2;
    public static final int CIR_LENGTH = 32;
    public static final float[][] ANTENNAS = {{0.1f, -0.1f, 0f}, {0f, -0.085f, 0.06f}, {-0.1f, -0.1f, 0f},
            {-0.085f, 0f, 0.06f}, {-0.1f, 0.1f, 0f}, {0f, 0.085f, 0.06f}, {0.1f, 0.1f, 0f}, {0.085f, 0f, 0.06f}};

    private AnchorRecord() {}

    public static double distance(double[] tag, int uwb) {
        double sum = 0;
        for (int j = 0; j < 3; j++) {
            sum += Math.pow(tag[j] - ANTENNAS[uwb][j], 2);
        }
        return Math.sqrt(sum);
    }

    /** Record bytes: 29-byte header, poll frame, respCount response frames. */
    public static byte[] build(double[] tag, int respCount, boolean compressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = ANTENNAS.length;
        write(out, 7, 8);
        write(out, ANCHOR_ID, 8);
        write(out, 2, 8);
        out.write(respCount << 4 | n);
        out.write(5 << 5 | (compressed ? 0x10 : 0) | CIR_OFFSET >> 6);
        out.write((CIR_OFFSET & 0x3F) << 2 | CIR_LENGTH >> 8);
        out.write(CIR_LENGTH & 0xFF);
        out.write(0);
        long pollTx = 1000000000L, pollRx = 5000000000L, reply = 63897435L, interval = 19169230L;
        write(out, pollTx, 5);
        write(out, pollRx, 5);
        for (int k = 0; k < respCount; k++) {
            long[] rx = new long[n];
            for (int i = 0; i < n; i++) {
                rx[i] = pollTx + Math.round((distance(tag, 0) + distance(tag, i)) / DIS_PER_DWTTIME) + reply + k * interval;
            }
            out.write(0xFF);
            write(out, pollRx + reply + k * interval, 5);
            write(out, rx[0], 5);
            out.write(0);
            for (int i = 1; i < n; i++) {
                int diff = (int) (rx[i] - rx[0]) & 0x3FF;
                out.write(diff & 0xFF);
                out.write(diff >> 8);
            }
            for (int i = 0; i < n; i++) {
                double first = CIR_OFFSET + ((rx[i] + 47040 + ANT_DELAY) % 64) / 64.0;
                double phase = -2 * Math.PI * distance(tag, i) / LAMBDA;
                out.write(compressed ? 40 : 0);
                for (int t = 0; t < CIR_LENGTH; t++) {
                    double amplitude = 8000 * Math.exp(-Math.pow(t - first - 1, 2) / 0.72);
                    if (compressed) {
                        out.write((int) Math.round(amplitude / 40));
                        out.write((int) Math.round(phase / Math.PI * 128) & 0xFF);
                    } else {
                        write(out, Short.reverseBytes((short) Math.round(amplitude * Math.cos(phase))), 2);
                        write(out, Short.reverseBytes((short) Math.round(amplitude * Math.sin(phase))), 2);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /** A serial data packet: 0xFF 0xFF, type, frame index, length, data, checksum, CR LF. */
    public static byte[] packet(int type, int frameIndex, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xFF);
        out.write(type << 2 | frameIndex >> 6 & 3);
        out.write((frameIndex & 0x3F) << 2 | data.length >> 8 & 3);
        out.write(data.length & 0xFF);
        int sum = 0;
        for (byte b : data) {
            sum += b;
        }
        out.writeBytes(data);
        out.write(0xFF - sum & 0xFF);
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    /** The record's bytes in type-3 data packets of at most 1023 bytes, as the anchor sends them. */
    public static List<DataPacketDecoder.DataPacket> packets(byte[] record) {
        List<DataPacketDecoder.DataPacket> packets = new ArrayList<>();
        for (int i = 0; i * 1023 < record.length; i++) {
            DataPacketDecoder.DataPacket packet = new DataPacketDecoder.DataPacket();
            packet.type = 3;
            packet.frameIndex = i;
            packet.data = Arrays.copyOfRange(record, i * 1023, Math.min(record.length, (i + 1) * 1023));
            packet.length = packet.data.length;
            packets.add(packet);
        }
        return packets;
    }

    public static DeviceInfo deviceInfo() {
        DeviceInfo.Builder info = DeviceInfo.newBuilder().setAnchorId(ANCHOR_ID).setTrxAntDelay(ANT_DELAY);
        AntennaInfo.Builder antennas = info.getAntennaInfoBuilder().setAnchorId(ANCHOR_ID).setIsHemisphere(true);
        for (float[] a : ANTENNAS) {
            antennas.addAntennasBuilder().setX(a[0]).setY(a[1]).setZ(a[2]);
            info.addPhaseDiffCali(0).addTimeDiffCali(0);
        }
        return info.build();
    }

    private static void write(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
