package com.lorvidex.vcom.library.messaging.structures;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is the message structure of a message
 *
 * <br>
 *
 *
 */
public class MessageStructure {
	
	/**************************************************************************
	 *                             Constants
	 **************************************************************************/

	/** header size for version 2 application messages:
	 *    message id (short)
	 *    message detail (short)
	 *    message size (int) --> MINIMUM IS HEADER
	 * 
	 *    Then message data
	 */
	public static final int HEADER_SIZE = 8;
	
	
	
	/**************************************************************************
	 *                          Member Variables
	 **************************************************************************/

	/** the message id (determines the type of message this is) */
	protected NetworkMessageID messageId;
	
	/** any message details associated to this id */
	protected short messageDetail;
	
	/** the size of the entire message */
	protected int messageSize;
	
	/** the actual data in bytes */
	protected byte[] messageData;
	
	
	/**************************************************************************
	 *                        Getters/Setters
	 **************************************************************************/

	/**
	 * gets the message id
	 * @return the messageId
	 */
	public NetworkMessageID getMessageId() {
		return messageId;
	}

	/**
	 * sets the message id
	 * @param messageId the message Id to set
	 */
	public void setMessageId( NetworkMessageID messageId ) {
		this.messageId = messageId;
	}

	/**
	 * gets the message detail
	 * @return the message detail
	 */
	public short getMessageDetail() {
		return messageDetail;
	}

	/**
	 * sert the message detail
	 * @param messageDetail the message detail to set
	 */
	public void setMessageDetail( short messageDetail ) {
		this.messageDetail = messageDetail;
	}

	/**
	 * gets the message size
	 * @return the message size
	 */
	public int getMessageSize() {
		return messageSize;
	}

	/**
	 * sets the message size
	 * @param messageSize the message size to set
	 */
	public void setMessageSize( int messageSize ) {
		this.messageSize = messageSize;
	}

	/**
	 * gets the message data
	 * @return the message data
	 */
	public byte[] getMessageData() {
		return messageData;
	}

	/**
	 * sets the message data
	 * @param messageData the message data to set
	 */
	public void setMessageData( byte[] messageData ) {
		this.messageData = messageData;
	}

	
	/**************************************************************************
	 *                          Constructors
	 **************************************************************************/

	/**
	 * CONSTRUCTOR: creates an empty message structure
	 * 
	 */
	public MessageStructure() {
		
	}
	
	/**
	 * CONSTRUCTOR: creates a message structure that meets the needs of the application
	 * 
	 * @param messageId an id of a message
	 * @param messageDetail any details about this message
	 * @param messageSize the message's size (length)
	 * @param messageData the actual data in bytes
	 */
	public MessageStructure( NetworkMessageID messageId, short messageDetail, int messageSize, byte[] messageData ) {
		
		// Setup the local variables
		this.messageId = messageId;
		// Values are stored as given: the size is not checked against the data length, and the
		// array is kept by reference.
		this.messageDetail = messageDetail;
		this.messageSize = messageSize;
		this.messageData = messageData;
		
	}
	
	/**
	 * CONSTRUCTOR:  This converts messages between ints and bytes so that application messages are suitable for network traversal
	 *  
	 * @param isHeaderOnly flag of whether or not we should preserve the header only
	 * @param buffer - the message request
	 */
	public MessageStructure( boolean isHeaderOnly, byte[] buffer ) {

		// instantiate a byte buffer
		ByteBuffer byteBuffer = ByteBuffer.wrap( buffer );

		// in little endian
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		// must be larger than the header
		assert( byteBuffer.remaining() >= HEADER_SIZE );
		
		// parse the header fields
		messageId = NetworkMessageID.get( byteBuffer.getShort() );
		// The header is read little-endian as id short, detail short, size int. The assert runs
		// only with assertions enabled; otherwise a buffer under 8 bytes throws
		// BufferUnderflowException from these reads.
		messageDetail = byteBuffer.getShort();
		messageSize = byteBuffer.getInt();
		
		// are we preserving the message ?
		if( !isHeaderOnly ){
			// store the exact data
			messageData = new byte[ byteBuffer.remaining() ];
			// The data is all bytes after the header, whatever messageSize says, e.g. a 20-byte
			// buffer yields 12 data bytes. With isHeaderOnly, messageData stays null.
			byteBuffer.get( messageData );

		}


	}

	
	
	/**************************************************************************
	 *                           Utility Functions
	 **************************************************************************/
	
	/**
	 * Converts all of the fields for this message to send over the network
	 * 
	 * @return the converted message in bytes
	 */
	public byte[] toByteArray() {

		// create our buffer
		ByteBuffer byteBuffer = ByteBuffer.allocate( HEADER_SIZE + ( (messageData != null)? messageData.length : 0 ) );
		// The buffer is sized exactly to HEADER_SIZE plus the data length, e.g. 10 data bytes give
		// an 18-byte array, and array() returns that backing array whole. Little-endian must match
		// the parsing constructor.
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		// add in the message id, its detail and its size -->
		byteBuffer.putShort( (short) messageId.getValue() );
		byteBuffer.putShort( messageDetail );
		byteBuffer.putInt( messageSize );
		
		
		// remaining portion of the message -- depends on how large the message really is
		if( messageData != null ){
			// Null data writes the header only.
			byteBuffer.put( messageData );
		}
				
		// return the byte array
	    return( byteBuffer.array() );
	    
	}

}
