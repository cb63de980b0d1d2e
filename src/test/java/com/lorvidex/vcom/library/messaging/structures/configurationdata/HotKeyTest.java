package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import org.junit.jupiter.api.Test;

class HotKeyTest {

    @Test
    void selectorAssignmentKeepsItsHotKeyBytes() {
        // label 10005, TALK, latch disabled, hot key 0x70 (F1) with shift, control and an unknown
        // bit 0x08, gain step -2, reserved
        byte[] received = {0x15, 0x27, 1, 0x01, 0x70, 0x0B, 0x0E, 0, 0, 0};

        // as SelectorConfiguration does: parse, then copy into the master list
        ClientSelectorDescriptor parsed = new ClientSelectorDescriptor(NetworkBuffer.newByteBuffer(received));
        ClientSelectorDescriptor master = new ClientSelectorDescriptor(parsed);

        assertEquals(0x70, master.hotKey.virtualKeyCode);
        assertTrue(master.hotKey.bShiftKey && master.hotKey.bControlKey && !master.hotKey.bAltKey);
        assertArrayEquals(received, master.toByteArray());
    }
}
