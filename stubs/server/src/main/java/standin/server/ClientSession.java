/*
 * Serves one client connection. run reads each frame as a 16-byte header, takes the total size
 * from the int at offset 4, reads the rest and passes frames with the start marker to handle. It
 * stops when the stream ends or a size below the header size appears, then closes the socket and
 * tells the server. Compatibility, update, login and keep-alive messages are handled at any time,
 * and all others are ignored until a user is logged in. Writes are synchronized on the output
 * stream, so other sessions may send to this one.
 */
package standin.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoResponse;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.library.types.IntracomMessages;

/**
 * STAND-IN for the VCOM server, which is not in this repository: one client's TCP connection of
 * the stand-in server. Reads the client's messages (MessageStructure_v3 framing) on its own
 * thread and answers them: compatibility and update download, login and configuration, status,
 * selector states, voice activity, remote talk release, label disable, dial sequences.
 */
class ClientSession implements Runnable {

    /** IntracomMessages.ExecuteStatus values of an update component */
    static final byte NO_EXECUTE = 0;
    static final byte EXECUTE_AND_PASS_LOCAL_PATH = 2;
    /** server version sent in CLIENT_LOGIN_ACCEPTED (4.0.6.0) */
    static final int SOFTWARE_VERSION = 0x40600000;

    private final StandInServer server;
    private final Socket socket;
    private final OutputStream out;
    /** the logged-in user and its label, null before login */
    volatile StandInConfig.User user;
    volatile StandInConfig.Label label;
    /** true once the login configuration is sent: from then on it gets the shared messages */
    volatile boolean ready;
    /** labels this client talks / listens to (guarded by the server) */
    final Set<Short> talks = new HashSet<>();
    final Set<Short> listens = new HashSet<>();
    /** UDP: the client's audio address, packets received and lost, next sequence id sent to it */
    SocketAddress udpAddress;
    private int packetsReceived;
    private int packetsLost;
    private short lastSequenceId;
    short nextSequenceId;

    ClientSession(StandInServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                int size = NetworkBuffer.newByteBuffer(header).getInt(4);
                if (size < MessageStructure_v3.HEADER_SIZE) {
                    break;
                }
                byte[] message = Arrays.copyOf(header, size);
                in.readFully(message, header.length, size - header.length);
                MessageStructure_v3 m = new MessageStructure_v3(false, message);
                if (m.getMessageStartMarker() == MessageStructure_v3.MESSAGE_START_MARKER) {
                    handle(m.getMessageId(), NetworkBuffer.newByteBuffer(m.getMessageData()));
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            close();
            server.closed(this);
        }
    }

