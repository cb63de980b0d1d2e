/*
 * Runs whole logins end to end. Most tests start a StandInServer on loopback from a Properties
 * config, build a Client and drive ACTION_CONNECT_JAVA with the login window's parameter map under
 * a 20-second preemptive timeout. Recorder keeps every NetworkEvent the client raises, and a test
 * polls it for the first event of a given type. The connect action returns null on a completed
 * login and an error text when the server can't be reached. It returns an empty string in the
 * rejected, update and silent-server cases, and the tests read those outcomes from events.
 * tearDown waits for each client's connection to wind down before it stops the server.
 */
package com.lorvidex.vcom.library.network;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.gui.GuiTestSupport;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Logins through Client.doClientAction(ACTION_CONNECT_JAVA) as the login window makes them,
 * against the stand-in server on 127.0.0.1.
 */
class ClientConnectTest {

    /** Records the events; answers an update offer as the login window does. */
    static class Recorder extends AbstractNetworkEventHandler {
        /**
         * await iterates this list while handleMessage may be adding to it. A copy-on-write list's
         * iterator works on a snapshot, so the scan never fails with
         * ConcurrentModificationException.
         */
        final List<NetworkEvent> events = new CopyOnWriteArrayList<>();
        /**
         * connect sets this before the action starts, so handleMessage can reach the connection
         * handler when an update offer arrives.
         */
        Client client;

        @Override
        public void handleMessage(NetworkEvent event) {
            events.add(event);
            if (event.getNetworkEventType() == NetworkEventType.SHOW_UPDATE_DIALOG) {
                ServerConnectionUpdateSubHandler update = client.getServerConnectionHandler().getServerConnectionUpdateSubHandler();
                // The argument is the negation of isUpdatePromptRequired, so the server's
                // update.prompt setting decides it; offeredUpdateIsDownloaded sets that to false.
                update.proceedWithUpdate(!update.isUpdatePromptRequired());
            }
        }

        /** data of the first event of this type, waiting up to 10 s for it */
        Object await(NetworkEventType type) throws InterruptedException {
            // Each pass rescans from the start of the list, so the earliest recorded event of the
            // type wins, not the newest one.
            for (int i = 0; i < 200; i++) {
                for (NetworkEvent event : events) {
                    if (event.getNetworkEventType() == type) {
                        return event.getData();
                    }
                }
                Thread.sleep(50);
            }
            // fail always throws; its generic return type only lets this line compile as the
            // Object result.
            return fail("no " + type);
        }
    }

    private StandInServer server;
    private final List<Client> clients = new ArrayList<>();

