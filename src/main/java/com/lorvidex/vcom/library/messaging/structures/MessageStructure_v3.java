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
public class MessageStructure_v3 extends MessageStructure {

	
	/**************************************************************************
	 *                             Constants
	 **************************************************************************/

	/** header size for version 3 application messages:
	 * 	  start  (int)
	 * 	  messageSize (int)
	 *    reserved1 (short)
	 * 	  reserved2 (short)
	 *    message id (short)
	 *    message detail (short)
	 * 	      Then message data
	 * 	  stop (int)
	 */
	public static final int HEADER_SIZE = 20;
	
	/** size of the footer (stop marker) */
	public static final int FOOTER_SIZE = Integer.SIZE / Byte.SIZE;	
	
	/** the hex value indicating the start of the message */
	public static final int MESSAGE_START_MARKER = 0xFF00AA55;

	/** the hex value indicating the end of the message */
	public static final int MESSAGE_STOP_MARKER = 0x55AA00FF;
	
	
	/**************************************************************************
	 *                          Member Variables
	 **************************************************************************/

	/** 
	 * the value indicating the start of the message 
	 * NOTE: This must be "in order" of the Message Structure v3 objects
	 **/
	protected int messageStartMarker;
	
	/** 
	 * the value indicating the end of the message 
	 * NOTE: This must be "in order" of the Message Structure v3 objects
	 **/
	protected int messageStopMarker;
	
	/** 
	 * reserved bytes for the message :: part of our messageID structure
	 * NOTE: This must be "in order" of the Message Structure v3 objects
	 **/
	protected short messageReserved1;

	/** 
	 * reserved bytes for the message :: part of our messageID structure
	 * NOTE: This must be "in order" of the Message Structure v3 objects
	 **/
	protected short messageReserved2;
	
	
	/**************************************************************************
	 *                        Getters/Setters
	 **************************************************************************/

	/**
	 * gets the start message marker
	 * @return the message start marker
	 */
	public int getMessageStartMarker() {
		return( messageStartMarker );
	}

	/**
	 * sets the start message marker
	 * @param messageStartMarker the message start marker boundary
	 */
	public void setMessageStartMarker( int messageStartMarker ) {
		this.messageStartMarker = messageStartMarker;
	}
	

	/**************************************************************************
	 *                          Constructors
	 **************************************************************************/

	/**
	 * CONSTRUCTOR: This is the setup used for transmitting
	 * 
	 */
	public MessageStructure_v3( NetworkMessageID messageId, short messageDetail, int messageSize, byte[] messageData ) {
		// Super stores the passed messageSize, but it is replaced below with HEADER_SIZE plus the
		// data length, so the argument has no effect. HEADER_SIZE already counts the 4-byte stop
		// marker: 12 data bytes give 20 + 12 = 32.
		super( messageId, messageDetail, messageSize, messageData );
		
		// Setup the local variables
		this.messageStartMarker = MESSAGE_START_MARKER;
		// Markers and zeroed reserved fields are set here so toByteArray() can frame the message
		// without further setup.
		this.messageStopMarker = MESSAGE_STOP_MARKER;
		
		// Populate references
		this.messageReserved1 = 0;
		this.messageReserved2 = 0;

		// Find the message size
		this.messageSize = HEADER_SIZE + ( (this.messageData!=null)? this.messageData.length : 0 );
		
	}
	
	/**
	 * CONSTRUCTOR: This will be the setup to be used when receiving messages
	 * 
	 * @param isHeaderOnly whether or not to set the entire data section / only process the header
	 * @param buffer the buffer holding the message
	 */
	public MessageStructure_v3( boolean isHeaderOnly, byte[] buffer ) {
		
		// instantiate a byte buffer
		ByteBuffer byteBuffer = ByteBuffer.wrap( buffer );

		// Set our order
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );
		
		// must be larger than the header
		assert( byteBuffer.remaining() >= HEADER_SIZE );
		
		// Populate the message start and size from message info buffer
		this.messageStartMarker = byteBuffer.getInt();
		// Fields are read little-endian in the same order toByteArray() writes them; the markers
		// and size are stored but not checked here.
		this.messageSize = byteBuffer.getInt();

		// More reserved data
		this.messageReserved1 = byteBuffer.getShort();
		// Reserved values are kept so that re-serialising writes them back unchanged.
		this.messageReserved2 = byteBuffer.getShort();
	
		// Grab the two important parts of our messageID structure
		super.messageId = NetworkMessageID.get( byteBuffer.getShort() & 0xFFFF ); // ignore sign
		// Only the id is masked to unsigned; the detail keeps its sign.
		super.messageDetail = byteBuffer.getShort();
		
		// are we preserving the message ?
		if( !isHeaderOnly ){
			// store the exact data
			this.messageData = new byte[ byteBuffer.remaining() - FOOTER_SIZE ];
			// Data is everything between the 16 header bytes and the 4-byte footer, e.g. a 32-byte
			// buffer gives 12 data bytes; messageSize is not used. A buffer shorter than 20 bytes
			// makes these reads throw.
			byteBuffer.get( this.messageData );
		}
		else{
			// skip the data and move to the footer
			byteBuffer.position( byteBuffer.limit() - FOOTER_SIZE );
		}
		
		// the next step is easy - grab the last part of the original packet
		this.messageStopMarker = byteBuffer.getInt();
		
	}
	
	
	/**************************************************************************
	 *                           Utility Functions
	 **************************************************************************/

	
	/**
	 * Converts all of the fields for this message to send over the network
	 * 
	 * @return the converted message in bytes
	 */
	@Override
	public byte[] toByteArray() {

		// create our buffer
		ByteBuffer byteBuffer = ByteBuffer.allocate( HEADER_SIZE + ( (messageData != null)? messageData.length : 0 ) );
		// The buffer is sized HEADER_SIZE plus the data length. Because HEADER_SIZE includes the
		// footer, the stop marker fills the last 4 bytes exactly. messageSize is written as
		// stored, and setMessageData() does not update it.
		byteBuffer.order( ByteOrder.LITTLE_ENDIAN );

		// add in the message start marker
		byteBuffer.putInt( messageStartMarker );

		// add in the message size
		byteBuffer.putInt( messageSize );
		
		// more reserved data
		byteBuffer.putShort( messageReserved1 );
		byteBuffer.putShort( messageReserved2 );

		// now add the important portion of the messageID 
		byteBuffer.putShort( (short)messageId.getValue() ); // ignore sign on message ID because value is really unsigned		
		// The id written above is read back through & 0xFFFF, so ids from 0x8000 to 0xFFFF survive
		// the cast to short.
		byteBuffer.putShort( messageDetail );
		
		// remaining portion of the message -- depends on how large the message really is
		if( messageData != null ){
			byteBuffer.put( messageData );
		}
		
		// Finally, add in the remaining stop marker
		byteBuffer.putInt( messageStopMarker );
		
		// return the byte array
	    return( byteBuffer.array() );

		
	}
	
	
	
}
