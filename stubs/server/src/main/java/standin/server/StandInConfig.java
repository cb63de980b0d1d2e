package standin.server;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

/**
 * STAND-IN for the VCOM server, which is not in this repository: the stand-in's configuration
 * (users, labels, selector assignments, audio and client options, update folder) read from a
 * key=value file (format described at the top of stubs/server/example.conf), and the
 * configuration payloads the server sends at login, in the layouts the client's parsers read
 * (LabelInfo, SelectorConfiguration, ClientOptions, AudioOptions).
 */
class StandInConfig {

    /** label categories by wire code */
    static final List<String> CATEGORIES = Arrays.asList("VCOM_CLIENT", "PARTY_LINE", "FIXED_GROUP", "NON_CLIENT");
    static final List<String> LABEL_FLAGS = Arrays.asList("latchDisable", "labelDisable", "showSelectorWhenOffline");
    static final List<String> SELECTOR_FLAGS = Arrays.asList("latchDisable", "ifbDestination", "isoDestination",
            "noSpeakerDim", "alwaysOnVisible", "alwaysOnInvisible");
    static final byte VCOM_CLIENT = 0;
    static final byte PARTY_LINE = 1;
    static final int LABEL_DISABLE = 0x02;

    /** One label record (160 bytes, as LabelInfo reads it). */
    static class Label {
        short id;
        short index;
        byte category;
        byte type;
        int settings;
        byte vcomClient;
        String[] names;

        byte[] toByteArray() {
            ByteBuffer b = NetworkBuffer.newByteBuffer(160);
            b.putShort(id).put((byte) 0).put((byte) 0).put(category).put(type).putShort(index);
            b.put((byte) settings).put(vcomClient);
            StandInServer.putText(b, names[0], 42);
            StandInServer.putText(b, names[1], 42);
            StandInServer.putText(b, names[2], 42);
            StandInServer.putText(b, names[3], 18);
            return b.array();
        }
    }

    /** One user; selectors, client and audio options are replaced by what the client sends. */
    static class User {
        String name;
        String password;
        short labelId;
        byte[] selectors;
        byte[] clientOptions;
        byte[] audioOptions;
        /** labels talked and listened to when the user's last connection ended, restored at the next login */
        Set<Short> keptTalks = new HashSet<>();
        Set<Short> keptListens = new HashSet<>();
    }

    int tcpPort;
    int udpPort;
    File updateFolder;
    /** version offered by the update (0: the client's own), and whether the client asks the user */
    int updateVersion;
    boolean updatePrompt;
    /** CONFIGURATION_DATA_USER_INTERFACE_OPTIONS payload */
    byte[] userInterfaceOptions;
    final Map<Short, Label> labels = new TreeMap<>();
    final Map<String, User> users = new TreeMap<>();

    StandInConfig(Properties p) {
        tcpPort = Integer.parseInt(p.getProperty("tcp.port", "0").trim());
        udpPort = Integer.parseInt(p.getProperty("udp.port", "0").trim());
        String folder = p.getProperty("update.folder", "").trim();
        updateFolder = folder.isEmpty() ? null : new File(folder);
        updateVersion = Long.decode(p.getProperty("update.version", "0").trim()).intValue();
        updatePrompt = Boolean.parseBoolean(p.getProperty("update.prompt", "true").trim());
        byte[] audio = audioOptions(p);
        userInterfaceOptions = userInterfaceOptions(Integer.decode(p.getProperty("ui.topBorderBackground", "0x000040").trim()),
                Integer.decode(p.getProperty("ui.bottomBorderBackground", "0x000040").trim()));
        int buttonsPerRow = Integer.parseInt(p.getProperty("buttonsPerRow", "4").trim());
        int vadTime = Integer.parseInt(p.getProperty("voiceActivityDetectionTimeMs", "100").trim());
        for (String key : p.stringPropertyNames()) {
            String[] v = p.getProperty(key).split(",", -1);
            if (key.startsWith("label.")) {
                Label l = new Label();
                l.id = Short.parseShort(key.substring(6));
                l.index = Short.parseShort(v[0].trim());
                l.category = (byte) CATEGORIES.indexOf(v[1].trim());
                l.type = Byte.parseByte(v[2].trim());
                l.names = new String[] { v[3].trim(), v[4].trim(), v[5].trim(), v[6].trim() };
                int flags = v.length > 7 ? flags(v[7], LABEL_FLAGS) : 0;
                l.settings = flags & 3;
                l.vcomClient = (byte) (flags >> 2);
                labels.put(l.id, l);
            } else if (key.startsWith("user.")) {
                User u = new User();
                u.name = key.substring(5);
                u.password = v[0].trim();
                u.labelId = Short.parseShort(v[1].trim());
                u.selectors = selectors(p.getProperty("selectors." + u.name, ""), buttonsPerRow);
                u.clientOptions = clientOptions(flags(p.getProperty("options." + u.name, ""), Arrays.asList(
                        "administrator", "hideDisabledSelectors", "hideSelectorLegends", "showVoiceActivityIndication")), vadTime);
                u.audioOptions = audio;
                users.put(u.name, u);
            }
        }
    }

