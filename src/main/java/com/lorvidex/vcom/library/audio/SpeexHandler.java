package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.IntracomDefines;

/**
 * CodecHandler for Speex: the band, rate and frame logic of CodecHandler plus a Speex quality
 * (0 to 10) that sizes the encoded frame.
 */
public class SpeexHandler extends CodecHandler {
    /** Largest constant bit rate Speex frame in bytes, per band (narrow, wide, ultra wide) and quality 0..10. */
    private static final int[][] CBR_FRAME_BYTES = {
        { 6, 10, 15, 20, 20, 28, 28, 38, 38, 46, 62 },
        { 10, 15, 20, 25, 32, 42, 52, 60, 70, 86, 106 },
        { 11, 19, 24, 29, 37, 47, 56, 64, 74, 90, 110 }
    };

    public SpeexHandler( IntracomDefines.AudioCodec nAudioCodec, short wBandInHz, int nQuality, FrameSizeInMs nFrameSizeInMs )
    {
        // The base constructor calls the one-argument updateEncoderSettings, which is not overridden.
        super( nAudioCodec, wBandInHz, nFrameSizeInMs );
        updateEncoderSettings( wBandInHz, nQuality );
    }

    /**
     * Updates the band, rate and frame sizes as the base class does, then sets encodedSize to the
     * largest Speex frame for that band at the quality, clamped to 0..10.
     */
    public void updateEncoderSettings( short wBandInHz, int nQuality )
    {
        super.updateEncoderSettings( wBandInHz );
        // An unsupported band leaves bandEncoder null and encodedSize at the base value.
        if( bandEncoder != null )
        {
            encodedSize = CBR_FRAME_BYTES[bandEncoder.ordinal()][Math.max( 0, Math.min( 10, nQuality ) )];
        }
    }
}
