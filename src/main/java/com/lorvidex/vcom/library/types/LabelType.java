package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * Kind of device behind a label; VCP_DESKTOP_PANEL is this client's type in the login request.
 */
public enum LabelType
{
    UNKNOWN                          (    (byte) -1),
    VCP_DESKTOP_PANEL                (    (byte) 0x00),
    SIP_HARDPHONE                    (    (byte) 0x01),
    SIP_SOFTPHONE                    (    (byte) 0x02),
    SIP_TELEPHONE_ADAPTER            (    (byte) 0x03),
    SIP_TELEPHONE_INTERFACE          (    (byte) 0x04),
    VDI_TELEPHONE_INTERFACE          (    (byte) 0x05);

    /************************************************/
    LabelType (byte value){this.value = value;}
    private final byte value;

    // reverse lookup table
    private static final HashMap<Byte, LabelType> mapping = new HashMap<>();
    static {
        for (LabelType code : LabelType.values()) {
            mapping.put(code.value, code);
        }
    }

    /**
     * Any byte not in the table maps to UNKNOWN after a logged warning; never null.
     */
    public static LabelType get(byte val) {
        LabelType code = mapping.get(val);
        if (code == null) {
            Debug.outputDebugMessage("Warning: unknown LabelType");
            return UNKNOWN;
        }
        return code;
    }

    public byte toByte() {
        return value;
    }
}
