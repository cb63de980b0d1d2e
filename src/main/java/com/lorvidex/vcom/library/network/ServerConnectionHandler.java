package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

/**
 * The handler of one connection to the server, made anew for every connect. It hands messages
 * and state processing to the update sub-handler while the state is an update state (the first
 * one) and to the login sub-handler in the login states, and queues what the client sends.
 */
public class ServerConnectionHandler extends ConnectionHandler
{
    ServerConnectionLoginSubHandler m_serverConnectionLoginSubHandler;
    private ServerConnectionUpdateSubHandler m_serverConnectionUpdateSubHandler;
    private AbstractNetworkEventHandler m_eventHandler;
    private Client m_client;
    private ConnectionThread m_connectionThread;

    public ServerConnectionHandler(AbstractNetworkEventHandler eventHandler, Client client, Version version,
                                   AbstractProcessorStatistics processorStatistics, String[] cmdLineArgs)
    {
        m_eventHandler = eventHandler;
        m_client = client;
        m_serverConnectionLoginSubHandler = new ServerConnectionLoginSubHandler(this, client, version, processorStatistics,
                ConnectionThread.CONNECTION_AUTO_DISCONNECT_TIMEOUT_DURATION);
        m_serverConnectionUpdateSubHandler = new ServerConnectionUpdateSubHandler(this, version, cmdLineArgs);
    }

    public ServerConnectionUpdateSubHandler getServerConnectionUpdateSubHandler()
    {
        return m_serverConnectionUpdateSubHandler;
    }

    /**
     * The Observable the windows watch, for example for SHOW_UPDATE_DIALOG_COMPLETE.
     */
    public AbstractNetworkEventHandler getNetworkEventHandler()
    {
        return m_eventHandler;
    }

    /**
     * Hands the event to the event handler on the caller's thread; its observers run inside this
     * call. Also used after detach, for the disconnect events.
     */
    public void fireMessage(NetworkEventType type, Object data)
    {
        if (m_eventHandler != null) {
            m_eventHandler.handleMessage(new NetworkEvent(type, data));
        }
    }

    /**
     * Null once termination is pending: setTerminationPending clears the state, and the
     * connection thread still calls processState in the same pass. The process methods and
     * setTerminationPending are synchronized, so the state a sub-handler reads cannot be cleared by
     * another thread (a logout) while it works.
     */
    private IConnection getCurrentSubHandler()
    {
        Client.ClientState clientState = getClientState();
        if (clientState == null || isTerminationPending()) {
            return null;
        }
        return Client.ClientState.isLoginState(clientState) ? m_serverConnectionLoginSubHandler : m_serverConnectionUpdateSubHandler;
    }

    @Override
    public synchronized void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData)
    {
        IConnection subHandler = getCurrentSubHandler();
        if (subHandler != null) {
            subHandler.processMessage(messageId, messageDetail, messageData);
        }
    }

    @Override
    public synchronized void processState()
    {
        IConnection subHandler = getCurrentSubHandler();
        if (subHandler != null) {
            subHandler.processState();
        }
    }

    @Override
    public synchronized void processStateless()
    {
        IConnection subHandler = getCurrentSubHandler();
        if (subHandler != null) {
            subHandler.processStateless();
        }
    }

    @Override
    public synchronized void setTerminationPending()
    {
        super.setTerminationPending();
    }

    @Override
    public void attach()
    {
        super.attach();
        m_serverConnectionUpdateSubHandler.attach();
        m_serverConnectionLoginSubHandler.attach();
    }

    /**
     * The sub-handlers are detached first, so a caller waiting for the connection to end sees
     * their final state.
     */
    @Override
    public void detach()
    {
        m_serverConnectionUpdateSubHandler.detach();
        m_serverConnectionLoginSubHandler.detach();
        super.detach();
    }

    /**
     * True when an update is offered and its information has arrived; false when there is none
     * or the connection has ended.
     */
    public boolean waitForUpdateAvailability()
    {
        return m_serverConnectionUpdateSubHandler.waitForUpdateAvailability();
    }

    public boolean isCompatible()
    {
        return m_serverConnectionUpdateSubHandler.isCompatible();
    }

    public boolean waitForLoginSequenceToComplete()
    {
        return m_serverConnectionLoginSubHandler.waitForLoginSequenceToComplete();
    }

    public void setLoginNameAndPassword(String loginName, String loginPassword)
    {
        m_serverConnectionLoginSubHandler.setLoginNameAndPassword(loginName, loginPassword);
    }

    /**
     * The connection thread attaches this handler before it starts.
     */
    public void createConnectionThread(Socket socket, Client client)
    {
        m_connectionThread = new ConnectionThread(socket, this, client);
        new Thread(m_connectionThread, "ConnectionThread").start();
    }

    public void updateConnectionTimeout(int timeout)
    {
        m_connectionThread.updateConnectionTimeout(timeout);
    }

    public void sendVoiceActivity(boolean isOn)
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.CLIENT_VOICE_ACTIVITY_DETECTION, (short) 0,
                new IntracomMessages.ClientVoiceActivityDetection(isOn).toByteArray());
    }

    /**
     * Sends the label id with the talk or listen, on or off message; the selector type has no
     * place in the message.
     */
    public void sendSelectorState(SelectorType selectorType, boolean isTx, boolean isOn, short labelId)
    {
        NetworkMessageID messageId;
        if (isTx) {
            messageId = isOn ? NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_ON : NetworkMessageID.CONTROL_PANEL_TALK_SELECTOR_OFF;
        } else {
            messageId = isOn ? NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_ON : NetworkMessageID.CONTROL_PANEL_LISTEN_SELECTOR_OFF;
        }
        getMessageQueue().queueMessageCopy(messageId, (short) 0, NetworkBuffer.newByteBuffer(2).putShort(labelId).array());
    }

    public void sendConfigurationDataClientOptions()
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.CONFIGURATION_DATA_CLIENT_OPTIONS, (short) 0,
                m_client.getConfigurationData().getClientOptionData());
    }

    public void sendConfigurationDataAudioOptions()
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.CONFIGURATION_DATA_AUDIO_SETTINGS, (short) 0,
                m_client.getConfigurationData().getClientAudioData());
    }

    /**
     * The selector configuration header followed by every selector of the master list (spacers
     * and hidden selectors included), as they are received; the detail is the number of selectors.
     */
    public void sendConfigurationDataSelectorAssignments()
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(m_client.getConfigurationData().getSelectorConfiguration().toByteArray());
        short numSelectors = 0;
        for (ClientSelectorDescriptor selectorDescriptor : m_client.getMasterSelectorList()) {
            data.writeBytes(selectorDescriptor.toByteArray());
            numSelectors++;
        }
        getMessageQueue().queueMessageCopy(NetworkMessageID.CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, numSelectors, data.toByteArray());
    }

    public void releaseRemoteTalkRequest(IntracomMessages.ReleaseRemoteTalkRequest releaseRemoteTalkRequest)
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.RELEASE_REMOTE_TALK_REQUEST, (short) 0, releaseRemoteTalkRequest.toByteArray());
    }

    public void labelDisableRequest(IntracomMessages.DisconnectRequest disconnectRequest)
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.LABEL_DISABLE_REQUEST, (short) 0, disconnectRequest.toByteArray());
    }

    public void dialSequenceRequest(IntracomMessages.DialSequenceRequest dialSequenceRequest)
    {
        getMessageQueue().queueMessageCopy(NetworkMessageID.DIAL_SEQUENCE_REQUEST, (short) 0, dialSequenceRequest.toByteArray());
    }
}
