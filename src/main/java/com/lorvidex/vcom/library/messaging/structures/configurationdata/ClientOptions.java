/*
 * Parses a 26-byte block of client settings, mostly flags packed into bytes, from a ByteBuffer and
 * serializes it back into a little-endian array. The constructor reads the fields in wire order.
 * It unpacks three bitfield bytes through Common.isBitSet, widens unsigned byte and short values
 * into larger Java types, and records how many bytes it consumed. toByteArray repacks the same
 * fields in the same order with Common.setBitIgnoreFalseState and sizes its buffer from that
 * recorded count. The nested RtspStreamingMethod enum maps one wire byte to a streaming mode.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ClientOptions
{
    private boolean bAdministratorPrivileges;
    /**
     * Held as a short so the unsigned byte range 0 to 255 fits; see the masking in the
     * constructor.
     */
    private short ucVoiceActivityDetectionTimeInMs;

    public enum RtspStreamingMethod
    {

        /**
         * UNKNOWN is also the fallback for unrecognised bytes, so 0xFF is what gets serialized for
         * any input byte that matched no constant.
         */
        UNKNOWN((byte) 0xFF),
        RTSP_WITH_RTP_OVER_RTSP((byte) 0x00),
        RTSP_WITH_RTP_OVER_UDP((byte) 0x01),
        RTSP_AND_RTP_OVER_HTTP((byte) 0x02);

        private final byte value;

        final byte value()
        {
            return value;
        }

        RtspStreamingMethod(byte value)
        {
            this.value = value;
        }

        public byte toByte()
        {
            return value;
        }

        // Mappings from the byte values back to the enumeration.
        private static final HashMap<Byte, RtspStreamingMethod> mapping = new HashMap<Byte, RtspStreamingMethod>();

        /**
         * Relies on the enum constants, which are created first, and on mapping already being
         * initialised above this block. Each constant has a distinct value, so no entry overwrites
         * another.
         */
        static
        {
            for (RtspStreamingMethod code : RtspStreamingMethod.values())
            {
                mapping.put(code.value, code);
            }
        }

        /**
         * The byte is boxed to a Byte key. A byte with no matching constant logs a debug warning
         * and yields UNKNOWN, while 0xFF itself maps to UNKNOWN without the warning.
         */
        public static RtspStreamingMethod get(byte value)
        {
            final RtspStreamingMethod code = RtspStreamingMethod.mapping.get(value);

            if (code == null)
            {
                Debug.outputDebugMessage("Warning: unknown RtspSreamingMethod");
                return UNKNOWN;
            }

            return code;
        }
    }
    private boolean bShowVoiceActivityIndication;
    private boolean bShowVoiceActivityIndicationOnListensOnly;
    private boolean bRingToneDisable;
    private boolean bShowPartyLineAssignmentButton;
    private boolean bAutomaticPageSwitchOnCallNotification;
    private boolean bComplexSelectorVolumeAdjustment;
    private boolean bGeoMappingDisable;
    /**
     * Reserved bits and bytes are stored rather than discarded, so whatever the sender put in them
     * is written back unchanged by toByteArray.
     */
    private boolean reserved0_7;
    private boolean bHideDisabledSelectors;
    private boolean bHideSelectorLegends;
    private short ucAutoAnswerRingCount;
    private boolean bSplitSelectorCenterZone;
    private boolean bAlwaysRestoreTalksOnReconnect;
    private boolean bAlwaysRestoreListensOnReconnect;
    private boolean bActivateTalkSelectorOnCallNotification;
    private boolean bHideAlwaysOnSelectors;
    private boolean bAssignTalkSelectorOnCallNotification;
    private boolean reserved1_6;
    private boolean reserved1_7;
    private byte[] ucReserved1 = new byte[1];
    /**
     * Held as an int so the unsigned 16-bit wire value, 0 to 65535, stays non-negative.
     */
    private int wRestoreTalkTimeAfterDisconnect;
    private int wRestoreListenTimeAfterDisconnect;
    private boolean bRestartInBackground;
    private boolean bOperateAsBeltpack;
    private boolean bDisableIntegratedMicrophoneAndSpeaker;
    private boolean reserved2_3;
    private boolean reserved2_4;
    private boolean reserved2_5;
    private boolean reserved2_6;
    private boolean reserved2_7;
    private byte[] ucReserved2 = new byte[1];
    private int wFunctionButtonEnableStates;
    private byte[] ucReserved3 = new byte[5];
    /**
     * Package-private; holds UNKNOWN when the wire byte matched no constant.
     */
    RtspStreamingMethod eRtspStreamingMethod;
    private int wVoiceActivityDetectionOnDelayTimeInMs;
    private int wVoiceActivityDetectionOffDelayTimeInMs;
    /**
     * Set at the end of the constructor and used as the buffer capacity in toByteArray.
     */
    private int clientOptionsLength;

    /**
     * @return the bHideDisabledSelectors
     */
    public boolean isHideDisabledSelectors()
    {
        return bHideDisabledSelectors;
    }

    /**
     * @param bHideDisabledSelectors the bHideDisabledSelectors to set
     */
    public void setHideDisabledSelectors(boolean bHideDisabledSelectors)
    {
        // Only these two display flags have setters; a change reaches the wire on the next
        // toByteArray call.
        this.bHideDisabledSelectors = bHideDisabledSelectors;
    }

    /**
     * @return the bHideSelectorLegends
     */
    public boolean isHideSelectorLegends()
    {
        return bHideSelectorLegends;
    }

    /**
     * @param bHideSelectorLegends the bHideSelectorLegends to set
     */
    public void setHideSelectorLegends(boolean bHideSelectorLegends)
    {
        this.bHideSelectorLegends = bHideSelectorLegends;
    }

    /**
     * @return the ucVoiceActivityDetectionTimeInMs
     */
    public short getVoiceActivityDetectionTimeInMs()
    {
        return ucVoiceActivityDetectionTimeInMs;
    }

    /**
     * @return the bAdministratorPrivileges
     */
    public boolean hasAdministratorPrivileges()
    {
        return bAdministratorPrivileges;
    }

    /**
     * @return the bShowVoiceActivityIndication
     */
    public boolean isShowVoiceActivityIndication()
    {
        return bShowVoiceActivityIndication;
    }

    /**
     * @return the bShowVoiceActivityIndicationOnListensOnly
     */
    public boolean isShowVoiceActivityIndicationOnListensOnly()
    {
        return bShowVoiceActivityIndicationOnListensOnly;
    }

    /**
     * @return the bGeoMappingDisable
     */
    public boolean isGeoMappingDisable()
    {
        return bGeoMappingDisable;
    }

    /**
     * @return the bSplitSelectorCenterZone
     */
    public boolean isSplitSelectorCenterZone()
    {
        return bSplitSelectorCenterZone;
    }

    /**
     * Reads from the buffer's current position and advances it by 26 bytes. Multi-byte fields use
     * inBuffer's existing byte order, so the caller must set it to match the sender. If fewer
     * bytes remain, BufferUnderflowException propagates.
     */
    public ClientOptions(ByteBuffer inBuffer)
    {
        // Remembered so that the length below is a difference of positions and does not depend on
        // where this block sits in a larger message.
        int start = inBuffer.position();
        bAdministratorPrivileges = (inBuffer.get() != 0);
        // Masking with 0xff treats the byte as unsigned: 0xC8 gives 200 rather than -56, and the
        // (byte) cast in toByteArray turns 200 back into 0xC8.
        ucVoiceActivityDetectionTimeInMs = (short) (inBuffer.get() & 0xff);

        // bitNum post-increments, so the eight calls pass positions 0 through 7 in order; the
        // order of these assignments defines the bit layout.
        int bitNum = 0;
        byte byteVar = inBuffer.get();

        bShowVoiceActivityIndication = Common.isBitSet(byteVar, bitNum++);
        bShowVoiceActivityIndicationOnListensOnly = Common.isBitSet(byteVar, bitNum++);
        bRingToneDisable = Common.isBitSet(byteVar, bitNum++);
        bShowPartyLineAssignmentButton = Common.isBitSet(byteVar, bitNum++);
        bAutomaticPageSwitchOnCallNotification = Common.isBitSet(byteVar, bitNum++);
        bComplexSelectorVolumeAdjustment = Common.isBitSet(byteVar, bitNum++);
        bGeoMappingDisable = Common.isBitSet(byteVar, bitNum++);
        reserved0_7 = Common.isBitSet(byteVar, bitNum++);

        // These are whole bytes rather than bits; any nonzero value reads as true and is written
        // back as 1.
        bHideDisabledSelectors = (inBuffer.get() != 0);
        bHideSelectorLegends = (inBuffer.get() != 0);
        ucAutoAnswerRingCount = (short) (inBuffer.get() & 0xff);

        bitNum = 0;
        byteVar = inBuffer.get();

        bSplitSelectorCenterZone = Common.isBitSet(byteVar, bitNum++);
        bAlwaysRestoreTalksOnReconnect = Common.isBitSet(byteVar, bitNum++);
        bAlwaysRestoreListensOnReconnect = Common.isBitSet(byteVar, bitNum++);
        bActivateTalkSelectorOnCallNotification = Common.isBitSet(byteVar, bitNum++);
        bHideAlwaysOnSelectors = Common.isBitSet(byteVar, bitNum++);
        bAssignTalkSelectorOnCallNotification = Common.isBitSet(byteVar, bitNum++);
        reserved1_6 = Common.isBitSet(byteVar, bitNum++);
        reserved1_7 = Common.isBitSet(byteVar, bitNum++);

        // Reads exactly ucReserved1.length bytes into the array, here one. The array sizes given
        // at declaration therefore fix how many bytes are skipped here and written later.
        inBuffer.get(ucReserved1); //Load the bytes
        // Masking with 0xFFFF widens the signed short to an unsigned int: 0xEA60 gives 60000
        // rather than -5536, and the (short) cast on output restores the same two bytes.
        wRestoreTalkTimeAfterDisconnect = inBuffer.getShort() & 0xFFFF;
        wRestoreListenTimeAfterDisconnect = inBuffer.getShort() & 0xFFFF;

        bitNum = 0;
        byteVar = inBuffer.get();
        bRestartInBackground = Common.isBitSet(byteVar, bitNum++);
        bOperateAsBeltpack = Common.isBitSet(byteVar, bitNum++);
        bDisableIntegratedMicrophoneAndSpeaker = Common.isBitSet(byteVar, bitNum++);
        reserved2_3 = Common.isBitSet(byteVar, bitNum++);
        reserved2_4 = Common.isBitSet(byteVar, bitNum++);
        reserved2_5 = Common.isBitSet(byteVar, bitNum++);
        reserved2_6 = Common.isBitSet(byteVar, bitNum++);
        reserved2_7 = Common.isBitSet(byteVar, bitNum++);

        inBuffer.get(ucReserved2); // Load the remaining byte
        wFunctionButtonEnableStates = inBuffer.getShort() & 0xFFFF;

        inBuffer.get(ucReserved3); // Load the remaining 5 bytes
        // Converted immediately, so an unrecognised byte is stored as UNKNOWN and its original
        // value is not kept.
        eRtspStreamingMethod = RtspStreamingMethod.get(inBuffer.get());
        wVoiceActivityDetectionOnDelayTimeInMs = inBuffer.getShort() & 0xFFFF;
        wVoiceActivityDetectionOffDelayTimeInMs = inBuffer.getShort() & 0xFFFF;

        // The 26 bytes read, wherever parsing began in the buffer.
        clientOptionsLength = inBuffer.position() - start;
    }

    /**
     * Serializes these options into a little-endian array sized from the parsed input.
     * @return the serialized options
     */
    public byte[] toByteArray()
    {
        // The array is sized from the length parsed rather than a fixed 26.
        ByteBuffer out = ByteBuffer.allocate(clientOptionsLength);

        // Output is little-endian regardless of the byte order the constructor read with;
        // ByteBuffer would otherwise default to big-endian.
        out.order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) (bAdministratorPrivileges ? 1 : 0));
        out.put((byte) ucVoiceActivityDetectionTimeInMs);

        int bitNum = 0;
        // Each packed byte starts from 0x00 and is rebuilt using the same field order and bitNum
        // sequence as the constructor, so each flag goes back to the position it was read from.
        byte byteVar = 0x00;

        byteVar = Common.setBitIgnoreFalseState(bShowVoiceActivityIndication, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bShowVoiceActivityIndicationOnListensOnly, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bRingToneDisable, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bShowPartyLineAssignmentButton, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bAutomaticPageSwitchOnCallNotification, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bComplexSelectorVolumeAdjustment, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bGeoMappingDisable, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved0_7, byteVar, bitNum++);

        out.put(byteVar);

        out.put((byte) (bHideDisabledSelectors ? 1 : 0));
        out.put((byte) (bHideSelectorLegends ? 1 : 0));
        out.put((byte) ucAutoAnswerRingCount);

        bitNum = 0;
        byteVar = 0x00;

        byteVar = Common.setBitIgnoreFalseState(bSplitSelectorCenterZone, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bAlwaysRestoreTalksOnReconnect, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bAlwaysRestoreListensOnReconnect, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bActivateTalkSelectorOnCallNotification, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bHideAlwaysOnSelectors, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bAssignTalkSelectorOnCallNotification, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved1_6, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved1_7, byteVar, bitNum++);

        out.put(byteVar);

        // Writes the stored reserved bytes back verbatim, preserving what was parsed.
        out.put(ucReserved1);

        out.putShort((short) wRestoreTalkTimeAfterDisconnect);
        out.putShort((short) wRestoreListenTimeAfterDisconnect);

        bitNum = 0;
        byteVar = 0x00;

        byteVar = Common.setBitIgnoreFalseState(bRestartInBackground, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bOperateAsBeltpack, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(bDisableIntegratedMicrophoneAndSpeaker, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved2_3, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved2_4, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved2_5, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved2_6, byteVar, bitNum++);
        byteVar = Common.setBitIgnoreFalseState(reserved2_7, byteVar, bitNum++);

        out.put(byteVar);

        out.put(ucReserved2);
        out.putShort((short) wFunctionButtonEnableStates);
        out.put(ucReserved3);
        // Writes the enum's byte, not the original input, so an unrecognised input such as 0x05
        // goes out as 0xFF.
        out.put(eRtspStreamingMethod.value);

        out.putShort((short) wVoiceActivityDetectionOnDelayTimeInMs);
        out.putShort((short) wVoiceActivityDetectionOffDelayTimeInMs);

        // Returns the full backing array, whose length is clientOptionsLength because the 26 bytes
        // written fill the buffer exactly.
        return out.array();
    }
}
