package com.lorvidex.vcom.library.network.event;

import java.util.Observable;

/**
 * Receives the events of the connection; the windows observe it.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractNetworkEventHandler extends Observable
{
    public abstract void handleMessage(NetworkEvent event);
}
