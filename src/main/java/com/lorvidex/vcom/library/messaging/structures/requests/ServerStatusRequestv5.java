/*
 * Adds the client's geo position to the version 3 request: put writes everything version 3 writes
 * and then the position's bytes, so the field order on the wire follows the class chain.
 */
package com.lorvidex.vcom.library.messaging.structures.requests;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.nio.ByteBuffer;

/**
 * SERVER_STATUS_REQUEST for servers from 4.0.0.23, 32 bytes: version 3 followed by the client's
 * geo position.
 */
public class ServerStatusRequestv5 extends ServerStatusRequestv3 {

    private GeoMappingPosition position;

    public ServerStatusRequestv5(int packetsReceived, int receivePacketsLost, int receiveBytesBeforeDecoding,
                                 int sendBytesAfterEncoding, byte systemLoadPercent, byte processorLoadPercent,
                                 short maxJitterMs, short jitterBufferSizeMs, byte batteryLevel,
                                 IntracomDefines.BatteryState batteryState, GeoMappingPosition position) {
        super(packetsReceived, receivePacketsLost, receiveBytesBeforeDecoding, sendBytesAfterEncoding,
              systemLoadPercent, processorLoadPercent, maxJitterMs, jitterBufferSizeMs, batteryLevel, batteryState);
        this.position = position;
    }

    @Override
    protected int sizeOf() {
        // Eight bytes more than version 3's 24, the room the position bytes take at the end.
        return 32;
    }

    @Override
    protected void put(ByteBuffer byteBuffer) {
        super.put(byteBuffer);
        // The position is only read here, so a null position given to the constructor surfaces as
        // a NullPointerException when the request is written.
        byteBuffer.put(position.toByteArray());
    }
}
