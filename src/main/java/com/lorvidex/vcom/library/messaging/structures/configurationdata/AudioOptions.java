/*
 * Decodes a fixed sequence of audio settings from a ByteBuffer into fields and encodes them back
 * into a 50-byte little-endian array. The constructor reads the fields in wire order and skips the
 * reserved bytes. toByteArray writes the fields in that same order, with zeros in the reserved
 * slots, so the two methods must change together whenever a field is added, moved or resized.
 * Getters return the raw values, two setters change what the next toByteArray call emits, and
 * getEncryptionMethod converts the stored byte into an EncryptionMethod.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.EncryptionMethod;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioOptions
{
    /**
     * Codes, steps and levels are kept as the raw signed bytes read from the wire, and neither the
     * constructor nor the setters check their range.
     */
    protected byte ucAudioCodec;

    protected byte ucSpeakerDimReductionStep;
    /**
     * Short fields are Java signed shorts with no unsigned masking, so a wire value of 0xBB80
     * (48000) is held and returned as -17536, and toByteArray writes the same two bytes back
     * unchanged. Mask with 0xFFFF to get the unsigned value.
     */
    protected short wAudioEncodeSampleRateInHz;
    protected byte cAudioInputLevel;
    protected byte cAudioOutputLevel;
    protected short wSilenceSuppressionTimeInMs;
    protected byte ucAudioPacketResequencerMaxDepth;
    protected short wAudioPacketFrameSize;
    protected byte ucAudioPacketMinPerTransmission;
    protected byte ucAudioPacketMaxPerTransmission;
    protected boolean bAgcEnable;
    protected short siAgcThreshold;
    protected byte cEncodingComplexity;
    protected boolean bVariableBitRate;
    protected short wJitterBufferMinSizeInMs;
    protected short wJitterBufferMaxSizeInMs;
    protected boolean bEchoCancellation;
    protected short wEchoCancellationTailLength;
    protected byte cEncodingQuality;
    protected short wAudioCaptureBufferSizeInMs;
    protected short wIpPortForRtpAudio;
    // Bit 0 and bit 1 of a single flags byte
    protected boolean bDisableIntegratedMicrophoneAndSpeaker;
    protected boolean bIsJitterBufferSizeAutomatic;
    protected byte ucAudioEncryptionMethod;

    /**
     * Reads 36 bytes from the buffer's current position and advances the position by that amount;
     * the 14 trailing zero bytes that toByteArray appends are not consumed here. Multi-byte fields
     * use whatever byte order inBuffer already has, so the caller must set it to match the sender.
     * If fewer than 36 bytes remain, BufferUnderflowException propagates and no object is
     * produced.
     */
    public AudioOptions(ByteBuffer inBuffer)
    {
        ucAudioCodec = inBuffer.get();
        ucSpeakerDimReductionStep = inBuffer.get();
        wAudioEncodeSampleRateInHz = inBuffer.getShort();
        cAudioInputLevel = inBuffer.get();
        cAudioOutputLevel = inBuffer.get();
        wSilenceSuppressionTimeInMs = inBuffer.getShort();
        ucAudioPacketResequencerMaxDepth = inBuffer.get();
        // Reserved bytes are read only to move the position forward; their contents are dropped,
        // and toByteArray writes 0x00 in their place.
        inBuffer.get(); //Reserved
        wAudioPacketFrameSize = inBuffer.getShort();
        ucAudioPacketMinPerTransmission = inBuffer.get();
        ucAudioPacketMaxPerTransmission = inBuffer.get();
        // Any nonzero byte counts as true, so an input of 0x05 becomes true and is written back as
        // 0x01.
        bAgcEnable = (inBuffer.get() != 0);
        inBuffer.get(); // Reserved
        siAgcThreshold = inBuffer.getShort();
        cEncodingComplexity = inBuffer.get();
        bVariableBitRate = (inBuffer.get() != 0);
        wJitterBufferMinSizeInMs = inBuffer.getShort();
        wJitterBufferMaxSizeInMs = inBuffer.getShort();
        bEchoCancellation = (inBuffer.get() != 0);
        inBuffer.get(); //Reserved
        wEchoCancellationTailLength = inBuffer.getShort();
        cEncodingQuality = inBuffer.get();
        inBuffer.get(); //Reserved
        wAudioCaptureBufferSizeInMs = inBuffer.getShort();
        wIpPortForRtpAudio = inBuffer.getShort();
        // Only bits 0 and 1 are kept. For temp = 0x06 the microphone flag is false and the jitter
        // flag is true, and the remaining bits are lost, so toByteArray would emit 0x02.
        byte temp = inBuffer.get(); 
        bDisableIntegratedMicrophoneAndSpeaker = (temp & 1) != 0;
        bIsJitterBufferSizeAutomatic = (temp & 2) != 0;
        // Kept as the raw byte rather than converted, so whatever value arrived is written back
        // unchanged by toByteArray.
        ucAudioEncryptionMethod = inBuffer.get();
    }

    /**
     * Serializes these options into a 50-byte little-endian array.
     * @return the serialized options
     */
    public byte[] toByteArray()
    {
        // The capacity must equal the 36 field bytes plus the 14 reserved bytes, because array()
        // returns the whole backing array and its length is the capacity.
        ByteBuffer out = ByteBuffer.allocate(50);

        // Must be set before any putShort, since ByteBuffer defaults to big-endian; with this
        // order a short of 0x1F40 goes out as 0x40 followed by 0x1F.
        out.order(ByteOrder.LITTLE_ENDIAN);
        out.put(ucAudioCodec);
        out.put(ucSpeakerDimReductionStep);

        out.putShort(wAudioEncodeSampleRateInHz);
        out.put(cAudioInputLevel);
        out.put(cAudioOutputLevel);

        out.putShort(wSilenceSuppressionTimeInMs);
        out.put(ucAudioPacketResequencerMaxDepth);
        out.put((byte) 0x00); //Reserved

        out.putShort(wAudioPacketFrameSize);
        out.put(ucAudioPacketMinPerTransmission);
        out.put(ucAudioPacketMaxPerTransmission);

        out.put((byte) (bAgcEnable ? 1 : 0));
        out.put((byte) 0x00); //Reserved

        out.putShort(siAgcThreshold);

        out.put(cEncodingComplexity);
        out.put((byte) (bVariableBitRate ? 1 : 0));

        out.putShort(wJitterBufferMinSizeInMs);
        out.putShort(wJitterBufferMaxSizeInMs);

        out.put((byte) (bEchoCancellation ? 1 : 0));
        out.put((byte) 0x00); //Reserved

        out.putShort(wEchoCancellationTailLength);

        out.put(cEncodingQuality);
        out.put((byte) 0x00); //Reserved

        out.putShort(wAudioCaptureBufferSizeInMs);
        out.putShort(wIpPortForRtpAudio);

        // The flags byte is rebuilt from the two booleans alone, so bits 2 to 7 are always zero on
        // output.
        byte tempByte = 0x00;

        if(bDisableIntegratedMicrophoneAndSpeaker)
        {
            tempByte |= 0x01;
        }

        if(bIsJitterBufferSizeAutomatic)
        {
            tempByte |= 0x02;
        }

        out.put(tempByte);
        out.put(ucAudioEncryptionMethod);

        // Load in the Reserved space
        // The 14 zero bytes end exactly at the 50-byte capacity. Writing one more byte anywhere
        // above would throw BufferOverflowException.
        out.put(new byte[14]);

        return out.array();
    }

    /**
     * @return the ucAudioCodec
     */
    public byte getUcAudioCodec()
    {
        return ucAudioCodec;
    }

    /**
     * @return the ucSpeakerDimReductionStep
     */
    public byte getUcSpeakerDimReductionStep()
    {
        return ucSpeakerDimReductionStep;
    }

    /**
     * @return the wAudioEncodeSampleRateInHz
     */
    public short getwAudioEncodeSampleRateInHz()
    {
        return wAudioEncodeSampleRateInHz;
    }

    /**
     * @return the cAudioInputLevel
     */
    public byte getcAudioInputLevel()
    {
        return cAudioInputLevel;
    }

    /**
     * @return the cAudioOutputLevel
     */
    public byte getcAudioOutputLevel()
    {
        return cAudioOutputLevel;
    }

    /**
     * @return the wSilenceSuppressionTimeInMs
     */
    public short getwSilenceSuppressionTimeInMs()
    {
        return wSilenceSuppressionTimeInMs;
    }

    /**
     * @return the ucAudioPacketResequencerMaxDepth
     */
    public byte getUcAudioPacketResequencerMaxDepth()
    {
        return ucAudioPacketResequencerMaxDepth;
    }

    /**
     * @return the wAudioPacketFrameSize
     */
    public short getwAudioPacketFrameSize()
    {
        return wAudioPacketFrameSize;
    }

    /**
     * @return the ucAudioPacketMinPerTransmission
     */
    public byte getUcAudioPacketMinPerTransmission()
    {
        return ucAudioPacketMinPerTransmission;
    }

    /**
     * @return the ucAudioPacketMaxPerTransmission
     */
    public byte getUcAudioPacketMaxPerTransmission()
    {
        return ucAudioPacketMaxPerTransmission;
    }

    /**
     * @return the bAgcEnable
     */
    public boolean isbAgcEnable()
    {
        return bAgcEnable;
    }

    /**
     * @return the siAgcThreshold
     */
    public short getSiAgcThreshold()
    {
        return siAgcThreshold;
    }

    /**
     * @return the cEncodingComplexity
     */
    public byte getcEncodingComplexity()
    {
        return cEncodingComplexity;
    }

    /**
     * @return the bVariableBitRate
     */
    public boolean isbVariableBitRate()
    {
        return bVariableBitRate;
    }

    /**
     * @return the wJitterBufferMinSizeInMs
     */
    public short getwJitterBufferMinSizeInMs()
    {
        return wJitterBufferMinSizeInMs;
    }

    /**
     * @return the wJitterBufferMaxSizeInMs
     */
    public short getwJitterBufferMaxSizeInMs()
    {
        return wJitterBufferMaxSizeInMs;
    }

    /**
     * @return the bEchoCancellation
     */
    public boolean isbEchoCancellation()
    {
        return bEchoCancellation;
    }

    /**
     * @param bEchoCancellation the bEchoCancellation to set
     */
    public void setbEchoCancellation(boolean bEchoCancellation)
    {
        // Setters update only the field; the change reaches the wire on the next toByteArray call.
        this.bEchoCancellation = bEchoCancellation;
    }

    /**
     * @return the wEchoCancellationTailLength
     */
    public short getwEchoCancellationTailLength()
    {
        return wEchoCancellationTailLength;
    }

    /**
     * @return the cEncodingQuality
     */
    public byte getcEncodingQuality()
    {
        return cEncodingQuality;
    }

    /**
     * @return the wAudioCaptureBufferSizeInMs
     */
    public short getwAudioCaptureBufferSizeInMs()
    {
        return wAudioCaptureBufferSizeInMs;
    }

    /**
     * @return the wIpPortForRtpAudio
     */
    public short getwIpPortForRtpAudio()
    {
        return wIpPortForRtpAudio;
    }

    /**
     * @param wAudioEncodeSampleRateInHz the wAudioEncodeSampleRateInHz to set
     */
    public void setwAudioEncodeSampleRateInHz(short wAudioEncodeSampleRateInHz)
    {
        this.wAudioEncodeSampleRateInHz = wAudioEncodeSampleRateInHz;
    }

    /**
     * @return the bDisableIntegratedMicrophoneAndSpeaker
     */
    public boolean isbDisableIntegratedMicrophoneAndSpeaker()
    {
        return bDisableIntegratedMicrophoneAndSpeaker;
    }

    /**
     * @return the bIsJitterBufferSizeAutomatic
     */
    public boolean isbIsJitterBufferSizeAutomatic()
    {
        return bIsJitterBufferSizeAutomatic;
    }

    public EncryptionMethod getEncryptionMethod()
    {
        // Converts the stored byte on each call, and the result depends on EncryptionMethod.get;
        // toByteArray serializes the raw byte, not this result.
        return EncryptionMethod.get(ucAudioEncryptionMethod);
    }

}
