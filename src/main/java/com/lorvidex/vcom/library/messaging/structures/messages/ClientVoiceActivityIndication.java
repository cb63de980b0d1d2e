package com.lorvidex.vcom.library.messaging.structures.messages;

import java.nio.ByteBuffer;

/**
 * Payload of CLIENT_VOICE_ACTIVITY_INDICATION, 4 bytes: label id of the talker, voice activity
 * on (non-zero) or off, one pad byte.
 */
public class ClientVoiceActivityIndication {

    private short labelId;
    private boolean voiceActivity;

    public short getLabelId() {
        return labelId;
    }

    public boolean getVoiceActivity() {
        return voiceActivity;
    }

    public ClientVoiceActivityIndication(ByteBuffer byteBuffer) {
        labelId = byteBuffer.getShort();
        voiceActivity = byteBuffer.get() != 0;
    }
}
