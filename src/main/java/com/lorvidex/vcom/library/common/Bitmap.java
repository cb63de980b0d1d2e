/*
 * Treats a wrapped byte array as one flag per client. Bit n lives in byte n/8 at bit n%8, counted
 * from the least significant bit.
 */
package com.lorvidex.vcom.library.common;

import java.io.Serializable;
import java.util.Arrays;

public class Bitmap implements Serializable {
    private static final long   serialVersionUID    = -7517275185589289690L;
    protected byte              []data;
    
    public Bitmap(byte []data){
        this.data = data;
    }
    
    public int size(){
        return data.length;
    }
    
    @Override
    public String toString(){
        return Arrays.toString(data);
    }
    
    public boolean isSet( short clientIndex )
    {
        // Index 11 maps to byte 1, bit 3. A negative index shifts unsigned to a huge byte index,
        // which the check below rejects with false.
        int byteIndex = clientIndex>>>3;
        int bitIndex = clientIndex & 0x7;
        
        if( byteIndex >= data.length )
        {
            System.err.println( String.format( "clientIndex %d maps to byteIndex %d in Bitmap of max length %d", clientIndex, byteIndex, data.length ) );
            return false;
        }
        
        return (((data[byteIndex]>>bitIndex)&0x01) == 1);
    }
}
