package com.lorvidex.vcom.library.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Circular byte queue. Appends and reads lock separately and count has its own semaphore, so one
 * writer and one reader can run at the same time.
 */
public class BufferQueue 
{		
	private byte[]		byteBuffer;
	
	private volatile int	head;
	private volatile int	tail;
	private volatile int	count;
	private volatile int	size;
	
	private Semaphore		semaphoreAppend = new Semaphore(1, true);
	private Semaphore		semaphoreRead   = new Semaphore(1, true);
	
	private Semaphore		semaphoreCount  = new Semaphore(1, true);
	
	public BufferQueue( int capacity )
	{	
		byteBuffer		= new byte[capacity];
		size            = capacity;
		
		head			= 0;
		tail			= 0;
		count			= 0;
		
	}

	// removes all data from the supplied buffer
	// WARNING! Blocks until read/append operations on buffer are complete!
	public void clear()
	{
		int acquired = 0;
		try 
		{
			// Takes all three semaphores. semaphoreCount is taken last here, as in append and
			// read. Keep that order or the methods can deadlock.
			semaphoreRead.acquire();
			acquired++;
			semaphoreAppend.acquire();
			acquired++;
			semaphoreCount.acquire();
		} 
		catch (InterruptedException e)
		{
			// simply return in case of interruption, giving back what was already taken
			if (acquired > 1)
			{
				semaphoreAppend.release();
			}
			if (acquired > 0)
			{
				semaphoreRead.release();
			}
			return;
		}
		
		
		Arrays.fill( byteBuffer, (byte)0 );
		head          = 0;
		tail          = 0;
		count         = 0;

		semaphoreRead.release();
		semaphoreAppend.release();
		semaphoreCount.release();
	}

	public int getCount()
	{
		return count;
	}

	// Puts data at the rear of the queue.
	
	public void append(byte[] buffer) 
	{
		if( buffer != null )
		{
			append( buffer, 0, buffer.length );
		}
	}

	public void append(byte[] buffer, int offset, int length) 
	{		
		if( buffer == null )
		{
			return;
		}
		
		if( buffer.length < offset + length )
		{	
			Debug.outputDebugMessage( "Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array." );
		}

		// WARNING! This can cause blocking if append operation is delayed!
		try 
		{
			semaphoreAppend.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			return;
		}
		for( int i = 0; i < length; i++ )
		{
			byteBuffer[( i+tail )%size] = buffer[i+offset];			
		}

		// Wraps the tail. For example, size 8, tail 6 and length 4 give tail 2. There is no
		// free-space check, so unread bytes can be overwritten.
		tail = ((length + tail)%size);	

		// WARNING! This can cause blocking if append operation is delayed!
		try 
		{
			semaphoreCount.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			semaphoreAppend.release( );
			return;
		}
		count += length;

		if( count > size )
		{
			// More data was appended than the queue can hold; unread data has been overwritten.
			Debug.outputDebugMessage( "Critical error in BufferQueue: buffer overflow error: size = " + size + ", count = " + count );
		}

		semaphoreCount.release();

		semaphoreAppend.release();
	}
	
	/**
	 * An empty queue yields 0, which cannot be told apart from a stored zero byte.
	 */
	public byte readByte()
	{
		byte []data = new byte[1];
		read(data, 0, 1);
		return data[0];
	}
	
	// reads up to buffer.length bytes into the supplied buffer
	public int read(byte[] buffer)
	{
		if(buffer != null){
			return read( buffer, 0, buffer.length );
		}else{
			return 0;
		}
	}
	
	

	
	// reads length bytes into supplied buffer, starting at offset
	public int read(byte[] buffer, int offset, int length)
	{
		if( buffer == null )
		{
			return 0;
		}
		
		if( buffer.length < offset + length )
		{	
			Debug.outputDebugMessage( "Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array." );
		}

		int readlength = 0;

		// WARNING! This can cause blocking if read operation is delayed!
		try 
		{
			semaphoreRead.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			return 0;
		}

		// Stops after count bytes, so the return value can be less than length. count is read
		// without semaphoreCount, so bytes being appended concurrently may be missed.
		for( int i = 0; i < length && i != count; i++ )
		{
			buffer[i+offset] = byteBuffer[( i+head )%size];
			readlength++;
		}

		head = (readlength + head)%size;

		try 
		{
			semaphoreCount.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			semaphoreRead.release( );
			return 0;
		}
		count -= readlength;		
		semaphoreCount.release();
		semaphoreRead.release();

		return readlength;
	}
	
	
	/**
	 * Copies without moving head or count. Pair it with markRead to consume the bytes.
	 */
	public int peek(byte[] buffer) 
	{
		if( buffer != null )
		{
			return peek( buffer, 0, buffer.length );
		}			
		return 0;		
	}

	public int peek(byte[] buffer, int offset, int length)
	{
		if( buffer == null )
		{
			return 0;
		}
		
		if( buffer.length < offset + length )
		{	
			Debug.outputDebugMessage( "Critical error in BufferQueue: array index out of bounds. offset + length extends beyond the length of the array." );
		}

		int readlength = 0;

		// WARNING! This can cause blocking if read operation is delayed!
		try 
		{
			semaphoreRead.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			return 0;
		}

		for( int i = 0; i < length && i != count; i++ )
		{
			buffer[i+offset] = byteBuffer[( i+head )%size];
			readlength++;
		}

		semaphoreRead.release();	

		return readlength;
	}
	
	/**
	 * lengthToRemove is not limited to count. The return value is always 0.
	 */
	public int markRead( int lengthToRemove )
	{
		// WARNING! This can cause blocking if read operation is delayed!
		try 
		{
			semaphoreRead.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			return 0;
		}

		

		head = (lengthToRemove + head)%size;

		try 
		{
			semaphoreCount.acquire();
		} 
		catch (InterruptedException e) 
		{
			// simply return in case of interruption!
			semaphoreRead.release( );
			return 0;
		}
		count -= lengthToRemove;		
		semaphoreCount.release();
		semaphoreRead.release();

		return 0;
	}
	
	// reads all bytes in buffer and returns a ByteBuffer
	public ByteBuffer readBytes()
	{
		// Sized from count at this moment. Bytes appended afterwards stay in the queue.
		ByteBuffer buffer = ByteBuffer.allocate(getCount());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		try
		{
			read(buffer.array());
		}
		catch(Exception ex)
		{
			
		}
		return buffer;
	}

	public int getCapacity( )
	{
		return size;
	}
}
