/*
 * Builds the version 3 status request on top of version 2: the constructor passes the shared
 * counters up, and put writes the version 2 fields first and then appends this version's four
 * fields in a fixed order.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.types.IntracomDefines;

import java.nio.ByteBuffer;

/**
 * SERVER_STATUS_REQUEST for servers from 3.1.1.7, 24 bytes: version 2 followed by the jitter
 * figures and the battery level and state.
 */
public class ServerStatusRequestv3 extends ServerStatusRequestv2 {

    private short maxJitterMs;
    private short jitterBufferSizeMs;
    private byte batteryLevel;
    private IntracomDefines.BatteryState batteryState;

    public ServerStatusRequestv3(int packetsReceived, int receivePacketsLost, int receiveBytesBeforeDecoding,
                                 int sendBytesAfterEncoding, byte systemLoadPercent, byte processorLoadPercent,
                                 short maxJitterMs, short jitterBufferSizeMs, byte batteryLevel,
                                 IntracomDefines.BatteryState batteryState) {
        super(packetsReceived, receivePacketsLost, receiveBytesBeforeDecoding, sendBytesAfterEncoding,
              systemLoadPercent, processorLoadPercent);
        this.maxJitterMs = maxJitterMs;
        this.jitterBufferSizeMs = jitterBufferSizeMs;
        this.batteryLevel = batteryLevel;
        this.batteryState = batteryState;
    }

    @Override
    protected int sizeOf() {
        // Fixed size for this layout; the four fields that put adds here take 6 of those bytes, as
        // two shorts and two single bytes.
        return 24;
    }

    @Override
    protected void put(ByteBuffer byteBuffer) {
        super.put(byteBuffer);
        byteBuffer.putShort(maxJitterMs);
        byteBuffer.putShort(jitterBufferSizeMs);
        byteBuffer.put(batteryLevel);
        // Writes the enum as one byte via toByte; a null battery state throws a
        // NullPointerException here, not in the constructor.
        byteBuffer.put(batteryState.toByte());
    }
}
