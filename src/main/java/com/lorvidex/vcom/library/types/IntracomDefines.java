/*
 * Holds the port numbers, size limits and label-ID layout shared across the library, plus enums
 * that pair protocol codes with named constants. Each enum stores its code in a private final
 * field set by its constructor. The audio-codec and battery-state enums also build a static
 * reverse map, filled once at class initialization, so a received byte can be turned back into a
 * constant. An unmatched byte becomes an UNKNOWN member rather than null.
 */
package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public class IntracomDefines {
    //////////////////////////////////
    //        Defines
    //////////////////////////////////
    // Server side UDP/TCP Port for UDP audio and TCP data traffic
    public static final int IP_PORT_FOR_UDP_AUDIO = 1000;
    /**
     * TCP data uses the same number, 1000, as UDP audio; UDP and TCP have separate port spaces, so
     * both sockets can bind it. Failover data sits one above, at 1001.
     */
    public static final int IP_PORT_FOR_TCP_DATA = IP_PORT_FOR_UDP_AUDIO;
    public static final int IP_PORT_FOR_FAILOVER_DATA = 1001;

    // Server side RTP Port number
    public static final int IP_PORT_FOR_RTP_AUDIO_BASE = 0;

    // Server side SIP Port number
    public static final int IP_PORT_FOR_SIP = 5060;

    // Maximum no of Control Panels in a system
    public static final short MAX_CONTROL_PANELS = 200;

    // Maximum no of VCOM Clients in a system.
    public static final short MAX_CLIENTS = 200;
    /**
     * MAX_LABELS and MAX_NON_CLIENTS take no part in the label-ID arithmetic below; only
     * MAX_CLIENTS, MAX_PARTY_LINES and MAX_GROUPS set the block boundaries.
     */
    public static final short MAX_LABELS = 300;
    public static final short MAX_PARTY_LINES = 50;
    public static final short MAX_GROUPS = 20;
    public static final short MAX_NON_CLIENTS = 70;

    public static final int FIRST_LABEL_ID = 0;
    /**
     * These short fields are set from int constant expressions. Java allows the implicit narrowing
     * only because each result is a compile-time constant that fits in a short, so a sum above
     * 32767 would stop compilation.
     */
    public static final short CONTROL_PANEL_1 = FIRST_LABEL_ID;
    /**
     * Label IDs form consecutive blocks: control panels start at 0, party lines at 0 + MAX_CLIENTS
     * = 200, groups at 200 + 50 = 250, and the last ID is 250 + 20 - 1 = 269. The offset uses
     * MAX_CLIENTS rather than MAX_CONTROL_PANELS; both are 200, but changing only
     * MAX_CONTROL_PANELS would not move the party-line block.
     */
    public static final short PARTY_LINE_1 = CONTROL_PANEL_1 + MAX_CLIENTS;
    public static final short GROUP_1 = PARTY_LINE_1 + MAX_PARTY_LINES;
    public static final short LAST_LABEL_ID = GROUP_1 + MAX_GROUPS - 1;

    // Maximum no of labels in a system
    public static final int MAX_LABEL_ITEMS = MAX_CLIENTS + MAX_PARTY_LINES + MAX_GROUPS + 1;
    /**
     * MAX_LABEL_ITEMS is 200 + 50 + 20 + 1 = 271 and MAX_LABEL_INDEX is 270. An array sized by
     * MAX_LABEL_ITEMS can be indexed up to MAX_LABEL_INDEX, which is one slot past LAST_LABEL_ID
     * (269).
     */
    public static final int MAX_LABEL_INDEX = MAX_CLIENTS + MAX_PARTY_LINES + MAX_GROUPS;

    // Maximum no of selector keys in a system
    public static final int MAX_SELECTOR_KEYS = 1100;

    // Maximum IP Address name string length in a system
    public static final int MAX_IP_ADDRESS_NAME_LENGTH = 50;
    /**
     * Fifteen characters is the length of the longest dotted-decimal IPv4 text, 255.255.255.255.
     */
    public static final int MAX_IP_ADDRESS_LENGTH = 15;

    // Maximum Login name string in a system
    public static final int MAX_LOGIN_NAME_LENGTH = 20;

    // Maximum Login password string in a system
    public static final int MAX_LOGIN_PASSWORD_LENGTH = 20;

    // Number of bytes of data sent in each message response
    public static final int COMPONENT_DATA_RESPONSE_SIZE = 16350;

    // Maximum label description string in a system
    public static final int MAX_LABEL_DESCRIPTION_LENGTH = 50;

    // ClientSettings ID strings
    public static final int MAX_CLIENT_LOGIN_NAME_LENGTH = 20;
    public static final int MAX_CLIENT_LOGIN_PASSWORD_LENGTH = 20;
    public static final int MAX_LABEL_SELECTOR_NAME_LENGTH = 20;
    public static final int MAX_EXTERNAL_NAME_LONG_LENGTH = 20;
    public static final int MAX_EXTERNAL_NAME_SHORT_LENGTH = 8;
    public static final int MAX_DTMF_SEQUENCE_LENGTH = 25;

    // Maximum number of VCOM systems for distributed configuration
    public static final int MAX_VCOM_SYSTEMS = 8;

    // Audio Output level maximum gain
    public static final int MAXIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP = 3;

    // Audio Output level minimum gain
    public static final int MINIMUM_AUDIO_OUTPUT_LEVEL_GAIN_STEP = -3;

    //////////////////////////////////
    //        Enumerations
    //////////////////////////////////

    /**
     * Application ID Enumeration Type
     */
    public enum ApplicationID
    {
        // Server Applications:   Identifier               Type value
        INTRACOM_SYSTEM_ADMINISTRATION_APPLICATION_ID    (    1294415343),
        // Client Applications:
        INTRACOM_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID   (    840328048),
        /**
         * The codes follow no order or range: several are negative and their numeric order differs
         * from declaration order. They must therefore be kept as signed ints, and no range check
         * can validate them.
         */
        INTRACOM_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID     (    -1867078342),
        INTRACOM_CONTROL_PANEL_FOR_IOS_APPLICATION_ID        (    1347179228),
        INTRACOM_CONTROL_PANEL_FOR_DROID_APPLICATION_ID      (    1703587181),
        INTRACOM_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID       (    2137741427),
        INTRACOM_DEVICE_INTERFACE_APPLICATION_ID             (    1595532918),
        INTRACOM_VIRTUAL_MATRIX_APPLICATION_ID               (    -376264413),

        // Server Applications:   Identifier               Type value
        RTS_SYSTEM_ADMINISTRATION_APPLICATION_ID         (    605042427),
            // Client Applications:
            RTS_CONTROL_PANEL_FOR_WINDOWS_APPLICATION_ID        (    -240538404),
            RTS_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID          (    -2069905512),
            RTS_CONTROL_PANEL_FOR_IOS_APPLICATION_ID             (    1011731572),
            RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID           (    309834903),
            RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID            (    1195284539),
            RTS_DEVICE_INTERFACE_APPLICATION_ID                  (    -2140027155),
            RTS_VIRTUAL_MATRIX_APPLICATION_ID                    (    1491796124),

            // BrandX systems
            BRANDX_SYSTEM_ADMINISTRATION_APPLICATION_ID      (    684695642),
            BRANDX_CONTROL_PANEL_APPLICATION_ID              (    -620612681),
            BRANDX_DEVICE_INTERFACE_APPLICATION_ID           (    911033858),
            BRANDX_CONTROL_PANEL_FOR_MOBILE_APPLICATION_ID   (    186884461),
            BRANDX_VIRTUAL_MATRIX_APPLICATION_ID             (    1046246379);

        /************************************************/
        ApplicationID (int value){this.value = value;}
        /**
         * getValue is the only public accessor among these enums. The version and channel-format
         * enums expose value() only inside this package.
         */
        public final int getValue() { return value; }
        private final int value;
    }

    /**
     *  major version Enumeration Type
     */
    enum MajorVersion
    {
        /**
         * Package-private, so only code in this package can use it. Its codes run from 0 to 5 in
         * declaration order.
         */
        PRE_RELEASE_VERSION              (    0x00),
        MAJOR_VERSION_1                  (    0x01),  // 1 - VCOM 1.0
        MAJOR_VERSION_2                  (    0x02),  // 2 - VCOM 2.0
        MAJOR_VERSION_3                  (    0x03),  // 3 - VCOM 3.0
        MAJOR_VERSION_4                  (    0x04),  // 4 - VCOM 4.0
        MAJOR_VERSION_5                  (    0x05);  // 5 - VCOM 5.0

        /************************************************/
        MajorVersion (int value){this.value = value;}
        final int value(){return value;}
        private final int value;
    }

    /**
     *  Minor version Enumeration Type
     */
    enum MinorVersion
    {
        MINOR_VERSION_0                  (    0x0),
        MINOR_VERSION_1                  (    0x1),
        MINOR_VERSION_2                  (    0x2),
        MINOR_VERSION_3                  (    0x3),
        MINOR_VERSION_4                  (    0x4),
        MINOR_VERSION_5                  (    0x5),
        MINOR_VERSION_6                  (    0x6),
        MINOR_VERSION_7                  (    0x7),
        MINOR_VERSION_8                  (    0x8),
        MINOR_VERSION_9                  (    0x9),
        MINOR_VERSION_10                 (    0xA),
        MINOR_VERSION_11                 (    0xB),
        MINOR_VERSION_12                 (    0xC),
        MINOR_VERSION_13                 (    0xD),
        MINOR_VERSION_14                 (    0xE),
        MINOR_VERSION_15                 (    0xF);

        /************************************************/
        MinorVersion (int value){this.value = value;}
        final int value(){return value;}
        private final int value;
    }

    /**
     *  micro version Enumeration Type
     */
    enum MicroVersion
    {
        MICRO_VERSION_0                  (    0x00),
        MICRO_VERSION_1                  (    0x01),
        MICRO_VERSION_2                  (    0x02),
        MICRO_VERSION_3                  (    0x03),
        MICRO_VERSION_4                  (    0x04),
        MICRO_VERSION_5                  (    0x05),
        MICRO_VERSION_6                  (    0x06),
        MICRO_VERSION_7                  (    0x07),
        MICRO_VERSION_8                  (    0x08),
        MICRO_VERSION_9                  (    0x09);

        /************************************************/
        MicroVersion (int value){this.value = value;}
        final int value(){return value;}
        private final int value;
    }

    /**
     *  Special version Enumeration Type
     */
    enum SpecialVersion
    {
        DEVELOPMENT_VERSION              (    0x0),
        BETA_VERSION_1                   (    0x1),
        BETA_VERSION_2                   (    0x2),
        BETA_VERSION_3                   (    0x3),
        BETA_VERSION_4                   (    0x4),
        BETA_VERSION_5                   (    0x5),
        BETA_VERSION_6                   (    0x6),
        BETA_VERSION_7                   (    0x7),
        /**
         * RELEASE_VERSION jumps to 0xFF, the highest unsigned byte value, leaving the codes 0x8 to
         * 0xFE unassigned.
         */
        RELEASE_VERSION                  (    0xFF);

        /************************************************/
        SpecialVersion (int value){this.value = value;}
        final int value(){return value;}
        private final int value;
    }

    /**
     *  Audio Codecs Supported Enumeration Type
     */
    public enum AudioCodec
    {
        /**
         * UNKNOWN uses (byte) -1, which none of the codes 0x00 to 0x0A share, so get can return it
         * as a fallback without clashing with a real code.
         */
        UNKNOWN (    (byte) -1),
        PCM_20MS_CODEC                   (    (byte) 0x00),
        SPEEX_AUDIO_CODEC                (    (byte) 0x01),
        G722_CODEC                       (    (byte) 0x02),
        iLBC_CODEC                       (    (byte) 0x03),
        G711_ULAW_CODEC                  (    (byte) 0x04),
        G711_ALAW_CODEC                  (    (byte) 0x05),
        GSM_CODEC                        (    (byte) 0x06),
        PJLIB_SPEEX_CODEC                (    (byte) 0x07),
        PJLIB_G7221_CODEC                (    (byte) 0x08),
        PCM_5MS_CODEC                    (    (byte) 0x09),
        /**
         * NUM_AUDIO_CODECS equals the number of codecs above it (ten, 0x00 to 0x09). It also goes
         * into the reverse map, so get((byte)10) returns it rather than UNKNOWN.
         */
        NUM_AUDIO_CODECS                 (    (byte)0x0A);

        /************************************************/
        AudioCodec (byte value){this.value = value;}
        final byte value(){return value;}
        private final byte value;

        // reverse lookup table
        private static final HashMap<Byte, AudioCodec> mapping = new HashMap<>();
        static {
            // The enum constants are built before this static block runs, and mapping is declared
            // above it, so values() and the map are both ready here. Each code is boxed to a Byte
            // key. A repeated code would let the later constant replace the earlier one; every
            // code here is distinct.
            for (AudioCodec code : AudioCodec.values()) {
                mapping.put(code.value, code);
            }
        }
        /**
         * Autoboxes val and looks it up by value. A byte with no constant, for example 0x0B, is
         * logged and answered with UNKNOWN, so callers never receive null.
         */
        public static AudioCodec get(byte val) {
            AudioCodec code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown AudioCodec");
                return UNKNOWN;
            } else {
                return code;
            }
        }
    }

    /**
     *  Audio Channel Format Enumeration Type
     */
    enum AudioChannelFormat
    {
        /**
         * Package-private like the version enums, and with no reverse lookup, so a received code
         * cannot be mapped back through this enum.
         */
        MONO                         (    0x00),
        STEREO_LEFT                  (    0x01),
        STEREO_RIGHT                 (    0x02),
        STEREO                       (    0x03);

        /************************************************/
        AudioChannelFormat (int value){this.value = value;}
        final int value(){return value;}
        private final int value;
    }

    /**
     *  Battery State Enumeration Type
     */
    public enum BatteryState
    {
        /**
         * There are two unknown states. UNKNOWN (-1) is what get returns for an unmapped byte,
         * while BATTERY_STATE_UNKNOWN (0x00) is a real code that get((byte)0) returns as itself.
         */
        UNKNOWN                                 (   (byte)-1),
        BATTERY_STATE_UNKNOWN                   (   (byte)0x00),
        BATTERY_STATE_DISCHARGING               (   (byte)0x01),
        BATTERY_STATE_CHARGING                  (   (byte)0x02),
        BATTERY_STATE_FULL                      (   (byte)0x03);

        /************************************************/
        BatteryState (byte value){this.value = value;}
        final byte value(){return value;}
        private final byte value;

        /**
         * Public counterpart of the package-private value(), reading the same field. toByte and
         * get therefore round-trip: get(BATTERY_STATE_FULL.toByte()) returns BATTERY_STATE_FULL.
         */
        public byte toByte() {
            return value;
        }

        // reverse lookup table
        private static final HashMap<Byte, BatteryState> mapping = new HashMap<>();
        static {
            // Built the same way as the codec map: the constants exist first, and each distinct
            // code becomes a Byte key, including -1 for UNKNOWN.
            for (BatteryState code : BatteryState.values()) {
                mapping.put(code.value, code);
            }
        }
        /**
         * An unmapped byte such as 0x04 is logged and answered with UNKNOWN. A byte of -1 reaches
         * UNKNOWN through the map itself, without the warning.
         */
        public static BatteryState get(byte val) {
            BatteryState code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown BatteryState");
                return UNKNOWN;
            } else {
                return code;
            }
        }

    }
}
