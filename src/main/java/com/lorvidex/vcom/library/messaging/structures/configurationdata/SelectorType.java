/*
 * Maps the one-byte selector type codes used on the wire to enum constants and back. The lookup
 * table is filled once from values() when the enum loads.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

/**
 * VCom Selector Types
 * 
 */
public enum SelectorType {
	UNKNOWN(       (byte)-1),
	SPACER(        (byte)0), 

	
	TALK(          (byte)1),
	LISTEN(        (byte)2),
	TALK_LISTEN(   (byte)3);
	 
	private final byte value;
    private static final HashMap<Byte, SelectorType> mapping = new HashMap<Byte, SelectorType>();
    
    static {
        for(SelectorType code : SelectorType.values()) {
            mapping.put(code.value, code);
        }
    }
    
	SelectorType(byte value) {
		this.value = value;
	}
	
	/**
     * @param val byte
     * @return SelectorType
     */
	public static SelectorType get(byte val) 
	{
		SelectorType code = mapping.get(val);

		// Any code outside -1 to 3 logs a warning and yields UNKNOWN, never null.
		if (code == null) {
            
			Debug.outputDebugMessage("Warning: unknown SelectorType");
			return SelectorType.UNKNOWN;
		} else {
		    
		    return code;
    	}
	}
	
	public byte toByte() {
		return value;
	}
}
