package com.lorvidex.vcom.gui;

import com.lorvidex.vcom.audio.AudioManager;
import com.lorvidex.vcom.audio.AudioPlayer;
import com.lorvidex.vcom.audio.AudioRecorder;
import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.dialogs.ConfigurationDialog;
import com.lorvidex.vcom.gui.dialogs.UpdateDialog;
import com.lorvidex.vcom.i2c.I2CBoard;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.audio.SpeexHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ServerConnectionUpdateSubHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.util.CustomClassLoader;
import com.lorvidex.vcom.util.CustomLogger;
import com.lorvidex.vcom.util.NetworkEventHandler;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.ProcessorStatistics;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoginFrame extends javax.swing.JFrame implements ActionListener, PropertyChangeListener, PreferenceChangeListener, Observer {

	public static final Common.Branding branding = Common.Branding.INTRACOM;
	private static ImageIcon iconLogo = null;

	private static final String CMD_LOGIN = "Login";
	private static final String CMD_CHECKBOX_AUTO_LOGIN = "Autologin";
	private static final String CMD_CONFIGURE = "Configure";

	protected Client client;
	protected NetworkEventHandler networkEventHandler;
	private AudioSocket audioSocket;
	private CodecHandler codecHandler;
	private volatile AudioRx audioRx;
	private volatile AudioTx audioTx;
	private AudioRecorder audioRecorder;
	private AudioPlayer audioPlayer;

	public static String frameTitle;

	protected Thread threadRx;
	protected Thread threadTx;

	protected Version version;

	public static final Image getLogo() {
		return iconLogo.getImage();
	}

	protected boolean closeOnLogout = false;
	protected boolean suppressUpdatePrompt;

	private Logger logger = Logger.getLogger("com.lorvidex.vcom");

	LoginWorker<String, Void> loginWorker;

	Timer loginTimer;
	private LoginTimerTask loginTimerTask = null;

	protected JPasswordField passwordField;
	protected JTextField textFieldLogin;
	protected JTextField textFieldStatus;
	protected JButton buttonLogin;

	protected String loginResult;

	protected JCheckBox checkBoxAutoLogin;

	private CustomClassLoader customClassLoader = null;
	private Class<?> speexLoaderClass = null;
	private Object speexLoaderInstance = null;
	private Method methodInitDecoder;
	private Method methodDecode;
	private Method methodFinalizeDecoder;
	private Method methodInitEncoder;
	private Method methodEncode;
	private Method methodFinalizeEncoder;

	private I2CBoard i2cBoard = null;

	private String[] cmdLineArgs = null;
	private int configuredAudioUnavailableCount = 0;

	private static ControlPanelFrame cpFrame = null;
	private AtomicBoolean loginInProgress = new AtomicBoolean();

	// Disable all logging if requested, otherwise enable debugging
	private void disableLogging(boolean disabled) {
		if (disabled) {
			Logger logger = Logger.getLogger("com.lorvidex.vcom");
			logger.removeAllAppenders();
			logger.setLevel(Level.OFF);

			Debug.debuggingEnabled = false;
		} else {
			Debug.debuggingEnabled = true;
		}
	}

	// Loads the necessary JNI libraries
	private void loadJNILib() {
		logger.debug("begin loadJNILib");

		// Load the native libraries in our own custom class loader
		customClassLoader = new CustomClassLoader();

		try {
			speexLoaderClass = customClassLoader.findClass("com.lorvidex.vcom.util.SpeexLoader");
			speexLoaderInstance = speexLoaderClass.newInstance();

			// Setup the method to initialize the decoder
			Class<?>[] classArgs = new Class<?>[1];
			classArgs[0] = int.class;
			methodInitDecoder = speexLoaderClass.getMethod("initDecoder", classArgs);

			// Setup the method to perform the decoding
			classArgs = new Class<?>[3];
			classArgs[0] = byte[].class;
			classArgs[1] = int.class;
			classArgs[2] = short[].class;
			methodDecode = speexLoaderClass.getMethod("decode", classArgs);

			// Setup the method to shutdown the decoder
			methodFinalizeDecoder = speexLoaderClass.getMethod("finalizeDecoder");

			// Setup the method to initialize the encoder
			classArgs = new Class<?>[10];
			classArgs[0] = int.class;
			classArgs[1] = int.class;
			classArgs[2] = int.class;
			classArgs[3] = boolean.class;
			classArgs[4] = boolean.class;
			classArgs[5] = boolean.class;
			classArgs[6] = int.class;
			classArgs[7] = boolean.class;
			classArgs[8] = int.class;
			classArgs[9] = int.class;
			methodInitEncoder = speexLoaderClass.getMethod("initEncoder", classArgs);

			// Setup the method to perform the encoding
			classArgs = new Class<?>[3];
			classArgs[0] = byte[].class;
			classArgs[1] = int.class;
			classArgs[2] = byte[].class;
			methodEncode = speexLoaderClass.getMethod("encode", classArgs);

			// Setup the method to shutdown the encoder
			methodFinalizeEncoder = speexLoaderClass.getMethod("finalizeEncoder");

		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				methodInitDecoder = null;
				methodDecode = null;
				methodFinalizeDecoder = null;
				methodInitEncoder = null;
				methodEncode = null;
				methodFinalizeEncoder = null;
				speexLoaderInstance = null;
				speexLoaderClass = null;
				customClassLoader = null;
				System.gc();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});

		logger.debug("end loadJNILib");
	}

	public void setCloseOnLogout() {
		closeOnLogout = true;
	}

	// Use the Nimbus look and feel when it is installed
	private void setLookAndFeel() {
		logger.debug("begin setLookAndFeel");
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			// If Nimbus is not available, you can set the GUI to another look and feel.
		}
		logger.debug("end setLookAndFeel");
	}

	/**
	 * Creates the login frame
	 */
	public LoginFrame(boolean i2cSetFromCmdLine, boolean loggingDisabled, final String[] cmdLineArgs) {
		// Terminate the application on any uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				System.exit(-1);
			}
		});

		// Disable logging if requested
		disableLogging(loggingDisabled);

		for (int i = 0; i < cmdLineArgs.length; i++) {
			logger.debug("Command line arg " + i + ": " + cmdLineArgs[i]);
		}

		this.cmdLineArgs = cmdLineArgs;

		logger.debug("Initializing frame");

		logger.info("Java version = " + System.getProperty("java.version"));

		initBranding();

		setLookAndFeel();

		setIconImage(getLogo());
		setTitle(frameTitle);

		// If specified on command line, create i2c board interface
		if (i2cSetFromCmdLine) {
			logger.debug("i2c command line argument was set, starting i2c interface.");
			i2cBoard = new I2CBoard();

			if (i2cBoard.isBoardAvailable()) {
				logger.debug("Attempting to start i2cboard thread");
				Thread t = new Thread(i2cBoard);
				t.start();
			} else {
				i2cBoard = null;
			}
		}

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (i2cBoard != null) {
					logger.debug("Stopping i2c board...");
					i2cBoard.stop();
				}
			}
		});

		// Load Speex from our custom class loader
		loadJNILib();

		String selectorStyle = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SELECTOR_STYLE);
		switch (selectorStyle) {
		case "Classic":
			client = new Client(UserInterfaceOptions.SelectorStyle.CLASSIC, UserInterfaceOptions.SelectorSize.SCALED);
			break;
		case "Modern":
		default:
			client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
			break;
		}

		createNewLoginTimer();

		networkEventHandler = new NetworkEventHandler(client.getConfigurationData());
		networkEventHandler.addObserver(this);

		// Initialize preferences
		initPreferences();

		setContentPane(buildMainPanel());

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Make the frame the appropriate size...
		pack();

		// Keep our window on top
		setAlwaysOnTop((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP));

		// set frame location and visibility based on whether the auto-login checkbox is set
		setLocationRelativeTo(null);
		setResizable(false);

		if (checkBoxAutoLogin.isSelected()) {
			updateLoginTimer(false, 0, Common.LoginType.NORMAL);
		} else {
			setVisible(true);
		}
	}

	private void createNewLoginTimer() {
		loginTimer = new Timer("Login Timer");
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (loginTimerTask != null) {
					loginTimerTask.cancel();
				}

				if (loginTimer != null) {
					loginTimer.cancel();
				}
			}
		});
	}

	/**
	 * Rebrands frame for a particular client
	 */
	private void initBranding() {
		logger.debug("Begin initBranding");

		String osName = System.getProperty("os.name");

		if (osName.startsWith("Mac")) {
			version = new Version(Version.Platform.PLATFORM_MACINTOSH, branding);
		} else if (osName.startsWith("Windows")) {
			version = new Version(Version.Platform.PLATFORM_WINDOWS_NT, branding);
		} else {
			version = new Version(Version.Platform.PLATFORM_LINUX, branding);
		}

		// Set frame icon and title
		switch (branding) {
		case INTRACOM:

			iconLogo = new ImageIcon(getClass().getResource("/img/icon_logo_intracom.png"));
			frameTitle = "VCOM Control Panel";
			break;
		case RTS:
			iconLogo = new ImageIcon(getClass().getResource("/img/icon_logo_rts.png"));
			frameTitle = "VLink Control Panel";
			break;
		default:
			break;
		}

		logger.debug("End initBranding");
	}

	protected JPanel buildMainPanel() {
		logger.debug("start buildMainPanel");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		JPanel panel = new JPanel(new GridBagLayout());
		gbc.insets = new Insets(15, 10, 0, 10);
		panel.add(buildLoginPanel(), gbc);
		gbc.gridx++;
		gbc.weightx = 0;
		panel.add(buildButtonPanel(), gbc);
		// Add the status field to the panel
		textFieldStatus = new JTextField(10);
		textFieldStatus.setEditable(false);
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.weightx = 1;
		gbc.gridwidth = 2;
		gbc.insets = new Insets(25, 10, 0, 10);
		panel.add(textFieldStatus, gbc);
		gbc.gridwidth = 1;
		// Add the configure button at the bottom of the login panel
		JButton buttonConfigure = new JButton("Configure");
		buttonConfigure.setActionCommand(CMD_CONFIGURE);
		buttonConfigure.addActionListener(this);
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(20, 10, 10, 0);
		gbc.weightx = 0;

		panel.add(buttonConfigure, gbc);

		// Add the auto login checkbox to the panel and set its initial state
		checkBoxAutoLogin = new JCheckBox("Login Automatically");
		checkBoxAutoLogin.setSelected((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.AUTO_LOGIN));
		checkBoxAutoLogin.setActionCommand(CMD_CHECKBOX_AUTO_LOGIN);
		checkBoxAutoLogin.addActionListener(this);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets = new Insets(0, 0, 0, 20);
		panel.add(checkBoxAutoLogin, gbc);

		logger.debug("end buildMainPanel");

		return panel;
	}

	protected JPanel buildLoginPanel() {
		logger.debug("begin buildLoginPanel");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;

		JPanel panel = new JPanel(new GridBagLayout());
		JLabel labelLogin = new JLabel("Login Name:");
		textFieldLogin = new JTextField(12);
		textFieldLogin.setActionCommand(CMD_LOGIN);
		textFieldLogin.addActionListener(this);
		String loginName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.LOGIN_NAME);
		// Restore the saved login name, if any
		if (loginName != null) {
			textFieldLogin.setText(loginName);
		}
		gbc.gridx = 0;
		gbc.weightx = 0;
		panel.add(labelLogin, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(textFieldLogin, gbc);
		gbc.insets = new Insets(0, 0, 0, 0);
		JLabel labelPassword = new JLabel("Login Password:");
		passwordField = new JPasswordField(20);
		// Allow for logging in by pressing the enter key
		passwordField.setActionCommand(CMD_LOGIN);
		passwordField.addActionListener(this);
		String loginPassword = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.LOGIN_PASSWORD);
		// Restore the saved password
		passwordField.setText(loginPassword);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		panel.add(labelPassword, gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		panel.add(passwordField, gbc);
		gbc.insets = new Insets(0, 0, 0, 0);

		logger.debug("end buildLoginPanel");

		return panel;
	}

	protected JPanel buildButtonPanel() {
		logger.debug("begin buildButtonPanel");

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0f;
		gbc.weighty = 1.0f;

		JPanel panel = new JPanel(new GridBagLayout());
		buttonLogin = new JButton("LOGIN");
		buttonLogin.setActionCommand(CMD_LOGIN);
		buttonLogin.addActionListener(this);
		panel.add(buttonLogin, gbc);

		logger.debug("end buildButtonPanel");

		return panel;
	}

	// Initalize system preferences and attach listeners
	private void initPreferences() {
		PreferenceManager.getPreferences().addPreferenceChangeListener(this);

		String serverAddress = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS);

		String clientAddress = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_CLIENT_ADDRESS);
		boolean localIpInvalid = true;
		if (ConfigurationDialog.getLocalInetAddresses().contains(clientAddress)) {
			localIpInvalid = false;
		}

		if (serverAddress == null || serverAddress.isEmpty() || clientAddress == null || clientAddress.isEmpty() || localIpInvalid == true) {
			JOptionPane.showMessageDialog(this, "Changes to configuration detected. Please validate your settings.");
			new ConfigurationDialog(this, true, true);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Handle the login button logging into the server
		if (e.getActionCommand().equals(CMD_LOGIN)) {
			updateLoginTimer(false, 0, Common.LoginType.NORMAL);
		}
		// If auto-login was checked perform the login automatically
		else if (e.getActionCommand().equals(CMD_CHECKBOX_AUTO_LOGIN)) {
			PreferenceManager.setPref(PreferenceManager.PreferenceType.AUTO_LOGIN, checkBoxAutoLogin.isSelected());

			if (checkBoxAutoLogin.isSelected() && true == checkBoxAutoLogin.isEnabled()) {
				checkBoxAutoLogin.setEnabled(false);

				// Preform auto-login of the user
				updateLoginTimer(false, 0, Common.LoginType.AUTO);
			}
		}
		// Handle the Configure button
		else if (e.getActionCommand().equals(CMD_CONFIGURE)) {
			// Kill the login timer
			cancelLoginTimer();
			new ConfigurationDialog(this, false, true);
		}
	}

	protected void performLogin(Common.LoginType loginType) {
		logger.debug("begin performLogin");

		char[] password = passwordField.getPassword();

		// Get our server address
		String serverAddress = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS);

		if (serverAddress.isEmpty() == true) {
			logger.error("No server address found in preferences");
			return;
		}

		// Get our server port
		int serverPort = (Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SERVER_PORT);

		String secondaryServerAddress = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SECONDARY_SERVER_ADDRESS);

		// Get our server port
		int secondaryServerPort = (Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SECONDARY_SERVER_PORT);

		// Break our string of possible server addresses into an array
		String[] serverAddresses = serverAddress.split(";");

		String clientAddress = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_CLIENT_ADDRESS);

		textFieldStatus.setText("Attempting to connect to Virtual Matrix...");

		// Only attempt to open audio devices when using an i2c audio board
		if (i2cBoard != null) {
			// Check if all configured audio devices exist before attempting to connect to the vcom/matrix
			String speakerName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SPEAKER);
			String micName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_MICROPHONE);

			// data line information
			DataLine.Info sourceLineInfo = new DataLine.Info(SourceDataLine.class, AudioManager.getCompatibleAudioFormat());
			DataLine.Info targetLineInfo = new DataLine.Info(TargetDataLine.class, AudioManager.getCompatibleAudioFormat());

			// check if configured system devices exist
			if (AudioManager.getMixer(speakerName, sourceLineInfo) == null || AudioManager.getMixer(micName, targetLineInfo) == null) {
				logger.error("Preferred audio device(s) are not available.");
				configuredAudioUnavailableCount++;

				// Enable auto login check box again, so the next attempt is scheduled
				checkBoxAutoLogin.setEnabled(true);
				updateLoginTimer(true, null, Common.LoginType.AUTO);

				if (isVisible() == false) {
					setVisible(true);
				}

				textFieldStatus.setText("Configured Audio Devices are currently unavailable (" + configuredAudioUnavailableCount + ").");
				return;
			} else {
				configuredAudioUnavailableCount = 0;
			}
		}

		// Disable the login button during the login process
		buttonLogin.setEnabled(false);

		loginWorker = new LoginWorker<String, Void>(textFieldLogin.getText(), password, serverAddresses[0], serverPort, secondaryServerAddress,
				secondaryServerPort, loginType, clientAddress);

		loginWorker.addPropertyChangeListener(this);

		logger.debug("Executing loginWorker");
		loginWorker.execute();

		// clear password for security
		for (int i = 0; i < password.length; i++) {
			password[i] = '\0';
		}

		logger.debug("end performLogin");
	}

	// Observe the user changing the always on top property and make its change immediate
	@Override
	public void preferenceChange(PreferenceChangeEvent evt) {
		if (evt.getKey().equals("pref_config_always_on_top")) {
			setAlwaysOnTop(Boolean.valueOf(evt.getNewValue()));
		}
	}

	// Receive the notification from the login worker thread when it has completed the login process
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String loginResult = "InitErrState";

		// Expecting an event from a swingworker login result
		if ((evt.getPropertyName().equals("state")) && (evt.getNewValue().equals(SwingWorker.StateValue.DONE))) {
			try {
				// grab login result
				if (loginWorker.isCancelled() == true) {
					loginResult = "";
				} else {
					loginResult = (String) loginWorker.get();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				loginResult = String.valueOf(e.getCause());
			} catch (CancellationException e) {
				e.printStackTrace();
			}

			// A null login result means successful login
			if (loginResult == null) {
				logger.debug("Login successful event.");

				// Make the login panel invisible
				setVisible(false);

				// Save off the credential preferences
				PreferenceManager.setPref(PreferenceManager.PreferenceType.LOGIN_NAME, textFieldLogin.getText());
				PreferenceManager.setPref(PreferenceManager.PreferenceType.LOGIN_PASSWORD, String.valueOf(passwordField.getPassword()));

				// Notify the i2c board of the successful client login
				if (i2cBoard != null) {
					i2cBoard.notifyConnectionState(false);
				}

				// Wait for the audio threads to be ready
				while (audioRx == null || audioTx == null || audioRx.isInitialized() == false) {
					logger.info("Waiting for audioRx/audioTx to initialize...");
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Create a new control panel frame using this login frame as its parent
				cpFrame = new ControlPanelFrame(this, codecHandler, client, networkEventHandler, audioTx, audioRx, version, i2cBoard);

				// Clear login status
				textFieldStatus.setText("");

				// Enable auto login check box again
				checkBoxAutoLogin.setEnabled(true);
			} else {
				logger.debug("Login unsuccessful event: " + loginResult);

				// Show login panel again
				setVisible(true);

				// Display login error
				if (loginResult.isEmpty() == false) {
					textFieldStatus.setText(loginResult);
				}

				// Enable auto login check box again
				checkBoxAutoLogin.setEnabled(true);

				// Queue up another login attempt
				updateLoginTimer(true, null, Common.LoginType.AUTO);
			}

			// Enable the login button again
			buttonLogin.setEnabled(true);
			loginInProgress.set(false);
		}
	}

	class LoginWorker<T, V> extends SwingWorker<Object, Object> {
		private String loginName;
		private String loginPassword;
		private String serverAddress;
		private int serverPort;
		private Common.LoginType loginType;
		private String secondaryAddress;
		private int secondaryPort;
		private String clientAddress;

		public LoginWorker(String loginName, char[] loginPassword, String serverAddress, int serverPort, String secondaryAddress, int secondaryPort,
				Common.LoginType loginType, String clientAddress) {
			this.loginName = loginName;
			this.loginPassword = String.valueOf(loginPassword);
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.loginType = loginType;
			this.secondaryAddress = secondaryAddress;
			this.secondaryPort = secondaryPort;
			this.clientAddress = clientAddress;
		}

		@Override
		protected void done() {
			super.done();
		}

		public void interrupt() {

		}

		@Override
		protected String doInBackground() throws Exception {
			loginInProgress.set(true);

			// Error messaged returned from client doLogin function
			String loginResult = "Unknown login error";
			int numTries = -1;

			switch (loginType) {
			case NORMAL:
			case AUTO:
				numTries = 1;
				break;
			case RECOVERY:
				numTries = 3;
				break;
			default:
				break;
			}

			HashMap<String, Object> parameterMap = new HashMap<String, Object>(10);
			// save data used in doLogin
			parameterMap.put("handler", networkEventHandler);
			parameterMap.put("loginName", loginName);
			parameterMap.put("loginPassword", loginPassword);
			parameterMap.put("serverAddress", serverAddress);
			parameterMap.put("serverPort", serverPort);
			parameterMap.put("secondaryAddress", secondaryAddress);
			parameterMap.put("secondaryPort", secondaryPort);
			parameterMap.put("clientAddress", clientAddress);
			parameterMap.put("version", version);
			parameterMap.put("processorStatistics", new ProcessorStatistics());
			parameterMap.put("cmdLineArgs", cmdLineArgs);

			for (int i = 0; i < numTries; i++) {
				if (isCancelled() == true) {
					loginResult = "";
					break;
				}

				loginResult = (String) client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, parameterMap);
				logger.debug("Login result: " + loginResult);

				// Notify the i2c board that the login did not succeed
				if (loginResult != null) {
					if (i2cBoard != null) {
						i2cBoard.notifyConnectionState(true);
					}
				}

				// Loop until we attempt to login numTries times
				if ((loginResult == null) || (loginResult.length() == 0) || ((i + 1) == numTries)) {
					break;
				}

				try {
					logger.debug("Sleeping between login attempts");
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}

			logger.debug("Exiting doInbackground");
			return (loginResult);
		}
	}

	class LoginTimerTask extends TimerTask {
		private Common.LoginType loginType;

		public LoginTimerTask(Common.LoginType loginType) {
			logger.debug("Creating new LoginTimerTask");
			this.loginType = loginType;
		}

		@Override
		public void run() {
			// The login touches the login window, so it runs on the event thread.
			SwingUtilities.invokeLater(() -> performLogin(loginType));
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (!(o instanceof NetworkEventHandler)) {
			return;
		}

		NetworkEvent event = (NetworkEvent) arg;

		switch (event.getNetworkEventType()) {
		case LOGIN_FAILED:
			// There was a problem logging in with these credentials. Alert the user
			// by posting the login status on the login dialog.
			if (i2cBoard != null) {
				i2cBoard.notifyConnectionState(true);
			}

			// Update the status field with the login error
			textFieldStatus.setText((String) event.getData());

			// Halt the login worker thread
			logger.debug("LOGIN_FAILED in LoginFrame");
			loginWorker.cancel(false);
			break;
		case NORMAL_DISCONNECT:
			if (closeOnLogout == true) {
				WindowEvent wev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);

				return;
			}

			logger.debug("Setting loginFrame to visible");

			// Display our login frame again
			setVisible(true);
			cpFrame = null;
			break;
		case UNEXPECTED_DISCONNECT:
			logger.debug("UNEXPECTED_DISCONNECT event received by LoginFrame");
			// Notify the i2c board of the lost connection
			if (i2cBoard != null) {
				i2cBoard.notifyConnectionState(true);
			}

			while (loginInProgress.get() == true) {
				try {
					logger.debug("Waiting for login process to finish...");
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			while (cpFrame != null && cpFrame.isConstructorInitialized() == false) {
				try {
					logger.debug("Waiting for control panel to finish initialization...");
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Update the status field with the login error
			textFieldStatus.setText("Connection to server unexpectedly failed.");

			if (cpFrame != null) {
				// Dispose control panel with no warning and return to the login frame
				cpFrame.closeWindow(false, false);
				cpFrame = null;
				setVisible(true);
			}

			// The connection to the server has been lost. Log back in again.
			updateLoginTimer(false, 0, Common.LoginType.RECOVERY);
			break;

		case AUDIOSOCKET_READY:
			// Determine which codec's handler to instantiate based on the codec
			// chosen by the server.
			IntracomDefines.AudioCodec codec = IntracomDefines.AudioCodec.get(client.getConfigurationData().getAudioOptions().getUcAudioCodec());
			CodecHandler.FrameSizeInMs frameSizeInMs = CodecHandler.FrameSizeInMs.MS_20;

			switch (codec) {
			case PCM_20MS_CODEC:
				// In this mode, the CodecHandler needs the current sample rate and frame size.
				frameSizeInMs = CodecHandler.FrameSizeInMs.MS_20;
				codecHandler = new CodecHandler(codec, client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(), frameSizeInMs);
				break;
			case PCM_5MS_CODEC:
				// In this mode, the CodecHandler needs the current sample rate and frame size.
				frameSizeInMs = CodecHandler.FrameSizeInMs.MS_05;
				codecHandler = new CodecHandler(codec, client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(), frameSizeInMs);
				break;
			case SPEEX_AUDIO_CODEC:
				// In this mode, the SpeexHandler needs to know the current sample rate
				// as well as the encoding quality.
				frameSizeInMs = CodecHandler.FrameSizeInMs.MS_20;
				codecHandler = new SpeexHandler(codec, client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
						client.getConfigurationData().getAudioOptions().getcEncodingQuality() + 8, frameSizeInMs);
				break;
			default:
				logger.error("Fatal error: unhandled codec specified - " + codec);
				break;
			}

			if (codecHandler != null) {
				new Thread() {
					@Override
					public void run() {
						audioSocket = (AudioSocket) client.getClientData(ClientMessageType.GET_AUDIO_SOCKET, null);

						BufferQueue sharedBufferRx = new BufferQueue(50000);
						audioPlayer = new AudioPlayer(codecHandler, sharedBufferRx, false);

						audioRx = new AudioRx(audioSocket, client.getClientStatistics(), client.getConfigurationData(), codecHandler,
								speexLoaderInstance, methodInitDecoder, methodDecode, methodFinalizeDecoder, null, null, audioPlayer,
								CustomLogger.getInstance(), sharedBufferRx);

						threadRx = new Thread(audioRx, "AudioRx");
						threadRx.start();

						short clientId = (Short) client.getClientData(ClientMessageType.GET_CLIENT_ID, null);

						BufferQueue sharedBufferTx = new BufferQueue(50000);
						audioRecorder = new AudioRecorder(codecHandler, sharedBufferTx);

						audioTx = new AudioTx(audioSocket, clientId, codecHandler, client, client.getClientStatistics(), speexLoaderInstance,
								methodInitEncoder, methodEncode, methodFinalizeEncoder, null, null, audioRecorder, CustomLogger.getInstance(),
								sharedBufferTx);

						threadTx = new Thread(audioTx, "AudioTx");

						while (audioRx.isInitialized() == false) {
							logger.info("Waiting for audioRx to initialize...");
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						threadTx.start();
					}
				}.start();
			}
			break;
		case SHOW_UPDATE_DIALOG:
			boolean proceedWithUpdate = false;
			ServerConnectionUpdateSubHandler serverConnectionUpdateSubHandler = client.getServerConnectionHandler().getServerConnectionUpdateSubHandler();

			// Ask the user if they would like to update only when an update was
			// required. Server update must not be required by default. If the user
			// declines the first update, he will not be prompted for any others.
			if (serverConnectionUpdateSubHandler.isUpdatePromptRequired() == true) {
				// Prompt the user about the update. Should suppressing of the
				// update prompt be applied?
				if (false == suppressUpdatePrompt) {
					int returnValue = JOptionPane.showConfirmDialog(this, "An updated version is available. Do you wish to download it?",
							"Control Panel", JOptionPane.YES_NO_OPTION);

					if (returnValue == JOptionPane.YES_OPTION) {
						proceedWithUpdate = true;
					} else {
						suppressUpdatePrompt = true;
					}
				}
			} else {
				proceedWithUpdate = true;
			}

			serverConnectionUpdateSubHandler.proceedWithUpdate(proceedWithUpdate);

			logger.debug("Displaying update dialog");

			if (proceedWithUpdate == true) {
				// Show the update progress dialog and wait for it to return
				UpdateDialog dialog = new UpdateDialog(this, true, client.getServerConnectionHandler());
				boolean result = dialog.wasUpdated();
				dialog.dispose();

				// If the system was updated, close this framework down
				if (result == true) {
					logger.debug("Closing login frame to to pending update");
					WindowEvent wev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
				}
			}

			// Otherwise, the user has cancelled the update operation. Do nothing.
			break;
		default:
			break;
		}
	}

	// Schedule a login attempt
	public void updateLoginTimer(Boolean useCheckBox, Integer startDelay, Common.LoginType loginType) {
		// Kill any existing login timer
		cancelLoginTimer();

		if (loginWorker != null && loginWorker.isDone() == false) {
			logger.debug("Login worker in progress, skipping login scheduling");
			return;
		}

		if (useCheckBox == true) {
			// If the auto-login checkbox is checked, force a new login attempt
			if ((checkBoxAutoLogin != null) && (checkBoxAutoLogin.isSelected()) && (true == checkBoxAutoLogin.isEnabled())) {
				logger.debug("Scheduling next login for 30 seconds from now");
				// Perform an automatic login using the stored preferences
				loginTimerTask = new LoginTimerTask(loginType);
				// Sleep 30 seconds before reattempting the login process
				loginTimer.schedule(loginTimerTask, 30000);
			}
		} else {
			logger.debug("Scheduling next login for " + startDelay + " ms from now");
			// Perform an automatic login using the stored preferences
			loginTimerTask = new LoginTimerTask(loginType);
			// Wait the requested delay before attempting the login process
			loginTimer.schedule(loginTimerTask, startDelay);
		}
	}

	// Cancel an automatic login
	private void cancelLoginTimer() {
		// Kill any existing login timer
		if (loginTimerTask != null) {
			logger.debug("Cancelling loginTimerTask");
			loginTimerTask.cancel();
		}
	}

	/**
	 * Parses the command line arguments and opens the login frame
	 */
	public static void main(String[] args) {
		if (args.length > 2) {
			JOptionPane.showMessageDialog(null, "Invalid number of arguments", "Startup Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		boolean useI2c = false;
		boolean logging = false;

		// Loop through each configuration parameter to determine its function
		for (int iIndex = 0; iIndex < args.length; iIndex++) {
			String arg = args[iIndex].toLowerCase();

			if (arg.equals("disney") || arg.equals("icom")) {
				useI2c = true;
			} else if (arg.equals("log") || arg.equals("debug")) {
				logging = true;
			} else {
				System.out.println("Invalid parameter: " + args[iIndex]);
			}
		}

		new LoginFrame(useI2c, !logging, args);
	}
}
