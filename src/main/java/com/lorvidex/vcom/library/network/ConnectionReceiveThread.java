package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.Debug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectionReceiveThread implements Runnable
{
	/*
	 *  Performs the read() calls on the socket input stream independent of the thread writing
	 *  to the socket, placing the received data into the buffer queue.
	*/

	protected BufferQueue m_bufferQueue;
	protected DataInputStream m_dataInputStream;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * Also cleared by this thread on end of stream or a read error. ConnectionThread polls
	 * isRunning() and treats false as a lost connection. setRunning(false) takes effect only after
	 * the current read returns.
	 */
	protected boolean running = true;
	

	public ConnectionReceiveThread(BufferQueue bufferQueue, DataInputStream dataInputStream)
	{
		m_bufferQueue = bufferQueue;
		m_dataInputStream = dataInputStream;
	}

	@Override
	public void run()
	{
		// Raw chunks of up to 4096 bytes are appended as read. Message framing is left to the
		// consumer of the buffer queue.
		byte[] dataBuffer = new byte[4096];
		int bytesRead = 0;

		while(running)
		{
    		try
    		{
        		bytesRead = m_dataInputStream.read(dataBuffer);

        		if (bytesRead == -1) //End of input stream has been reached
        		{
					Debug.outputDebugMessage("End of input stream detected. closing ConnectionReceiveThread");
					running = false;
					continue;
        		}
    		}
    		catch(SocketTimeoutException ste)
    		{
    			// A read timeout (SO_TIMEOUT, set to 3500 by ConnectionThread) means the peer sent
    			// nothing, keep-alives included, so the link is treated as failed.
    			ste.printStackTrace();
    			Debug.outputDebugMessage("Closing receive connection due to communication failure");
				running = false;
				continue;
    		}
    		catch(SocketException se)
    		{
    			// This error should be seen if the parent class closes the socket.  If the error occurs otherwise, it is problematic!
    			Debug.outputDebugMessage("Socket was closed while reading from TCP socket."
    			                         + " If logging out, not an error.");
				// Expected when ConnectionThread closes the socket during shutdown while this
				// thread is blocked in read().
				running = false;
				continue;
    		}
    		catch(IOException e)
    		{
    			e.printStackTrace();
				running = false;
				continue;
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}

    		if (bytesRead > 0)
    		{
    			m_bufferQueue.append(dataBuffer, 0, bytesRead);
    		}

    		try
			{
				// Short pause between reads limits how often chunks are appended.
				Thread.sleep(10);
			}
			catch (InterruptedException ie) { }
		}
		try {
			m_dataInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Debug.outputDebugMessage("Receive thread ended");
	}
}
