/*
 * Decodes and encodes one selector's fixed 10-byte record: a label ID, a type byte, a flags byte,
 * hot-key bytes, a gain byte holding a signed 4-bit step, and three reserved bytes. The fixed size
 * leaves two bytes for the hot key. Equality and hashing use only the label ID and type, which
 * list lookups by contains and indexOf rely on.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SelectorDescriptor 
{
    public short labelId;
    public SelectorType selectorType;
    public boolean latchDisable; 
    public boolean ifbDestination; 
    public boolean isoDestination; 
    public boolean noSpeakerDim;  
    public boolean alwaysOnVisible;
    public boolean alwaysOnInvisible;
    public HotKey hotKey;
    public byte audioReceiveLevelGainStep;  // signed 4-bit value on the wire
    byte[] ucReserved = new byte[3];  
     
    
    
    /**
     * Reads in the caller's byte order and advances the buffer by the full record, skipping the
     * reserved bytes.
     */
    public SelectorDescriptor(ByteBuffer byteBuffer) {
 		labelId = byteBuffer.getShort();
 		selectorType = SelectorType.get(byteBuffer.get());
 		
 		// A label ID of -1 marks a spacer
 		if (labelId == -1) {
 			selectorType = SelectorType.SPACER;
 		}
 		byte b = byteBuffer.get();
 		this.latchDisable = (b & 0x01) != 0;
 		this.ifbDestination = (b & 0x02) != 0;
 		this.isoDestination = (b & 0x04) != 0;
 		this.noSpeakerDim = (b & 0x08) != 0;
 		this.alwaysOnVisible = (b & 0x10) != 0;
 		this.alwaysOnInvisible = (b & 0x20) != 0;
 		
 		hotKey = new HotKey(byteBuffer);
 		
 		// Sign-extend the 4-bit gain step
 		b = byteBuffer.get();
 		byte c = (byte)(b & 0x0F);
 		// A byte of 0x0E becomes 0xFE, that is -2; a byte of 0x03 stays 3.
 		if (b > 0x07) {
 			audioReceiveLevelGainStep = (byte)(0xF0 | c);
 		} else {
 			audioReceiveLevelGainStep = c;
 		}

 		byteBuffer.get(new byte[3]); 
 	}
    
    public SelectorDescriptor() {}

	public byte[] toByteArray() {
		// Always writes little-endian, whatever order the record was read in.
		ByteBuffer b = ByteBuffer.allocate(10); // must be the number of bytes in this struct
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putShort(this.labelId);
		b.put(this.selectorType.toByte());
		byte flags = 0x00;
		if (this.latchDisable) {
			flags |= 0x01;
		}
		if (this.ifbDestination) {
			flags |= 0x02;
		}
		if (this.isoDestination) {
			flags |= 0x04;
		}
		if (this.noSpeakerDim) {
			flags |= 0x08;
		}
		if (this.alwaysOnVisible) {
			flags |= 0x10;
		}
		if (this.alwaysOnInvisible) {
			flags |= 0x20;
		}
		b.put(flags);

		b.put(this.hotKey.toByteArray());
		byte c = 0;
		
		// Encode the gain step as a signed 4-bit value
		if (this.audioReceiveLevelGainStep < 0) {
			// -2 & 0x0F gives 0x0E, which the constructor turns back into -2.
			c = (byte)(this.audioReceiveLevelGainStep & 0x0F); // keep only the low 4 bits
		} else {
			c = this.audioReceiveLevelGainStep;
		}
		
		b.put(c);
		b.put(new byte[3]);
		
		return b.array();
	}
	
	public boolean isSpacer()
	{
	    return this.labelId == -1;
	}
	
    /**
     * Uses the same two fields as equals, so equal descriptors hash alike.
     */
    @Override
    public int hashCode() 
    {
    	final int prime = 31;

    	int result = 1;
    	result = prime * result + this.labelId;
    	result = prime * result + ((selectorType == null) ? 0 : this.selectorType.hashCode());

    	return result;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so a subclass instance never equals a plain SelectorDescriptor
        // with the same fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        
        SelectorDescriptor other = (SelectorDescriptor)obj;
        
        if (this.labelId != other.labelId)
        {
            return false;
        }
        if (this.selectorType != other.selectorType)
        {
            return false;
        }
        
        return true;
    }

}
