package kz.prilano.core;

import static org.junit.Assert.*;

import org.junit.Test;

/** The byte rules the CSP facade and the token classes rest on: 0 = little-endian, 1 = big-endian. */
public class UtilCMTest {

    @Test
    public void numbersRoundTripInBothByteOrders() {
        assertArrayEquals(new byte[] {4, 3, 2, 1}, UtilCM.intToByte(0x01020304, 0));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, UtilCM.intToByte(0x01020304, 1));
        assertEquals(0x01020304, UtilCM.byteToInt(new byte[] {9, 1, 2, 3, 4}, 1, 1));
        assertEquals(-2L, UtilCM.byteToLong(UtilCM.longToByte(-2L, 0), 0, 0));
        assertEquals(0xFFFE, UtilCM.byteToShortInt(UtilCM.shortToByte((short) -2, 1), 0, 1));
        assertEquals((short) -2, UtilCM.byteToShort(UtilCM.shortToByte((short) -2, 0), 0, 0));
    }

    @Test
    public void reversePartsReversesEachHalf() {
        assertArrayEquals(new byte[] {2, 1, 4, 3}, UtilCM.reverseParts(new byte[] {1, 2, 3, 4}, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, UtilCM.concat(new byte[] {1}, new byte[] {2, 3}));
    }

    @Test
    public void certificateBlobIsNullForNonCertificates() {
        assertNull(UtilCM.getCertificateBlob(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05}));
    }
}
