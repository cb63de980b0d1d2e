/*
 * Holds the audio format settings of one codec. The constructor fixes two-byte mono samples and a
 * frame duration, then runs the encoder and decoder updates. Each update passes the rate to
 * updateSettings to pick band and sample rate, then derives a frame size in bytes from rate,
 * channels and duration. Values are read back through getters. A later change of channels or
 * duration reaches the frame sizes only at the next update call.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.IntracomDefines;

public class CodecHandler{
    /**
     * Bytes in one coded frame, always twice codedFrameSizeInShorts; e.g. 640 shorts at 32000 Hz
     * gives 1280.
     */
    protected int                                       encodedSize;
    /**
     * Set only on the encoder path, so it follows the last encoder rate even when the decoder runs
     * at another one.
     */
    protected int                                       codedFrameSizeInShorts;
    
    public static enum                                  Band
    {
        NARROW_BAND,
        WIDE_BAND,
        ULTRA_WIDE_BAND
    }
    
    protected Band                                      bandEncoder;
    protected Band                                      bandDecoder;
    
    protected int                                       sampleRateEncoder;
    protected int                                       sampleRateDecoder;
    protected int                                       frameSize;
    protected int                                       sampleSizeInBits;
    protected int                                       channels;
    
    public static enum                                  FrameSizeInMs
    {
        MS_05,
        MS_20
    }
    
    protected FrameSizeInMs                             frameSizeInMs;
    protected static final boolean                      bigEndian = false;
    
    protected int                                       frameSizeDecoder;
    protected int                                       frameSizeEncoder;
    
    protected IntracomDefines.AudioCodec                mAudioCodec;
    
    public IntracomDefines.AudioCodec getAudioCodec( )
    {
        return mAudioCodec;
    }

    public int getCodedFrameSizeInShorts()
    {
        return( codedFrameSizeInShorts );
    }
    
    public int getEncodedSize()
    {
        return( encodedSize );
    }
    
    public Band getBandEncoder()
    {
        return( bandEncoder );
    }
    
    public Band getBandDecoder()
    {
        return( bandDecoder );
    }
    
    public int getSampleRateEncoder()
    {
        return( sampleRateEncoder );
    }
    
    public int getSampleRateDecoder()
    {
        return( sampleRateDecoder );
    }
    
    public int getSampleSizeInBits()
    {
        return( sampleSizeInBits );
    }
    
    public void setSampleSizeInBits( int nSampleSizeInBits )
    {
        sampleSizeInBits = nSampleSizeInBits;
    }
    
    public int getChannels()
    {
        return( channels );
    }
    
    public void setChannels( int nChannels )
    {
        channels = nChannels;
    }
    
    public int getFrameSizeDecoder()
    {
        return( frameSizeDecoder );
    }
    
    public int getFrameSizeEncoder()
    {
        return( frameSizeEncoder );
    }
    
    /////////////////////////////////////////
    // Functions
    
    public int getFrameSizeInMs()
    {
        // Falls back to 20 for any constant not listed; a null duration throws here.
        switch( frameSizeInMs )
        {
            case MS_05: return( 5 ); 
            case MS_20: return( 20 ); 
            default: return( 20 );
        }
    }
    
    public void setFrameSizeInMs( FrameSizeInMs nMs ) 
    {
        frameSizeInMs = nMs;
    }
    
    public CodecHandler( IntracomDefines.AudioCodec nAudioCodec, short wBandInHz, FrameSizeInMs nFrameSizeInMs )
    {
        mAudioCodec = nAudioCodec;
        // Two bytes per sample, so sampleSizeInBits becomes 16; setFrameSize later does not
        // recompute the bit count.
        frameSize             = 2;
        setSampleSizeInBits( 8 * frameSize );
        setChannels( 1 );
        // Must be set before the update calls below, which branch on it and would throw on null.
        frameSizeInMs      = nFrameSizeInMs;
        
        // The same rate goes to both sides here; separate later calls can give encoder and decoder
        // different rates.
        updateEncoderSettings( wBandInHz );
        updateDecoderSettings( wBandInHz );
    }
    
    /**
     * The rate arrives as a short, whose range (up to 32767) still covers 32000.
     */
    public void updateEncoderSettings( short wBandInHz ) 
    {
        updateSettings(wBandInHz, true);
        if( frameSizeInMs.equals( FrameSizeInMs.MS_05 ) )
        {
            // For 16000 Hz mono this gives 2 * 1 * (16000 / 200) = 160 bytes per 5 ms frame, and
            // the 20 ms branch gives 640. The factor 2 is a literal, independent of frameSize.
            frameSizeEncoder      = 2 * getChannels() * ( wBandInHz / 200 );
        }
        else if( frameSizeInMs.equals( FrameSizeInMs.MS_20 ) )
        {
            frameSizeEncoder      = 2 * getChannels() * ( wBandInHz / 50 );
        }
    }
    
    public void updateDecoderSettings( short wBandInHz )
    {
        updateSettings(wBandInHz, false);
        // Same arithmetic as the encoder, but stored in frameSizeDecoder, so the two sides can
        // hold different sizes after separate calls.
        if( frameSizeInMs.equals( FrameSizeInMs.MS_05 ) )
        {
            frameSizeDecoder      = 2 * getChannels() * ( wBandInHz / 200 );
        }
        else if( frameSizeInMs.equals( FrameSizeInMs.MS_20 ) )
        {
            frameSizeDecoder      = 2 * getChannels() * ( wBandInHz / 50 );
        }
    }

    /**
     * A rate other than 8000, 16000 or 32000 matches no case. Band and rate then stay as they
     * were, which is null and 0 on first construction. The caller still derives the frame size
     * from the raw rate.
     */
    protected void updateSettings( short wBandInHz, boolean isEncoder )
    {   
        
        if (isEncoder)
        {
            switch( wBandInHz )
            {
                case 8000:
                    codedFrameSizeInShorts = 160;
                    bandEncoder          = Band.NARROW_BAND;
                    sampleRateEncoder    = 8000;
                    break;
        
                case 16000:
                    codedFrameSizeInShorts = 320;
                    bandEncoder             = Band.WIDE_BAND;
                    sampleRateEncoder          = 16000;
                    break;
        
                case 32000:
                    codedFrameSizeInShorts = 640;
                    bandEncoder       = Band.ULTRA_WIDE_BAND;
                    sampleRateEncoder          = 32000;
                    break;
            }
            // Runs even when no case matched, recomputing from the unchanged short count.
            encodedSize = codedFrameSizeInShorts*2;
        }
        else
        {
            switch( wBandInHz )
            {
                case 8000:
                    bandDecoder          = Band.NARROW_BAND;
                    sampleRateDecoder    = 8000;
                    break;
        
                case 16000:
                    bandDecoder             = Band.WIDE_BAND;
                    sampleRateDecoder          = 16000;
                    break;
        
                case 32000:
                    bandDecoder       = Band.ULTRA_WIDE_BAND;
                    sampleRateDecoder          = 32000;
                    break;
            }
        }
    }
    /**
     * Bytes per sample: 2 from the constructor unless replaced by setFrameSize.
     */
    public int getFrameSize( )
    {
    	return frameSize;
    }
    
    public void setFrameSize( int newsize ){
    	frameSize = newsize;
    	return;
    }
}
