package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * Audio encryption methods; NUM_ENCRYPTION_METHODS is the count sentinel.
 */
public enum EncryptionMethod
{
    NO_ENCRYPTION                    (    (byte) 0x00),
    AES_FIXED_128_BIT_KEY            (    (byte) 0x01),
    AES_FIXED_256_BIT_KEY            (    (byte) 0x02),
    NUM_ENCRYPTION_METHODS           (    (byte) 0x03);

    /************************************************/
    EncryptionMethod (byte value){this.value = value;}
    private final byte value;

    // reverse lookup table
    private static final HashMap<Byte, EncryptionMethod> mapping = new HashMap<>();
    static {
        for (EncryptionMethod code : EncryptionMethod.values()) {
            mapping.put(code.value, code);
        }
    }

    /**
     * Any byte not in the table maps to NO_ENCRYPTION after a logged warning; never null.
     */
    public static EncryptionMethod get(byte val) {
        EncryptionMethod code = mapping.get(val);
        if (code == null) {
            Debug.outputDebugMessage("Warning: unknown EncryptionMethod");
            return NO_ENCRYPTION;
        }
        return code;
    }
}
