/*
 * Decodes the login-accepted payload from a buffer in one pass: the constructor reads the fields
 * in wire order, and readDescription decodes each fixed-width label description, so the getters
 * return plain values.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Payload of CLIENT_LOGIN_ACCEPTED, 208 bytes: client id (this client's label index), 2 reserved
 * bytes, the server's packed software version, then the talk and the listen label description
 * (51 UTF-16LE units each, NUL padded).
 */
public class ClientLoginAcceptedMessage {

    /**
     * Bytes per description: the maximum length plus one unit for the terminating NUL, at two
     * bytes per UTF-16 unit.
     */
    private static final int DESCRIPTION_SIZE = (IntracomDefines.MAX_LABEL_DESCRIPTION_LENGTH + 1) * 2;

    private short clientId;
    private int dwSoftwareVersion;
    private String talkLabelDescription;
    private String listenLabelDescription;

    public short getClientId() {
        return clientId;
    }

    public int getDwSoftwareVersion() {
        return dwSoftwareVersion;
    }

    public String getTalkLabelDescription() {
        return talkLabelDescription;
    }

    public String getListenLabelDescription() {
        return listenLabelDescription;
    }

    public ClientLoginAcceptedMessage(ByteBuffer byteBuffer) throws UnsupportedEncodingException {
        clientId = byteBuffer.getShort();
        byteBuffer.getShort(); // reserved
        dwSoftwareVersion = byteBuffer.getInt();
        talkLabelDescription = readDescription(byteBuffer);
        listenLabelDescription = readDescription(byteBuffer);
    }

    private static String readDescription(ByteBuffer byteBuffer) throws UnsupportedEncodingException {
        byte[] bytes = new byte[DESCRIPTION_SIZE];
        // Always consumes the full fixed width, so the listen description starts right after the
        // talk one; a buffer with fewer bytes left throws BufferUnderflowException.
        byteBuffer.get(bytes);
        return IntracomMessages.truncateToNull(new String(bytes, IntracomMessages.DEFAULT_CHARSET));
    }
}
