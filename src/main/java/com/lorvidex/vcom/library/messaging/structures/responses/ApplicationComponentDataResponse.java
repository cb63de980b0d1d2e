package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.IntracomDefines;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationComponentDataResponse
{
    /**
     * Block of Application Component currently sent.
     */
    private int wBlock;

    /**
     * Number of data bytes in current block.
     */
    private int wBlockSize;

    /**
     * Data contained within the current block.
     */
    private byte[] ucBlockData = new byte[IntracomDefines.COMPONENT_DATA_RESPONSE_SIZE];

    public int getwBlock() {
        return wBlock;
    }

    public int getwBlockSize() {
        return wBlockSize;
    }

    public byte[] getUcBlockData() {
        return ucBlockData;
    }

    public ApplicationComponentDataResponse(byte[] buffer) {
        
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // getShort sign-extends, so wire values above 0x7FFF read as negative.
        wBlock      = byteBuffer.getShort();
        wBlockSize  = byteBuffer.getShort();
        
        // shrink the block data to what is actually left in the buffer
        if(byteBuffer.remaining() < ucBlockData.length) {
            ucBlockData = new byte[byteBuffer.remaining()];
        }
        
        byteBuffer.get(ucBlockData);
    }
}
