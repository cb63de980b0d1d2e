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

/*
A ConnectionThread exists only while a connection (Server TCP socket) exists.
The ConnectionThread ends once the socket is closed or the connection fails.
*/
public class ConnectionThread implements Runnable
{
	/**
	 * Socket read timeout applied in run(). A peer silent for this long ends the receive thread,
	 * which ends this connection.
	 */
	public static final int CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION = 3500;
	protected Client client;
	protected ConnectionHandler m_connectionHandler;
	/**
	 * Shared by all connection threads. Incremented in the constructor, before run() starts, and
	 * decremented only at the end of run().
	 */
	protected static volatile int numActiveConnectionThreads = 0;
	/**
	 * When true, every connection loop exits once its queued messages are written. Reset once the
	 * active count reaches zero.
	 */
	protected static volatile boolean killAllConnectionThreads = false;

	public static boolean getKillAllConnectionThreads()
	{
		return(killAllConnectionThreads);
	}

	protected volatile boolean m_killConnectionThread = false;
	protected InetAddress m_destinationIpAddress;
	protected int m_destinationIpPort;
	protected InetAddress m_sourceIpAddress;
	protected int m_sourceIpPort;
	protected MessageQueue m_messageQueue = null; // Used to peek at what the current queues state is.
	protected String m_connectionId;

	protected boolean m_connectionHandlerCreated;
	protected ConnectionReceiveThread m_receiveRunnable;
	protected BufferQueue m_bufferQueue; // When data is read from the socket, it is placed into this queue.
	private Socket m_socket;

	public ConnectionThread(Socket socket, ConnectionHandler connectionHandler, Client client)
	{
		m_socket = socket;
		this.client = client;
		m_destinationIpAddress = socket.getInetAddress();
		m_destinationIpPort = socket.getPort();
		Debug.outputDebugMessage("Remote address: "
		                         + m_destinationIpAddress.getHostAddress()
		                         + ":"
		                         +  m_destinationIpPort);
		m_sourceIpAddress = socket.getLocalAddress();
		m_sourceIpPort = socket.getLocalPort();
		Debug.outputDebugMessage("Local address: "
		                         + m_sourceIpAddress.getHostAddress()
		                         + ":"
		                         + m_sourceIpPort);
		if (connectionHandler != null)
		{
			attachConnectionHandler(connectionHandler);
			m_connectionHandlerCreated = false; // Connection handler was provided to constructor
		}
		else
		{
			m_connectionHandler = null;
			m_connectionHandlerCreated = true; // Connection handler was NOT provided to constructor
		}

		m_killConnectionThread = false;
		synchronized (ConnectionThread.class)
		{
			numActiveConnectionThreads++;
		}
		m_bufferQueue = new BufferQueue(50000);
	}

	// Signals all connection threads to stop and waits until none is active.
	public static void stopAllConnectionThreads()
	{
		// The waiting is done in a separate thread so the caller is not blocked.

		Thread threadKillThemAll = new Thread()
		{
			@Override
			public void run()
			{
				// With no active threads the flag is never set, so later connections are not
				// killed on start.
				if (numActiveConnectionThreads > 0)
				{
					Debug.outputDebugMessage(
						String.format("Forcing shutdown of %d Connection threads ...", numActiveConnectionThreads));
					killAllConnectionThreads = true;
					while (numActiveConnectionThreads != 0)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// Reset so threads created afterwards are not stopped at once.
					killAllConnectionThreads = false;
					Debug.outputDebugMessage("Done killing threads");
				}
			}
		};

		threadKillThemAll.start();
	}

