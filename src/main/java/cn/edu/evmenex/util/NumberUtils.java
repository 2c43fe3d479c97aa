package cn.edu.evmenex.util;

public class NumberUtils {
    private NumberUtils() {}

    /**
     * 将从 byte[] 数组的第offset位起的4个byte转为 int
     *
     * @param bytes  需要转化的 byte 数组
     * @param offset 要转为 int 值的起始位置
     * @return 转化结果
     */
    public static int byte2int(byte[] bytes, int offset) {
        return byte2int(bytes, 4, offset);
    }

    /**
     * 将从 byte[] 数组的第offset位起的length个byte转为 int
     *
     * @param bytes  需要转化的 byte 数组
     * @param length 需要转化的 byte 数量
     * @param offset 要转为 int 值的起始位置
     * @return 转化结果
     */
    public static int byte2int(byte[] bytes, int length, int offset) {
        // Big-endian. If fewer than length bytes remain, only those are read, e.g. {0x01,0x02} at
        // offset 0 gives 0x0102 = 258.
        int nBytes = Math.min(bytes.length - offset, length);
        int result = 0;
        for (int i = 0; i < nBytes; i++) {
            result <<= 8;
            result |= byte2uint8(bytes[offset+i]);
        }
        return result;
    }

    /**
     * 将 byte 转为 uint8
     *
     * @param b 需要转化的 byte
     * @return uint8 值
     */
    public static int byte2uint8(byte b) {
        // Maps -128..-1 to 128..255, e.g. -1 to 255. Without this, sign extension would set high
        // bits in the OR.
        int intValue = b;
        if (intValue < 0) {
            intValue += 256;
        }
        return intValue;
    }


    /**
     * 将从 byte[] 数组的第offset位起的8个byte转为 long
     *
     * @param bytes  需要转化的 byte 数组
     * @param offset 要转为 long 值的起始位置
     * @return 转化结果
     */
    public static long byte2long(byte[] bytes, int offset) {
        return byte2long(bytes, 8, offset);
    }

    /**
     * 将从 byte[] 数组的第offset位起的length个byte转为 long
     *
     * @param bytes  需要转化的 byte 数组
     * @param length 需要转化的 byte 数量
     * @param offset 要转为 long 值的起始位置
     * @return 转化结果
     */
    public static long byte2long(byte[] bytes, int length, int offset) {
        // Same big-endian rule as byte2int. A length over 8 shifts the earliest bytes out.
        int nBytes = Math.min(bytes.length - offset, length);
        long result = 0;
        for (int i = 0; i < nBytes; i++) {
            result <<= 8;
            result |= byte2uint8(bytes[offset+i]);
        }
        return result;
    }

    /**
     * 将 long 值转为 byte[]
     *
     * @param value 要转为 byte 数组的数字
     * @return 转化结果
     */
    public static byte[] getBytes(long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Most significant byte first, e.g. 258 gives {0,0,0,0,0,0,1,2}.
            b[i] = (byte)(value >> (56 - i * 8));
        }
        return b;
    }

    /**
     * 将 int 值转为 byte[]
     *
     * @param value 要转为 byte 数组的数字
     * @return 转化结果
     */

    public static byte[] getBytes(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Most significant byte first, e.g. 258 gives {0,0,1,2}, the inverse of byte2int.
            b[i] = (byte)(value >> (24 - i * 8));
        }
        return b;
    }
}
