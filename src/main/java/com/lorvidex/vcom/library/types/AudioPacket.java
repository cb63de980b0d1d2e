package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * UDP audio packet, 10-byte header + payload: CRC 2 (CRC16 over the packet with this field 0;
 * 0 = unchecked), client ID 2, one byte, pad 1, sequential packet ID 2, frame size 2 (= payload
 * length), payload.
 */
public class AudioPacket
{
    /**
     * The sequenced part of the packet: packet ID and codec payload.
     */
    public static class AudioFrame
    {
        private final short m_sequentialPacketId;
        private final byte[] m_audioBuffer;

        AudioFrame(short sequentialPacketId, byte[] audioBuffer)
        {
            m_sequentialPacketId = sequentialPacketId;
            m_audioBuffer = audioBuffer;
        }

        public short getSequentialPacketId()
        {
            return m_sequentialPacketId;
        }

        public int getFrameSize()
        {
            return m_audioBuffer.length;
        }

        public byte[] getAudioBuffer()
        {
            return m_audioBuffer;
        }
    }

    private static final int HEADER_SIZE = 10;

    private short m_crc;
    private final short m_clientId;
    private final byte m_ucByte;
    private final AudioFrame m_audioFrame;

    public AudioPacket(short clientId, byte ucByte, short sequentialPacketId, byte[] payload)
    {
        m_clientId = clientId;
        m_ucByte = ucByte;
        m_audioFrame = new AudioFrame(sequentialPacketId, payload);
    }

    /**
     * Parses a datagram from its position; throws BufferUnderflowException when it is shorter
     * than its frame size says.
     */
    public AudioPacket(ByteBuffer datagram)
    {
        m_crc = datagram.getShort();
        m_clientId = datagram.getShort();
        m_ucByte = datagram.get();
        datagram.get();
        short sequentialPacketId = datagram.getShort();
        byte[] payload = new byte[datagram.getShort() & 0xFFFF];
        datagram.get(payload);
        m_audioFrame = new AudioFrame(sequentialPacketId, payload);
    }

    public byte[] toByteArray()
    {
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer(HEADER_SIZE + m_audioFrame.getFrameSize());
        byteBuffer.putShort(m_crc);
        byteBuffer.putShort(m_clientId);
        byteBuffer.put(m_ucByte);
        byteBuffer.put((byte) 0);
        byteBuffer.putShort(m_audioFrame.getSequentialPacketId());
        byteBuffer.putShort((short) m_audioFrame.getFrameSize());
        byteBuffer.put(m_audioFrame.getAudioBuffer());
        return byteBuffer.array();
    }

    public short getCRC()
    {
        return m_crc;
    }

    public void setCRC(short crc)
    {
        m_crc = crc;
    }

    public AudioFrame getAudioFrame()
    {
        return m_audioFrame;
    }
}
