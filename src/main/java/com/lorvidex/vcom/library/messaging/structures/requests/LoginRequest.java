package com.lorvidex.vcom.library.messaging.structures.requests;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Data sent to the server when a user is logging in
 */
public class LoginRequest
{
    /**
     * Set during class initialisation to 108 bytes: 4 for the client type, 80 for the name and
     * password, 4 + 4 for the times, and 16 reserved.
     */
    private static int sizeof = calculateSize();
    public static int sizeof(){ return sizeof; }

    private byte clientType;                // type of client logging in

    private String userName;                // name of the user logging in

    private String userPassword;            // password of the user logging in

    private int loginTime1;

    private int loginTime2;

    public byte getClientType(){ return clientType; }

    public void setClientType(byte value){
        clientType = value;
    }

    public String getUserName(){ return userName; }

    public void setUserName(String value){
        // 20 UTF-16 code units fill the 40-byte field exactly. With assertions off, a longer name
        // makes toByteArray throw BufferOverflowException.
        assert value.length() < 21;
        userName = value;
    }

    public String getUserPassword(){ return userPassword; }

    public void setUserPassword(String value){
        assert value.length() < 21;
        userPassword = value;
    }

    public int getLoginTime1(){ return loginTime1; }

    public void setLoginTime1(int value){
        loginTime1 = value;
    }

    public int getLoginTime2(){ return loginTime2; }

    public void setLoginTime2(int value){
        loginTime2 = value;
    }

    /**
     * Name and password start null, so both must be set before this call.
     */
    public final byte[] toByteArray() throws UnsupportedEncodingException {

        ByteBuffer byteBuffer = ByteBuffer.allocate(LoginRequest.sizeof());

        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(clientType);
        byteBuffer.put(new byte[3]); // pad the remaining client type bytes

        //begin encoding the username (fixed 40-byte UTF-16LE field)
        ByteBuffer tempBuffer = ByteBuffer.allocate(40);
        // UTF-16LE writes no byte-order mark. A shorter name leaves the rest of the field zero.
        tempBuffer.put(userName.getBytes("UTF-16LE"));
        byteBuffer.put(tempBuffer.array());
        //end encoding the username

        //begin encoding the password (fixed 40-byte UTF-16LE field)
        tempBuffer = ByteBuffer.allocate(40);
        tempBuffer.put(userPassword.getBytes("UTF-16LE"));
        byteBuffer.put(tempBuffer.array());
        //end encoding the password
        
        byteBuffer.putInt(this.loginTime1);
        byteBuffer.putInt(this.loginTime2);
        byteBuffer.put(new byte[0x10]);

        return byteBuffer.array();
    }
    
    /**
     * Must list the same fields as toByteArray, or the allocation there is too small or leaves
     * trailing zeros.
     */
    public static int calculateSize() {

        LoginRequest l = new LoginRequest();

        ByteBuffer byteBuffer = ByteBuffer.allocate(2048);

        byteBuffer.put(l.clientType);
        byteBuffer.put(new byte[3]); // pad the remaining client type bytes
        byteBuffer.put(new byte[ 80]);
        byteBuffer.putInt(l.loginTime1);
        byteBuffer.putInt(l.loginTime2);
        byteBuffer.put(new byte[16]);

        return byteBuffer.position();
    }
}
