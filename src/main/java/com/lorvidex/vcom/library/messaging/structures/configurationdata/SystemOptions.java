/*
 * Holds system configuration values (audio and data ports, server addresses, colours, failover and
 * failback settings) as protected fields that callers read through getters. Nothing in this class
 * assigns the fields, so they are filled in by subclasses or same-package code and read zero or
 * null until then. The nested AutomaticFailbackType enum turns a raw byte code into a constant
 * using a lookup map built once when the enum is initialised. An unrecognised code is logged as a
 * warning and becomes UNKNOWN rather than null.
 */
package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.common.Debug;

import java.util.HashMap;

public class SystemOptions {

    /**
     * Each constant carries a signed byte code, so UNKNOWN's -1 is the byte 0xFF and FAILBACK_OFF
     * through FAILBACK_FIXED are 0 to 2.
     */
    public enum AutomaticFailbackType {
        UNKNOWN((byte) -1),
        FAILBACK_OFF((byte) 0),
        FAILBACK_RELATIVE((byte) 1),
        FAILBACK_FIXED((byte) 2);
        private final byte value;
        /**
         * The map is keyed by boxed Byte, and get autoboxes its argument to match. If two
         * constants ever shared a code, the one declared later would overwrite the earlier entry.
         */
        private static final HashMap<Byte, AutomaticFailbackType> mapping =
                new HashMap<>();

        static {
            // Enum constants are constructed before this static block runs, so values() already
            // returns all four entries here.
            for (AutomaticFailbackType code : AutomaticFailbackType.values()) {
                mapping.put(code.value(), code);
            }
        }

        /**
         * Package-private so code outside this package can't read the raw code, while the static
         * block can still use it as the map key.
         */
        final byte value() { return value; }

        AutomaticFailbackType(byte v) { value = v; }

