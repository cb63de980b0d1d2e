package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.MessageQueue;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.net.InetAddress;

/*
A ConnectionHandler exists only while a connection (Server TCP socket) supports
communications between client and server.  The ConnectionHandler object is
detached when its controlling ConnectionThread ends.
*/
public abstract class ConnectionHandler
{
	private String m_connectionId;				// unique ID, used for identification in console log
	private InetAddress m_destinationIpAddress;
	private int m_destinationIpPort;
	private InetAddress m_sourceIpAddress;
	private int m_sourceIpPort;
	private volatile boolean m_isConnectionActive;
	private volatile boolean m_isTerminationPending;
	/**
	 * Starts ready to send the application ID; setTerminationPending sets it to null, so code
	 * reading the state must handle null once termination is pending.
	 */
	private Client.ClientState m_clientState = Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_ID;
	private MessageQueue m_messageQueue; // When data is placed into this queue, it will be sent to the remote client device by the connection thread.

	protected String getConnectionId()
	{
		return(m_connectionId);
	}

	protected void setConnectionId(String connectionId)
	{
		m_connectionId = connectionId;
	}

	protected Client.ClientState getClientState()
	{
		return(m_clientState);
	}

	protected void setClientState(Client.ClientState clientState)
	{
		m_clientState = clientState;
	}

	protected MessageQueue getMessageQueue()
	{
		return(m_messageQueue);
	}

	public boolean isConnectionActive()
	{
		return(m_isConnectionActive);
	}

	/**
	 * The handler starts inactive until attach(). The queue is created here so getMessageQueue has
	 * a queue before any replaceMessageQueue call.
	 */
	ConnectionHandler()
	{
		m_isConnectionActive = false;
		m_messageQueue = new MessageQueue();
	}

	public void setDestinationIpAddress(InetAddress destinationIpAddress, int destinationIpPort)
	{
		m_destinationIpAddress = destinationIpAddress;
		m_destinationIpPort = destinationIpPort;
	}

	public void setSourceIpAddress(InetAddress sourceIpAddress, int sourceIpPort)
	{
		m_sourceIpAddress = sourceIpAddress;
		m_sourceIpPort = sourceIpPort;
	}

	/**
	 * Blocks the caller, polling every 1 ms, until the connection thread calls detach(). Returns
	 * false after the wait, or at once if not active. An interrupt is printed and the wait goes
	 * on.
	 */
	public boolean waitForConnectionToDeactivate()
	{
		if (isConnectionActive())
		{
    		setTerminationPending();
    		
    		while (isConnectionActive()) // This only becomes false once the connection thread has detached this handler.
    		{
    			try
				{
    				// Pause this thread until the other thread breathes its last breath :)
					Thread.sleep(1);
				}
    			catch (InterruptedException e)
				{
					e.printStackTrace();
				}
    		}
		}
		return(m_isConnectionActive);
	}
	
	public void attach()
	{
		m_messageQueue.enableMessageQueue();
		// Clears any earlier termination request so a reattached handler is not closed on the
		// first loop pass.
		m_isTerminationPending = false;
		m_isConnectionActive = true;
	}

	public abstract void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData);
	public abstract void processState();
	public abstract void processStateless();

	public boolean isTerminationPending()
	{
		return(m_isTerminationPending);
	}

	public void setTerminationPending()
	{
		Debug.outputDebugMessage(String.format("[%s]: Setting termination pending", m_connectionId));
		m_clientState = null;
		m_isTerminationPending = true;
	}

	public void detach()
	{
		m_isTerminationPending = false;

		m_messageQueue.disableMessageQueue();

		Debug.outputDebugMessage(String.format("[%s]: Connection terminated", m_connectionId));

		// Cleared last, so a waiting caller resumes only after the queue is disabled.
		m_isConnectionActive = false;
	}

	public void replaceMessageQueue(MessageQueue messageQueue)
	{
		// The old queue is disabled before the swap so nothing more is sent from it. The
		// connection thread picks up the new queue on its next pass.
		m_messageQueue.disableMessageQueue();
		m_messageQueue = messageQueue;
		m_messageQueue.enableMessageQueue();
	}
}
