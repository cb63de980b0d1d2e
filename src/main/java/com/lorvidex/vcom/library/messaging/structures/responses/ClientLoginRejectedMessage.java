/*
 * Decodes the login-rejected payload into its LoginResponseCode.
 */
package com.lorvidex.vcom.library.messaging.structures.responses;

import com.lorvidex.vcom.library.types.IntracomMessages;

import java.nio.ByteBuffer;

/**
 * Payload of CLIENT_LOGIN_REJECTED, 4 bytes: the LoginResponseCode value and 3 pad bytes.
 */
public class ClientLoginRejectedMessage {

    private IntracomMessages.LoginResponseCode loginResponseCode;

    public IntracomMessages.LoginResponseCode getLoginResponseCode() {
        return loginResponseCode;
    }

    public ClientLoginRejectedMessage(ByteBuffer byteBuffer) {
        // Only the first byte is read; the three pad bytes are left in the buffer.
        loginResponseCode = IntracomMessages.LoginResponseCode.get(byteBuffer.get());
    }
}
