package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

/**
 * Payload of CONTROL_PANEL_CALL_NOTIFICATION_ON/OFF: the label id of the caller (2 bytes).
 */
public class CallNotificationMessage {

    private short labelId;

    public short getLabelId() {
        return labelId;
    }

    public CallNotificationMessage(ByteBuffer byteBuffer) {
        labelId = byteBuffer.getShort();
    }
}
