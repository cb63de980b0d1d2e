package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.NetworkBuffer;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationComponentDataRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationCompatibilityResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationComponentDataResponse;
import com.lorvidex.vcom.library.network.Client.ClientState;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Used by ServerConnectionHandler: the update sub-state machine every connection starts with. It
 * asks the server whether this version is compatible; when the server offers an update and the
 * user agrees, it downloads the components into the download directory and has the installer
 * launched. Otherwise it hands over to the login.
 */
public class ServerConnectionUpdateSubHandler implements IConnection {

    /**
     * How long each request of the update phase waits for its response before the connection is
     * given up.
     */
    private static final int RESPONSE_TIMEOUT = 5000;

    /**
     * Data of the LAUNCH_UPDATE_INSTALLER event.
     */
    public static class UpdateInstallerArgs {
        public IntracomMessages.ExecuteStatus executeStatus;
        public String downloadDirectory;
        public String[] cmdLineArgs;
    }

    private ServerConnectionHandler mServerConnectionHandler;
    private Version mVersion;
    private String[] mCmdLineArgs;
    private File mDownloadDirectory;
    /**
     * True until the server says otherwise, so a connection that ends before the answer does not
     * read as incompatible.
     */
    private volatile boolean mCompatible = true;
    private ApplicationInfoResponse mApplicationInfo;
    private ElapsedTime mTimeForResponse;
    /**
     * Set when the user agrees to the update; cleared when the download ends for any reason.
     * cancel() clears it, and the next processState pass then cancels the update.
     */
    private volatile boolean mDownloadInProgress;
    private volatile boolean mUpdateComplete;
    private volatile long mBytesDownloaded;
    private short mComponent;
    private short mBlock;
    private int mComponentBytesLeft;
    private FileOutputStream mComponentFile;
    private IntracomMessages.ExecuteStatus mExecuteStatus = IntracomMessages.ExecuteStatus.NO_EXECUTE;

    ServerConnectionUpdateSubHandler(ServerConnectionHandler serverConnectionHandler, Version version, String[] cmdLineArgs)
    {
        mServerConnectionHandler = serverConnectionHandler;
        mVersion = version;
        mCmdLineArgs = cmdLineArgs;
    }

    @Override
    public void attach() {
    }

    /**
     * A download cut short by the end of the connection is reported as finished, so the update
     * dialog closes.
     */
    @Override
    public void detach() {
        closeComponentFile();
        if (mDownloadInProgress) {
            mDownloadInProgress = false;
            mServerConnectionHandler.fireMessage(NetworkEventType.SHOW_UPDATE_DIALOG_COMPLETE, null);
        }
    }

