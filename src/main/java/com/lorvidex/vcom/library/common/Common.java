/*
 * Holds login and branding enums and static helpers that test, set or clear one bit.
 */
package com.lorvidex.vcom.library.common;

public class Common
{
    public enum LoginType 
    { 
        NORMAL,
        AUTO,
        RECOVERY
    };
    
     public enum Branding
    {
        INTRACOM,
        RTS
    }  

     
    
    public static boolean isBitSet( int value, int bitNumber )
    {
        // The int is widened to long with sign extension, so bits 32 to 63 read as set exactly
        // when value is negative.
        if( ( value & ( 1L << bitNumber) ) != 0)
        {
            return true;
        }
        else
        {
            return false;
        }        
    }

    public static byte setBitIgnoreFalseState( boolean state, byte input, int bitNumber )
    {
        if ( !state )
        {
            return input;
        }

        // With state false the input returns unchanged, so this only ever sets bits.
        return (byte) ( input | ( 1 << bitNumber ) );
    }
    
    public static byte setBit(byte input,int bitNumber, boolean activate){
        // Masking keeps results to one byte; e.g. setBit((byte)0x80, 0, true) gives (byte)0x81.
        int i = input & 0xFF;
        
        if( activate )
        {
            i = (byte) (i | (1<<bitNumber) );
        } 
        else 
        {
            i = (byte) (i & ~(1 << bitNumber));
        }
        
        i = i & 0xFF;
        return (byte)i;
    }

}
