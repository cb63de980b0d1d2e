/*
 * Packs an application identifier, component and block into the eight-byte request form that
 * toByteArray returns, ready to send.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentDataRequest {
    
    public int applicationIdentifier;
    public short component;
    public short block;
    
    /**
     * Eight bytes, little-endian: identifier (4), component (2), block (2). The three puts fill
     * the buffer exactly.
     */
    public byte[] toByteArray() {
        
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        // Without this call, ByteBuffer defaults to big-endian and every field's bytes would come
        // out reversed.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
        byteBuffer.putInt(applicationIdentifier);
        byteBuffer.putShort(component);
        byteBuffer.putShort(block);
        
        return byteBuffer.array();
    }
}