        /**
         * get((byte) 2) returns FAILBACK_FIXED. get((byte) 5) finds no entry, logs the warning and
         * returns UNKNOWN. get((byte) -1) also returns UNKNOWN, but straight from the map and with
         * no warning, because -1 is a mapped code.
         */
        public static AutomaticFailbackType get(byte val) {
            AutomaticFailbackType code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown AutomaticFailbackType");
                return UNKNOWN;
            }
            return code;
        }
    }
    /**
     * These fields have no setters here and remain at Java defaults (0 for numbers, null for the
     * String) until a subclass or same-package code assigns them.
     */
    protected int wIpPortForAudio;
    protected int wAudioMixSampleRateInHz;
    /**
     * Declared long, so these can hold values above Integer.MAX_VALUE without turning negative.
     */
    protected long dwVoiceActivityIndicationTextColor;
    protected long dwVoiceActivityIndicationBackgroundColor;
    protected int wIpPortForData;
    protected long dwIpAddress;
    protected int wIpPortForSecondaryServerData;
    protected long dwIpAddressForSecondaryServer;
    /**
     * A Java byte is signed, so this value ranges from -128 to 127 and the getter returns it
     * unchanged.
     */
    protected byte cAudioOutputLevelGainStep;
    protected int wIpPortForSecondaryServerAudio;
    protected int wIpPortForSip;
    protected String szSipDomainName;

    public int getwIpPortForAudio() {
        return wIpPortForAudio;
    }

    public int getwAudioMixSampleRateInHz() {
        return wAudioMixSampleRateInHz;
    }

    public long getDwVoiceActivityIndicationTextColor() {
        return dwVoiceActivityIndicationTextColor;
    }

    public long getDwVoiceActivityIndicationBackgroundColor() {
        return dwVoiceActivityIndicationBackgroundColor;
    }

    public int getwIpPortForData() {
        return wIpPortForData;
    }

    public long getDwIpAddress() {
        return dwIpAddress;
    }

    public int getwIpPortForSecondaryServerData() {
        return wIpPortForSecondaryServerData;
    }

    public long getDwIpAddressForSecondaryServer() {
        return dwIpAddressForSecondaryServer;
    }

    public byte getcAudioOutputLevelGainStep() {
        return cAudioOutputLevelGainStep;
    }

    public int getwIpPortForSecondaryServerAudio() {
        return wIpPortForSecondaryServerAudio;
    }

    public int getwIpPortForSip() {
        return wIpPortForSip;
    }

    /**
     * Returns null if szSipDomainName has never been assigned.
     */
    public String getSzSipDomainName() {
        return szSipDomainName;
    }

    public int getwIpPortForRtpAudioBase() {
        return wIpPortForRtpAudioBase;
    }

    public int getwIpPortForFailoverData() {
        return wIpPortForFailoverData;
    }

    public long getDwIpAddressOfNatForPrimaryServer() {
        return dwIpAddressOfNatForPrimaryServer;
    }

    public long getDwIpAddressOfNatForSecondaryServer() {
        return dwIpAddressOfNatForSecondaryServer;
    }

    public long getDwIpAddressOfInterfaceForTelexTrunkMaster() {
        return dwIpAddressOfInterfaceForTelexTrunkMaster;
    }

    public long getDwIpAddressForTelexTrunkMasterMain() {
        return dwIpAddressForTelexTrunkMasterMain;
    }

    public int getwIpPortForTelexTrunkMasterMain() {
        return wIpPortForTelexTrunkMasterMain;
    }

    public long getDwIpAddressOfInterfaceForDelecOratis() {
        return dwIpAddressOfInterfaceForDelecOratis;
    }

    public long getDwIpAddressForDelecOratis() {
        return dwIpAddressForDelecOratis;
    }

    public int getwIpPortForDelecOratisData() {
        return wIpPortForDelecOratisData;
    }

    public long getDwIpAddressForMasterVcomTrunkingServer() {
        return dwIpAddressForMasterVcomTrunkingServer;
    }

    public int getwIpPortForMasterVcomTrunkingServerData() {
        return wIpPortForMasterVcomTrunkingServerData;
    }

    public int getwFailoverActivationDelay() {
        return wFailoverActivationDelay;
    }

    /**
     * May return null, because the enum field defaults to null until it is assigned. If the field
     * is filled through AutomaticFailbackType.get, an unrecognised code arrives as UNKNOWN
     * instead.
     */
    public AutomaticFailbackType geteAutomaticFailbackType() {
        return eAutomaticFailbackType;
    }

    public int getwAutomaticFailbackTimeHours() {
        return wAutomaticFailbackTimeHours;
    }

    public int getwAutomaticFailbackTimeMinutes() {
        return wAutomaticFailbackTimeMinutes;
    }

    public long getDwIpAddressForVcomVideoRouter() {
        return dwIpAddressForVcomVideoRouter;
    }

    public int getwIpPortForVcomVideoRouterRtsp() {
        return wIpPortForVcomVideoRouterRtsp;
    }

    public int getwIpPortForVcomVideoRouterRtspAndRtpOverHttp() {
        return wIpPortForVcomVideoRouterRtspAndRtpOverHttp;
    }

    public long getDwIpAddressForTelexTrunkMasterBackup() {
        return dwIpAddressForTelexTrunkMasterBackup;
    }

    public int getwIpPortForTelexTrunkMasterBackup() {
        return wIpPortForTelexTrunkMasterBackup;
    }

    public long getDwIpAddressForGeoMappingServer() {
        return dwIpAddressForGeoMappingServer;
    }

    public int getwIpPortForGeoMappingServer() {
        return wIpPortForGeoMappingServer;
    }

    /**
     * This second block of fields follows the getters that read them, which Java allows for
     * instance fields. The same default-value rules apply here.
     */
    protected int wIpPortForRtpAudioBase;
    protected int wIpPortForFailoverData;
    protected long dwIpAddressOfNatForPrimaryServer;
    protected long dwIpAddressOfNatForSecondaryServer;
    protected long dwIpAddressOfInterfaceForTelexTrunkMaster;
    protected long dwIpAddressForTelexTrunkMasterMain;
    protected int wIpPortForTelexTrunkMasterMain;
    protected long dwIpAddressOfInterfaceForDelecOratis;
    protected long dwIpAddressForDelecOratis;
    protected int wIpPortForDelecOratisData;
    protected long dwIpAddressForMasterVcomTrunkingServer;
    protected int wIpPortForMasterVcomTrunkingServerData;
    protected int wFailoverActivationDelay;
    /**
     * Callers comparing against a specific constant should allow for null as well as UNKNOWN.
     */
    protected AutomaticFailbackType eAutomaticFailbackType;
    protected int wAutomaticFailbackTimeHours;
    protected int wAutomaticFailbackTimeMinutes;
    protected long dwIpAddressForVcomVideoRouter;
    protected int wIpPortForVcomVideoRouterRtsp;
    protected int wIpPortForVcomVideoRouterRtspAndRtpOverHttp;
    protected long dwIpAddressForTelexTrunkMasterBackup;
    protected int wIpPortForTelexTrunkMasterBackup;
    protected long dwIpAddressForGeoMappingServer;
    protected int wIpPortForGeoMappingServer;
}
