package com.lorvidex.vcom.library.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NetworkBuffer {

	/**
	 * Initializes a new empty little-endian byte buffer
	 * @param size buffer capacity
	 * @return little-endian byte buffer
	 */
	public static ByteBuffer newByteBuffer(int size){
		// The buffer starts at position 0 with limit equal to size.
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		return buffer;
	}

	/**
	 * The byte order does not affect put(byte[]), so setting it after the copy is fine. Resetting
	 * the position to 0 makes reads start at the first byte.
	 */
	public static ByteBuffer newByteBuffer(byte[] data){
		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		buffer.put(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);

		return buffer;
	}
	
	/**
	 * Initializes a new little-endian byte buffer holding a copy of part of the data
	 * @param data source bytes
	 * @param offset start of the copied range
	 * @param length number of bytes to copy
	 * @return little-endian byte buffer positioned at 0
	 */
	public static ByteBuffer newByteBuffer(byte[] data, int offset, int length){
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(data, offset, length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);

		return buffer;
	}
}
