/*
 * Runs the login stage of a server connection and then keeps handling the server's messages while
 * it stays attached. processState is driven by the client state held in ServerConnectionHandler:
 * it queues a login request, waits up to five seconds for a reply, opens the audio socket, and
 * then queues a status request about once a second. processMessage applies incoming configuration,
 * connection-state, restore, call-notification and keep-alive messages to the shared Client and
 * ConfigurationData, and fires UI events. Two volatile flags record whether the sequence finished
 * and whether it succeeded. waitForLoginSequenceToComplete polls those flags, and detach clears
 * them.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorConfiguration;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.messages.CallNotificationMessage;
import com.lorvidex.vcom.library.messaging.structures.messages.ClientVoiceActivityIndication;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.LoginRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv2;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv3;
import com.lorvidex.vcom.library.messaging.structures.requests.ServerStatusRequestv5;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginAcceptedMessage;
import com.lorvidex.vcom.library.messaging.structures.responses.ClientLoginRejectedMessage;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Used by ServerConnectionHandler.  This could be thought of as a sub-state machine.  Is attached when the client has
 * established the connection to the server.
 */
public class ServerConnectionLoginSubHandler implements IConnection {

    private Client mClient;
    private Version mVersion;
    private ServerConnectionHandler mServerConnectionHandler;
    private AbstractProcessorStatistics mProcessorStatistics;
    private String mLoginName;
    private String mLoginPassword;
    /**
     * Becomes true when login times out or when the audio step finishes, whether it succeeds or
     * fails. It is not set on a rejected login. Until it is true, most configuration messages only
     * store data and fire no update events. It is volatile so that writes made by the
     * state-machine thread are visible to a caller polling in waitForLoginSequenceToComplete.
     */
    private volatile boolean mLoginSequenceComplete;
    /**
     * Set to true only after the audio connection is established. Every other exit from the login
     * sequence leaves it false, so waitForLoginSequenceToComplete reports failure.
     */
    private volatile boolean mLoginSuccessful;
    /**
     * Earliest wall-clock time, in milliseconds, at which the next server status request may be
     * queued. attach zeroes it, so the first request after attach goes out on the first tick in
     * the status state.
     */
    private long m_serverStatusMessageTime;  //server status message sending time
    /**
     * The last timeout value passed to the handler. KEEP_ALIVE compares against it so that
     * updateConnectionTimeout is only called when the server's value actually changes.
     */
    private int mConnectionTimeout;

    /**
     * Created only when the login request is queued. The waiting state reads it, so that state
     * must always be entered through the send-login state first.
     */
    private ElapsedTime mTimeForLoginResponse;


    /**
     * Server Connection Login SubHandler
     * @param serverConnectionHandler server connection handler
     * @param client client
     * @param version version
     * @param processorStatistics processor statistics
     * @param connectionTimeout connection timeout
     */
    ServerConnectionLoginSubHandler(ServerConnectionHandler serverConnectionHandler,
                                    Client client,
                                    Version version,
                                    AbstractProcessorStatistics processorStatistics,
                                    int connectionTimeout)
    {
        // Both flags start false, so a waiter sees an incomplete, unsuccessful login until
        // processState moves them on.
        mServerConnectionHandler = serverConnectionHandler;
        mLoginSequenceComplete = false;
        mLoginSuccessful = false;
        // This start time is overwritten by attach, which is what governs when the first status
        // request is sent.
        m_serverStatusMessageTime = System.currentTimeMillis();
        mClient = client;
        mVersion = version;
        mProcessorStatistics = processorStatistics;
        mConnectionTimeout = connectionTimeout;
    }

    /**
     * Set the login name and password for this user
     * @param loginName login name for this user
     * @param loginPassword password for this user
     */
    public void setLoginNameAndPassword(String loginName, String loginPassword)
    {
        // These length checks only run when the JVM has assertions enabled. Otherwise longer names
        // pass straight into the login request.
        assert( loginName.length() < 22 );
        assert( loginPassword.length() < 22 );

        mLoginName = loginName;
        mLoginPassword = loginPassword;

        // The login name also serves as the handler's connection id. Call this before the handler
        // is driven into the send-login state, because processState reads both fields then.
        mServerConnectionHandler.setConnectionId( loginName );
    }


    /**
     * Callback method.  Called when the state is attached.
     */
    @Override
    public void attach() {
        // Zero is earlier than any current time, so the status-request check in processState
        // passes at once after attach.
        m_serverStatusMessageTime = 0;
    }

