/*
 * Repeats the CRC steps of the audio sender and receiver on one packet. send computes a CRC16 over
 * the packet bytes before the CRC is set, stores it, and serializes the packet. accepted zeroes
 * the field again to rebuild those bytes and compares the two CRCs. An intact datagram must pass,
 * and one with a single flipped bit must fail.
 */
package com.lorvidex.vcom.library.types;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.NetworkBuffer;

import org.junit.jupiter.api.Test;

class AudioPacketTest {

    /** The sender's bytes, built as AudioTx builds them. */
    static byte[] send(short seqId, byte[] payload) {
        AudioPacket packet = new AudioPacket((short) 7, (byte) 0, seqId, payload);
        // The CRC covers the bytes as they were before setCRC. The receiver gets the same bytes
        // back by zeroing the field before it recomputes.
        packet.setCRC(CRC16.computeCRC16((short) 0, packet.toByteArray()));
        return packet.toByteArray();
    }

    /** AudioRx's check: a CRC of 0 is unchecked, else it must match the packet with the field 0. */
    static boolean accepted(AudioPacket packet) {
        short received = packet.getCRC();
        if (received == 0) {
            return true;
        }
        packet.setCRC((short) 0);
        return received == CRC16.computeCRC16(0, packet.toByteArray());
    }

    @Test
    void receiverAcceptsIntactPacketsAndRejectsCorruptOnes() {
        byte[] datagram = send((short) -2, new byte[] {1, 2, 3, 4, 5});
        // 15 bytes are the 5 payload bytes plus 10 bytes of packet fields.
        assertEquals(15, datagram.length);

        AudioPacket packet = new AudioPacket(NetworkBuffer.newByteBuffer(datagram));
        assertTrue(accepted(packet));
        assertEquals((short) -2, packet.getAudioFrame().getSequentialPacketId());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet.getAudioFrame().getAudioBuffer());

        // Flipping one bit of byte 12 must make the recomputed CRC differ from the stored one.
        datagram[12] ^= 0x10;
        assertFalse(accepted(new AudioPacket(NetworkBuffer.newByteBuffer(datagram))));
    }
}