    /** bit i set for every name of the list found in the "+"-joined text */
    static int flags(String text, List<String> names) {
        int bits = 0;
        for (String f : text.split("[+\\s]+")) {
            if (!f.isEmpty()) {
                if (!names.contains(f)) {
                    throw new IllegalArgumentException("unknown flag " + f + ", expected one of " + names);
                }
                bits |= 1 << names.indexOf(f);
            }
        }
        return bits;
    }

    /** CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS payload: 28-byte header + 10 bytes per entry */
    static byte[] selectors(String text, int buttonsPerRow) {
        String[] entries = text.trim().isEmpty() ? new String[0] : text.trim().split("\\s*;\\s*");
        ByteBuffer b = NetworkBuffer.newByteBuffer(28 + 10 * entries.length);
        b.position(24);
        b.putShort((short) entries.length).putShort((short) buttonsPerRow);
        for (String entry : entries) {
            String[] t = entry.split("\\s+");
            int flags = 0, gain = 0, key = 0, modifiers = 0;
            for (int i = 2; i < t.length; i++) {
                if (t[i].startsWith("gain=")) {
                    gain = Integer.parseInt(t[i].substring(5));
                } else if (t[i].startsWith("hotkey=")) {
                    String[] k = t[i].substring(7).split("\\+");
                    for (int m = 0; m < k.length - 1; m++) {
                        modifiers |= 1 << Arrays.asList("shift", "ctrl", "alt").indexOf(k[m].toLowerCase());
                    }
                    try {
                        key = KeyEvent.class.getField("VK_" + k[k.length - 1].toUpperCase()).getInt(null);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("unknown hot key " + t[i]);
                    }
                } else {
                    flags |= flags(t[i], SELECTOR_FLAGS);
                }
            }
            b.putShort(Short.parseShort(t[0])).put(SelectorType.valueOf(t[1]).toByte()).put((byte) flags);
            b.put((byte) key).put((byte) modifiers).put((byte) (gain & 0x0F)).put(new byte[3]);
        }
        return b.array();
    }

    /** CONFIGURATION_DATA_CLIENT_OPTIONS payload, 26 bytes */
    static byte[] clientOptions(int flags, int vadTime) {
        ByteBuffer b = NetworkBuffer.newByteBuffer(26);
        b.put((byte) (flags & 1)).put((byte) vadTime).put((byte) (flags >> 3 & 1));
        b.put((byte) (flags >> 1 & 1)).put((byte) (flags >> 2 & 1));
        return b.array();
    }

    /**
     * CONFIGURATION_DATA_USER_INTERFACE_OPTIONS payload, 128 bytes: the top and bottom border colours
     * (RGB) and the client's default colours, as COLORREF (0x00BBGGRR)
     */
    static byte[] userInterfaceOptions(int topRgb, int bottomRgb) {
        return NetworkBuffer.newByteBuffer(128).putInt(Integer.reverseBytes(topRgb) >>> 8).putInt(Integer.reverseBytes(bottomRgb) >>> 8)
                .putInt(0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(0).putInt(0).putInt(0xFFFFFF).putInt(0xAAAAAA).putInt(0).array();
    }

    /** CONFIGURATION_DATA_AUDIO_SETTINGS payload, 36 bytes */
    static byte[] audioOptions(Properties p) {
        ByteBuffer b = NetworkBuffer.newByteBuffer(36);
        b.put(Byte.parseByte(p.getProperty("audio.codec", "0").trim())).put((byte) 0);
        b.putShort(Short.parseShort(p.getProperty("audio.sampleRate", "16000").trim()));
        b.put((byte) 0).put((byte) 0);
        b.putShort(Short.parseShort(p.getProperty("audio.silenceSuppressionMs", "0").trim()));
        b.put((byte) 4).put((byte) 0);              // resequencer depth, reserved
        b.putShort((short) 20).put((byte) 1).put((byte) 1);  // frame size, packets per transmission
        b.put((byte) 0).put((byte) 0).putShort((short) 0);  // AGC off
        b.put((byte) 3).put((byte) 0);              // complexity, VBR off
        b.putShort((short) 40).putShort((short) 200);  // jitter buffer min/max ms
        b.putInt(0);                                // echo cancellation off, tail 0
        b.put((byte) 0).put((byte) 0);              // encoding quality (Speex quality 8)
        b.putShort((short) 20).putShort((short) 0);  // capture buffer ms, RTP port
        b.put((byte) 0x02).put((byte) 0);           // automatic jitter buffer, no encryption
        return b.array();
    }
}