    /** Sends one framed message; a failed write closes the connection. */
    void send(NetworkMessageID id, int detail, byte[] data) {
        byte[] bytes = new MessageStructure_v3(id, (short) detail, 0, data).toByteArray();
        synchronized (out) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Counts an audio packet from this client; gaps in its sequence ids count as lost. */
    void countPacket(short sequenceId) {
        int gap = (short) (sequenceId - lastSequenceId) - 1;
        if (packetsReceived > 0 && gap > 0) {
            packetsLost += gap;
        }
        lastSequenceId = sequenceId;
        packetsReceived++;
    }

    private void handle(NetworkMessageID id, ByteBuffer b) throws IOException {
        switch (id) {
            case APPLICATION_ID:
            case APPLICATION_COMPATIBILITY_REQUEST:
                compatibility(b);
                return;
            case APPLICATION_INFO_REQUEST:
                applicationInfo(b);
                return;
            case APPLICATION_COMPONENT_INFO_REQUEST:
                componentInfo(b);
                return;
            case APPLICATION_COMPONENT_DATA_REQUEST:
                componentData(b);
                return;
            case CLIENT_LOGIN_REQUEST:
                login(b);
                return;
            case KEEP_ALIVE:
                return;
            default:
                break;
        }
        if (user == null) {
            StandInServer.log("ignored " + id + " before login");
            return;
        }
        switch (id) {
            case SERVER_STATUS_REQUEST:
                send(NetworkMessageID.SERVER_STATUS_RESPONSE, 0,
                        NetworkBuffer.newByteBuffer(16).putInt(packetsReceived).putInt(packetsLost).array());
                break;
            case CONTROL_PANEL_TALK_SELECTOR_ON:
            case CONTROL_PANEL_TALK_SELECTOR_OFF:
            case CONTROL_PANEL_LISTEN_SELECTOR_ON:
            case CONTROL_PANEL_LISTEN_SELECTOR_OFF:
                server.selectorState(this,
                        id == NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON || id == NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF,
                        id == NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON || id == NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON,
                        b.getShort());
                break;
            case CLIENT_VOICE_ACTIVITY_DETECTION:
                boolean on = b.get() != 0;
                StandInServer.log("voice activity " + user.name + (on ? " on" : " off"));
                server.sendToReady(NetworkMessageID.CLIENT_VOICE_ACTIVITY_INDICATION, 0,
                        NetworkBuffer.newByteBuffer(4).putShort(label.id).put((byte) (on ? 1 : 0)).array(), this);
                break;
            case RELEASE_REMOTE_TALK_REQUEST:
                ClientSession target = server.sessionByIndex(b.getShort(0));
                StandInServer.log("release remote talk from " + user.name + " to " + (target == null ? "nobody" : target.user.name));
                if (target != null) {
                    target.send(id, 0, b.array());
                }
                break;
            case LABEL_DISABLE_REQUEST:
                server.labelDisable(this, b.getShort(), b.getShort());
                break;
            case DIAL_SEQUENCE_REQUEST:
                short labelId = b.getShort();
                String digits = new String(b.array(), 2, b.remaining(), StandardCharsets.ISO_8859_1);
                StandInServer.log("dial sequence from " + user.name + " to label " + labelId + ": " + IntracomMessages.truncateToNull(digits));
                break;
            case CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
                user.selectors = b.array();
                StandInServer.log("selector assignments of " + user.name + " kept (" + (b.capacity() - 28) / 10 + " selectors)");
                break;
            case CONFIGURATION_DATA_CLIENT_OPTIONS:
                user.clientOptions = b.array();
                StandInServer.log("client options of " + user.name + " kept");
                break;
            case CONFIGURATION_DATA_AUDIO_SETTINGS:
                user.audioOptions = b.array();
                synchronized (server) {
                    nextSequenceId = 1;
                }
                StandInServer.log("audio settings of " + user.name + " kept");
                break;
            default:
                StandInServer.log("ignored " + id + " from " + user.name);
        }
    }

    /** APPLICATION_COMPATIBILITY_REQUEST (or APPLICATION_ID): always compatible. */
    private void compatibility(ByteBuffer b) {
        boolean update = !server.components.isEmpty();
        StandInServer.log(String.format("compatibility request application 0x%08X version 0x%08X: compatible, %s",
                b.getInt(0), b.getInt(4), update ? "update offered" : "no update"));
        send(NetworkMessageID.APPLICATION_COMPATIBILITY_RESPONSE, 0, NetworkBuffer.newByteBuffer(12)
                .putInt(b.getInt(0)).putInt(b.getInt(4)).put((byte) 1).put((byte) (update ? 1 : 0)).array());
    }

    private void applicationInfo(ByteBuffer b) {
        ApplicationInfoResponse info = new ApplicationInfoResponse(new byte[ApplicationInfoResponse.LENGTH]);
        info.applicationVersion = server.config.updateVersion != 0 ? server.config.updateVersion : b.getInt(4);
        for (File f : server.components) {
            info.applicationSize += (int) f.length();
        }
        info.numComponents = (short) server.components.size();
        info.prompt = server.config.updatePrompt;
        send(NetworkMessageID.APPLICATION_INFO_RESPONSE, 0, info.toByteArray());
    }

    private void componentInfo(ByteBuffer b) {
        short component = b.getShort(4);
        File f = server.components.get(component);
        StandInServer.log("update component " + component + ": " + f.getName() + " (" + f.length() + " bytes)");
        ByteBuffer r = NetworkBuffer.newByteBuffer(136).putShort(component)
                .put(f.getName().equals(StandInServer.INSTALLER) ? EXECUTE_AND_PASS_LOCAL_PATH : NO_EXECUTE)
                .put((byte) 0).putInt((int) f.length());
        StandInServer.putText(r, f.getName(), 128);
        send(NetworkMessageID.APPLICATION_COMPONENT_INFO_RESPONSE, 0, r.array());
    }

    private void componentData(ByteBuffer b) throws IOException {
        short block = b.getShort(6);
        byte[] file = Files.readAllBytes(server.components.get(b.getShort(4)).toPath());
        int offset = block * IntracomDefines.COMPONENT_DATA_RESPONSE_SIZE;
        int size = Math.max(0, Math.min(IntracomDefines.COMPONENT_DATA_RESPONSE_SIZE, file.length - offset));
        send(NetworkMessageID.APPLICATION_COMPONENT_DATA_RESPONSE, 0,
                NetworkBuffer.newByteBuffer(4 + size).putShort(block).putShort((short) size).put(file, offset, size).array());
    }

    /** CLIENT_LOGIN_REQUEST: checked against the config, then the configuration in login order. */
    private void login(ByteBuffer b) {
        b.position(4);
        String name = StandInServer.getText(b, 40);
        String password = StandInServer.getText(b, 40);
        StandInConfig.User u = server.config.users.get(name);
        int code = 0;
        synchronized (server) {
            StandInConfig.Label l = u == null ? null : server.config.labels.get(u.labelId);
            if (u == null || !u.password.equals(password)) {
                code = 1;
            } else if (server.sessions.stream().anyMatch(s -> s.user == u)) {
                code = 2;
            } else if ((l.settings & StandInConfig.LABEL_DISABLE) != 0) {
                code = 4;
            } else {
                user = u;
                label = l;
                nextSequenceId = 1;
            }
        }
        if (code != 0) {
            StandInServer.log("login " + name + " rejected (code " + code + ")");
            send(NetworkMessageID.CLIENT_LOGIN_REJECTED, 0, new byte[] { (byte) code, 0, 0, 0 });
            return;
        }
        StandInServer.log("login " + name + " accepted");
        ByteBuffer accepted = NetworkBuffer.newByteBuffer(212).putShort(label.index).putShort((short) 0).putInt(SOFTWARE_VERSION);
        StandInServer.putText(accepted, label.names[0], 102);
        StandInServer.putText(accepted, label.names[1], 102);
        send(NetworkMessageID.CLIENT_LOGIN_ACCEPTED, 0, accepted.array());
        send(NetworkMessageID.CONFIGURATION_DATA_SYSTEM_OPTIONS, 0, systemOptions());
        send(NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS, 0, user.audioOptions);
        send(NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS, 0, user.clientOptions);
        synchronized (server) {
            send(NetworkMessageID.CONFIGURATION_DATA_USER_INTERFACE_OPTIONS, 0, server.config.userInterfaceOptions);
            for (StandInConfig.Label l : server.config.labels.values()) {
                send(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, l.id, l.toByteArray());
            }
        }
        send(NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, (user.selectors.length - 28) / 10, user.selectors);
        ready = true;
        server.sendConnectionStates();
        synchronized (server) {
            if (!user.keptTalks.isEmpty() || !user.keptListens.isEmpty()) {
                StandInServer.log("restore talks " + user.keptTalks + " and listens " + user.keptListens + " of " + name);
                send(NetworkMessageID.CLIENT_RESTORE_TALK_STATE, 0, restoreBitmap(user.keptTalks));
                send(NetworkMessageID.CLIENT_RESTORE_LISTEN_STATE, 0, restoreBitmap(user.keptListens));
                user.keptTalks.clear();
                user.keptListens.clear();
            }
        }
        send(NetworkMessageID.CLIENT_LOGIN_COMPLETE, 0, null);
    }

    /** A restore bitmap of 2500 bytes, which ServerConnectionLoginSubHandler indexes by label id - 10000. */
    private static byte[] restoreBitmap(Set<Short> labelIds) {
        byte[] bits = new byte[2500];
        for (short labelId : labelIds) {
            bits[(labelId - 10000) >> 3] |= 1 << ((labelId - 10000) & 7);
        }
        return bits;
    }

    /** CONFIGURATION_DATA_SYSTEM_OPTIONS, 145 bytes: this server's address and ports (also as secondary) */
    private byte[] systemOptions() {
        byte[] address = StandInServer.LOOPBACK.getAddress();
        short tcp = (short) server.getTcpPort();
        short udp = (short) server.getUdpPort();
        return NetworkBuffer.newByteBuffer(145).putShort(udp).putShort(NetworkBuffer.newByteBuffer(user.audioOptions).getShort(2))
                .putInt(0).putInt(0).putShort(tcp).put(address).putShort(tcp).put(address).put((byte) 0).putShort(udp).array();
    }
}
