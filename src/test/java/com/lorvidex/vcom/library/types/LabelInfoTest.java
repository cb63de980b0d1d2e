/*
 * Builds two 160-byte label records in the layout LabelInfo reads and parses both from one buffer.
 * The check is that each constructor consumes exactly one record, so the second LabelInfo starts
 * where the first ended. It then checks the decoded category, type, settings bits and names, and
 * the per-category result of getOldLabelId.
 */
package com.lorvidex.vcom.library.types;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LabelInfoTest {

    /** A 160-byte label record in the layout LabelInfo reads. */
    static byte[] record(short labelId, int category, int labelType, short labelIndex, int settings, String selectorName) {
        ByteBuffer b = NetworkBuffer.newByteBuffer(160);
        // The layout is the label id at 0, two zero bytes, the category at 4, the type at 5, the
        // index at 6, the settings at 8 and a 1 at 9. The selector name follows from 10 as
        // UTF-16LE.
        b.putShort(labelId).put((byte) 0).put((byte) 0).put((byte) category).put((byte) labelType).putShort(labelIndex);
        b.put((byte) settings).put((byte) 1);
        b.put(selectorName.getBytes(StandardCharsets.UTF_16LE));
        // The short external name sits at offset 136. The zero bytes left between it and the
        // selector name give an empty long external name.
        b.position(136).put("SHORT".getBytes(StandardCharsets.UTF_16LE));
        return b.array();
    }

    @Test
    void recordsParseBackToBackWithOldIdsPerCategory() throws Exception {
        ByteBuffer twoRecords = NetworkBuffer.newByteBuffer(320);
        twoRecords.put(record((short) 10005, 0, 4, (short) 7, 0x02, "Desk 7"));
        twoRecords.put(record((short) 10200, 1, 0, (short) 3, 0x01, ""));
        // This rewinds after writing, so the first constructor reads from offset 0.
        twoRecords.position(0);

        LabelInfo client = new LabelInfo(twoRecords);
        LabelInfo partyLine = new LabelInfo(twoRecords);

        assertEquals(LabelInfo.VcomLabelCategory.VCOM_CLIENT, client.getLabelCategory());
        assertEquals(LabelType.SIP_TELEPHONE_INTERFACE, client.getLabelType());
        assertEquals("Desk 7", client.getSelectorName());
        assertEquals("", client.getExternalNameLong());
        assertEquals("SHORT", client.getExternalNameShort());
        // Settings 0x02 in the first record gives labelDisable, and 0x01 in the second gives
        // latchDisable.
        assertTrue(client.getSettings().labelDisable && !client.getSettings().latchDisable);
        assertTrue(client.getVcomClient().showSelectorWhenOffline);
        // The result depends on the category: the client record gives its index 7, and the party
        // line with index 3 gives 203.
        assertEquals(7, LabelInfo.getOldLabelId(client));

        assertEquals((short) 10200, partyLine.getLabelId());
        assertTrue(partyLine.getSettings().latchDisable);
        assertEquals(203, LabelInfo.getOldLabelId(partyLine));
    }
}
