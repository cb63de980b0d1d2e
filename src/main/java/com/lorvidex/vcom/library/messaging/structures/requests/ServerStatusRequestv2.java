/*
 * Holds the values for an 18-byte status request and serializes them on demand. The constructor
 * only stores six values. toByteArray sizes a buffer with sizeOf() and fills it through put(). A
 * subclass extends the layout by overriding both methods together.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.nio.ByteBuffer;

/**
 * SERVER_STATUS_REQUEST for servers before 3.1.1.7, 18 bytes: the client's audio counters and its
 * system and processor load in percent.
 */
public class ServerStatusRequestv2 {

    private int packetsReceived;
    private int receivePacketsLost;
    private int receiveBytesBeforeDecoding;
    private int sendBytesAfterEncoding;
    private byte systemLoadPercent;
    private byte processorLoadPercent;

    public ServerStatusRequestv2(int packetsReceived, int receivePacketsLost, int receiveBytesBeforeDecoding,
                                 int sendBytesAfterEncoding, byte systemLoadPercent, byte processorLoadPercent) {
        this.packetsReceived = packetsReceived;
        this.receivePacketsLost = receivePacketsLost;
        this.receiveBytesBeforeDecoding = receiveBytesBeforeDecoding;
        this.sendBytesAfterEncoding = sendBytesAfterEncoding;
        this.systemLoadPercent = systemLoadPercent;
        this.processorLoadPercent = processorLoadPercent;
    }

    /**
     * The method is final, so the buffer size and the writes always come from the same sizeOf and
     * put pair; sizeOf must count every byte that put writes.
     */
    public final byte[] toByteArray() {
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer(sizeOf());
        put(byteBuffer);
        return byteBuffer.array();
    }

    protected int sizeOf() {
        // 18 is four 4-byte counters plus two 1-byte load values.
        return 18;
    }

    /**
     * Writes the fields; subclasses append theirs after calling this.
     */
    protected void put(ByteBuffer byteBuffer) {
        // The write order is the wire layout: the counters sit at offsets 0, 4, 8 and 12, and the
        // loads at 16 and 17.
        byteBuffer.putInt(packetsReceived);
        byteBuffer.putInt(receivePacketsLost);
        byteBuffer.putInt(receiveBytesBeforeDecoding);
        byteBuffer.putInt(sendBytesAfterEncoding);
        byteBuffer.put(systemLoadPercent);
        byteBuffer.put(processorLoadPercent);
    }
}
