package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;

// This is one might call a base class that defines what are the stateless & stateful functions and how they provide state.
public interface IConnection
{
	/**
	 * Called on the connection thread once for each complete message whose start marker is valid.
	 */
	void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData);

	/*
	 * Traditionally state is updated by a change in a message, or by a change of time.
	 * This function was created to facilitate what traditionally is NOT a state function
	 *   as if it were a state function.
	 */
	void processState();
	/**
	 * Called on every connection loop pass, right after processState.
	 */
	void processStateless(); 

	// So, we know when it is safe to clean up the server connection!
	void detach();
	
	void attach();
}
