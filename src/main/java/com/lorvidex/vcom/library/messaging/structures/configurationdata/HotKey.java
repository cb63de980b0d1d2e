package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;

/**
 * Hot key of a selector, 2 bytes: virtual key code (unsigned, 0 = none), then modifier bits
 * 0x01 shift, 0x02 control, 0x04 alt. The two raw bytes are kept and written back unchanged, so
 * bits this client does not know survive the round trip.
 */
public class HotKey
{
    public int virtualKeyCode;
    public boolean bShiftKey;
    public boolean bControlKey;
    public boolean bAltKey;
    private final byte[] m_raw = new byte[2];

    public HotKey() {}

    public HotKey(ByteBuffer byteBuffer)
    {
        byteBuffer.get(m_raw);
        virtualKeyCode = m_raw[0] & 0xFF;
        bShiftKey = (m_raw[1] & 0x01) != 0;
        bControlKey = (m_raw[1] & 0x02) != 0;
        bAltKey = (m_raw[1] & 0x04) != 0;
    }

    public byte[] toByteArray()
    {
        return m_raw.clone();
    }
}
