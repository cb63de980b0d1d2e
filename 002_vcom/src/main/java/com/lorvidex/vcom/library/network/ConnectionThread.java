package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectionThread implements Runnable
{
    //////////////////////////////////////
    //              Defines
    //////////////////////////////////////
    public static final int CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION = 3500;
    private static final int RECEIVE_BUFFER_SIZE = 100000;
    private static final int MESSAGE_HEADER_SIZE = MessageStructure_v3.HEADER_SIZE;

    //////////////////////////////////////
    //              Attributes
    //////////////////////////////////////
    protected Client client;

    // Connection Handler
    protected ConnectionHandler m_connectionHandler;

    // Number of currently active Connection Threads
    protected static volatile int numActiveConnectionThreads = 0;

    // Flag to signal it is time to terminate the Connection Thread
    protected static volatile boolean killAllConnectionThreads = false;
    public static boolean getKillAllConnectionThreads() {
        return killAllConnectionThreads;
    }
    protected volatile boolean m_killConnectionThread = false;

    // Server Connection Properties
    protected InetAddress m_destinationIpAddress;   // Destination (Server) IP Address
    protected int m_destinationIpPort;              // Destination (Server) IP Port number
    protected InetAddress m_sourceIpAddress;        // Local (Client) IP Address
    protected int m_sourceIpPort;                   // Local (Client) IP Port number
    protected MessageQueue m_messageQueue = null;   // Message Queue for outgoing control Messages
    protected String m_connectionId;
    protected boolean m_connectionHandlerCreated;
    protected ConnectionReceiveThread m_receiveRunnable;
    protected BufferQueue m_bufferQueue;

    private Socket m_socket;    // Socket object;

    //////////////////////////////////////
    //              Methods
    //////////////////////////////////////

    // Constructor Method
    public ConnectionThread(Socket socket, ConnectionHandler connectionHandler, Client client)
    {
        m_socket = socket;
        this.client = client;
        m_destinationIpAddress = socket.getInetAddress();
        m_destinationIpPort = socket.getPort();
        Debug.outputDebugMessage("Remote address: "+m_destinationIpAddress.getHostAddress()+":"+m_destinationIpPort);
        m_sourceIpAddress = socket.getLocalAddress();
        m_sourceIpPort = socket.getLocalPort();
        Debug.outputDebugMessage("Local address: "+m_sourceIpAddress.getHostAddress()+":"+m_sourceIpPort);
        if (connectionHandler != null)
        {
            attachConnectionHandler(connectionHandler);
            // The flag is true only when no handler was passed in. detachConnectionHandler clears
            // m_connectionHandler only in that case.
            m_connectionHandlerCreated = false;
        }
        else
        {
            m_connectionHandler = null;
            m_connectionHandlerCreated = true;
        }
        m_killConnectionThread = false;

        // Increment the number of active connection threads
        synchronized (ConnectionThread.class) {
            numActiveConnectionThreads++;
        }

        // 100000 bytes is also the largest message size accepted in run().
        m_bufferQueue = new BufferQueue(RECEIVE_BUFFER_SIZE);
    }

    // Forces the termination of all connection threads
    public static void stopAllConnectionThreads()
    {
        // Runs on its own thread so the caller is not blocked while connection threads wind down.
        // It polls the count every 100 ms.
        new Thread()
        {
            @Override
            public void run()
            {
                if (ConnectionThread.numActiveConnectionThreads > 0)
                {
                    Debug.outputDebugMessage(String.format("Forcing shutdown of %d Connection threads ...", numActiveConnectionThreads));

                    // Set the flag to terminate connection threads
                    killAllConnectionThreads = true;

                    // Wait for ConnectionThread termination
                    while (ConnectionThread.numActiveConnectionThreads != 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared once every thread has gone, so connections created later are not
                    // killed at once.
                    killAllConnectionThreads = false;

                    Debug.outputDebugMessage("Done killing threads");
                }
            }
        }.start();
    }

    // Thread's run method
    public void run()
    {
        // Timeout counter (in no of communication cycles)
        int numTimeOuts = 0;

        // Local variable that determine the thread termination type
        boolean connectionErrorOccurred = false;

        Debug.outputDebugMessage(String.format("[%s]: Connection thread started", m_connectionId));
        DataOutputStream dataOutputStream = null;

        // Keep Alive Message
        ElapsedTime elapsedTimeLastMessage = new ElapsedTime(1500);
        // A keep-alive goes out after 1500 ms without a successful write, which is well inside the
        // 3500 ms socket timeout.
        MessageStructure keepAliveMessage = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short)0, 0, null);

        try
        {
            // Set before the receive thread starts, so reads on this socket block for at most 3500
            // ms.
            updateConnectionTimeout(CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
            DataInputStream dataInputStream = new DataInputStream(m_socket.getInputStream());
            m_receiveRunnable = new ConnectionReceiveThread(m_bufferQueue, dataInputStream);
            dataOutputStream = new DataOutputStream(m_socket.getOutputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Without both streams there is no connection: the loop is skipped and the end is
            // reported as an unexpected disconnect.
            m_killConnectionThread = true;
            connectionErrorOccurred = true;
        }

        Thread receiveThread = new Thread(m_receiveRunnable);
        receiveThread.start();
        Debug.outputDebugMessage(String.format("[%s]: Receive thread started", m_connectionId));

        /*
         * Start Client Connection processing loop ...
         */
        while ((!m_killConnectionThread) &&
               (!killAllConnectionThreads))
        {
            boolean bCommunicationActivity = false;

            // Receive Queued Incoming Messages ...
            if (!m_receiveRunnable.isRunning()){
                m_killConnectionThread = true;
                connectionErrorOccurred = true;
                break;
            }

            // peek at the buffered data to see if we have an entire message
            if (m_bufferQueue.getCount() > 0) {

                // a message header is 20 bytes
                if (m_bufferQueue.getCount() >= MESSAGE_HEADER_SIZE) {
                    byte[] bufferData = new byte[MESSAGE_HEADER_SIZE];
                    // peek leaves the bytes in the queue. The header is only consumed together
                    // with the whole message, by the read below.
                    m_bufferQueue.peek(bufferData);

                    // create a MessageStructure_v3 from the header to get the length
                    MessageStructure_v3 message = new MessageStructure_v3(true, bufferData);
                    int messageSize = message.getMessageSize();

                    // a message must hold its header and fit in the receive buffer
                    if (messageSize < MESSAGE_HEADER_SIZE || messageSize > RECEIVE_BUFFER_SIZE) {
                        Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message size: %d",
                                m_sourceIpAddress, m_sourceIpPort, messageSize));
                        m_killConnectionThread = true;
                        connectionErrorOccurred = true;
                        break;
                    }

                    // Until every byte of the message has arrived, nothing is consumed, and the
                    // header is peeked again on a later cycle.
                    if (m_bufferQueue.getCount() >= messageSize) {
                        // we have the entire message so read it completely
                        bufferData = new byte[messageSize];
                        m_bufferQueue.read(bufferData);

                        // create a final MessageStructure_v3 from the data
                        message = new MessageStructure_v3(false, bufferData);
                        // Its bytes are already read, so a message with a bad start marker is
                        // dropped and parsing carries on with the next message in the stream.
                        if (message.getMessageStartMarker() != MessageStructure_v3.MESSAGE_START_MARKER) {
                            Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message: iMessageId: %s, iMessageSize: %d",
                                    m_sourceIpAddress, m_sourceIpPort, message.getMessageId(), message.getMessageSize()));
                            message = null;
                        }

                        // Process the message if there is a valid connection handler
                        if (m_connectionHandler != null) {
                            if (message != null) {
                                // Process the message
                                m_connectionHandler.processMessage(message.getMessageId(), message.getMessageDetail(),
                                        message.getMessageData());
                            }
                        }
                    }
                }

                // Set whenever any bytes are buffered, even a partial message, so the loop does
                // not sleep while more data is expected.
                bCommunicationActivity = true;
            }

            // Process Client Handler Message Queue (State and Stateless)
            if (m_connectionHandler != null) {
                // Note: Invalid messages are not processed
                // by process State and Stateless methods
                m_connectionHandler.processState();
                m_connectionHandler.processStateless();
            }

            // Send any queued outgoing control Messages ...
            // An empty KeepAlive Message is sent when there are no queued Messages and a KeepAlive time has expired
            MessageStructure message = null;
            if (m_connectionHandler != null) {
                // Fetched from the handler on every cycle rather than cached.
                m_messageQueue = m_connectionHandler.getMessageQueue();
                if ((m_messageQueue != null) && (m_messageQueue.isMessageReady()))
                {
                    // Queued messages always take precedence. The keep-alive is sent only when
                    // nothing is queued and the interval has run out.
                    message = m_messageQueue.getNextMessage();
                }
                else if (elapsedTimeLastMessage.isElapsed())
                {
                    message = keepAliveMessage;
                }
            }

            if ((message != null))
            {
                byte[] bufferOut = message.toByteArray();

                try
                {
                    dataOutputStream.write(bufferOut);
                    // Reset only after a successful write, so any outgoing message postpones the
                    // next keep-alive.
                    elapsedTimeLastMessage.reset();
                }
                catch(SocketTimeoutException ste)
                {
                    if (++numTimeOuts > 2)
                    {
                        m_killConnectionThread = true;
                        connectionErrorOccurred = true;
                        ste.printStackTrace();
                    }
                }
                catch(IOException e)
                {
                    m_killConnectionThread = true;
                    connectionErrorOccurred = true;
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                    m_killConnectionThread = true;
                    connectionErrorOccurred = true;
                    e.printStackTrace();
                }
                numTimeOuts = 0;
                bCommunicationActivity = true;
            }

            // Determine if it is time to close the connection

            // Abnormal Termination of Connection Thread
            if (connectionErrorOccurred)
            {
                // exit loop so we shutdown normally
                continue;
            }

            // Test for Normal termination request by Client Handler
            if ((m_connectionHandler != null) && m_connectionHandler.isTerminationPending())
            {
                Debug.outputDebugMessage(String.format("[%s:%s]: Closing connection by request of Client Handler !",
                                                       m_sourceIpAddress, m_sourceIpPort));
                // Leaves the loop with connectionErrorOccurred still false, so a normal disconnect
                // is reported.
                break;
            }

            // Determine if the "sleep" delay is appropriate or not
            if (!bCommunicationActivity)
            {
                try
                {
                    // Sleeping only on idle cycles keeps the loop from spinning, at the cost of up
                    // to 10 ms extra latency.
                    Thread.sleep(10);    // sleep 10 mS
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Normal termination or termination by another cause

        try
        {
            // Shutdown order is receive thread flag, output stream, socket, then audio socket.
            // Closing the socket also makes a read blocked in the receive thread fail, so it
            // cannot stay blocked.
            if (m_receiveRunnable != null) {
                m_receiveRunnable.setRunning(false);
            }
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            m_socket.close();
            AudioSocket audioSocket = client.getAudioSocket();
            if (audioSocket != null) {
                audioSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            // Decrement the number of active connection threads
            synchronized (ConnectionThread.class) {
                numActiveConnectionThreads--;
            }
            Debug.outputDebugMessage("Closed connection thread, numActiveConnectionThreads = "+numActiveConnectionThreads);
        }

        if (numActiveConnectionThreads == 0)
        {
            stopAllConnectionThreads();
        }

        // Notify the handler of impending disconnect ...
        Debug.outputDebugMessage("Detaching connection handler");
        // The handler is detached before the disconnect event is fired. detach clears the field of
        // a handler this thread created, so the event goes to the handler kept here.
        ConnectionHandler connectionHandler = m_connectionHandler;
        detachConnectionHandler();

        // UNEXPECTED_DISCONNECT follows a stopped receive thread, a bad message size or a failed
        // write. A handler termination request or a kill flag leads to NORMAL_DISCONNECT. Without
        // a handler there is no one to tell.
        if(connectionHandler == null)
            return;
        if(connectionErrorOccurred)
            ((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.UNEXPECTED_DISCONNECT, null);
        else
            ((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.NORMAL_DISCONNECT, null);
    }

    /**
     * Method for attaching a Client Connection Handler to the Connection Thread ...
     */
    protected void attachConnectionHandler(ConnectionHandler connectionHandler)
    {
        m_connectionHandler = connectionHandler;
        Debug.outputDebugMessage("Setting IP Address to "+m_destinationIpAddress+":"+m_destinationIpPort);
        // Addresses are set before attach(), so they are already known to the handler when it
        // attaches.
        m_connectionHandler.setDestinationIpAddress(m_destinationIpAddress, m_destinationIpPort);
        m_connectionHandler.setSourceIpAddress(m_sourceIpAddress, m_sourceIpPort);
        m_connectionHandler.attach();
    }

    /**
     * Method for detaching a Client Connection Handler from the Client Connection Thread ...
     */
    protected void detachConnectionHandler()
    {
        if (m_connectionHandler != null)
        {
            m_connectionHandler.detach();

            if (m_connectionHandlerCreated)
            {
                m_connectionHandler = null;
            }
        }
        else
        {
            Debug.outputDebugMessage(String.format("[%s]: Connection Thread terminated prior to Connection Handler creation", m_connectionId));
        }
    }

    /** Update socket connection timeout */
    public void updateConnectionTimeout(int iTimeout)
    {
        try {
            // Skipped on a null or closed socket. A SocketException is only logged, never
            // rethrown.
            if ((m_socket != null) && (!m_socket.isClosed())) {
                m_socket.setSoTimeout(iTimeout);
                Debug.outputDebugMessage(String.format("Updated connection timeout to %d", iTimeout));
            }

        } catch (SocketException e) {
            Debug.outputDebugMessage(String.format("Error updating connection timeout to %d: %s", iTimeout, e.getMessage()));
        }
    }
}
