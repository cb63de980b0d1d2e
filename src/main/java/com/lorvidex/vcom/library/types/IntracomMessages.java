/*
 * Defines the protocol's message types: enums that turn wire byte codes into named values, and
 * small request and response classes that write their fields to fixed-size little-endian byte
 * arrays or read them from a ByteBuffer. Each enum builds its byte-to-constant map once, when the
 * class loads, and its get method falls back to UNKNOWN with a debug warning. Writers allocate
 * their own buffer and set little-endian order. Readers take the caller's buffer as it stands and
 * advance its position field by field.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class IntracomMessages {
    public static final String DEFAULT_CHARSET = "UTF-16LE";
    public static final int MAX_MESSAGE_SIZE = 100000;

    public static final int MAX_LABEL_DESCRIPTOR_SIZE  = 20;

    /**
     * Keeps only the text before the first NUL character, so "AB\0\0" becomes "AB"; a string with
     * no NUL is returned unchanged, and a null argument throws NullPointerException.
     */
    public static String truncateToNull(String s) {
        int indexNull = s.indexOf('\0');

        if ( indexNull != -1) {
            s = s.substring(0, indexNull);
        }

        return s;
    }

    public enum LoginResponseCode
    {
        UNKNOWN(
                (byte) -1),
        LOGIN_SUCCESSFUL(
                (byte) 0),
        LOGIN_REJECTED_FOR_UNKNOWN_USER(
                (byte) 1),
        LOGIN_REJECTED_FOR_DUPLICATE_LOGIN(
                (byte) 2),
        LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION(
                (byte) 3),
        LOGIN_REJECTED_FOR_CLIENT_SUSPENSION(
                (byte) 4),
        LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE(
                (byte) 5),
        LOGIN_REJECTED_FOR_NO_ADMIN_PRIVELEGES(
                (byte) 6),
        LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES(
                (byte) 7),
        LOGIN_REJECTED_FOR_CLIENT_DATE_TIME_DISCREPENCY(
                (byte) 8);

        private final byte value;
        private static final HashMap<Byte, LoginResponseCode> mapping;

        static {
            // The static block runs after every constant is constructed, so values() is complete
            // here; UNKNOWN is mapped too, so get((byte) -1) returns it without a warning.
            mapping = new HashMap<Byte, LoginResponseCode>();
            for (LoginResponseCode code : LoginResponseCode.values())
                mapping.put(code.value, code);
        }

        LoginResponseCode(byte value) {this.value = value;}

        /**
         * Any unmapped byte, such as 9, yields UNKNOWN rather than null, so callers never need a
         * null check.
         */
        public static LoginResponseCode get(byte val) {
            LoginResponseCode code = mapping.get(val);

            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown LoginResponseCode");

                code = UNKNOWN;
            }

            return code;
        }
    }

    /**
     * This and the next three classes are non-static inner classes, so creating one needs an
     * enclosing IntracomMessages instance.
     */
    public class ControlPanelSelectorVolumeChange
    {
        short siLabelId;
        short siVolumeDelta;
    }

    public class LogicInputStateChange {

        boolean[] bLogicInputState = new boolean[2];
    }

    public class SelectorChangeMessage
    {
        short siLabelId;
    }

    public class AdminServerStatusRequest {
        byte[] ucReserved = new byte[16];
    }

    public enum ExecuteStatus
    {
        UNKNOWN(
                (byte) -1),
        NO_EXECUTE(
                (byte) 0),
        EXECUTE_WITH_NO_PARAMETERS(
                (byte) 1),
        EXECUTE_AND_PASS_LOCAL_PATH(
                (byte) 2);

        private final byte value;
        private static final HashMap<Byte, ExecuteStatus> mapping;

        static {
            // Built the same way as LoginResponseCode's map: every constant, UNKNOWN included, is
            // keyed by its byte.
            mapping = new HashMap<Byte, ExecuteStatus>();
            for (ExecuteStatus code : ExecuteStatus.values())
                mapping.put(code.value, code);
        }

        ExecuteStatus(byte value) {this.value = value;}

        public static ExecuteStatus get(byte val) {
            ExecuteStatus code = mapping.get(val);

            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown ExecuteStatus");

                code = UNKNOWN;
            }

            return code;
        }
    }

    /**
     * Wire layout is client index (2 bytes), label id (2 bytes), label type (1 byte).
     */
    public static class ReleaseRemoteTalkRequest {
        short siClientIndex;
        short siLabelId;
        SelectorType ucLabelType;

        public short getSiClientIndex() {
            return siClientIndex;
        }

        public short getSiLabelId() {
            return siLabelId;
        }

        public SelectorType getUcLabelType() {
            return ucLabelType;
        }

        public ReleaseRemoteTalkRequest(short clientIndex, short labelId, SelectorType labelType) {

            siClientIndex = clientIndex;
            siLabelId = labelId;
            ucLabelType = labelType;
        }

        /**
         * Reads the fields in the buffer's current byte order, so the caller's buffer needs
         * little-endian order to match what toByteArray writes; five bytes are consumed.
         */
        public ReleaseRemoteTalkRequest(ByteBuffer buffer) {
            siClientIndex = buffer.getShort();
            siLabelId = buffer.getShort();
            ucLabelType = SelectorType.get(buffer.get());
        }

        public final byte[] toByteArray() {
            // Six bytes are allocated but only five are written, so the final byte is always zero.
            ByteBuffer buffer = ByteBuffer.allocate(6);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putShort(siClientIndex);
            buffer.putShort(siLabelId);
            buffer.put(ucLabelType.toByte());

            return buffer.array();
        }

    }

    public static class DisconnectRequest {
        short siLabelId;
        short siDisconnectState;

        public DisconnectRequest(short labelId, short disconnectState) {
            siLabelId = labelId;
            siDisconnectState = disconnectState;
        }

        public final byte[] toByteArray() {
            // Four bytes: label id, then disconnect state, each a little-endian short.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putShort(siLabelId);
            buffer.putShort(siDisconnectState);

            return buffer.array();
        }

    }

    public static class DialSequenceRequest {
        private short siLabelId;
        private String dialSequence;

        public DialSequenceRequest(short siLabelId, String dialSequence) {
            this.siLabelId = siLabelId;
            this.dialSequence = dialSequence;
        }

        public final byte[] toByteArray() {
            // Fixed 52-byte frame: a 2-byte label id, then room for 50 sequence bytes; unwritten
            // bytes stay zero.
            ByteBuffer buffer = ByteBuffer.allocate(52);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.putShort(siLabelId);

            // Each char is narrowed to its low 8 bits, so "12" writes '1' and '2' followed by 48
            // zero bytes; more than 50 chars makes put throw BufferOverflowException.
            for (char c : dialSequence.toCharArray()) {
                buffer.put((byte) c);
            }

            return buffer.array();
        }

    }

    public static class ClientVoiceActivityDetection {
        private boolean bVoiceActivity;

        public ClientVoiceActivityDetection(boolean bVoiceActivity) {
            this.bVoiceActivity = bVoiceActivity;
        }

        public boolean isVoiceActivity() {
            return bVoiceActivity;
        }

        public void setVoiceActivity(boolean bVoiceActivity) {
            this.bVoiceActivity = bVoiceActivity;
        }

        public final byte[] toByteArray() {
            ByteBuffer buffer = ByteBuffer.allocate(sizeOf());
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // The flag is encoded as a single byte, 1 for true and 0 for false.
            buffer.put(bVoiceActivity ? (byte) 1 : 0);

            return buffer.array();
        }

        /**
         * Sets the buffer size in toByteArray, so the two must change together.
         */
        public final int sizeOf() {
            return 1;
        }
    }

    public static class ServerStatusResponse {
        protected int uiServerAudioReceiveCumulativePacketsReceived;
        protected int uiServerAudioReceiveCumulativePacketsLost;
        protected byte[] ucReserved = new byte[8];

        public int getUiServerAudioReceiveCumulativePacketsReceived() {
            return uiServerAudioReceiveCumulativePacketsReceived;
        }

        public int getUiServerAudioReceiveCumulativePacketsLost() {
            return uiServerAudioReceiveCumulativePacketsLost;
        }

        /**
         * Consumes 16 bytes in order: packets received, packets lost, then 8 reserved bytes. Fewer
         * remaining bytes throw BufferUnderflowException, and the ints use the buffer's current
         * byte order.
         */
        public ServerStatusResponse(ByteBuffer rsp) {
            uiServerAudioReceiveCumulativePacketsReceived = rsp.getInt();
            uiServerAudioReceiveCumulativePacketsLost = rsp.getInt();
            rsp.get(ucReserved);
        }
    }
}