    @Override
    public void processMessage(NetworkMessageID messageId, short messageDetail, byte[] messageData) {
        switch (messageId) {
            case APPLICATION_COMPATIBILITY_RESPONSE:
            {
                ApplicationCompatibilityResponse response = new ApplicationCompatibilityResponse(messageData);
                Debug.outputDebugMessage("Processing APPLICATION_COMPATIBILITY_RESPONSE: compatible = " + response.isCompatibleVersion()
                        + ", update available = " + response.isUpdateAvailable());
                mCompatible = response.isCompatibleVersion();
                if (response.isUpdateAvailable()) {
                    mServerConnectionHandler.setClientState(ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST);
                } else {
                    endUpdatePhase();
                }
                break;
            }

            case APPLICATION_INFO_RESPONSE:
                // The info must be stored before the state releases waitForUpdateAvailability.
                mApplicationInfo = new ApplicationInfoResponse(messageData);
                mServerConnectionHandler.setClientState(ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION);
                break;

            // Responses that arrive after a cancel are dropped.
            case APPLICATION_COMPONENT_INFO_RESPONSE:
                if (mDownloadInProgress) {
                    startComponent(NetworkBuffer.newByteBuffer(messageData));
                }
                break;

            case APPLICATION_COMPONENT_DATA_RESPONSE:
                if (mDownloadInProgress) {
                    storeBlock(new ApplicationComponentDataResponse(messageData));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void processState() {
        ClientState clientState = mServerConnectionHandler.getClientState();

        if (!mDownloadInProgress && clientState.getValue() >= ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST.getValue()
                && clientState.getValue() <= ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE.getValue()) {
            clientState = ClientState.UPDATE_STATE_CANCEL_UPDATE;
        }

        switch (clientState) {
            case UPDATE_STATE_READY_TO_SEND_APPLICATION_ID:
                queueRequest(NetworkMessageID.APPLICATION_COMPATIBILITY_REQUEST, applicationIdData(),
                        ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE);
                break;

            case UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST:
                queueRequest(NetworkMessageID.APPLICATION_INFO_REQUEST, applicationIdData(),
                        ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE);
                break;

            case UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST:
                if (mComponent < mApplicationInfo.numComponents) {
                    queueRequest(NetworkMessageID.APPLICATION_COMPONENT_INFO_REQUEST, componentRequestData(),
                            ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE);
                } else {
                    finishUpdate();
                }
                break;

            case UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST:
                queueRequest(NetworkMessageID.APPLICATION_COMPONENT_DATA_REQUEST, componentRequestData(),
                        ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE);
                break;

            case UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE:
            case UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE:
            case UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE:
            case UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE:
                if (mTimeForResponse.isElapsed()) {
                    failUpdate("Timed out waiting for update response from server");
                }
                break;

            case UPDATE_STATE_CANCEL_UPDATE:
                Debug.outputDebugMessage("Update cancelled");
                closeComponentFile();
                endUpdatePhase();
                break;

            default: // waiting for the user's decision
                break;
        }
    }

    @Override
    public void processStateless() {
    }

    /**
     * Polls until the server has said whether an update is offered (and, if so, sent its
     * information) or the connection has ended; the request timeouts bound the wait.
     * @return true when an update is offered and waits for proceedWithUpdate
     */
    boolean waitForUpdateAvailability()
    {
        while (mServerConnectionHandler.isConnectionActive() && isUpdateAvailabilityPending()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mServerConnectionHandler.getClientState() == ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION;
    }

    private boolean isUpdateAvailabilityPending()
    {
        ClientState clientState = mServerConnectionHandler.getClientState();
        return clientState != null && !ClientState.isLoginState(clientState)
                && clientState.getValue() < ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION.getValue();
    }

    boolean isCompatible()
    {
        return mCompatible;
    }

    public boolean isUpdatePromptRequired()
    {
        return mApplicationInfo.prompt;
    }

    /**
     * The user's answer to an offered update: true downloads it; false goes on to the login, or
     * ends the connection if this version is not compatible.
     */
    public void proceedWithUpdate(boolean proceed)
    {
        mComponent = 0;
        mBlock = 0;
        mDownloadInProgress = proceed;
        mServerConnectionHandler.setClientState(proceed ? ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST
                                                        : ClientState.UPDATE_STATE_CANCEL_UPDATE);
    }

    /**
     * Stops the download; the update then counts as declined.
     */
    public void cancel()
    {
        mDownloadInProgress = false;
    }

    public boolean isDownloadInProgress()
    {
        return mDownloadInProgress;
    }

    /**
     * True once every component has been downloaded.
     */
    public boolean isUpdateComplete()
    {
        return mUpdateComplete;
    }

    public long getBytesDownloaded()
    {
        return mBytesDownloaded;
    }

    /**
     * Total size of all components, as the server announced it.
     */
    public long getUpdateSize()
    {
        return mApplicationInfo.applicationSize;
    }

    private void queueRequest(NetworkMessageID messageId, byte[] messageData, ClientState nextState)
    {
        mServerConnectionHandler.getMessageQueue().queueMessageCopy(messageId, (short) 0, messageData);
        mServerConnectionHandler.setClientState(nextState);
        mTimeForResponse = new ElapsedTime(RESPONSE_TIMEOUT);
    }

    /**
     * Application id and version, the payload of the compatibility and info requests.
     */
    private byte[] applicationIdData()
    {
        ByteBuffer byteBuffer = NetworkBuffer.newByteBuffer(8);
        byteBuffer.putInt(mVersion.getApplicationID().getValue());
        byteBuffer.putInt(mVersion.getVersion());
        return byteBuffer.array();
    }

    /**
     * Application id, component and block: the data request, and with block 0 the component info
     * request.
     */
    private byte[] componentRequestData()
    {
        ApplicationComponentDataRequest request = new ApplicationComponentDataRequest();
        request.applicationIdentifier = mVersion.getApplicationID().getValue();
        request.component = mComponent;
        request.block = mBlock;
        return request.toByteArray();
    }

    /**
     * Reads the component info (component, ExecuteStatus, pad, size, 64-unit file name) and opens
     * its file in the download directory.
     */
    private void startComponent(ByteBuffer byteBuffer)
    {
        byteBuffer.getShort(); // component
        IntracomMessages.ExecuteStatus executeStatus = IntracomMessages.ExecuteStatus.get(byteBuffer.get());
        byteBuffer.get(); // pad
        mComponentBytesLeft = byteBuffer.getInt();
        byte[] fileName = new byte[128];
        byteBuffer.get(fileName);

        // The installer is the component that asks to be executed.
        if (executeStatus == IntracomMessages.ExecuteStatus.EXECUTE_WITH_NO_PARAMETERS
                || executeStatus == IntracomMessages.ExecuteStatus.EXECUTE_AND_PASS_LOCAL_PATH) {
            mExecuteStatus = executeStatus;
        }
        try {
            String name = IntracomMessages.truncateToNull(new String(fileName, IntracomMessages.DEFAULT_CHARSET));
            Debug.outputDebugMessage(String.format("Downloading update component %d: %s (%d bytes)", mComponent, name, mComponentBytesLeft));
            // A new folder in the temp folder that only this user can open, so no other user can
            // swap the installer before it runs.
            if (mDownloadDirectory == null) {
                mDownloadDirectory = Files.createTempDirectory("vcom-update").toFile();
            }
            // Only the file name is used, so the server cannot write outside the download directory.
            mComponentFile = new FileOutputStream(new File(mDownloadDirectory, new File(name).getName()));
        } catch (IOException e) {
            failUpdate("Unable to store the update: " + e.getMessage());
            return;
        }
        nextRequest();
    }

    private void storeBlock(ApplicationComponentDataResponse response)
    {
        int length = Math.min(response.getUcBlockData().length, mComponentBytesLeft);
        try {
            mComponentFile.write(response.getUcBlockData(), 0, length);
        } catch (IOException e) {
            failUpdate("Unable to store the update: " + e.getMessage());
            return;
        }
        mComponentBytesLeft -= length;
        mBytesDownloaded += length;
        mBlock++;
        nextRequest();
    }

    /**
     * The next block of this component, or the next component once this one is complete.
     */
    private void nextRequest()
    {
        if (mComponentBytesLeft > 0) {
            mServerConnectionHandler.setClientState(ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
        } else {
            closeComponentFile();
            mComponent++;
            mBlock = 0;
            mServerConnectionHandler.setClientState(ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
        }
    }

    /**
     * Every component is stored: the dialog is told, the installer launched and the connection
     * closed.
     */
    private void finishUpdate()
    {
        mUpdateComplete = true;
        mDownloadInProgress = false;
        mServerConnectionHandler.fireMessage(NetworkEventType.SHOW_UPDATE_DIALOG_COMPLETE, null);

        UpdateInstallerArgs updateInstallerArgs = new UpdateInstallerArgs();
        updateInstallerArgs.executeStatus = mExecuteStatus;
        // No folder when no component was stored; there is then no installer to run either.
        updateInstallerArgs.downloadDirectory = (mDownloadDirectory == null) ? null : mDownloadDirectory.getPath();
        updateInstallerArgs.cmdLineArgs = mCmdLineArgs;
        mServerConnectionHandler.fireMessage(NetworkEventType.LAUNCH_UPDATE_INSTALLER, updateInstallerArgs);
        mServerConnectionHandler.setTerminationPending();
    }

    private void failUpdate(String message)
    {
        Debug.outputDebugMessage(message);
        mServerConnectionHandler.fireMessage(NetworkEventType.LOGIN_FAILED, message);
        mServerConnectionHandler.setTerminationPending();
    }

    /**
     * After the update phase: the login when this version is compatible, otherwise the end of the
     * connection.
     */
    private void endUpdatePhase()
    {
        if (mCompatible) {
            mServerConnectionHandler.setClientState(ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
        } else {
            mServerConnectionHandler.setTerminationPending();
        }
    }

    private void closeComponentFile()
    {
        if (mComponentFile != null) {
            try {
                mComponentFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mComponentFile = null;
        }
    }
}
