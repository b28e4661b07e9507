package com.obmemex.qkcar.util;

public class ToolsUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** The bytes as one run of upper-case hex, two characters a byte, e.g. {0x55, 0x0A} gives "550A". */
    public static String byte2Hex(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }
}
