package standin.server;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.types.IntracomMessages;

/**
 * STAND-IN for the VCOM server, which is not in this repository. A small server on 127.0.0.1
 * that speaks the client's TCP protocol and relays its UDP audio (the layouts of the client's
 * message classes, ServerConnectionLoginSubHandler and AudioPacket), with users,
 * labels and selector assignments from a config file. Start:
 * {@code java -cp "target/classes:target/lib/*" standin.server.StandInServer [config]}
 * (default config stubs/server/example.conf). Shared state is guarded by this object.
 */
public class StandInServer {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /** update component that is the installer */
    static final String INSTALLER = "Updater.jar";
    /** optional list of the update components, one file name per line */
    static final String COMPONENT_LIST = "components.txt";

    final StandInConfig config;
    /** the config file's properties as last read; the file (null when given as properties) and its time */
    private Properties properties;
    private File configFile;
    private long configModified;
    /** update components (files of the update folder), empty without an update folder */
    final List<File> components = new ArrayList<>();
    final List<ClientSession> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private DatagramSocket udpSocket;
    private Thread acceptThread;
    private ScheduledExecutorService keepAlive;

    public StandInServer(String configPath) throws IOException {
        this(load(configPath));
        configFile = new File(configPath);
        configModified = configFile.lastModified();
    }

    public StandInServer(Properties properties) throws IOException {
        this.properties = properties;
        config = new StandInConfig(properties);
        if (config.updateFolder != null) {
            File list = new File(config.updateFolder, COMPONENT_LIST);
            if (list.isFile()) {
                for (String name : Files.readAllLines(list.toPath())) {
                    if (!name.isBlank()) {
                        components.add(new File(config.updateFolder, name.trim()));
                    }
                }
            } else {
                File[] files = config.updateFolder.listFiles(File::isFile);
                Arrays.sort(files);
                components.addAll(Arrays.asList(files));
            }
        }
    }

