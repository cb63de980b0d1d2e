package com.lorvidex.vcom.library.network.event;

/**
 * An event type with its data (label id, selector list, message text..., or null).
 */
public class NetworkEvent
{
    private final NetworkEventType m_networkEventType;
    private final Object m_data;

    public NetworkEvent(NetworkEventType networkEventType, Object data)
    {
        m_networkEventType = networkEventType;
        m_data = data;
    }

    public NetworkEventType getNetworkEventType()
    {
        return m_networkEventType;
    }

    public Object getData()
    {
        return m_data;
    }
}