    @AfterEach
    void tearDown() throws Exception {
        for (Client client : clients) {
            // This blocks per client, so the server below is stopped only after every registered
            // connection has wound down.
            client.getServerConnectionHandler().waitForConnectionToDeactivate();
        }
        // server is null when a test never started one, or when it stopped the server itself, as
        // serverGoingAwayIsAnUnexpectedDisconnect does.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Two client users, alice on label 10001 and bob on 10002, plus a party line on 10200. alice's
     * selector list contains a -1 SPACER entry, which the displayed list is expected to leave out.
     */
    private static Properties config() {
        Properties p = new Properties();
        p.setProperty("label.10001", "1, VCOM_CLIENT, 0, Alice, Alice (L), Alice Client, Alice");
        p.setProperty("label.10002", "2, VCOM_CLIENT, 0, Bob, Bob (L), Bob Client, Bob");
        p.setProperty("label.10200", "0, PARTY_LINE, 0, Party Line, Party (L), Party Line One, Party");
        p.setProperty("user.alice", "alice, 10001");
        p.setProperty("user.bob", "bob, 10002");
        p.setProperty("selectors.alice", "10002 TALK_LISTEN; -1 SPACER; 10200 LISTEN");
        p.setProperty("selectors.bob", "10001 TALK_LISTEN");
        return p;
    }

    private void startServer(Properties p) throws Exception {
        server = new StandInServer(p);
        server.start();
    }

    /** The parameter map of LoginFrame.LoginWorker, no secondary server. */
    private String connect(Recorder recorder, String name, String password, int port) {
        Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
        recorder.client = client;
        HashMap<String, Object> parameterMap = GuiTestSupport.loginParameters(recorder, name, password, port);
        // Preemptive means the action runs on another thread and is abandoned after 20 s, so a
        // hung connect fails the test instead of blocking it.
        String result = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> (String) client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, parameterMap));
        // A client whose connect never created a handler has nothing for tearDown to wait on.
        if (client.getServerConnectionHandler() != null) {
            clients.add(client);
        }
        return result;
    }

    private static List<Short> labelIds(List<ClientSelectorDescriptor> selectors) {
        List<Short> ids = new ArrayList<>();
        for (ClientSelectorDescriptor selector : selectors) {
            ids.add(selector.labelId);
        }
        return ids;
    }

    @Test
    void loginSucceedsAndFillsTheDisplayedSelectors() throws Exception {
        startServer(config());
        Recorder recorder = new Recorder();

        assertNull(connect(recorder, "alice", "alice", server.getTcpPort()));

        Client client = recorder.client;
        // The client id read back is 1, the first field of alice's label.10001 entry.
        assertEquals((short) 1, client.getClientData(ClientMessageType.GET_CLIENT_ID, null));
        // The SPACER (-1) is dropped, which leaves 10002 and 10200 in their configured order.
        assertEquals(List.of((short) 10002, (short) 10200), labelIds(client.getDisplayedSelectorList()));
        // The audio socket comes up after login; await fails the test if it isn't ready within 10
        // s.
        recorder.await(NetworkEventType.AUDIOSOCKET_READY);
    }

    @Test
    void rejectedLoginReportsTheReasonAndEndsTheConnection() throws Exception {
        startServer(config());
        Recorder recorder = new Recorder();

        // A wrong password still gives an empty string. The reason arrives later as a LOGIN_FAILED
        // event, and the connection then ends as a normal disconnect.
        assertEquals("", connect(recorder, "alice", "wrong", server.getTcpPort()));

        assertEquals("Provided user name and/or password is invalid!", recorder.await(NetworkEventType.LOGIN_FAILED));
        recorder.await(NetworkEventType.NORMAL_DISCONNECT);
    }

    @Test
    void unreachableServer() throws Exception {
        int port;
        // This binds an ephemeral loopback port and closes it at once, so the test gets a port
        // with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }

        assertEquals("Unable to connect to server", connect(new Recorder(), "alice", "alice", port));
    }

    @Test
    void serverGoingAwayIsAnUnexpectedDisconnect() throws Exception {
        startServer(config());
        Recorder recorder = new Recorder();
        assertNull(connect(recorder, "alice", "alice", server.getTcpPort()));

        // Stopping the server drops alice's TCP connection. Setting server to null keeps tearDown
        // from stopping it a second time.
        server.stop();
        server = null;

        recorder.await(NetworkEventType.UNEXPECTED_DISCONNECT);
    }

    @Test
    void talkToAnotherClientNotifiesIt() throws Exception {
        startServer(config());
        Recorder alice = new Recorder();
        Recorder bob = new Recorder();
        assertNull(connect(alice, "alice", "alice", server.getTcpPort()));
        assertNull(connect(bob, "bob", "bob", server.getTcpPort()));

        // Index 0 is alice's first selector, 10002, which is bob's label under selectors.alice.
        ClientSelectorDescriptor talkToBob = alice.client.getDisplayedSelectorList().get(0);
        talkToBob.setTxOn(true);
        alice.client.sendSelectorState(talkToBob, true);

        // bob is notified with the talker's label, alice's 10001.
        assertEquals((short) 10001, bob.await(NetworkEventType.CALL_NOTIFICATION_ON));
    }

    @Test
    void offeredUpdateIsDownloaded(@TempDir Path folder) throws Exception {
        // A fixed seed makes the random installer bytes the same on every run.
        byte[] installer = new byte[40000];
        new Random(1).nextBytes(installer);
        Files.write(folder.resolve("Updater.jar"), installer);
        Files.write(folder.resolve("notes.txt"), new byte[] { 'v', '2' });
        Properties p = config();
        p.setProperty("update.folder", folder.toString());
        p.setProperty("update.prompt", "false");
        startServer(p);
        Recorder recorder = new Recorder();

        // With an update on offer, connect returns an empty string, and the download then reports
        // its progress through events.
        assertEquals("", connect(recorder, "alice", "alice", server.getTcpPort()));

        recorder.await(NetworkEventType.SHOW_UPDATE_DIALOG_COMPLETE);
        ServerConnectionUpdateSubHandler.UpdateInstallerArgs args =
                (ServerConnectionUpdateSubHandler.UpdateInstallerArgs) recorder.await(NetworkEventType.LAUNCH_UPDATE_INSTALLER);
        assertEquals(IntracomMessages.ExecuteStatus.EXECUTE_AND_PASS_LOCAL_PATH, args.executeStatus);
        File downloaded = new File(args.downloadDirectory, "Updater.jar");
        // Byte-for-byte equality shows that the downloaded file was reassembled exactly.
        assertArrayEquals(installer, Files.readAllBytes(downloaded.toPath()));
        assertTrue(recorder.client.getServerConnectionHandler().getServerConnectionUpdateSubHandler().isUpdateComplete());
        // The directory delete succeeds only if the directory is empty, so these three deletes
        // also show that nothing beyond the two files was downloaded.
        assertTrue(downloaded.delete());
        assertTrue(new File(args.downloadDirectory, "notes.txt").delete());
        assertTrue(new File(args.downloadDirectory).delete());
    }

    /** A server that keeps the connection alive but never answers the compatibility request. */
    @Test
    void silentServerEndsTheUpdatePhase() throws Exception {
        // A bare listener takes the server's place: it accepts one connection, never reads from
        // it, and only writes a keep-alive frame each second.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread keepAlive = new Thread(() -> {
                try (Socket socket = listener.accept(); OutputStream out = socket.getOutputStream()) {
                    byte[] message = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short) 3500, 0, null).toByteArray();
                    // The loop ends only when a write fails after the client closes its socket, or
                    // when the sleep is interrupted.
                    while (true) {
                        out.write(message);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // client gone
                }
            });
            keepAlive.start();
            Recorder recorder = new Recorder();

            assertEquals("", connect(recorder, "alice", "alice", listener.getLocalPort()));

            // Keep-alives alone don't count as an answer, so the client gives up on the update
            // exchange and reports it as LOGIN_FAILED.
            assertEquals("Timed out waiting for update response from server", recorder.await(NetworkEventType.LOGIN_FAILED));
        }
    }
}
