/*
 * Converts a 12-byte little-endian record to and from its fields: two ints, a short count and a
 * one-byte prompt flag, with the last byte left zero.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationInfoResponse {

    public static final int LENGTH = 12;

    public int applicationVersion;
    public int applicationSize;
    public short numComponents;
    public boolean prompt;
    
    public byte[] toByteArray() {
        
        ByteBuffer byteBuffer = ByteBuffer.allocate(LENGTH);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        byteBuffer.putInt(applicationVersion);
        byteBuffer.putInt(applicationSize);
        byteBuffer.putShort(numComponents);
        // The constructor reads only 1 as true, so any other byte reads back false.
        byteBuffer.put(prompt ? (byte)1 : (byte)0);
        
        return byteBuffer.array();
    }

    public ApplicationInfoResponse(byte[] buffer) {

        // Without assertions enabled, a short buffer fails later with BufferUnderflowException.
        assert buffer.length == LENGTH;

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        applicationVersion = byteBuffer.getInt();
        applicationSize =  byteBuffer.getInt();
        numComponents = byteBuffer.getShort();
        prompt = byteBuffer.get() == 1;
    }
}
