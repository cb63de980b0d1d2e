/*
 * Keeps one client's session with a server. It dispatches UI requests by message type and opens a
 * data socket, trying the primary server first and then an optional secondary. It hands that
 * socket to a ServerConnectionHandler and stores the label, selector and status data that other
 * code sets through the public setters. doClientAction with ACTION_CONNECT_JAVA has to run first,
 * because it creates the handler that most other actions, shutdown, sendSelectorState and
 * updateDisplayedSelectors call through. connect walks through establishConnection,
 * establishDataSocket and openSocket, then asks the handler about updates, version compatibility
 * and login, and records the outcome in m_connectionStatus.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.common.Bitmap;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Client
{
	/**
	 * Running count of listen selectors that are on, changed only through modifyListenOn and
	 * resetListenOn; connect resets it to zero before each session.
	 */
	public int getNumActiveListenSelectors()
	{
		return numActiveListenSelectors;
	}

	public int getNumActiveTalkSelectors()
	{
		return numActiveTalkSelectors;
	}

	/**
	 * establishConnection sets this to -1 at each connection attempt, and it stays -1 until
	 * setClientLabelIndex stores another value; GET_CLIENT_ID returns it.
	 */
	protected short m_clientLabelIndex;
	protected short m_clientLabelId;
	/**
	 * Null while a connection attempt is running or after a success; it holds the time of the last
	 * failed socket attempt only when a retry remained.
	 */
	protected Date m_lastConnectionFailureTime;
	/**
	 * The numeric codes split the states into two groups: login states use 1 to 5, and update
	 * states start at 100.
	 */
	public enum ClientState 
	{ 
		LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST(1),
		LOGIN_STATE_WAITING_TO_RECEIVE_LOGIN_RESPONSE(2),
		LOGIN_STATE_READY_TO_ESTABLISH_AUDIO_CONNECTION(3), 
		LOGIN_STATE_READY_TO_SEND_SERVER_STATUS(4), 
		LOGIN_STATE_INCOMPATIBLE_VERSION(5),
		UPDATE_STATE_READY_TO_SEND_APPLICATION_ID(100),
		UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE(101),
		UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST(102),
		UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE(103),
		UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION(104),
		UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST(105),
		UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE(106),
		UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST(107),
		UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE(108),
		UPDATE_STATE_CANCEL_UPDATE(109);
		
		private final int value;
		
		private static final int MAX_LOGIN_VALUE = 99;
		/**
		 * Compares the code to 99 with a strict less-than, so LOGIN_STATE_INCOMPATIBLE_VERSION (5)
		 * counts as a login state and UPDATE_STATE_READY_TO_SEND_APPLICATION_ID (100) does not; a
		 * new login state must keep its code below 99.
		 */
		public static boolean isLoginState(ClientState clientState)
		{
			if(clientState.getValue() < MAX_LOGIN_VALUE)
				return true;
			return false;
		}
		
		ClientState(int value)
		{
			this.value = value;
		}
		public int getValue() { return value; }
		
	};

	public enum ConnectionStatus
	{
		NOT_CONFIGURED,
		READY_TO_CONNECT,
		CONNECTION_PENDING,
		CONNECTION_IN_PROGRESS,
		CONNECTED,
		CONNECTION_ERROR
	};
	/**
	 * connect sets CONNECTION_IN_PROGRESS at the start and ends with CONNECTED or
	 * CONNECTION_ERROR. CONNECTION_PENDING holds only while the later checks run after a failed
	 * socket attempt that still had a retry left.
	 */
	protected ConnectionStatus m_connectionStatus = ConnectionStatus.NOT_CONFIGURED;

	/**
	 * Number of retries left. connect decrements it after a failed socket attempt and sets it to 0
	 * once a socket opens; nothing in this class raises it above zero.
	 */
	protected int m_connectionRetries;
	
	/**
	 * Resolved address of the server that openSocket tried most recently, whether primary or
	 * secondary.
	 */
	protected InetAddress inetAddressServer;

	protected AudioSocket m_audioSocket;
	protected String m_clientLoginName;
	protected String m_clientSelectorName;
	protected Socket m_socket;
	protected ServerConnectionHandler m_serverConnectionHandler;
	protected String m_statusMessage;
	protected String m_talkLabelDescription;
	protected String m_listenLabelDescription;
	/**
	 * True only when the open data socket goes to the primary server. openSocket sets it true on
	 * any successful connect, and establishDataSocket sets it false after trying the secondary.
	 */
	protected boolean m_connectedToPrimaryServer;
	
	protected AbstractNetworkEventHandler eventHandler;
	protected ConfigurationData configurationData;
	
	protected ClientStatistics clientStatistics = new ClientStatistics();

	protected int numActiveListenSelectors;
	protected int numActiveTalkSelectors;
	
	public ConfigurationData getConfigurationData()
	{
		return configurationData;
	}
	
	/**
	 * Keyed by Short and kept in insertion order; the initial capacity of 100 is not a limit.
	 * connect clears it, and this class only reads it otherwise.
	 */
	protected LinkedHashMap<Short, LabelInfo> labelInfoMap = new LinkedHashMap<Short, LabelInfo>(100);
	
	protected LinkedHashMap<Short, LabelInfo> getLabelInfoMap()
	{
		return labelInfoMap;
	}
	
	public LabelInfo getLabelInfo(Short key)
	{
		return labelInfoMap.get(key);
	}
	
	/**
	 * Null until setConnectionStatusBitmap is called. isConnected reads it for VCOM_CLIENT labels,
	 * so that setter must run before such a lookup.
	 */
	protected Bitmap connectionStatusBitmap; 
	
	protected Bitmap getConnectionStatusBitmap()
	{
		return connectionStatusBitmap;
	}
	public void setConnectionStatusBitmap(Bitmap connectionStatusBitmap)
	{
		this.connectionStatusBitmap = connectionStatusBitmap;
	}
	/**
	 * Starts as a fresh 96-byte array (768 bits) and stays so until
	 * setSystemConnectionStatusBitmap replaces it; isSystemConnected reads it.
	 */
	protected Bitmap systemConnectionStatusBitmap = new Bitmap(new byte[96]);
	protected Bitmap getSystemConnectionStatusBitmap()
	{
		return systemConnectionStatusBitmap;
	}
	public void setSystemConnectionStatusBitmap(Bitmap systemConnectionStatusBitmap)
	{
		this.systemConnectionStatusBitmap = systemConnectionStatusBitmap;
	}


	/**
	 * Every selector for the session. Because it is a CopyOnWriteArrayList, shutdown can iterate
	 * it while other threads change it without a ConcurrentModificationException. connect clears
	 * it.
	 */
	protected CopyOnWriteArrayList<ClientSelectorDescriptor> masterSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
	public CopyOnWriteArrayList<ClientSelectorDescriptor> getMasterSelectorList()
	{
		return masterSelectorList;
	}
	/**
	 * GET_NUM_SELECTORS returns the size of this list. Unlike the master list, connect does not
	 * clear it.
	 */
	protected CopyOnWriteArrayList<ClientSelectorDescriptor> displayedSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
	public CopyOnWriteArrayList<ClientSelectorDescriptor> getDisplayedSelectorList()
	{
		return displayedSelectorList;
	}
	public ServerConnectionHandler getServerConnectionHandler()
	{
		return m_serverConnectionHandler;
	}
	
	public ClientStatistics getClientStatistics()
	{
		return clientStatistics;
	}
	
	/**
	 * Dispatches a UI action by type, reading typed arguments from parameterMap under fixed string
	 * keys. Only ACTION_CONNECT_JAVA returns a value, which is connect's result: null on success,
	 * otherwise a message. Every other case returns null. All cases except ACTION_CONNECT_JAVA go
	 * through m_serverConnectionHandler, which exists only after a connect.
	 */
	public Object doClientAction(ClientMessageType clientMessage, HashMap< String, Object> parameterMap)
	{
		Object returnValue = null;
		switch(clientMessage)
		{
		case ACTION_CONNECT_JAVA:
			{
				// The asserts run only when the JVM is started with -ea. The 11 entries are the
				// nine checked keys plus handler and processorStatistics, which are read without a
				// check. A wrong type under a key throws ClassCastException, and a missing
				// serverPort throws NullPointerException when it is unboxed.
				assert(parameterMap.size() == 11);
				assert(parameterMap.containsKey("loginName"));
				assert(parameterMap.containsKey("loginPassword"));
				assert(parameterMap.containsKey("serverAddress"));
				assert(parameterMap.containsKey("serverPort"));
				assert(parameterMap.containsKey("secondaryAddress"));
				assert(parameterMap.containsKey("secondaryPort"));
				assert(parameterMap.containsKey("clientAddress"));
				assert(parameterMap.containsKey("version"));
				assert(parameterMap.containsKey("cmdLineArgs"));

				returnValue = connect((AbstractNetworkEventHandler)parameterMap.get("handler"), (String)parameterMap.get("loginName"), 
						(String)parameterMap.get("loginPassword"), (String)parameterMap.get("serverAddress"),
						(Integer)parameterMap.get("serverPort"), (String)parameterMap.get("secondaryAddress"), 
						(Integer)parameterMap.get("secondaryPort"), (String)parameterMap.get("clientAddress"),
						(Version)parameterMap.get("version"),
						(AbstractProcessorStatistics)parameterMap.get("processorStatistics"),
						(String[])parameterMap.get("cmdLineArgs"));
			}
			break;
		case ACTION_SHUTDOWN:
			{			
				// ACTION_SHUTDOWN takes no arguments, so callers pass null for the map.
				assert(parameterMap == null);
				shutdown();
			}
			break;
		case ACTION_SEND_VOICE_ACTIVITY:
			{
				assert(parameterMap.size() == 1);
				m_serverConnectionHandler.sendVoiceActivity((Boolean)parameterMap.get("isOn"));
			}
			break;
		case ACTION_SEND_SELECTOR_STATE:
			{
				assert(parameterMap.size() == 2);
				assert(parameterMap.containsKey("selectorDescriptor"));
				assert(parameterMap.containsKey("isTx"));
				
				ClientSelectorDescriptor selectorDescriptor = ((ClientSelectorDescriptor)parameterMap.get("selectorDescriptor"));
				Boolean isTx = ((Boolean)parameterMap.get("isTx"));
				// isTx picks which flag is sent: the descriptor's Tx state for talk, or its Rx
				// state for listen. The public sendSelectorState method below uses the same rule.
				m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType, isTx, (isTx ? selectorDescriptor.isTxOn() : selectorDescriptor.isRxOn()), selectorDescriptor.labelId);
			}
			break;
		case ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS:
			{
				assert(parameterMap.size() == 1);
				m_serverConnectionHandler.sendConfigurationDataClientOptions();
			}
			break;
		case ACTION_SEND_CONFIGURATION_DATA_AUDIO_OPTIONS:
	        {
				assert(parameterMap.size() == 1);
	        	m_serverConnectionHandler.sendConfigurationDataAudioOptions();
	        }
	        break;
		case ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS:
			{
				// Unlike the cases around it, this one asserts nothing and never reads
				// parameterMap, so the map may be null here.
				m_serverConnectionHandler.sendConfigurationDataSelectorAssignments();
			}
			break;
		case ACTION_RELEASE_REMOTE_TALK_REQUEST:
			{
				assert(parameterMap.size() == 1);
				m_serverConnectionHandler.releaseRemoteTalkRequest((IntracomMessages.ReleaseRemoteTalkRequest)parameterMap.get("releaseRemoteTalkRequest"));
			}
			break;
		case ACTION_LABEL_DISABLE_REQUEST:
			{
				assert(parameterMap.size() == 1);
				m_serverConnectionHandler.labelDisableRequest((IntracomMessages.DisconnectRequest)parameterMap.get("labelDisableRequest"));
			}
			break;
		case ACTION_DIALSEQUENCE_REQUEST:
			{
				assert(parameterMap.size() == 1);
				m_serverConnectionHandler.dialSequenceRequest((IntracomMessages.DialSequenceRequest)parameterMap.get("dialSequenceRequest"));
			}
			break;
		default:
			{
				// Unknown types are logged, and the method returns null.
				Debug.outputDebugMessage("Warning - unhandled case in doClientAction");
			}
			break;
		}

		return returnValue;
	}
	
	/**
	 * Returns session data by type, boxing primitives (short, int, boolean) into Object. parameter
	 * is read only by GET_SINGLE_LABEL_INFO, as a Short key, and by GET_CONNECTION_STATUS_SET, as
	 * a LabelInfo.
	 */
	public Object getClientData(ClientMessageType clientMessage, Object parameter)
	{
		switch(clientMessage)
		{
		case GET_CLIENT_IS_CONNECTED:
			{
				return isConnectedToPrimaryServer();
			}
		case GET_AUDIO_SOCKET:
			{
				return getAudioSocket();
			}
		case GET_CLIENT_ID:
			{
				return m_clientLabelIndex;
			}
		case GET_CLIENT_SELECTOR_NAME:
			{
				return m_clientSelectorName;
			}
		case GET_ACTIVE_TALK_SELECTOR_COUNT:
			{
				return numActiveTalkSelectors;
			}
		case GET_NUM_SELECTORS:
			{
				return getDisplayedSelectorList().size();
			}
		case GET_SINGLE_LABEL_INFO:
			{
				return getLabelInfo((Short)parameter);
			}
		case GET_LABEL_INFO_MAP:
			{
				// Returns the live map, not a copy, so callers see later changes to it.
				return getLabelInfoMap();
			}
		case GET_CONNECTION_STATUS_SET:
			{
				return isConnected((LabelInfo)parameter);
			}
		default:
			{
				Debug.outputDebugMessage("Warning - unhandled case in getClientData");
				return null;
			}
		}
	}

	/**
	 * Only the configuration data is created here; connect creates the connection handler and the
	 * sockets later.
	 */
	public Client(UserInterfaceOptions.SelectorStyle selectorStyle, UserInterfaceOptions.SelectorSize selectorSize)
	{
		// Initialize our objects
		configurationData = new ConfigurationData(this, selectorStyle, selectorSize);
	}
	/**
	 * Turns off transmit on every talk or talk-listen selector that has it on and sends each
	 * change to the server. All of this happens before the static call that stops the connection
	 * threads.
	 */
	private void shutdown() {
		
		// The application is exiting, so make sure we aren't talking to anyone!
		for(ClientSelectorDescriptor selectorDescriptor: masterSelectorList)
		{
			if(selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN))
			{
				if(selectorDescriptor.isTxOn()) 
				{
					selectorDescriptor.setTxOn(false);
					m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType, true, selectorDescriptor.isTxOn(), selectorDescriptor.labelId);
				}
			}
			
		}
		
		ConnectionThread.stopAllConnectionThreads();
	}
	
	/**
	 * Replaces the connection handler, empties the label map and master selector list and resets
	 * the talk and listen counts before connecting, so data from an earlier session is not kept.
	 */
	protected String connect(AbstractNetworkEventHandler eventHandler, String loginName, String loginPassword, String primaryAddress, int primaryPort, String secondaryAddress, int secondaryPort, String clientAddress, Version version, AbstractProcessorStatistics processorStatistics, String[] cmdLineArgs)
	{
		this.eventHandler = eventHandler;
		// Create the object that handles the connection internals
		m_serverConnectionHandler = new ServerConnectionHandler(eventHandler, this, version, processorStatistics, cmdLineArgs);
		
		// Start from empty label and selector data, with no talk or listen counted
		labelInfoMap.clear();
		masterSelectorList.clear();		
		resetTalkOn();
		resetListenOn();
		
		// Delegates to the overload that keeps the current handler; only this overload creates a
		// new one.
		return connect(loginName, loginPassword, primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress);
	}
	
	/**
	 * Returns null when login completes, and an empty string when the login sequence fails. It
	 * returns a message when the socket cannot be opened and no retries are left, or when the
	 * handler reports an incompatible version. After a failed socket attempt with a retry left, it
	 * still goes on to the update and login checks below.
	 */
	protected String connect(String loginName, String loginPassword, String primaryAddress, int primaryPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
		// Register that the application started trying to connect
		m_lastConnectionFailureTime = null;
		m_connectionStatus = ConnectionStatus.CONNECTION_IN_PROGRESS;
		
		// Attempt to establish a connection
		String resultMessage = establishConnection(loginName, loginPassword, primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress);

		// Determine whether or not we had to retry the connection
		if (resultMessage != null)
		{
			// Determine whether or not we should go to idle state while waiting to retry
			if (m_connectionRetries == 0)
			{
				// Retries are disabled, so go to idle state
				m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
				return resultMessage;
			}

			// Retries are enabled, so go to connection pending state
			m_connectionStatus = ConnectionStatus.CONNECTION_PENDING;

			m_connectionRetries--;
			// The failure time is recorded only when a retry remains; the no-retry path has
			// already returned.
			m_lastConnectionFailureTime = Calendar.getInstance().getTime();
		}
		else
		{
			// We've made it a valid connection, so we can tell it never to retry after this
			m_connectionRetries = 0;
		}
		
		// Wait to learn whether an update is available
		boolean bUpdateAvailable = m_serverConnectionHandler.waitForUpdateAvailability();
		if (bUpdateAvailable)
		{
			// Show the update dialog
			m_serverConnectionHandler.fireMessage(NetworkEventType.SHOW_UPDATE_DIALOG, null);
		}

		// Wait for the login sequence to complete
		if (m_serverConnectionHandler.isCompatible())
		{
			// Clears any earlier error text, so getStatusMessage returns an empty string once
			// connected.
			if (m_serverConnectionHandler.waitForLoginSequenceToComplete() == true)
			{
				m_statusMessage = "";
				m_connectionStatus = ConnectionStatus.CONNECTED;
				
				return null;
			}
			else
			{
				m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
				
				// Returns an empty string rather than null, so a null check still treats this as
				// an error; m_statusMessage keeps whatever it held before.
				return "";
			}
		}
		else
		{
			// The same text is stored for getStatusMessage and returned to the caller.
			m_statusMessage = "Software version is not compatible with Server!";
			m_connectionStatus = ConnectionStatus.CONNECTION_ERROR;
			
			return m_statusMessage;
		}
	}
	
	/**
	 * Opens the socket first. Only if that works does it pass the credentials to the handler and
	 * start the handler's connection thread on m_socket. If it fails, no thread is started and the
	 * socket error message is returned.
	 */
	private String establishConnection(String loginName, String loginPassword, String primaryAddress, int primaryPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
		String resultMessage;

		// Make sure we mark this client as unknown
		m_clientLabelIndex = -1;

		// Save the login name
		m_clientLoginName = loginName;
		
		// Establish our data socket connection
		if ((resultMessage = establishDataSocket(primaryAddress, primaryPort, secondaryAddress, secondaryPort, clientAddress)) != null)
		{
			Debug.outputDebugMessage("ERROR: unable to establish data socket");
		}
		else
		{
			// Save the name and password for login in a later method call
			m_serverConnectionHandler.setLoginNameAndPassword(loginName, loginPassword);

			// Start the connection thread on the new Socket
			m_serverConnectionHandler.createConnectionThread(m_socket, this);
		}

		// 'resultMessage' is null if connection is good to go
		return resultMessage;
	}
	
	/**
	 * Returns null when a socket opens to the primary server or, failing that, to the secondary;
	 * otherwise it returns a message. The secondary is tried only when secondaryAddress is not
	 * null and secondaryPort is not -1.
	 */
	private String establishDataSocket(String primaryAddress, int primaryPort, String secondaryAddress, int secondaryPort, String clientAddress)
	{
		/***************************************************************
		  * Establish a Socket connection for data to the V/COM Server
		  ***************************************************************/
		String errorMessage = "Unable to connect to server";
		String resultMessage = null;
		
		// A true result from setIpAddress is treated as a failed host lookup, and the method
		// returns before any port or secondary setting is stored.
		if(configurationData.setIpAddress(primaryAddress))
		{
 			return "Virtual Matrix Host Name could not be resolved!";
		}
		// Ports are narrowed to short, so a port above 32767 is stored as a negative value; for
		// example, 40000 becomes -25536. Data and audio get the same port.
		configurationData.setIpPortForData((short)primaryPort);
		configurationData.setIpPortForAudio((short)primaryPort);
		
		if(secondaryAddress != null)
			configurationData.setIpAddressForSecondaryServer(secondaryAddress);
		
		// -1 means no secondary port. The secondary address is checked separately, so either one
		// can be stored without the other.
		if(secondaryPort != -1)
		{
			configurationData.setIpPortForSecondaryServerData((short)secondaryPort);
			configurationData.setIpPortForSecondaryServerAudio((short)secondaryPort);
		}

		
		// All three exception types produce the same generic message; the specific text goes only
		// to the debug log.
		try
		{
			// Attempt to open a connection to the primary server
			Debug.outputDebugMessage(String.format("Connecting to primary server at %s:%d", primaryAddress, primaryPort));
			openSocket(primaryAddress, primaryPort, clientAddress);
		}
		catch (UnknownHostException e)
		{
			Debug.outputDebugMessage(e.getMessage());
			resultMessage = errorMessage;
		}
		catch (SocketException e)
		{
			Debug.outputDebugMessage(e.getMessage());
			resultMessage = errorMessage;
		}		
		catch (IOException e)
		{
			Debug.outputDebugMessage(e.getMessage());
			resultMessage = errorMessage;
		}
		
		// Did we get a connection?
		if (resultMessage == null)
		{
			// Yes, mark this connection as the primary connection
			setConnectedToPrimaryServer(true);
			Debug.outputDebugMessage(String.format("Connected to primary server at %s:%d", primaryAddress, primaryPort));
		}
		else if(resultMessage != null && (secondaryAddress != null) && (secondaryPort != -1))
		{
			// We didn't get a connection to the primary, does a secondary exist?
			try
			{
				// Cleared first so that a successful secondary connect returns null; each catch
				// below sets the message again.
				resultMessage = null;
				
				// Attempt to open a connection to the secondary server
				Debug.outputDebugMessage(String.format("Connecting to secondary server at %s:%d", secondaryAddress, secondaryPort));
				openSocket(secondaryAddress, secondaryPort, clientAddress);
				Debug.outputDebugMessage(String.format("Connected to secondary server at %s:%d", secondaryAddress, secondaryPort));
			}
			catch (UnknownHostException e)
			{
				Debug.outputDebugMessage(e.getMessage());
				resultMessage = errorMessage;
			}
			catch (SocketException e)
			{
				Debug.outputDebugMessage(e.getMessage());
				resultMessage = errorMessage;
			}		
			catch (IOException e)
			{
				Debug.outputDebugMessage(e.getMessage());
				resultMessage = errorMessage;
			}
			
			// We were not connected to the primary, so update member accordingly
			setConnectedToPrimaryServer(false);

		}

		return resultMessage;
	}
	
	public static byte[] getByteAddress(String address)
	{
		byte[] byteAddress = null;
		
		// Is this an IP address or a name?
		if (address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
		{
			// This is an IP address, so grab each section
			String[] values = address.split("\\.");
			byteAddress = new byte[values.length];
			
			for (int i=0; i<values.length; i++)
			{
				// Parse as int and narrow, so octets above 127 are accepted
		        byteAddress[i] = (byte) Integer.parseInt(values[i]);
			}
		}
		
		return byteAddress;
	}

	/**
	 * Opens m_socket to the given server with a 5-second connect timeout, and binds the local side
	 * to clientAddress when one is given. Any IOException, including a failed name lookup, goes up
	 * to establishDataSocket.
	 */
	private void openSocket(String serverAddress, int port, String clientAddress) throws UnknownHostException, SocketException, IOException
	{
		// Grab the server address and create a Socket
		byte[] byteAddress = getByteAddress(serverAddress);
		
		// Literal IPv4 addresses skip DNS. InetAddress.getByAddress only checks the array length,
		// which is 4 here; host names fall through to getByName.
		if (byteAddress != null)
		{
			inetAddressServer = InetAddress.getByAddress(byteAddress);
		}
		else
		{
			inetAddressServer = InetAddress.getByName(serverAddress);
		}
		
		
		m_socket = new Socket();
		try
		{
			if (clientAddress != null)
			{
				// Port 0 lets the operating system choose the local port, so only the local
				// address is fixed.
				m_socket.bind(new InetSocketAddress(clientAddress, 0));
			}
			
			int timeout = 5000;	// Hard coded 5-second timeout
			// connect waits up to the timeout in milliseconds and throws SocketTimeoutException,
			// which is an IOException, if the time runs out.
			m_socket.connect(new InetSocketAddress(inetAddressServer, port), timeout);
		}
		catch (IOException e)
		{
			m_socket.close(); // the failed socket is not kept open until the next attempt replaces it
			throw e;
		}
		
		// Set on every successful open, including one to the secondary server; establishDataSocket
		// resets it to false afterwards in that case.
		m_connectedToPrimaryServer = true;
	}

	protected AudioSocket getAudioSocket() {
		return m_audioSocket;
	}
	public short getClientLabelId() {
		return m_clientLabelId;
	}
	public short getClientLabelIndex() {
		return m_clientLabelIndex;
	}
	public InetAddress getInetAddress() {
		return inetAddressServer;
	}
	public String getListenLabelDescription() {
		return m_listenLabelDescription;
	}
	public String getStatusMessage() {
		return m_statusMessage;
	}
	public String getTalkLabelDescription() {
		return m_talkLabelDescription;
	}
	
	public boolean isConnectedToPrimaryServer() {
		return m_connectedToPrimaryServer;
	}
	public void setAudioSocket(AudioSocket audioSocket) {
		m_audioSocket = audioSocket;
	}
	public void setClientLabelId(short clientLabelId) {
		m_clientLabelId = clientLabelId;
	}
	public void setClientLabelIndex(short clientLabelIndex) {
		m_clientLabelIndex = clientLabelIndex;
	}
	public void setConnectedToPrimaryServer(boolean connectedToPrimaryServer) {
		m_connectedToPrimaryServer = connectedToPrimaryServer;
	}
	public void setInetAddress(InetAddress inetAddress) {
		inetAddressServer = inetAddress;
	}
	public void setListenLabelDescription(String m_listenLabelDescription) {
		this.m_listenLabelDescription = m_listenLabelDescription;
	}
	protected void sendConfigurationDataClientOptions()
	{
    	m_serverConnectionHandler.sendConfigurationDataClientOptions();		
	}
	public void setStatusMessage(String m_statusMessage) {
		this.m_statusMessage = m_statusMessage;
	}
	public void setTalkLabelDescription(String m_talkLabelDescription) {
		this.m_talkLabelDescription = m_talkLabelDescription;
	}
	public void setClientSelectorName(String selectorName) {
		this.m_clientSelectorName = selectorName;
	}

	/**
	 * Maps a system to a bit: INTRACOM starts at offset 0, TELEX at 32 and DELC at 64, and the
	 * system index is added. For example, TELEX index 3 reads bit 35. Any other type reads bit 0.
	 * The DELC case has no break, but it falls into default, which only breaks.
	 */
	protected boolean isSystemConnected(LabelInfo.SystemType systemType, int systemIndex)
	{
		short bitPosition = 0;
		
		switch(systemType)
		{
		case INTRACOM:
			{
				bitPosition = (short) (systemIndex + 0);
			}
			break;
		case TELEX:
			{
				bitPosition = (short) (systemIndex + 32);
			}
			break;
		case DELC:
			{
				bitPosition = (short) (systemIndex + 64);
			}
			default:
			break;
		}
		
		return systemConnectionStatusBitmap.isSet(bitPosition);
	}
	
	/**
	 * INTRACOM labels count as connected, except VCOM_CLIENT labels on system index 0, which are
	 * looked up by label index in connectionStatusBitmap. All other system types are answered by
	 * isSystemConnected. A null labelInfo throws NullPointerException.
	 */
	public boolean isConnected(LabelInfo labelInfo)
	{ 
		if (labelInfo.getSystemType().equals(LabelInfo.SystemType.INTRACOM))
		{
			if (labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT) && labelInfo.getSystemIndex() == 0)
				return getConnectionStatusBitmap().isSet(labelInfo.getLabelIndex());
			
			else
				return true;
			
		}
		else
		{
			return isSystemConnected(labelInfo.getSystemType(), labelInfo.getSystemIndex());
		}
	}

	
	/**
	 * Reaches through the handler's field to its login sub-handler, so a connect must already have
	 * created the handler.
	 */
	public void updateDisplayedSelectors()
	{
		m_serverConnectionHandler.m_serverConnectionLoginSubHandler.updateDisplayedSelectors();
	}

	/**
	 * Adds value as given, so a negative value lowers the count.
	 */
	public void modifyListenOn(int value)
	{
		numActiveListenSelectors+=value;
	}
	public void modifyTalkOn(int value)
	{
		numActiveTalkSelectors+=value;
	}
	public void resetListenOn()
	{
		numActiveListenSelectors=0;
	}
	public void resetTalkOn()
	{
		numActiveTalkSelectors=0;
	}
	/**
	 * Sends the Tx flag when isTx is true and the Rx flag otherwise, along with the descriptor's
	 * selector type and label id.
	 */
	public void sendSelectorState(ClientSelectorDescriptor selectorDescriptor, boolean isTx) 
	{
		m_serverConnectionHandler.sendSelectorState(selectorDescriptor.selectorType, isTx, 
				(isTx ? selectorDescriptor.isTxOn() : selectorDescriptor.isRxOn()), selectorDescriptor.labelId);
	}
}