    /** Reads a config file (key=value, see stubs/server/example.conf). */
    public static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(path, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? args[0] : "stubs/server/example.conf");
        server.start();
        server.acceptThread.join();
    }

    /** Opens the TCP and UDP ports on 127.0.0.1 and starts accepting clients. */
    public void start() throws IOException {
        serverSocket = new ServerSocket(config.tcpPort, 50, LOOPBACK);
        udpSocket = new DatagramSocket(new InetSocketAddress(LOOPBACK, config.udpPort));
        acceptThread = new Thread(this::acceptLoop, "stand-in accept");
        acceptThread.start();
        Thread udp = new Thread(this::udpLoop, "stand-in udp");
        udp.setDaemon(true);
        udp.start();
        keepAlive = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in keep-alive");
            t.setDaemon(true);
            return t;
        });
        keepAlive.scheduleAtFixedRate(() -> sessions.forEach(s -> s.send(NetworkMessageID.KEEP_ALIVE, 3500, null)),
                1000, 1000, TimeUnit.MILLISECONDS);
        if (configFile != null) {
            keepAlive.scheduleWithFixedDelay(this::reloadIfChanged, 1000, 1000, TimeUnit.MILLISECONDS);
        }
        log("stand-in server listening on 127.0.0.1 tcp " + getTcpPort() + " udp " + getUdpPort()
                + (components.isEmpty() ? "" : ", offering an update of " + components.size() + " files"));
    }

    public int getTcpPort() {
        return serverSocket.getLocalPort();
    }

    public int getUdpPort() {
        return udpSocket.getLocalPort();
    }

    /** Closes the ports and every client connection. */
    public void stop() throws IOException {
        keepAlive.shutdownNow();
        serverSocket.close();
        udpSocket.close();
        for (ClientSession s : sessions) {
            s.close();
        }
        log("stand-in server stopped");
    }

    static void log(String line) {
        System.out.println(line);
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                ClientSession session = new ClientSession(this, socket);
                sessions.add(session);
                log("connection from " + socket.getRemoteSocketAddress());
                Thread t = new Thread(session, "stand-in client " + socket.getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // server socket closed by stop()
        }
    }

    /** Called by a session whose connection ended. */
    void closed(ClientSession session) {
        sessions.remove(session);
        if (session.user == null) {
            return;
        }
        log("logout " + session.user.name);
        synchronized (this) {
            for (short labelId : session.talks) {
                callNotification(session, labelId, false);
            }
            // What is still on (a lost connection: a logout releases its talks first) is restored at the next login.
            session.user.keptTalks = new HashSet<>(session.talks);
            session.user.keptListens = new HashSet<>(session.listens);
        }
        sendConnectionStates();
    }

    /** the logged-in session of the client with this label index, or null */
    ClientSession sessionByIndex(short index) {
        for (ClientSession s : sessions) {
            if (s.ready && s.label.index == index) {
                return s;
            }
        }
        return null;
    }

    /** Sends every ready client the bitmap (by label index) of the clients logged in. */
    synchronized void sendConnectionStates() {
        int max = 0;
        for (StandInConfig.Label l : config.labels.values()) {
            max = Math.max(max, l.index);
        }
        byte[] bits = new byte[max / 8 + 1];
        for (ClientSession s : sessions) {
            if (s.user != null) {
                bits[s.label.index >> 3] |= 1 << (s.label.index & 7);
            }
        }
        log("connection bitmap " + new Bitmap(bits));
        sendToReady(NetworkMessageID.CLIENT_CONNECTION_STATE_CHANGE, 0, bits, null);
    }

    /** Sends a message to every logged-in client except one (null: to all). */
    void sendToReady(NetworkMessageID id, int detail, byte[] data, ClientSession except) {
        for (ClientSession s : sessions) {
            if (s.ready && s != except) {
                s.send(id, detail, data);
            }
        }
    }

    /** A client turned a talk or listen selector on or off. */
    synchronized void selectorState(ClientSession from, boolean talk, boolean on, short labelId) {
        Set<Short> set = talk ? from.talks : from.listens;
        boolean changed = on ? set.add(labelId) : set.remove(labelId);
        log((talk ? "talk " : "listen ") + (on ? "on " : "off ") + from.user.name + " -> label " + labelId);
        if (talk && changed) {
            callNotification(from, labelId, on);
        }
    }

    /** Tells the client of a VCOM_CLIENT label that another client talks to it (or stopped). */
    private void callNotification(ClientSession from, short labelId, boolean on) {
        StandInConfig.Label l = config.labels.get(labelId);
        ClientSession target = l != null && l.category == StandInConfig.VCOM_CLIENT ? sessionByIndex(l.index) : null;
        if (target != null && target != from) {
            target.send(on ? NetworkMessageID.CONTROL_PANEL_CALL_NOTIFICATION_ON : NetworkMessageID.CONTROL_PANEL_CALL_NOTIFICATION_OFF,
                    0, NetworkBuffer.newByteBuffer(2).putShort(from.label.id).array());
            log("call notification " + (on ? "on " : "off ") + target.user.name + " from " + from.user.name);
        }
    }

    /** Sets or clears a label's labelDisable bit and sends the label to every client. */
    synchronized void labelDisable(ClientSession from, short labelId, short state) {
        StandInConfig.Label l = config.labels.get(labelId);
        if (l == null) {
            return;
        }
        l.settings = state != 0 ? l.settings | StandInConfig.LABEL_DISABLE : l.settings & ~StandInConfig.LABEL_DISABLE;
        log("label " + labelId + (state != 0 ? " disabled" : " enabled") + " by " + from.user.name);
        sendToReady(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, labelId, l.toByteArray(), null);
    }

    /**
     * Reads the config file again when it changed and pushes to every logged-in client what the
     * edit changed for it: label records, its selector assignments, client options, audio settings,
     * and the user interface colours. New users can log in; ports and the update stay as started.
     */
    private synchronized void reloadIfChanged() {
        if (configFile.lastModified() == configModified) {
            return;
        }
        configModified = configFile.lastModified();
        StandInConfig before, after;
        try {
            Properties p = load(configFile.getPath());
            before = new StandInConfig(properties);
            after = new StandInConfig(p);
            properties = p;
        } catch (IOException | RuntimeException e) {
            log("config file not read again: " + e);
            return;
        }
        log("config file read again");
        for (StandInConfig.Label l : after.labels.values()) {
            StandInConfig.Label old = before.labels.get(l.id);
            if (old == null || !Arrays.equals(old.toByteArray(), l.toByteArray())) {
                config.labels.put(l.id, l);
                log("push label " + l.id);
                sendToReady(NetworkMessageID.CONFIGURATION_DATA_LABEL_LIST_UPDATE, l.id, l.toByteArray(), null);
            }
        }
        for (StandInConfig.User u : after.users.values()) {
            StandInConfig.User old = before.users.get(u.name);
            StandInConfig.User live = config.users.putIfAbsent(u.name, u);
            if (live == null || old == null) {
                continue;
            }
            live.password = u.password;
            ClientSession s = sessions.stream().filter(c -> c.ready && c.user == live).findFirst().orElse(null);
            if (!Arrays.equals(old.selectors, u.selectors)) {
                live.selectors = u.selectors;
                push(s, NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, (u.selectors.length - 28) / 10, u.selectors);
            }
            if (!Arrays.equals(old.clientOptions, u.clientOptions)) {
                live.clientOptions = u.clientOptions;
                push(s, NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS, 0, u.clientOptions);
            }
            if (!Arrays.equals(old.audioOptions, u.audioOptions)) {
                live.audioOptions = u.audioOptions;
                push(s, NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS, 0, u.audioOptions);
            }
        }
        if (!Arrays.equals(before.userInterfaceOptions, after.userInterfaceOptions)) {
            config.userInterfaceOptions = after.userInterfaceOptions;
            log("push user interface options");
            sendToReady(NetworkMessageID.CONFIGURATION_DATA_USER_INTERFACE_OPTIONS, 0, after.userInterfaceOptions, null);
        }
    }

    /** Sends a logged-in client (none: null) a changed part of its configuration. */
    private static void push(ClientSession s, NetworkMessageID id, int detail, byte[] data) {
        if (s != null) {
            log("push " + id + " to " + s.user.name);
            s.send(id, detail, data);
        }
    }

    /**
     * UDP: a 2-byte datagram is the handshake (echoed, when it comes from a new address) or the
     * end of talk (relayed); 1 byte is a keep-alive; anything longer is an audio packet (relayed).
     */
    private void udpLoop() {
        byte[] buffer = new byte[4096];
        while (!udpSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(p);
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                SocketAddress from = p.getSocketAddress();
                synchronized (this) {
                    if (data.length == 2) {
                        ClientSession s = sessionByIndex(NetworkBuffer.newByteBuffer(data).getShort());
                        if (s != null && !from.equals(s.udpAddress)) {
                            s.udpAddress = from;
                            udpSocket.send(new DatagramPacket(data, 2, from));
                            log("udp handshake " + s.user.name + " from " + from);
                        } else if (s != null) {
                            relay(s, data);
                        }
                    } else if (data.length > 2) {
                        for (ClientSession s : sessions) {
                            if (s.ready && from.equals(s.udpAddress)) {
                                s.countPacket(NetworkBuffer.newByteBuffer(data).getShort(6));
                                relay(s, data);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (!udpSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a talker's datagram to every client whose VCOM_CLIENT label it talks to (its own
     * included) and, for a PARTY_LINE label, to every other client listening to that label.
     * Audio packets get the destination's next sequence id and a new CRC.
     */
    private void relay(ClientSession talker, byte[] data) throws IOException {
        Set<ClientSession> destinations = new LinkedHashSet<>();
        for (short labelId : talker.talks) {
            StandInConfig.Label l = config.labels.get(labelId);
            ClientSession s = l != null && l.category == StandInConfig.VCOM_CLIENT ? sessionByIndex(l.index) : null;
            if (s != null) {
                destinations.add(s);
            } else if (l != null && l.category == StandInConfig.PARTY_LINE) {
                for (ClientSession listener : sessions) {
                    if (listener.ready && listener != talker && listener.listens.contains(labelId)) {
                        destinations.add(listener);
                    }
                }
            }
        }
        for (ClientSession d : destinations) {
            if (d.udpAddress == null) {
                continue;
            }
            byte[] out = data.clone();
            if (out.length > 2) {
                ByteBuffer b = NetworkBuffer.newByteBuffer(out.length);
                b.put(out).putShort(6, d.nextSequenceId++).putShort(0, (short) 0);
                out = b.putShort(0, CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, b.array())).array();
            }
            udpSocket.send(new DatagramPacket(out, out.length, d.udpAddress));
        }
    }

    /** Writes text as UTF-16LE into a NUL-padded field of the given size at the buffer's position. */
    static void putText(ByteBuffer b, String text, int size) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
        int start = b.position();
        b.put(bytes, 0, Math.min(bytes.length, size));
        b.position(start + size);
    }

    /** Reads a NUL-padded UTF-16LE field of the given size. */
    static String getText(ByteBuffer b, int size) {
        byte[] bytes = new byte[size];
        b.get(bytes);
        return IntracomMessages.truncateToNull(new String(bytes, StandardCharsets.UTF_16LE));
    }
}
