/*
 * Unit-tests the scooter byte protocol without Android: a run frame given as a hex string is
 * parsed into its fields at fixed offsets, and each command builder returns a 0x55-led packet
 * whose last byte is an XOR checksum.
 */
package com.obmemex.qkcar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QkProtocolTest {

    /**
     * Keeps the low eight bits of each int, so values such as 0xD4 can be written unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void runFrameFieldsAreReadAtTheirOffsets() {
        QkProtocol pt = new QkProtocol();
        // AA55 | mileage 0x00012D68 | speed 0x007B | state 2 | cause 04 | 0x1068 volts | level 5 | mode 1
        // | temperatures | product 03 | reserved and flags | CRC
        pt.setProtocoldata("AA55" + "00012D68" + "007B" + "02" + "04" + "1068" + "05" + "01"
                + "141516" + "03" + "00000000" + "00000000" + "ABCD");
        // The mileage field 0x00012D68 is 65536 + 11624 = 77160, and the speed field 0x007B is
        // 123.
        assertEquals(77160, pt.retMile());
        assertEquals(123, pt.retSpeed());
        assertEquals(2, pt.retStat());
        assertEquals(4, pt.retProtCause());
        assertEquals(0x1068, pt.retBatV());
        assertEquals(5, pt.retBatVStat());
        assertEquals(1, pt.retMode());
        assertEquals(3, pt.retProductType());
    }

    @Test
    public void commandsCarryTheirCodeAndXorChecksum() {
        QkProtocol pt = new QkProtocol();
        // The last byte is the XOR of all the bytes before it: 0x55 ^ 0x80 = 0xD5, and 0xD5 ^ 0x01
        // = 0xD4.
        assertArrayEquals(bytes(0x55, 0x80, 0x01, 0xD4), pt.sendControlCommand(1));
        assertArrayEquals(bytes(0x55, 0x80, 0x05, 0xD0), pt.sendControlCommand(5));
        // Password digits go out as numeric values, not characters: 0x55 ^ 0x70 = 0x25, and
        // 1^2^3^4^5^6 = 7.
        assertArrayEquals(bytes(0x55, 0x70, 1, 2, 3, 4, 5, 6, 0x25 ^ 7), pt.checkPassword("123456"));
        assertArrayEquals(bytes(0x55, 0x60, 0, 0, 0, 0, 0, 0, 0x35), pt.modifyPassword("000000"));
        assertArrayEquals(bytes(0x55, 0x50, 0x05), pt.exitConnect());
    }
}
