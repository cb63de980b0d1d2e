package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.NetworkBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The UDP socket of the audio path: it sends to the server's audio port from a local port the
 * system chooses, and receives with a timeout. AudioTx sends and AudioRx receives on it at the
 * same time.
 */
public class AudioSocket
{
    private static final int RECEIVE_BUFFER_SIZE = 4096;

    private DatagramSocket m_socket;
    private InetAddress m_serverAddress;
    private int m_serverPort;
    private byte[] m_receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];

    /**
     * Opens the socket. A failure is only logged; send and receive then throw.
     */
    public AudioSocket(InetAddress serverAddress, int serverPort, int timeout)
    {
        m_serverAddress = serverAddress;
        m_serverPort = serverPort;
        try {
            m_socket = new DatagramSocket();
            m_socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            Debug.outputDebugMessage("Unable to open audio socket: " + e.getMessage());
        }
    }

    /**
     * Sends the whole backing array, whatever the buffer's position and limit.
     */
    public void send(ByteBuffer buffer) throws IOException
    {
        send(buffer.array());
    }

    public void send(byte[] data) throws IOException
    {
        m_socket.send(new DatagramPacket(data, data.length, m_serverAddress, m_serverPort));
    }

    /**
     * Returns the next datagram as a little-endian buffer whose array is exactly the datagram, or
     * null when nothing arrived within the timeout. Throws once the socket is closed.
     */
    public ByteBuffer receive() throws IOException
    {
        DatagramPacket packet = new DatagramPacket(m_receiveBuffer, m_receiveBuffer.length);
        try {
            m_socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return NetworkBuffer.newByteBuffer(packet.getData(), 0, packet.getLength());
    }

    /**
     * May be called more than once.
     */
    public void close()
    {
        if (m_socket != null) {
            m_socket.close();
        }
    }
}
