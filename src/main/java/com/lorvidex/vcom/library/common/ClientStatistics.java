/*
 * Holds per-client audio and network counters plus CPU, battery, jitter and position readings as
 * mutable fields behind getters and setters. Each receive and send byte total, the
 * packets-received count and both client loss counts also have an add method. That method raises
 * the stored total and returns it, so a caller can count and read in one step. The server
 * counters, CPU, battery and jitter values only have setters. Only maxJitterInMs is held in an
 * AtomicInteger; every other field is a plain field.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.util.concurrent.atomic.AtomicInteger;

public class ClientStatistics 
{
    /**
     * Receive-side byte totals at three pipeline stages: before decoding, after decoding and after
     * resampling, each raised through its own add method.
     */
    private int                         uiCumulativeReceiveBytesBeforeDecoding;
    private int                         uiCumulativeReceiveBytesAfterDecoding;
    private int                         uiCumulativeReceiveBytesAfterResampling;
    private int                         uiCumulativePacketsReceived;
    
    /**
     * Loss counts kept by this client for each direction; adding to one leaves the other
     * unchanged.
     */
    private int                         uiCumulativeReceivePacketsLost;
    private int                         uiCumulativeSendPacketsLost;

    /**
     * Server-side packet counts, replaced wholesale by their setters rather than accumulated.
     */
    private int                         uiServerCumulativePacketsReceived;
    private int                         uiServerCumulativePacketsLost;    
    
    /**
     * Send-side byte totals around encoding and resampling, each with get, set and add.
     */
    private int                         uiCumulativeSendBytesAfterEncoding;
    private int                         uiCumulativeSendBytesBeforeResampling;
    private int                         uiCumulativeSendBytesAfterResampling;
    private int                         uiCumulativeSendBytesBeforeEncoding;
    
    /**
     * Stored as signed bytes, so a value above 127 passed in by cast reads back negative through
     * the getter.
     */
    private byte                        ucSystemCpuUsage;
    private byte                        ucProcessCpuUsage;  
    /**
     * An AtomicInteger, so each get and set of the jitter value is a single atomic operation,
     * unlike the other fields; it starts at 0.
     */
    private AtomicInteger               maxJitterInMs = new AtomicInteger();
    private int                         jitterBufferSizeInMs;    

    /**
     * The level starts at 0, while the state stays null until setUcBatteryState is called.
     */
    private byte                      ucBatteryLevel;
    private IntracomDefines.BatteryState ucBatteryState;
    
    /**
     * Starts as a fresh GeoMappingPosition. The getter returns this same object, so changes made
     * through it alter the stored position. The setter replaces it, null included.
     */
    private GeoMappingPosition geoMappingPosition = new GeoMappingPosition();
        
    /////////////////////////////////////
    // Functions:
    
    public int getUiCumulativeReceiveBytesBeforeDecoding() 
    {
        return uiCumulativeReceiveBytesBeforeDecoding;
    }
    /**
     * Setting overrides any accumulated sum; setting 0 restarts the count from zero.
     */
    public void setUiCumulativeReceiveBytesBeforeDecoding( int uiCumulativeReceiveBytesBeforeDecoding )
    {
        this.uiCumulativeReceiveBytesBeforeDecoding = uiCumulativeReceiveBytesBeforeDecoding;
    }
    /**
     * Adds valueToAdd to the stored total and returns the new sum; e.g. a total of 100 plus 60
     * returns 160. A negative valueToAdd lowers the total, and the int wraps negative once the sum
     * passes Integer.MAX_VALUE.
     */
    public int addUiCumulativeReceiveBytesBeforeDecoding( int valueToAdd )
    {
        uiCumulativeReceiveBytesBeforeDecoding+=valueToAdd;
        return uiCumulativeReceiveBytesBeforeDecoding;
    }
    
    public int getUiCumulativeReceiveBytesAfterDecoding() 
    {
        return uiCumulativeReceiveBytesAfterDecoding;
    }
    public void setUiCumulativeReceiveBytesAfterDecoding( int uiCumulativeReceiveBytesAfterDecoding ) 
    {
        this.uiCumulativeReceiveBytesAfterDecoding = uiCumulativeReceiveBytesAfterDecoding;
    }
    public int addUiCumulativeReceiveBytesAfterDecoding( int valueToAdd )
    {
        uiCumulativeReceiveBytesAfterDecoding+=valueToAdd;
        return uiCumulativeReceiveBytesAfterDecoding;
    }
    
    public int getUiCumulativeReceiveBytesAfterResampling() 
    {
        return uiCumulativeReceiveBytesAfterResampling;
    }
    public void setUiCumulativeReceiveBytesAfterResampling( int uiCumulativeReceiveBytesAfterResampling ) 
    {
        this.uiCumulativeReceiveBytesAfterResampling = uiCumulativeReceiveBytesAfterResampling;
    }
    public int addUiCumulativeReceiveBytesAfterResampling( int valueToAdd )
    {
        uiCumulativeReceiveBytesAfterResampling+=valueToAdd;
        return uiCumulativeReceiveBytesAfterResampling;
    }
    
    public int getUiCumulativePacketsReceived() 
    {
        return uiCumulativePacketsReceived;
    }
    public void setUiCumulativePacketsReceived( int m_uiCumulativePacketsReceived ) 
    {
        this.uiCumulativePacketsReceived = m_uiCumulativePacketsReceived;
    }
    /**
     * Counts packets rather than bytes, with the same add-and-return behaviour as the byte totals.
     */
    public int addUiCumulativePacketsReceived( int valueToAdd )
    {
        uiCumulativePacketsReceived+=valueToAdd;
        return uiCumulativePacketsReceived;
    }
    
    public int getUiCumulativeSendPacketsLost() 
    {
        return uiCumulativeSendPacketsLost;
    }
    public void setUiCumulativeSendPacketsLost( int uiCumulativeSendPacketsLost ) 
    {
        this.uiCumulativeSendPacketsLost = uiCumulativeSendPacketsLost;
    }
    public int addUiCumulativeSendPacketsLost( int valueToAdd )
    {
        uiCumulativeSendPacketsLost+=valueToAdd;
        return uiCumulativeSendPacketsLost;
    }
    public int getUiCumulativeReceivePacketsLost() 
    {
        return uiCumulativeReceivePacketsLost;
    }
    public void setUiCumulativeReceivePacketsLost( int uiCumulativeReceivePacketsLost ) 
    {
        this.uiCumulativeReceivePacketsLost = uiCumulativeReceivePacketsLost;
    }
    public int addUiCumulativeReceivePacketsLost( int valueToAdd )
    {
        uiCumulativeReceivePacketsLost+=valueToAdd;
        return uiCumulativeReceivePacketsLost;
    }
    
    public int getUiCumulativeSendBytesAfterEncoding() 
    {
        return uiCumulativeSendBytesAfterEncoding;
    }
    public void setUiCumulativeSendBytesAfterEncoding( int uiCumulativeSendBytesAfterEncoding ) 
    {
        this.uiCumulativeSendBytesAfterEncoding = uiCumulativeSendBytesAfterEncoding;
    }
    public int addUiCumulativeSendBytesAfterEncoding( int valueToAdd )
    {
        uiCumulativeSendBytesAfterEncoding+=valueToAdd;
        return uiCumulativeSendBytesAfterEncoding;
    }
    
    
    public int getUiCumulativeSendBytesBeforeResampling() 
    {
        return uiCumulativeSendBytesBeforeResampling;
    }
    public void setUiCumulativeSendBytesBeforeResampling( int uiCumulativeSendBytesBeforeResampling ) 
    {
        this.uiCumulativeSendBytesBeforeResampling = uiCumulativeSendBytesBeforeResampling;
    }
    public int addUiCumulativeSendBytesBeforeResampling( int valueToAdd )
    {
        uiCumulativeSendBytesBeforeResampling+=valueToAdd;
        return uiCumulativeSendBytesBeforeResampling;
    }
    
    public int getUiCumulativeSendBytesAfterResampling() 
    {
        return uiCumulativeSendBytesAfterResampling;
    }
    public void setUiCumulativeSendBytesAfterResampling( int uiCumulativeSendBytesAfterResampling ) 
    {
        this.uiCumulativeSendBytesAfterResampling = uiCumulativeSendBytesAfterResampling;
    }
    public int addUiCumulativeSendBytesAfterResampling( int valueToAdd )
    {
        uiCumulativeSendBytesAfterResampling+=valueToAdd;
        return uiCumulativeSendBytesAfterResampling;
    }
    
    
    public int getUiCumulativeSendBytesBeforeEncoding() 
    {
        return uiCumulativeSendBytesBeforeEncoding;
    }
    public void setUiCumulativeSendBytesBeforeEncoding( int uiCumulativeSendBytesBeforeEncoding ) 
    {
        this.uiCumulativeSendBytesBeforeEncoding = uiCumulativeSendBytesBeforeEncoding;
    }
    public int addUiCumulativeSendBytesBeforeEncoding( int valueToAdd )
    {
        uiCumulativeSendBytesBeforeEncoding+=valueToAdd;
        return uiCumulativeSendBytesBeforeEncoding;
    }

    public byte getUcSystemCpuUsage( )
    {
        return ucSystemCpuUsage;
    }

    public void setUcSystemCpuUsage( byte ucSystemCpuUsage )
    {
        this.ucSystemCpuUsage = ucSystemCpuUsage;
    }

    public byte getUcProcessCpuUsage( )
    {
        return ucProcessCpuUsage;
    }

    public void setUcProcessCpuUsage( byte ucProcessCpuUsage )
    {
        this.ucProcessCpuUsage = ucProcessCpuUsage;
    }

    public int getMaxJitterInMs( )
    {
        return maxJitterInMs.get();
    }

    /**
     * Stores the given value as it is, with no comparison against the previous one, so a smaller
     * value replaces a larger one.
     */
    public void setMaxJitterInMs( int siJitterInMs )
    {
        maxJitterInMs.set( siJitterInMs );
    }

    public int getUiServerCumulativePacketsReceived( )
    {
        return uiServerCumulativePacketsReceived;
    }

    public void setUiServerCumulativePacketsReceived( int uiServerCumulativePacketsReceived )
    {
        this.uiServerCumulativePacketsReceived = uiServerCumulativePacketsReceived;
    }

    public int getUiServerCumulativePacketsLost( )
    {
        return uiServerCumulativePacketsLost;
    }

    public void setUiServerCumulativePacketsLost( int uiServerCumulativePacketsLost )
    {
        this.uiServerCumulativePacketsLost = uiServerCumulativePacketsLost;
    }

    /**
     * Plain int in milliseconds with no range check.
     */
    public int getwJitterBufferSizeInMs( )
    {
        return jitterBufferSizeInMs;
    }

    public void setwJitterBufferSizeInMs( int wJitterBufferSizeInMs )
    {
        this.jitterBufferSizeInMs = wJitterBufferSizeInMs;
    }

    public byte getUcBatteryLevel( )
    {
        return ucBatteryLevel;
    }

    public void setUcBatteryLevel( byte ucBatteryLevel )
    {
        this.ucBatteryLevel = ucBatteryLevel;
    }

    public IntracomDefines.BatteryState getUcBatteryState( )
    {
        return ucBatteryState;
    }

    public void setUcBatteryState( IntracomDefines.BatteryState ucBatteryState )
    {
        this.ucBatteryState = ucBatteryState;
    }

    public GeoMappingPosition getGeoMappingPosition( )
    {
        return geoMappingPosition;
    }

    public void setGeoMappingPosition( GeoMappingPosition geoMappingPosition )
    {
        this.geoMappingPosition = geoMappingPosition;
    }

}