	@Override
	public void run()
	{
		int numTimeOuts = 0;
		boolean connectionErrorOccurred = false;

		Debug.outputDebugMessage(String.format("[%s]: Connection thread started", m_connectionId));

		DataOutputStream dataOutputStream = null;
		// A keep-alive is sent only when nothing else has been written for this interval. Every
		// successful write resets it.
		ElapsedTime elapsedTimeLastMessage = new ElapsedTime(1250);
		/*
		 * Keep-alive message, sent whenever no other message has been sent for a while.
		 */
		MessageStructure_v3 keepAliveMessage = new MessageStructure_v3(NetworkMessageID.KEEP_ALIVE, (short) 0, 0, null);

		///////////////////////////
		// Create the COM I/O objects
		//  DataInputStreams are for reading socket
		//  OutputStreams are for writings messages to socket

		try
		{
			// Set the socket read timeout.
			updateConnectionTimeout(CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);

			// Start read thread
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

		// A stop of all threads lets the loop first write the messages queued before it, such as
		// the talk-offs of a shutdown.
		while ((m_killConnectionThread == false)
		       && ((killAllConnectionThreads == false) || ((m_messageQueue != null) && m_messageQueue.isMessageReady())))
		{
			boolean bCommunicationActivity = false;
			// The receive thread stops on end of stream, timeout or read error. Any of these
			// counts as an unexpected disconnect.
			if(!m_receiveRunnable.isRunning())
			{
				m_killConnectionThread = true;
				connectionErrorOccurred = true;
				break;
			}

			// Read and process received messages:
			if (m_bufferQueue.getCount() > 0)
			{
				// Framing: the 20-byte header is peeked, not consumed, and the size it holds
				// includes the header. Example: size 52 waits until 52 bytes are buffered, then
				// reads the header plus 32 payload bytes.
				while (m_bufferQueue.getCount() >= MessageStructure_v3.HEADER_SIZE) // We could have a complete or partial message (missing some payload) in this buffer.
				{
					// At least a complete message header (20 bytes) is ready in the queue.
					byte[] bufferData = new byte[MessageStructure_v3.HEADER_SIZE];
					m_bufferQueue.peek(bufferData); // Peek at the header only.
					MessageStructure_v3 message = new MessageStructure_v3(true, bufferData);

					// A size under 20 cannot be framed and the stream cannot be resynchronised, so
					// the connection is dropped.
					if (message.getMessageSize() < bufferData.length) // A message can never be shorter than its header.
					{
						Debug.outputDebugMessage(String.format("[%s:%s]: Invalid message size: %d",
						                                       m_sourceIpAddress,
						                                       m_sourceIpPort,
						                                       message.getMessageSize()));
						m_killConnectionThread = true;
						connectionErrorOccurred = true;
						break;
					}

					if (m_bufferQueue.getCount() < message.getMessageSize()) // Unless we have the full message, hold off on processing.
					{
						break;
					}

					bufferData = new byte[message.getMessageSize()];
					m_bufferQueue.read(bufferData); // Read the whole message.

					message = new MessageStructure_v3(false, bufferData);

					// A wrong start marker drops only this message, already consumed by its
					// declared size. Reading continues with the next bytes.
					if (message.getMessageStartMarker() != MessageStructure_v3.MESSAGE_START_MARKER) // Expected message start marker
					{
						Debug.outputDebugMessage(String.format("[%s:%s]: Invalid Message: iMessageId: %s, iMessageSize: %d",
						                                       m_sourceIpAddress,
						                                       m_sourceIpPort,
						                                       message.getMessageId(),
						                                       message.getMessageSize()));
						message = null;
					}

					if ((m_connectionHandler != null) && (message != null))
					{
						m_connectionHandler.processMessage(message.getMessageId(),
						                                   message.getMessageDetail(),
						                                   message.getMessageData());
					}
				}
				// Marks activity so the 10 ms idle sleep is skipped and the loop runs again at
				// once.
				bCommunicationActivity = true;
			}

			// Call all process() methods: Let any and all stateful & stateless work get done
			if (m_connectionHandler != null)
			{
				// Both are called on every pass, even when nothing was received.
				m_connectionHandler.processState();
				m_connectionHandler.processStateless();
			}

			MessageStructure message = null;

			// Send all messages:
			if (m_connectionHandler != null)
			{
				// Re-read each pass because replaceMessageQueue can swap the handler's queue.
				m_messageQueue = m_connectionHandler.getMessageQueue();

				// At most one message is written per pass. Queued messages take precedence over
				// the keep-alive.
				if ((m_messageQueue != null) && m_messageQueue.isMessageReady())
				{
					message = m_messageQueue.getNextMessage();
				}
				else if (elapsedTimeLastMessage.isElapsed())
				{
					message = keepAliveMessage; // Keep the connection alive
				}
			}

			if (message != null) // Send a message that has already been created:
			{
				byte[] bufferOut = message.toByteArray();

				try
				{
					dataOutputStream.write(bufferOut);
					elapsedTimeLastMessage.reset();
					numTimeOuts = 0;
				}
				catch (SocketTimeoutException ste)
				{
					if (++numTimeOuts > 2)
					{
						// 3rd time is a charm
						m_killConnectionThread = true;
						connectionErrorOccurred = true;
						ste.printStackTrace();
					}
				}
				catch (IOException e)
				{
					m_killConnectionThread = true;
					connectionErrorOccurred = true;
					e.printStackTrace();
				}
				catch (Exception e)
				{
					m_killConnectionThread = true;
					connectionErrorOccurred = true;
					e.printStackTrace();
				}

				bCommunicationActivity = true;
			}
			////////// End Write to TCP socket

			if(connectionErrorOccurred)
			{
				// The kill flag is already set, so the loop condition ends the loop. The
				// termination-request check is skipped and the disconnect is reported as
				// unexpected.
				continue;
			}
			else if ((m_connectionHandler != null) && (m_connectionHandler.isTerminationPending()))
			{
				Debug.outputDebugMessage(String.format("[%s:%s]: Closing connection by request of Client Handler !",
				                                       m_sourceIpAddress,
				                                       m_sourceIpPort));
				// A close requested by the handler leaves connectionErrorOccurred false, so it is
				// reported as a normal disconnect.
				break;
			}

			if (bCommunicationActivity == false)
			{
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		////////////
		// Close the receive thread, the output stream and the sockets
		try
		{
			// The receive thread notices this only after its current read. Closing the socket
			// below makes a blocked read throw SocketException, which ends it.
			if (m_receiveRunnable != null)
			{
				m_receiveRunnable.setRunning(false);
			}
			if (dataOutputStream != null)
			{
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
		}
		finally
		{
			// In finally so the count drops even if closing throws; stopAllConnectionThreads waits
			// on this count.
			synchronized (ConnectionThread.class)
			{
				numActiveConnectionThreads--;
			}
			Debug.outputDebugMessage(
				"Closed connection thread, numActiveConnectionThreads = " + numActiveConnectionThreads);
		}

		if (numActiveConnectionThreads == 0)
		{
			stopAllConnectionThreads();
		}

		Debug.outputDebugMessage( "Detaching connection handler");
		// detach() marks the handler inactive, which releases any caller in
		// waitForConnectionToDeactivate. It runs before the disconnect event is fired, and clears
		// the field of a handler this thread created, so the event goes to the handler kept here.
		ConnectionHandler connectionHandler = m_connectionHandler;
		detachConnectionHandler(); // Cleanup

		if (connectionHandler == null)
		{
			return; // Constructed without a handler and none attached: there is no one to tell.
		}
		if(connectionErrorOccurred)
		{
			((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.UNEXPECTED_DISCONNECT, null);
		}
		else
		{
			((ServerConnectionHandler)connectionHandler).fireMessage(NetworkEventType.NORMAL_DISCONNECT, null);
		}
	}

	protected void attachConnectionHandler(ConnectionHandler connectionHandler)
	{
		m_connectionHandler = connectionHandler;
		Debug.outputDebugMessage("Setting IP Address to "
		                         + m_destinationIpAddress
		                         + ":"
		                         + m_destinationIpPort);
		// Addresses are copied in before attach() marks the handler active.
		m_connectionHandler.setDestinationIpAddress(m_destinationIpAddress, m_destinationIpPort);
		m_connectionHandler.setSourceIpAddress(m_sourceIpAddress, m_sourceIpPort);
		m_connectionHandler.attach();
	}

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
			Debug.outputDebugMessage( String.format("[%s]: Connection Thread terminated prior to Connection Handler creation",
			                                       m_connectionId));
		}
	}

	/**
	 * Does nothing on a null or closed socket. A SocketException is logged, not thrown. Per
	 * Socket.setSoTimeout, 0 disables the timeout.
	 */
	public void updateConnectionTimeout(int timeout)
	{
		try {
			if (m_socket == null || m_socket.isClosed()) {
				return;
			}
			m_socket.setSoTimeout(timeout);
			Debug.outputDebugMessage(String.format("Updated connection timeout to %d", timeout));
		} catch (SocketException e) {
			Debug.outputDebugMessage(String.format("Error updating connection timeout to %d: %s", timeout, e.getMessage()));
		}
	}
}
