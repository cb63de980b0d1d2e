package com.lorvidex.vcom.library.audio;

import static com.lorvidex.vcom.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvidex.vcom.audio.AudioPlayer;
import com.lorvidex.vcom.audio.AudioRecorder;
import com.lorvidex.vcom.gui.GuiTestSupport;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.AudioOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.util.CustomLogger;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.SpeexLoader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.server.StandInServer;

/**
 * The audio path as LoginFrame joins it (AudioRecorder, AudioTx, AudioSocket, server, AudioSocket,
 * AudioRx, AudioPlayer) over the ALSA stand-in that the build sets up: ALSA's default device reads
 * the microphone from the named pipe $VCOM_MIC_FILE and writes the speaker to $VCOM_SPEAKER_FILE.
 * Those are the same for every client of one process, so the talker runs only the sending half and
 * the listener only the receiving half: the pipe is the talker's microphone, the file the
 * listener's speaker.
 */
public class AudioPathTest {
    /** The "name;;;description" preference of ALSA's default device as Java Sound lists it. */
    public static final String DEFAULT_MIXER = "null [default];;;Direct Audio Device: null, null, null";
    static final int RATE = 16000;
    static final int FRAME = 640;
    static final File SPEAKER = new File(System.getenv("VCOM_SPEAKER_FILE"));
    static final File MIC = new File(System.getenv("VCOM_MIC_FILE"));
    static SpeexLoader speex;
    static RandomAccessFile micWriter;