    /**
     * Handle a message received from the server.
     * @param messageId ID of processed message
     * @param messageDetail message detail
     * @param messageData data in the message
     */
    @Override
    public void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData) {

        // Pointer to the configuration data the GUI client displays/manages
        ConfigurationData configurationData = mClient.getConfigurationData();

        // Each case reads its payload from this one buffer. The bitmap cases instead wrap the raw
        // messageData array, so their reads do not depend on the buffer's position.
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer( messageData );

        switch (messageId) {
            case CONFIGURATION_DATA_SYSTEM_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SYSTEM_OPTIONS", mLoginName));
                // During login the options are only stored. After login the previous values are
                // captured first, so the code can detect changes that need a reconnect or a UI
                // refresh.
                if (!mLoginSequenceComplete) {
                    configurationData.setSystemOptions(byteBuffer);
                } else {
                    // Snapshot the addresses, ports and voice-indication colours before
                    // setSystemOptions overwrites them.
                    long previousIpAddress = configurationData.getIpAddress();
                    int previousIpPortForData = configurationData.getIpPortForData();
                    int previousIpPortForAudio = configurationData.getIpPortForAudio();
                    long previousVoiceTextColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor();
                    long previousVoiceBackgroundColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor();
                    configurationData.setSystemOptions(byteBuffer);
                    long currentIpAddress = configurationData.getIpAddress();
                    int currentIpPortForData = configurationData.getIpPortForData();
                    int currentIpPortForAudio = configurationData.getIpPortForAudio();
                    // Any change of address, data port or audio port ends the connection. Example:
                    // if only the audio port changes from 5000 to 5002, no
                    // PRIMARY_SERVER_INFO_UPDATED event is fired, but termination is still set
                    // pending.
                    if (previousIpAddress != currentIpAddress || previousIpPortForData != currentIpPortForData
                            || previousIpPortForAudio != currentIpPortForAudio) {
                        if (previousIpAddress != currentIpAddress || previousIpPortForData != currentIpPortForData) {
                            mServerConnectionHandler.fireMessage(NetworkEventType.PRIMARY_SERVER_INFO_UPDATED, null);
                        }
                        setTerminationPending();
                    }
                    if (previousVoiceTextColor != configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor()
                            || previousVoiceBackgroundColor != configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor()) {
                        mServerConnectionHandler.fireMessage(NetworkEventType.VOICE_ACTIVITY_COLOR_UPDATED, null);
                    }
                }
                // Fired in both branches, including during login, so listeners always learn that
                // secondary server information may have changed.
                mServerConnectionHandler.fireMessage(NetworkEventType.SECONDARY_SERVER_INFO_UPDATED, null);
                break;


            case CONFIGURATION_DATA_AUDIO_SETTINGS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_AUDIO_SETTINGS", mLoginName));
                configurationData.setAudioOptions(byteBuffer);
                // Audio options are always stored. Capture and playback are only restarted once
                // login is complete, because before that the audio path is not yet open.
                if( mLoginSequenceComplete )
                {
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK, null);
                }
                break;

            case CLIENT_AUDIO_CONFIGURATION:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_AUDIO_CONFIGURATION", mLoginName));
                configurationData.setAudioOptions(byteBuffer);
                // The restart is also skipped when the connection is already being torn down, for
                // example after a system-options address change in the same session.
                if (mLoginSequenceComplete && !mServerConnectionHandler.isTerminationPending()) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID, null);
                }
                break;

            case CONFIGURATION_DATA_CLIENT_OPTIONS:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_CLIENT_OPTIONS", mLoginName));
                // A null value marks the first receipt of client options, which always triggers a
                // rebuild of the displayed selectors.
                Boolean prevHideDisabledSelectors = null;
                if( configurationData.getClientOptions() != null )
                {
                    prevHideDisabledSelectors = configurationData.getClientOptions().isHideDisabledSelectors();
                }
                configurationData.setClientOptions(byteBuffer);
                // Comparing the Boolean with the primitive unboxes it, so this is a value
                // comparison. The rebuild runs only on the first receipt or when the hide-disabled
                // setting flips.
                if( prevHideDisabledSelectors == null || prevHideDisabledSelectors != configurationData.getClientOptions().isHideDisabledSelectors() )
                {
                    updateDisplayedSelectors();
                }
                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_CONFIGURATION_UPDATED, null);
                break;
            }

            case CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS (iSize: %d) ... # of Entries: %d",
                        mLoginName,
                        messageData.length,
                        messageDetail));
                // The new SelectorConfiguration is built from the buffer together with the
                // client's master selector list. After login, the displayed list is rebuilt from
                // that master list and then broadcast.
                configurationData.setSelectorConfiguration(new SelectorConfiguration(byteBuffer, mClient.getMasterSelectorList(), mClient));
                if( mLoginSequenceComplete )
                {
                    updateDisplayedSelectors();
                    mServerConnectionHandler.fireMessage(NetworkEventType.SELECTOR_UPDATED, mClient.getDisplayedSelectorList());
                    mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, null);
                }
                break;

            case CONFIGURATION_DATA_LABEL_LIST_UPDATE:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_LABEL_LIST_UPDATE (iSize: %d) ... MessageDetail: %d",
                        mLoginName,
                        messageData.length,
                        messageDetail));

                // The map is fetched through the client's generic data accessor, hence the
                // unchecked cast. It is changed in place, so the change reaches every holder of
                // the map.
                @SuppressWarnings("unchecked")
                LinkedHashMap<Short, LabelInfo> map = (LinkedHashMap<Short, LabelInfo>)mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null);

                // A detail of -1 clears every label. Any other value is handed to updateLabelMap
                // together with the buffer, and after login it is sent as the event payload.
                if (messageDetail != -1) {
                    ConfigurationData.updateLabelMap(messageDetail, byteBuffer, map, mClient);

                    if (mLoginSequenceComplete) {
                        mServerConnectionHandler.fireMessage(NetworkEventType.LABEL_INFO_UPDATED, messageDetail);
                    }
                } else {
                    map.clear();
                }
                break;
            }

            case CONFIGURATION_DATA_USER_INTERFACE_OPTIONS:
                Debug.outputDebugMessage(String.format("{%s}: Processing CONFIGURATION_DATA_USER_INTERFACE_OPTIONS (iSize: %d) ... MessageDetail: %d",
                        mLoginName,
                        messageData.length,
                        messageDetail));
                // Only process if the server version supports user interface settings
                if(mVersion.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS) {
                    configurationData.getUserInterfaceOptions().updateOptions(byteBuffer);
                    mServerConnectionHandler.fireMessage(NetworkEventType.USER_INTERFACE_OPTIONS_UPDATED, null);
                }
                break;

            case CLIENT_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_CONNECTION_STATE_CHANGE (Data Size: %d, messageDetail: %d)",
                        mLoginName, messageData.length, messageDetail));
                // The whole payload is taken as the bitmap. The displayed list is rebuilt even
                // during login, because selector enablement depends on it, but listeners are only
                // told after login.
                mClient.setConnectionStatusBitmap( new Bitmap(messageData) );
                updateDisplayedSelectors();
                if( mLoginSequenceComplete )
                {
                    mServerConnectionHandler.fireMessage(NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList());
                }
                break;

            case SYSTEM_CONNECTION_STATE_CHANGE:
                Debug.outputDebugMessage(String.format("{%s}: Processing SYSTEM_CONNECTION_STATE_CHANGE (Data Size: %d)", mLoginName, messageData.length));
                // Same flow as the client state change, but it updates the system-wide bitmap
                // instead.
                mClient.setSystemConnectionStatusBitmap( new Bitmap(messageData));
                updateDisplayedSelectors();
                if( mLoginSequenceComplete )
                {
                    mServerConnectionHandler.fireMessage(NetworkEventType.CONNECTION_STATUS_UPDATED, mClient.getDisplayedSelectorList());
                }
                break;

            case CLIENT_LOGIN_ACCEPTED:
            {
                ClientLoginAcceptedMessage loginResponse = null;

                try {
                    // If decoding throws, the trace is printed and loginResponse stays null for
                    // the lines below.
                    loginResponse = new ClientLoginAcceptedMessage(byteBuffer);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Debug.outputDebugMessage("Processing CLIENT_LOGIN_ACCEPTED: clientId = " + loginResponse.getClientId());
                // The client id becomes the label index. establishAudioConnection later sends this
                // index as the audio test packet.
                mClient.setClientLabelIndex(loginResponse.getClientId());
                Debug.outputDebugMessage("Client's labelIndex = " + loginResponse.getClientId());
                mClient.setTalkLabelDescription(loginResponse.getTalkLabelDescription());
                mClient.setListenLabelDescription(loginResponse.getListenLabelDescription());
                // The version is stored before the compatibility check, so the UI-options gate and
                // queueServerStatusRequest use the server's reported version even when login is
                // about to be abandoned.
                mVersion.setServerVersion(loginResponse.getDwSoftwareVersion());
                Debug.outputDebugMessage("Server version: " + Version.getVersion(mVersion.getServerVersion()));
                // A server below the minimum version gets a login failure and a pending
                // termination. The client state is not advanced here.
                if(loginResponse.getDwSoftwareVersion() < Version.MIN_SERVER_VERSION_JAVA) {
                    mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, "Client is incompatible with old server version. Please contact Contoso for more information.");
                    mServerConnectionHandler.setTerminationPending();
                }
                break;
            }

            case CLIENT_LOGIN_REJECTED:
            {
                // The response code chooses the failure text. Codes not listed fall through to the
                // generic message.
                ClientLoginRejectedMessage loginResponse = new ClientLoginRejectedMessage(byteBuffer);
                Debug.outputDebugMessage("Processing CLIENT_LOGIN_REJECTED: " + loginResponse.getLoginResponseCode());
                String msg;

                switch (loginResponse.getLoginResponseCode())
                {
                    case LOGIN_REJECTED_FOR_UNKNOWN_USER:
                        msg = "Provided user name and/or password is invalid!";
                        break;
                    case LOGIN_REJECTED_FOR_DUPLICATE_LOGIN:
                        msg = "User is already logged on to the system!";
                        break;
                    case LOGIN_REJECTED_FOR_INCOMPATIBLE_VERSION:
                        msg = "Software version is not compatible with Server!";
                        break;
                    case LOGIN_REJECTED_FOR_CLIENT_SUSPENSION:
                        msg = "Login privilege has been disabled!";
                        break;
                    case LOGIN_REJECTED_FOR_INCORRECT_CLIENT_TYPE:
                        msg = "User name can only be used with a Device Interface!";
                        break;
                    case LOGIN_REJECTED_FOR_INSUFFICENT_LICENSES:
                        msg = "System at licensed capacity. Please try again later.";
                        break;
                    default:
                        msg = "Login rejected!";
                        break;
                }

                // Unlike the timeout and audio-failure paths, this path leaves
                // mLoginSequenceComplete false. A waiter therefore returns only after the
                // connection stops being active.
                mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, msg);
                mServerConnectionHandler.setTerminationPending();
                break;
            }

            case CLIENT_LOGIN_COMPLETE:
                // Ready to configure audio port
                mServerConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION );
                break;

            case CLIENT_RESTORE_TALK_STATE:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_STATE", mLoginName));

                // Each bit in the payload marks a label whose talk state should be restored.
                Bitmap talkBitmap = new Bitmap(messageData);
                LabelInfo labelInfo = null;

                CopyOnWriteArrayList<ClientSelectorDescriptor> list = mClient.getDisplayedSelectorList();
                for (ClientSelectorDescriptor selectorDescriptor : list) {

                    // Spacers carry no label. Always-on selectors are switched on by
                    // updateDisplayedSelectors, so restoring them here would count them twice.
                    if (selectorDescriptor.isSpacer() || selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible)
                        continue;

                    // Each remaining selector must resolve to a label. The result is used without
                    // a null check.
                    labelInfo = (LabelInfo) mClient.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, Short.valueOf(selectorDescriptor.labelId));

                    // When the label has a listen-only name, only TALK selectors are restored.
                    // Otherwise any selector is restored. In both cases a latch disable on the
                    // selector or on the label's settings prevents restoring.
                    if( labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0 )
                    {
                        if( selectorDescriptor.selectorType.equals( SelectorType.TALK ) &&
                                !selectorDescriptor.latchDisable &&
                                !labelInfo.getSettings().latchDisable )
                        {
                            // A 2500-entry bitmap is indexed by label id minus 10000; for example,
                            // label 10042 reads bit 42. Any other size is indexed by the value
                            // from getOldLabelId.
                            if( talkBitmap.size() == 2500 )
                            {
                                selectorDescriptor.setTxOn( talkBitmap.isSet((short) (labelInfo.getLabelId() - 10000)) );
                            }
                            else
                            {
                                selectorDescriptor.setTxOn( talkBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)) );
                            }
                        }
                    }
                    else if( !selectorDescriptor.latchDisable &&
                            !labelInfo.getSettings().latchDisable )
                    {
                        if( talkBitmap.size() == 2500 )
                        {
                            selectorDescriptor.setTxOn( talkBitmap.isSet((short) (labelInfo.getLabelId() - 10000)) );
                        }
                        else
                        {
                            selectorDescriptor.setTxOn( talkBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)) );
                        }
                    }

                    // Only selectors that can talk are reported to the server and counted. Each
                    // restored selector raises the talk count by one.
                    if( selectorDescriptor.isTxOn() &&
                            (selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN)) )
                    {
                        mClient.sendSelectorState(selectorDescriptor, true);
                        mClient.modifyTalkOn(1);
                    }

                    // This is fired for every selector that was not skipped, whether or not talk
                    // was turned on, so the UI re-checks each one.
                    mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, selectorDescriptor.labelId);
                }

                break;
            }

            case CLIENT_RESTORE_LISTEN_STATE:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_STATE", mLoginName));

                Bitmap listenBitmap = new Bitmap(messageData);
                LabelInfo labelInfo = null;

                CopyOnWriteArrayList<ClientSelectorDescriptor>  list = mClient.getDisplayedSelectorList();
                for (ClientSelectorDescriptor selectorDescriptor : list) {

                    if (selectorDescriptor.isSpacer() || selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible)
                        continue;

                    // The short is autoboxed to Short, which is the same key type the talk case
                    // builds with Short.valueOf.
                    labelInfo = (LabelInfo) mClient.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);


                    // With a listen-only name, only LISTEN selectors take their state from the
                    // bitmap. Without one, every selector does, using the same index rule as the
                    // talk restore.
                    if( labelInfo.getSelectorListenOnlyName() != null && labelInfo.getSelectorListenOnlyName().length() > 0 )
                    {
                        if( selectorDescriptor.selectorType.equals( SelectorType.LISTEN ) )
                        {
                            if( listenBitmap.size() == 2500 )
                            {
                                selectorDescriptor.setRxOn(listenBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                            }
                            else
                            {
                                selectorDescriptor.setRxOn( listenBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)) );
                            }
                        }
                    }
                    else if( listenBitmap.size() == 2500 )
                    {
                        selectorDescriptor.setRxOn(listenBitmap.isSet((short) (labelInfo.getLabelId() - 10000)));
                    }
                    else
                    {
                        selectorDescriptor.setRxOn( listenBitmap.isSet((short) LabelInfo.getOldLabelId(labelInfo)) );
                    }

                    // Receive is reported and counted only for selectors that can listen. Each one
                    // raises the listen count by one.
                    if( selectorDescriptor.isRxOn() &&
                            (selectorDescriptor.selectorType.equals(SelectorType.LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN)) )
                    {
                        mClient.sendSelectorState(selectorDescriptor, false);
                        mClient.modifyListenOn(1);
                    }
                }

                break;
            }

            case CLIENT_RESTORE_TALK_SELECTOR:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_TALK_SELECTOR", mLoginName));

                // The payload is a single short label id, read from the start of the buffer.
                short labelId = byteBuffer.getShort();

                CopyOnWriteArrayList<ClientSelectorDescriptor>  list = mClient.getDisplayedSelectorList();
                // Every displayed talk-capable selector with this label is switched on. Duplicates
                // each raise the talk count.
                for (ClientSelectorDescriptor selectorDescriptor : list) {
                    if( selectorDescriptor.labelId == labelId &&
                            (selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK)) )
                    {
                        selectorDescriptor.setTxOn(true);
                        mClient.sendSelectorState(selectorDescriptor, true);
                        mClient.modifyTalkOn(1);

                        mServerConnectionHandler.fireMessage(NetworkEventType.REFRESH_MICROPHONE_STATE, selectorDescriptor.labelId);
                    }
                }
                break;
            }

            case CLIENT_RESTORE_LISTEN_SELECTOR:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing CLIENT_RESTORE_LISTEN_SELECTOR", mLoginName));

                // Same flow as the talk restore, for listen-capable selectors and the listen
                // count. No microphone refresh is fired.
                short labelId = byteBuffer.getShort();

                CopyOnWriteArrayList<ClientSelectorDescriptor>  list = mClient.getDisplayedSelectorList();
                for (ClientSelectorDescriptor selectorDescriptor : list) {
                    if( selectorDescriptor.labelId == labelId &&
                            (selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.LISTEN)) )
                    {
                        selectorDescriptor.setRxOn(true);
                        mClient.sendSelectorState(selectorDescriptor, false);
                        mClient.modifyListenOn(1);
                    }
                }
                break;
            }

            case RELEASE_REMOTE_TALK_REQUEST:
            {
                Debug.outputDebugMessage(String.format("{%s}: Processing RELEASE_REMOTE_TALK_REQUEST", mLoginName));

                // The request is decoded and passed to listeners unchanged. No local state is
                // altered.
                IntracomMessages.ReleaseRemoteTalkRequest releaseRemoteTalkRequest = new IntracomMessages.ReleaseRemoteTalkRequest(byteBuffer);
                mServerConnectionHandler.fireMessage(NetworkEventType.RELEASE_REMOTE_TALK_REQUEST, releaseRemoteTalkRequest);

                break;
            }

            case CLIENT_VOICE_ACTIVITY_INDICATION:
            {
                ClientVoiceActivityIndication voiceActivityIndication = new ClientVoiceActivityIndication(byteBuffer);

                // The master list is scanned rather than the displayed list, so selectors hidden
                // by offline or always-on rules also track voice activity.
                CopyOnWriteArrayList<ClientSelectorDescriptor>  allSelectorList = mClient.getMasterSelectorList();
                for( ClientSelectorDescriptor selectorDescriptor : allSelectorList )
                {
                    if( selectorDescriptor.labelId == voiceActivityIndication.getLabelId() )
                    {
                        selectorDescriptor.setVoiceActive( voiceActivityIndication.getVoiceActivity() );
                    }
                }
                // The event is fired even when no selector matched the label.
                mServerConnectionHandler.fireMessage(NetworkEventType.CLIENT_VOICE_ACTIVITY, voiceActivityIndication.getLabelId() );
                break;
            }

            case CONTROL_PANEL_CALL_NOTIFICATION_ON:
            {
                CallNotificationMessage callNotificationMessage = new CallNotificationMessage(byteBuffer);

                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_ON from Client %d ", mLoginName, callNotificationMessage.getLabelId()));
                boolean selectorFound = false;
                // A notification about this client's own label only raises the listen count. No
                // selector is touched.
                if( callNotificationMessage.getLabelId() != mClient.getClientLabelId() )
                {
                    CopyOnWriteArrayList<ClientSelectorDescriptor> allSelectorList = mClient.getMasterSelectorList();
                    for( ClientSelectorDescriptor selectorDescriptor : allSelectorList )
                    {
                        if (selectorDescriptor.labelId == callNotificationMessage.getLabelId()) {
                            selectorFound = true;
                            // The listen count rises only when a selector changes from inactive to
                            // active. Example: two ON messages for label 12 raise it once,
                            // matching the single decrement made by OFF.
                            if( !selectorDescriptor.isCallNotificationActive() )
                            {
                                mClient.modifyListenOn(1);
                            }

                            selectorDescriptor.setCallNotificationActive(true);
                            selectorDescriptor.setCallNotificationOn(true);
                        }
                    }

                    // With no selector for the caller, a TALK selector is created, added to the
                    // master list, counted in the configuration, broadcast, and sent back to the
                    // server. Its call-notification flags are left unset, so a later OFF does not
                    // lower the listen count for it.
                    if( !selectorFound )
                    {
                        Debug.outputDebugMessage( "did not find selector id: " + callNotificationMessage.getLabelId() );
                        ClientSelectorDescriptor selectorDescriptor = new ClientSelectorDescriptor( callNotificationMessage.getLabelId(), SelectorType.TALK );

                        selectorDescriptor.setEnabled(true);
                        allSelectorList.add( selectorDescriptor );
                        configurationData.getSelectorConfiguration().incrementNumSelectors();
                        mServerConnectionHandler.fireMessage(NetworkEventType.SELECTOR_UPDATED, mClient.getDisplayedSelectorList());
                        mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
                    }
                }
                else
                {
                    mClient.modifyListenOn(1);
                }
                mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_ON, callNotificationMessage.getLabelId() );
                break;
            }

            case CONTROL_PANEL_CALL_NOTIFICATION_OFF:
            {
                CallNotificationMessage callNotificationMessage = new CallNotificationMessage(byteBuffer);

                Debug.outputDebugMessage(String.format("{%s}: Processing CONTROL_PANEL_CALL_NOTIFICATION_OFF from Client %d ", mLoginName, callNotificationMessage.getLabelId()));
                // For other labels, a matching selector lowers the listen count only if its
                // notification was active, then both flags are cleared. For the client's own
                // label, the count is lowered unconditionally.
                if( callNotificationMessage.getLabelId() != mClient.getClientLabelId() )
                {
                    CopyOnWriteArrayList<ClientSelectorDescriptor> allSelectorList = mClient.getMasterSelectorList();
                    for( ClientSelectorDescriptor selectorDescriptor : allSelectorList )
                    {
                        if (selectorDescriptor != null) {
                            if (callNotificationMessage.getLabelId() == selectorDescriptor.labelId) {
                                // The listen count drops once for each matching selector whose
                                // notification is active, as ON raised it only on activation.
                                if (selectorDescriptor.isCallNotificationActive()) {
                                    mClient.modifyListenOn(-1);
                                }
                                selectorDescriptor.setCallNotificationActive(false);
                                selectorDescriptor.setCallNotificationOn(false);
                            }
                        }
                    }
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationMessage.getLabelId() );
                }
                else
                {
                    mClient.modifyListenOn(-1);
                    mServerConnectionHandler.fireMessage(NetworkEventType.CALL_NOTIFICATION_OFF, callNotificationMessage.getLabelId() );
                }
                break;
            }
            case SERVER_STATUS_RESPONSE:
            {
                // Only the server's cumulative received and lost audio packet counts are copied
                // into the client statistics. They are overwritten, not accumulated.
                IntracomMessages.ServerStatusResponse statusResponse = new IntracomMessages.ServerStatusResponse( byteBuffer );
                mClient.getClientStatistics().setUiServerCumulativePacketsReceived( statusResponse.getUiServerAudioReceiveCumulativePacketsReceived() );
                mClient.getClientStatistics().setUiServerCumulativePacketsLost( statusResponse.getUiServerAudioReceiveCumulativePacketsLost() );
                break;
            }

            case KEEP_ALIVE:
                // The detail field carries the server's timeout value. Example: with 30 stored and
                // a keep-alive carrying 45, the handler is updated once and 45 is remembered, so
                // later keep-alives carrying 45 do nothing.
                if(mConnectionTimeout != messageDetail) {
                    mServerConnectionHandler.updateConnectionTimeout(messageDetail);
                    mConnectionTimeout = messageDetail;
                }
                break;
            default:
                // Unhandled message ids are only logged, with the number of unread bytes.
                Debug.outputDebugMessage(String.format("[%s] Message ID %s not handled (Size of message: %d bytes)", mLoginName, messageId, byteBuffer.remaining()));
        }

	}

    /**
     * Delegates to the handler, so every termination path in this class goes through one flag.
     */
    private void setTerminationPending() {

        mServerConnectionHandler.setTerminationPending();

    }

    /**
     * Process the login sequence.  In this order the following
     * steps must be taken.
     * a) Queue a login request to register the logging in user
     * b) Response from server contains clientId (labelId)
     * c) Ready to configure audio port
     * @see Client.ClientState
     */
    @Override
	public void processState() {

        // Each call does at most one step, chosen by the handler's current client state. Repeated
        // calls advance the login sequence, and message handling can also change that state.
        switch( mServerConnectionHandler.getClientState() )
        {
            case LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST:
            {
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUserName( mLoginName );
                loginRequest.setUserPassword( mLoginPassword );
                // The client identifies itself by this label type. The login time is the current
                // time in whole seconds since the epoch.
                loginRequest.setClientType(LabelType.VCP_DESKTOP_PANEL.toByte());
                loginRequest.setLoginTime1((int) (System.currentTimeMillis() / 1000L));

                Debug.outputDebugMessage("Queueing login request and changing state to LOGIN_STATE_WAITING_TO_RECIEVE_LOGIN_RESPONSE");
                try {
                    // The payload is copied into the queue. If encoding fails, the trace is
                    // printed and nothing is queued, but the state still moves to waiting and
                    // times out five seconds later.
                    mServerConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.CLIENT_LOGIN_REQUEST, (short) 0, loginRequest.toByteArray());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                mServerConnectionHandler.setClientState( Client.ClientState.LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE );

                // Starts the 5000 ms window for the accept or reject reply.
                mTimeForLoginResponse = new ElapsedTime(5000);
                break;
            }

            case LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE:

                // If no reply arrives in time, login is marked failed and complete, and
                // termination is requested, so any waiter returns false.
                if( mTimeForLoginResponse.isElapsed() )
                {
                    // 5 seconds have elapsed and we have not received a response from the server.
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage( NetworkEventType.LOGIN_FAILED, "Timed out waiting for login response from server" );
		            setTerminationPending();
                    mLoginSequenceComplete = true;
                }
                break;

            case LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION:
            {
                // This blocks while the test packet is exchanged, up to two attempts, before the
                // state moves on.
                boolean bConnectionEstablished = establishAudioConnection();
                if( bConnectionEstablished )
                {
                    mLoginSuccessful = true;
                    mServerConnectionHandler.setClientState( Client.ClientState.LOGIN_STATE_READY_TO_SEND_SERVER_STATUS );
                }
                else
                {
                    mLoginSuccessful = false;
                    mServerConnectionHandler.fireMessage( NetworkEventType.LOGIN_FAILED, "Error establishing audio return path" );
                    setTerminationPending();
                }
                // The sequence counts as complete whether or not the audio socket opened.
                // mLoginSuccessful tells the two cases apart.
                mLoginSequenceComplete = true;
                break;
            }

            case LOGIN_STATE_READY_TO_SEND_SERVER_STATUS:

                // Throttles requests to about one per second. Example: with the stored time at 0
                // and the clock at 10000, a request is queued and 11000 is stored, so calls before
                // 11000 queue nothing.
                if( m_serverStatusMessageTime < System.currentTimeMillis() )
                {
                    m_serverStatusMessageTime = System.currentTimeMillis() + 1000;
                    queueServerStatusRequest();
                }
                break;
            // The remaining states are advanced by incoming messages, such as login accepted or
            // login complete.
            default: // state does not need to perform operation
                break;
        }

	}

    /**
     * No work is needed outside the state-driven path.
     */
    @Override
    public void processStateless() {

    }

    @Override
	public void detach() {
		// Clearing both flags means a handler that is attached again starts as an incomplete,
		// unsuccessful login. The status timer is reset separately in attach.
		mLoginSequenceComplete = false;
		mLoginSuccessful = false;
	}


    /**
     * Queue a server status request so the server knows what the client's statistics are.
     */
    private void queueServerStatusRequest()
    {
        // The request format is chosen by the server version stored at login accept. Older servers
        // get the v2 fields, middle versions get v3 with jitter and battery fields added, and
        // newer ones get v5 with a geo-mapping position added.
        ServerStatusRequestv2 serverStatusRequest = null;
        ClientStatistics clientStatistics = mClient.getClientStatistics();

        if (mVersion.getServerVersion() < Version.getVersion("3.1.1.7") ) {
            serverStatusRequest = new ServerStatusRequestv2( clientStatistics.getUiCumulativePacketsReceived(),
                                                             clientStatistics.getUiCumulativeReceivePacketsLost(),
                                                             clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                                                             clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                                                             (byte)( mProcessorStatistics.getSystemLoad() * 100 ),
                                                             (byte)( mProcessorStatistics.getProcessorLoad() * 100 ) );
        }
        else if (mVersion.getServerVersion() < Version.getVersion("4.0.0.23") ) {
            serverStatusRequest = new ServerStatusRequestv3( clientStatistics.getUiCumulativePacketsReceived(),
                                                             clientStatistics.getUiCumulativeReceivePacketsLost(),
                                                             clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                                                             clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                                                             (byte)( mProcessorStatistics.getSystemLoad() * 100 ),
                                                             (byte)( mProcessorStatistics.getProcessorLoad() * 100 ),
                                                             (short) clientStatistics.getMaxJitterInMs(),
                                                             (short) clientStatistics.getwJitterBufferSizeInMs(),
                                                             mProcessorStatistics.getBatteryLevel(),
                                                             mProcessorStatistics.getBatteryState() );
        }
        else {
            serverStatusRequest = new ServerStatusRequestv5(clientStatistics.getUiCumulativePacketsReceived(),
                                                            clientStatistics.getUiCumulativeReceivePacketsLost(),
                                                            clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                                                            clientStatistics.getUiCumulativeSendBytesAfterEncoding(),
                                                            (byte) (mProcessorStatistics.getSystemLoad() * 100),
                                                            (byte) (mProcessorStatistics.getProcessorLoad() * 100),
                                                            (short) clientStatistics.getMaxJitterInMs(),
                                                            (short) clientStatistics.getwJitterBufferSizeInMs(),
                                                            mProcessorStatistics.getBatteryLevel(),
                                                            mProcessorStatistics.getBatteryState(),
                                                            clientStatistics.getGeoMappingPosition());
        }

        // The bytes are copied into the handler's outgoing queue, and the request itself is not
        // kept.
        mServerConnectionHandler.getMessageQueue().queueMessageCopy( NetworkMessageID.SERVER_STATUS_REQUEST, (short)0, serverStatusRequest.toByteArray() );

        // The maximum jitter is cleared after each send, so each report carries the peak since the
        // previous report.
        clientStatistics.setMaxJitterInMs( 0 );  //resets the max jitter

	}


    /**
     * Polls until one of two events occurs.
     * a) The login sequence has completed.
     * b) The connection to the server has been dropped.
     * @return User logged on and server alive?
     */
    public boolean waitForLoginSequenceToComplete()
    {
        // Polls every 50 ms. The loop ends when the login sequence is complete or when the handler
        // reports the connection inactive, whichever happens first.
        while( mServerConnectionHandler.isConnectionActive() ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The flag is checked only after sleeping, so even an already-complete login costs one
            // 50 ms wait.
            if( mLoginSequenceComplete ) {
                break;
            }
        }
        // This is true only if the audio step succeeded. A dropped connection or a rejected login
        // returns false.
        return mLoginSuccessful;
    }


    /**
     * Create the UDP socket to the server.  This sends a test packet to the server and if the server responds
     * the connection is established.
     */
    protected boolean establishAudioConnection()
    {
        boolean connectionEstablished = false;

        int ipPortForAudio;
        // Pointer to the configuration data the GUI client displays / manages
        ConfigurationData configurationData = mClient.getConfigurationData();

        // The audio port comes from the primary or secondary server settings, matching the server
        // this client is connected to.
        if( mClient.isConnectedToPrimaryServer() ) {
            ipPortForAudio = configurationData.getIpPortForAudio();
        } else {
            ipPortForAudio = configurationData.getIpPortForSecondaryServerAudio();
        }

        AudioSocket audioSocket = new AudioSocket(mClient.getInetAddress(), ipPortForAudio, 2000);
        // The socket is handed to the client before the test exchange, and it is closed again if
        // the exchange fails.
        mClient.setAudioSocket(audioSocket);
        Debug.outputDebugMessage(String.format("{%s} Created Audio Socket (Source port : %d)", mLoginName, ipPortForAudio));

        // A two-byte payload holding the client label index received in CLIENT_LOGIN_ACCEPTED.
        ByteBuffer byteBufferSend = NetworkBuffer.newByteBuffer( 2 );  //Holds client ID.
        ByteBuffer byteBufferReceive = null;
        byteBufferSend.putShort( mClient.getClientLabelIndex() );
        final int maxAttempts = 2;

        // At most maxAttempts (2) rounds. A send or receive exception moves on to the next round,
        // and a null receive counts as no reply.
        for (int i = 0; !connectionEstablished && (i < maxAttempts); i++) {
            try {
                audioSocket.send(byteBufferSend);
            } catch (Exception e) {
                Debug.outputDebugMessage(String.format("{%s} Error sending audio test packet: %s", mLoginName, e.getMessage()));
                continue;
            }
            Debug.outputDebugMessage(String.format("{%s} Sent audio test packet", mLoginName, ipPortForAudio));

            try {
                byteBufferReceive = audioSocket.receive();

            } catch (Exception e) {
                Debug.outputDebugMessage(String.format("{%s}  : %s", mLoginName, e.getMessage()));
                continue;
            }

            // A null receive counts as a failed attempt without an exception, so the loop tries
            // again while attempts remain.
            if (byteBufferReceive == null) {
                Debug.outputDebugMessage(String.format("{%s} Error receiving audio test packet: nothing received within timeout period", mLoginName));
            } else {
                Debug.outputDebugMessage(String.format("{%s} Received audio test packet", mLoginName, ipPortForAudio));
                connectionEstablished = true;
            }

        }

        // On failure the socket is closed. On success it stays open under the client's ownership,
        // and listeners are told it is ready.
        if( !connectionEstablished )
        {
            audioSocket.close();
        }
        else {
            mServerConnectionHandler.fireMessage(NetworkEventType.AUDIOSOCKET_READY,null);
        }

        return connectionEstablished;

    }


    /**
     * Update the display selectors (selectors the operator sees in a GUI).
     */
    public void updateDisplayedSelectors()
    {
        // Rebuilds the displayed list from the master list. Null entries, this client's own label
        // and selectors whose label is unknown are skipped. Enablement follows the connection
        // bitmaps or always-on flags.
        CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList = mClient.getMasterSelectorList();
        CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = mClient.getDisplayedSelectorList();

        // Cleared first and then refilled. Because it is a CopyOnWriteArrayList, code already
        // iterating the list keeps its old snapshot.
        displayedSelectorList.clear();

        LabelInfo labelInfo = null;

        for (ClientSelectorDescriptor selectorDescriptor : masterSelectorList) {
            if (selectorDescriptor == null) {
                Debug.outputDebugMessage("Null selector");
                continue;
            }
            if (mClient.getClientLabelId() == selectorDescriptor.labelId) {
                Debug.outputDebugMessage("Ignoring selector for this client (" + selectorDescriptor.labelId + ")");
                continue;
            }
            labelInfo = mClient.getLabelInfo(selectorDescriptor.labelId);

            if (labelInfo == null) {
                Debug.outputDebugMessage(String.format("labelId %d was not found for a selector", selectorDescriptor.labelId));
                continue;
            }
            //if we're connected to another client
            selectorDescriptor.setEnabled(mClient.isConnected(labelInfo) || selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible);
            // Shown if it is enabled, if its label asks to be shown while offline, or if the
            // client options do not hide disabled selectors.
            if (selectorDescriptor.isEnabled() || labelInfo.getVcomClient().showSelectorWhenOffline || !mClient.configurationData.getClientOptions().isHideDisabledSelectors()) {
                //perform always on
                if ((selectorDescriptor.alwaysOnInvisible || selectorDescriptor.alwaysOnVisible)) {
                    // The lock makes the always-on activation happen once. This method runs on
                    // every connection-state change, and without the lock each run would raise the
                    // talk and listen counts again.
                    if (!selectorDescriptor.isLocked()) {
                        selectorDescriptor.setLocked(true);
                        switch (selectorDescriptor.selectorType) {
                            case LISTEN:
                                selectorDescriptor.setRxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, false);
                                mClient.modifyListenOn(1);
                                break;
                            case TALK:
                                selectorDescriptor.setTxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, true);
                                mClient.modifyTalkOn(1);
                                break;
                            case TALK_LISTEN:
                                selectorDescriptor.setRxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, false);
                                mClient.modifyListenOn(1);
                                selectorDescriptor.setTxOn(true);
                                mClient.sendSelectorState(selectorDescriptor, true);
                                mClient.modifyTalkOn(1);
                                break;
                        }
                    }
                }

                // Always-on-invisible selectors are activated but never listed. For the rest,
                // visibility is always set to true here.
                if (!selectorDescriptor.alwaysOnInvisible) {
                    selectorDescriptor.setVisible(!selectorDescriptor.alwaysOnInvisible);
                    displayedSelectorList.add(selectorDescriptor);
                }
            }
        }
    }

}
