/*
 * Checks MessageStructure_v3 framing in both directions. A keep-alive with no payload must encode
 * to exactly the 20 bytes listed. A frame that carries a payload must parse back twice: once with
 * the flag true, which is checked for the start marker and size, and once with the flag false,
 * which is checked for id, detail and payload.
 */
package com.lorvidex.vcom.library.messaging.structures;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import org.junit.jupiter.api.Test;

/** The TCP framing ConnectionThread reads: header, size, start marker, payload, stop marker. */
class MessageStructureV3Test {

    @Test
    void framesAndParsesBackIdDetailAndPayload() {
        byte[] keepAlive = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short) 0, 0, null).toByteArray();
        assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 0x00, (byte) 0xFF, 0x14, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFF, 0x00, (byte) 0xAA, 0x55}, keepAlive);

        byte[] payload = {1, 2, 3};
        byte[] wire = new MessageStructure_v3(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, (short) -1, 0,
                payload).toByteArray();
        // The size read back must equal the length of the whole frame, not just the payload,
        // because a reader uses it to know how many more bytes to read after the header.
        MessageStructure_v3 header = new MessageStructure_v3(true, wire);
        assertEquals(MessageStructure_v3.MESSAGE_START_MARKER, header.getMessageStartMarker());
        assertEquals(wire.length, header.getMessageSize());

        MessageStructure_v3 parsed = new MessageStructure_v3(false, wire);
        assertEquals(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, parsed.getMessageId());
        // The detail was passed as (short) -1 and must come back signed as -1.
        assertEquals(-1, parsed.getMessageDetail());
        assertArrayEquals(payload, parsed.getMessageData());
    }
}