    @BeforeAll
    static void setUp() throws Exception {
        GuiTestSupport.usePrivatePreferences();
        PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_MICROPHONE, DEFAULT_MIXER);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SPEAKER, DEFAULT_MIXER);
        new ProcessBuilder("mkfifo", MIC.getPath()).start().waitFor();
        // Held open for the whole class: the microphone's reads then wait for data instead of ending.
        micWriter = new RandomAccessFile(MIC, "rw");
        speex = new SpeexLoader();
    }

    @AfterAll
    static void tearDown() throws Exception {
        micWriter.close();
        Files.delete(MIC.toPath());
    }

    @ParameterizedTest(name = "codec {0} (0 = PCM 20 ms, 1 = Speex)")
    @ValueSource(bytes = { 0, 1 })
    void toneIntoOneClientsMicrophoneComesOutOfTheOtherClientsSpeaker(byte codec) throws Exception {
        Properties config = new Properties();
        config.setProperty("label.10001", "1, VCOM_CLIENT, 0, Alice, Alice (L), Alice Client, Alice");
        config.setProperty("label.10002", "2, VCOM_CLIENT, 0, Bob, Bob (L), Bob Client, Bob");
        config.setProperty("user.alice", "alice, 10001");
        config.setProperty("user.bob", "bob, 10002");
        config.setProperty("selectors.alice", "10002 TALK");
        config.setProperty("audio.codec", Byte.toString(codec));
        config.setProperty("audio.sampleRate", Integer.toString(RATE));
        StandInServer server = new StandInServer(config);
        server.start();
        Session alice = new Session("alice", server.getTcpPort());
        Session bob = new Session("bob", server.getTcpPort());
        try {
            ClientSelectorDescriptor talkToBob = alice.client.getDisplayedSelectorList().get(0);
            talkToBob.setTxOn(true);
            alice.client.sendSelectorState(talkToBob, true);
            waitFor("call notification", () -> bob.events.contains(NetworkEventType.CALL_NOTIFICATION_ON));

            Listener listener = new Listener(bob.audioSocket(), bob.client.getConfigurationData(), bob.client.getClientStatistics());
            CodecHandler handler = handler(alice.client.getConfigurationData().getAudioOptions());
            BufferQueue sharedBufferTx = new BufferQueue(50000);
            AudioTx audioTx = new AudioTx(alice.audioSocket(), (Short) alice.client.getClientData(ClientMessageType.GET_CLIENT_ID, null),
                    handler, alice.client, alice.client.getClientStatistics(), speex, method("initEncoder"), method("encode"),
                    method("finalizeEncoder"), null, null, new AudioRecorder(handler, sharedBufferTx), CustomLogger.getInstance(),
                    sharedBufferTx);
            Thread threadTx = new Thread(audioTx, "AudioTx");
            audioTx.setRecording(true);
            threadTx.start();

            short[] tone = new short[RATE];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            }
            micWriter.write(bytes(tone));
            int frames = tone.length * 2 / FRAME;
            short[] played = listener.stop(frames);

            audioTx.setRecording(false);
            audioTx.stopThread();
            micWriter.close(); // ends the microphone's waiting read, so AudioRecorder and AudioTx can end
            threadTx.join();
            micWriter = new RandomAccessFile(MIC, "rw");

            assertTrue(played.length >= (frames - 1) * FRAME / 2, "played " + played.length + " samples");
            assertTrue(correlation(tone, played) > 0.9);
        } finally {
            alice.client.getServerConnectionHandler().waitForConnectionToDeactivate();
            bob.client.getServerConnectionHandler().waitForConnectionToDeactivate();
            server.stop();
        }
    }

    @Test
    void packetWithAWrongCrcIsDropped() throws Exception {
        try (Relay relay = new Relay()) {
            relay.sendFrame(1, 100, false);
            relay.sendFrame(2, 200, true);
            relay.sendFrame(2, 300, false);
            relay.sendFrame(3, 400, false);

            assertEquals(List.of(100, 300), frameValues(relay.listener.stop(3)).subList(0, 2));
        }
    }

    @Test
    void endOfTalkDropsAudioStillWaitingInTheJitterBuffer() throws Exception {
        try (Relay relay = new Relay()) {
            relay.sendFrame(1, 100, false);
            relay.sendFrame(2, 100, false);
            relay.send(relay.endOfTalk);
            relay.sendFrame(3, 200, false); // 20 ms, less than the 60 ms jitter buffer
            relay.send(relay.endOfTalk);
            for (int id = 4; id <= 7; id++) {
                relay.sendFrame(id, 300, false);
            }

            List<Integer> played = frameValues(relay.listener.stop(7));
            assertFalse(played.contains(200), "played " + played);
            assertTrue(played.contains(300), "played " + played);
        }
    }

    @Test
    void framesTwentyMsApartHaveNoJitter() throws Exception {
        try (Relay relay = new Relay()) {
            // A first talk spurt of one frame, so the receiver has decoded once before the one measured.
            relay.sendFrame(1, 100, false);
            relay.send(relay.endOfTalk);
            waitFor("first frame", () -> relay.listener.statistics.getUiCumulativePacketsReceived() == 1);
            long start = System.currentTimeMillis();
            for (int id = 2; id <= 6; id++) {
                Thread.sleep(Math.max(0, start + 20 * id - System.currentTimeMillis()));
                relay.sendFrame(id, 100, false);
            }
            relay.listener.stop(6);

            int jitter = relay.listener.statistics.getMaxJitterInMs();
            assertTrue(jitter < 10, "jitter " + jitter + " ms");
        }
    }

    /**
     * The program loads the Speex library at start into a folder of its own, also where the temp
     * folder already holds another "vcom"; on 64-bit ARM it reports the library unsupported.
     */
    @Test
    void speexLibraryIsLoadedFromItsOwnFolderAndNotOn64BitArm(@TempDir Path temp) throws Exception {
        Files.createFile(temp.resolve("vcom"));
        List<String> printed = new CopyOnWriteArrayList<>();
        List<String> printedOnArm = new CopyOnWriteArrayList<>();
        Process program = GuiTestSupport.startProgram(printed, List.of("-Djava.io.tmpdir=" + temp), "log");
        Process programOnArm = GuiTestSupport.startProgram(printedOnArm, List.of("-Dos.arch=aarch64"), "log");
        try {
            waitFor("the library loaded", () -> printed.stream().anyMatch(l -> l.contains("Loading library: " + temp + "/vcom")));
            waitFor("ARM 64-bit reported", () -> printedOnArm.stream().anyMatch(l -> l.endsWith("ARM 64-bit is not supported.")));
        } finally {
            program.destroy();
            programOnArm.destroy();
            // Ended, it has deleted its library copy before the temp folder is cleaned up.
            program.waitFor();
            programOnArm.waitFor();
        }
    }

    /** A client logged in as LoginFrame's LoginWorker logs in, with the events it got. */
    static class Session extends AbstractNetworkEventHandler {
        final Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
        final Set<NetworkEventType> events = ConcurrentHashMap.newKeySet();

        Session(String name, int port) throws Exception {
            client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, GuiTestSupport.loginParameters(this, name, name, port));
            waitFor(name + "'s audio socket", () -> events.contains(NetworkEventType.AUDIOSOCKET_READY));
        }

        @Override
        public void handleMessage(NetworkEvent event) {
            events.add(event.getNetworkEventType());
        }

        AudioSocket audioSocket() {
            return (AudioSocket) client.getClientData(ClientMessageType.GET_AUDIO_SOCKET, null);
        }
    }

    /** AudioRx and AudioPlayer as LoginFrame starts them, with playing turned on as the control panel does. */
    static class Listener {
        final AudioRx audioRx;
        final Thread threadRx;
        final ClientStatistics statistics;

        Listener(AudioSocket audioSocket, ConfigurationData configurationData, ClientStatistics statistics) throws Exception {
            Files.deleteIfExists(SPEAKER.toPath());
            this.statistics = statistics;
            CodecHandler handler = handler(configurationData.getAudioOptions());
            BufferQueue sharedBufferRx = new BufferQueue(50000);
            audioRx = new AudioRx(audioSocket, statistics, configurationData, handler, speex, method("initDecoder"), method("decode"),
                    method("finalizeDecoder"), null, null, new AudioPlayer(handler, sharedBufferRx, false), CustomLogger.getInstance(),
                    sharedBufferRx);
            threadRx = new Thread(audioRx, "AudioRx");
            threadRx.start();
            waitFor("AudioRx", audioRx::isInitialized);
            audioRx.setPlaying(true);
        }

        /**
         * Waits until AudioRx has decoded this many packets, then stops it. Idle by then, it ends after
         * its 2 s receive timeout (time for the player to play what it can) and closes the speaker
         * line. Returns what the speaker got.
         */
        short[] stop(int packets) throws Exception {
            waitFor(packets + " packets decoded", () -> statistics.getUiCumulativePacketsReceived() >= packets);
            audioRx.stopThread();
            threadRx.join();
            ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(SPEAKER.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            short[] samples = new short[buffer.remaining() / 2];
            buffer.asShortBuffer().get(samples);
            return samples;
        }
    }

    /**
     * Plays the server for a Listener on a new AudioSocket: 16 kHz PCM, a fixed 60 ms jitter buffer,
     * no resequencing, no encryption.
     */
    static class Relay implements AutoCloseable {
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final AudioSocket audioSocket = new AudioSocket(InetAddress.getLoopbackAddress(), socket.getLocalPort(), 2000);
        final byte[] endOfTalk = { 2, 0 };
        final SocketAddress client;
        final Listener listener;

        Relay() throws Exception {
            audioSocket.send(new byte[1]);
            DatagramPacket keepAlive = new DatagramPacket(new byte[1], 1);
            socket.receive(keepAlive);
            client = keepAlive.getSocketAddress();
            ByteBuffer options = NetworkBuffer.newByteBuffer(36);
            options.putShort(2, (short) RATE).putShort(20, (short) 60);
            ConfigurationData configurationData = new ConfigurationData(null, UserInterfaceOptions.SelectorStyle.MODERN,
                    UserInterfaceOptions.SelectorSize.SCALED);
            configurationData.setAudioOptions(options);
            listener = new Listener(audioSocket, configurationData, new ClientStatistics());
        }

        void send(byte[] datagram) throws Exception {
            socket.send(new DatagramPacket(datagram, datagram.length, client));
        }

        /** Sends a frame whose samples all have this value, with the CRC as AudioTx sets it or a wrong one. */
        void sendFrame(int sequentialPacketId, int value, boolean wrongCrc) throws Exception {
            short[] samples = new short[FRAME / 2];
            Arrays.fill(samples, (short) value);
            AudioPacket packet = new AudioPacket((short) 2, (byte) 0, (short) sequentialPacketId, bytes(samples));
            short crc = CRC16.computeCRC16((short) 0, packet.toByteArray());
            packet.setCRC(wrongCrc ? (short) ~crc : crc);
            send(packet.toByteArray());
        }

        @Override
        public void close() {
            audioSocket.close();
            socket.close();
        }
    }

    /** The codec handler LoginFrame builds from the server's audio options. */
    static CodecHandler handler(AudioOptions options) {
        IntracomDefines.AudioCodec codec = IntracomDefines.AudioCodec.get(options.getUcAudioCodec());
        short rate = options.getwAudioEncodeSampleRateInHz();
        return codec == IntracomDefines.AudioCodec.SPEEX_AUDIO_CODEC
                ? new SpeexHandler(codec, rate, options.getcEncodingQuality() + 8, CodecHandler.FrameSizeInMs.MS_20)
                : new CodecHandler(codec, rate, CodecHandler.FrameSizeInMs.MS_20);
    }

    /** The SpeexLoader method LoginFrame looks up by this name. */
    static Method method(String name) {
        return Arrays.stream(SpeexLoader.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
    }

    static byte[] bytes(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** The first sample of each frame. */
    static List<Integer> frameValues(short[] samples) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < samples.length; i += FRAME / 2) {
            values.add((int) samples[i]);
        }
        return values;
    }

    /** The largest normalised correlation of the played samples with the tone, over delays of up to one frame. */
    static double correlation(short[] tone, short[] played) {
        double best = 0;
        for (int lag = 0; lag < FRAME / 2; lag++) {
            double product = 0, toneEnergy = 0, playedEnergy = 0;
            for (int i = 0; i < tone.length && i + lag < played.length; i++) {
                product += tone[i] * (double) played[i + lag];
                toneEnergy += tone[i] * (double) tone[i];
                playedEnergy += played[i + lag] * (double) played[i + lag];
            }
            best = Math.max(best, product / Math.sqrt(toneEnergy * playedEnergy));
        }
        return best;
    }
}
