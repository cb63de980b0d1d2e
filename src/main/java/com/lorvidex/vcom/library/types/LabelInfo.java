package com.lorvidex.vcom.library.types;

import com.lorvidex.vcom.library.common.Debug;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * One label (client panel, party line, group, device...), a fixed 160-byte record: label ID 2,
 * system type 1, system index 1, category 1, label type 1, label index 2, settings bits 1,
 * client bits 1, selector name 42, listen-only name 42, long external name 42, short external
 * name 18, reserved 6. Names are UTF-16LE, NUL padded, never null.
 */
public class LabelInfo
{
    public enum SystemType
    {
        UNKNOWN                          (    (byte) -1),
        INTRACOM                         (    (byte) 0x00),
        TELEX                            (    (byte) 0x01),
        DELC                             (    (byte) 0x02);

        SystemType (byte value){this.value = value;}
        private final byte value;

        private static final HashMap<Byte, SystemType> mapping = new HashMap<>();
        static {
            for (SystemType code : SystemType.values()) {
                mapping.put(code.value, code);
            }
        }

        /**
         * Any byte not in the table maps to UNKNOWN after a logged warning; never null.
         */
        public static SystemType get(byte val) {
            SystemType code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown SystemType");
                return UNKNOWN;
            }
            return code;
        }
    }

    public enum VcomLabelCategory
    {
        UNKNOWN                          (    (byte) -1),
        VCOM_CLIENT                      (    (byte) 0x00),
        PARTY_LINE                       (    (byte) 0x01),
        FIXED_GROUP                      (    (byte) 0x02),
        NON_CLIENT                       (    (byte) 0x03);

        VcomLabelCategory (byte value){this.value = value;}
        private final byte value;

        private static final HashMap<Byte, VcomLabelCategory> mapping = new HashMap<>();
        static {
            for (VcomLabelCategory code : VcomLabelCategory.values()) {
                mapping.put(code.value, code);
            }
        }

        /**
         * Any byte not in the table maps to UNKNOWN after a logged warning; never null.
         */
        public static VcomLabelCategory get(byte val) {
            VcomLabelCategory code = mapping.get(val);
            if (code == null) {
                Debug.outputDebugMessage("Warning: unknown VcomLabelCategory");
                return UNKNOWN;
            }
            return code;
        }
    }

    /**
     * Settings bits: b0 latchDisable (talk is momentary only), b1 labelDisable (login disabled).
     */
    public static class Settings
    {
        public boolean latchDisable;
        public boolean labelDisable;
    }

    /**
     * Client bits: b0 showSelectorWhenOffline.
     */
    public static class VcomClient
    {
        public boolean showSelectorWhenOffline;
    }

    private short m_labelId;
    private SystemType m_systemType;
    private int m_systemIndex;
    private VcomLabelCategory m_labelCategory;
    private LabelType m_labelType;
    private short m_labelIndex;
    private Settings m_settings = new Settings();
    private VcomClient m_vcomClient = new VcomClient();
    private String m_selectorName;
    private String m_selectorListenOnlyName;
    private String m_externalNameLong;
    private String m_externalNameShort;

    /**
     * Reads one record from the buffer's position (little-endian) and consumes all 160 bytes.
     */
    public LabelInfo(ByteBuffer byteBuffer) throws UnsupportedEncodingException
    {
        m_labelId = byteBuffer.getShort();
        m_systemType = SystemType.get(byteBuffer.get());
        m_systemIndex = byteBuffer.get() & 0xFF;
        m_labelCategory = VcomLabelCategory.get(byteBuffer.get());
        m_labelType = LabelType.get(byteBuffer.get());
        m_labelIndex = byteBuffer.getShort();
        byte b = byteBuffer.get();
        m_settings.latchDisable = (b & 0x01) != 0;
        m_settings.labelDisable = (b & 0x02) != 0;
        m_vcomClient.showSelectorWhenOffline = (byteBuffer.get() & 0x01) != 0;
        m_selectorName = getString(byteBuffer, 42);
        m_selectorListenOnlyName = getString(byteBuffer, 42);
        m_externalNameLong = getString(byteBuffer, 42);
        m_externalNameShort = getString(byteBuffer, 18);
        byteBuffer.get(new byte[6]);
    }

    private static String getString(ByteBuffer byteBuffer, int size) throws UnsupportedEncodingException
    {
        byte[] buf = new byte[size];
        byteBuffer.get(buf);
        return IntracomMessages.truncateToNull(new String(buf, IntracomMessages.DEFAULT_CHARSET));
    }

    /**
     * Bit of the label in old-style (pre-10000) bitmaps: the category's block start plus the label
     * index, or -1 for categories without an old ID.
     */
    public static int getOldLabelId(LabelInfo labelInfo)
    {
        switch (labelInfo.m_labelCategory) {
        case VCOM_CLIENT:
            return IntracomDefines.CONTROL_PANEL_1 + labelInfo.m_labelIndex;
        case PARTY_LINE:
            return IntracomDefines.PARTY_LINE_1 + labelInfo.m_labelIndex;
        case FIXED_GROUP:
            return IntracomDefines.GROUP_1 + labelInfo.m_labelIndex;
        default:
            return -1;
        }
    }

    public short getLabelId()
    {
        return m_labelId;
    }

    public SystemType getSystemType()
    {
        return m_systemType;
    }

    public int getSystemIndex()
    {
        return m_systemIndex;
    }

    public VcomLabelCategory getLabelCategory()
    {
        return m_labelCategory;
    }

    public LabelType getLabelType()
    {
        return m_labelType;
    }

    public short getLabelIndex()
    {
        return m_labelIndex;
    }

    public Settings getSettings()
    {
        return m_settings;
    }

    public VcomClient getVcomClient()
    {
        return m_vcomClient;
    }

    public String getSelectorName()
    {
        return m_selectorName;
    }

    public String getSelectorListenOnlyName()
    {
        return m_selectorListenOnlyName;
    }

    public String getExternalNameLong()
    {
        return m_externalNameLong;
    }

    public String getExternalNameShort()
    {
        return m_externalNameShort;
    }
}
