package com.lorvidex.vcom.library.network;

import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Rules the logins rest on.
 */
class ConnectionRulesTest {

    /**
     * A rejected login sets termination pending (state null) and the connection thread still
     * dispatches in the same pass: nothing may reach the sub-handlers.
     */
    @Test
    void nothingIsDispatchedOnceTerminationIsPending() {
        ServerConnectionHandler handler = new ServerConnectionHandler(null,
                new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED),
                new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.INTRACOM), null, null);
        handler.setTerminationPending();

        handler.processMessage(NetworkMessageID.CLIENT_LOGIN_COMPLETE, (short) 0, new byte[0]);
        handler.processState();
        handler.processStateless();

        assertNull(handler.getClientState());
    }

    /**
     * The handshake buffer arrives with position 2 and limit 2, yet both bytes go out; a timeout
     * gives null; a received buffer's array is the datagram (AudioRx tells "stop" by length 2).
     */
    @Test
    void audioSocketSendsTheWholeArrayAndReceivesExactDatagrams() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AudioSocket audioSocket = new AudioSocket(InetAddress.getLoopbackAddress(), server.getLocalPort(), 200);

            assertNull(audioSocket.receive());

            audioSocket.send(NetworkBuffer.newByteBuffer(2).putShort((short) 7));
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            server.receive(packet);
            assertEquals(2, packet.getLength());

            server.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3, packet.getSocketAddress()));
            assertArrayEquals(new byte[] { 1, 2, 3 }, audioSocket.receive().array());
            audioSocket.close();
        }
    }
}
