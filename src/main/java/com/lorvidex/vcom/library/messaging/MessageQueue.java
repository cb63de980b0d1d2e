package com.lorvidex.vcom.library.messaging;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.MessageStructure_v3;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is responsible for handling incoming messages and buffering
 * them so that they can be generalized and processed by other parts of the library
 *
 * <br>
 *
 *
 */
public class MessageQueue{


	/**************************************************************************
	 *                         	   Variables
	 **************************************************************************/

	/** whether or not to enable the message queue */
	private boolean m_isMessageQueueEnabled = false;

	/** the incoming message info */
	protected ConcurrentLinkedQueue<MessageStructure_v3> m_messageInfoQueue = null;


	/**************************************************************************
	 *                         	Constructor
	 **************************************************************************/

	/**
	 * CONSTRUCTOR:
	 */
	public MessageQueue() {
		// A concurrent queue lets one thread add while another polls, without locking. The queue
		// starts disabled, so nothing is kept until enableMessageQueue() is called.
		m_messageInfoQueue = new ConcurrentLinkedQueue<MessageStructure_v3>();
	}

	/**************************************************************************
	 *                       Message Queue Functions
	 **************************************************************************/

	/**
	 * This marks the message queue as being disabled
	 */
	public void disableMessageQueue(){
		// Messages already queued stay and can still be read.
		m_isMessageQueueEnabled = false;
	}
	
	/**
	 * This marks the message queue as being enabled
	 * 
	 */
	public void enableMessageQueue(){
		m_isMessageQueueEnabled = true;
	}
	
	/**
	 * This tells whether any messages are stored
	 * 
	 * @return TRUE if we have a message ID from an incoming packet
	 */	
	public boolean isMessageReady(){
		
		// do we have any messages available ??
		if( m_messageInfoQueue.size() > 0  ){
			// The answer can be stale if another thread polls meanwhile, so getNextMessage() may
			// still return null.
			return( true );
			
		}

		return( false );
	}

	
	/**
	 * Using the next message queue, returns the next message in the list in order
	 * 
	 * @return the next message in the list as of oldest first
	 */
	public MessageStructure_v3 getNextMessage(){
		// Returns null when the queue is empty; each message is handed out once.
		return( m_messageInfoQueue.poll() );
	}

	
	/**
	 * This function generalizes and creates a message structure to be processed
	 * by other parts of the library and can be manually done for internal incoming data
	 * or external messages sent by this library to the congruent software
	 * 
	 * @param messageID the message id
	 * @param messageDetail any details that is associated to the message
	 * @param messageData the message data - must be a copy
	 */
	public void queueMessageCopy( NetworkMessageID messageID, short messageDetail, byte[] messageData ) {

		// is the message queue enabled ?
		if( !m_isMessageQueueEnabled ){
			// While disabled, the message is dropped, not held for later.
			Debug.outputDebugMessage( "Message queue disabled, did not queue message" );
			return;
		}
			
		// allocate the message from our internal message info queue
		MessageStructure_v3 message = new MessageStructure_v3( messageID, 
				messageDetail, MessageStructure_v3.HEADER_SIZE + ( (messageData != null)? messageData.length : 0 ), messageData );

		// add this to the end of the queue
		m_messageInfoQueue.add( message );
		
	}

	
	/**
	 * This function queues a generalized message structure for processing
	 * It can be manually done for internal incoming data
	 * or for external messages sent by this library to the congruent software.
	 * 
	 * @param messageStructure the message structure version 3 to be queued
	 */
	public void queueMessageCopy( MessageStructure_v3 messageStructure ) {

		// is the message queue enabled ?
		if( !m_isMessageQueueEnabled ){
			// The structure is queued by reference, so later changes by the caller are seen by
			// whoever polls it.
			Debug.outputDebugMessage( "Message queue disabled, did not queue message" );
			return;
		}
			
		// add this to the end of the queue
		m_messageInfoQueue.add( messageStructure );
		
	}
	
}
