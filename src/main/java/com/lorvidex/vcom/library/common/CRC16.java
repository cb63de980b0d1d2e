/*
 * Computes a 16-bit CRC over a byte array one bit at a time, keeping the register in an int and
 * returning it as a short.
 */
package com.lorvidex.vcom.library.common;

public class CRC16 {

    public final static short w_CRC_SEED_VALUE = 0;

    /**
     * LSB-first CRC-16 with the reflected polynomial 0xA001. Start from w_CRC_SEED_VALUE.
     */
    public static short computeCRC16(int i_wCRC, byte[] i_pucBuffer) {

        int uiIndex;

        for (uiIndex = 0; uiIndex < i_pucBuffer.length; uiIndex++) {
            byte ucBitCount;
            short ucData = i_pucBuffer[uiIndex];

            for (ucBitCount = 0; ucBitCount < 8; ucBitCount++) {
                // Only bit 0 matters: when the data bit and the register's low bit differ, the
                // register is shifted and XORed with the polynomial.
                if (((ucData ^ (byte) i_wCRC) & 0x01) > 0) {
                    i_wCRC = (i_wCRC >> 1) ^ 0xA001;
                } else {
                    i_wCRC = (i_wCRC >> 1);
                }
                
                // Keeps the register within 16 bits.
                i_wCRC &= 0xFFFF;

                ucData >>= 1;
            }
        }

        // Results above 0x7FFF come back negative.
        return (short) i_wCRC;
    }
}
