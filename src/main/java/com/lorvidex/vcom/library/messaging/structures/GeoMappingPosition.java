package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * Position of the client, 8 bytes: latitude and longitude in 1e-6 degrees. This client has no
 * position source, so it stays at 0,0, which means "no position".
 */
public class GeoMappingPosition
{
    private int m_latitude;
    private int m_longitude;

    public byte[] toByteArray()
    {
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer(8);
        byteBuffer.putInt(m_latitude);
        byteBuffer.putInt(m_longitude);
        return byteBuffer.array();
    }
}
