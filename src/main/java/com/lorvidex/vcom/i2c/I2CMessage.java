/*
 * Event sent to observers. controlIndex is a board index 0–3 for a changed input byte, or 100/101
 * for the hook switch and test button. byteValue is the polled byte.
 */
package com.lorvidex.vcom.i2c;

public class I2CMessage
{

    public static final int MSG_DEVICE_ONE = 0;
    public static final int MSG_DEVICE_TWO = 1;
    public static final int MSG_DEVICE_THREE = 2;
    public static final int MSG_DEVICE_FOUR = 3;
    public static final int MSG_HOOK_SWITCH = 100;
    public static final int MSG_TEST_BUTTON = 101;

    public int controlIndex;
    public int byteValue;

    public I2CMessage(int controlIndex, int byteValue)
    {
        this.controlIndex = controlIndex;
        this.byteValue = byteValue;
    }

}
