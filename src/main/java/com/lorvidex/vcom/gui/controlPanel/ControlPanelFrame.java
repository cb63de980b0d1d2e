/*
 * Runs the main undecorated control panel window of the intercom client: a grid of talk/listen
 * selector panels between a top bar (configuration, statistics, window buttons) and a bottom bar
 * (microphone toggle, master volume, banner, logout). It observes network events from the
 * NetworkEventHandler, input messages from an optional I2CBoard, and preference changes. It reacts
 * by rebuilding or updating the selector grid in place, restarting audio capture or playback, or
 * switching microphone and speaker. Selector panels and their grid positions are kept in two maps
 * keyed by label id plus selector type, and the first NUM_I2C_SELECTORS shown selectors are
 * mirrored to board slots in listTopTwentySelectors. Preference writes the frame makes itself are
 * matched by markers on ignorePreferenceChangesStack so preferenceChange skips them.
 */
package com.lorvidex.vcom.gui.controlPanel;

import com.lorvidex.vcom.audio.AudioManager;
import com.lorvidex.vcom.gui.LoginFrame;
import com.lorvidex.vcom.gui.dialogs.AboutDialog;
import com.lorvidex.vcom.gui.dialogs.AudioStatisticsDialog;
import com.lorvidex.vcom.gui.dialogs.ConfigurationDialog;
import com.lorvidex.vcom.gui.graphics.GraphicDefines.SelectorPressType;
import com.lorvidex.vcom.gui.graphics.SelectorImage;
import com.lorvidex.vcom.gui.graphics.SelectorImageDynamic;
import com.lorvidex.vcom.gui.graphics.SelectorImageFromFile;
import com.lorvidex.vcom.gui.graphics.SelectorPanel;
import com.lorvidex.vcom.i2c.I2CBoard;
import com.lorvidex.vcom.i2c.I2CMessage;
import com.lorvidex.vcom.i2c.I2CState;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.audio.SpeexHandler;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions.SelectorStyle;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.lorvidex.vcom.library.types.IntracomMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.util.NetworkEventHandler;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.SelectorAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class ControlPanelFrame extends JFrame implements Observer, PreferenceChangeListener, ComponentListener {

  /**
   * Microphone and speaker states. The UNAVAILABLE pair is used while the configured device is the
   * "(None)" entry and records whether the device was on or off when it became unavailable.
   * updateSpeakerState only leaves DISABLED or ENABLED, so callers first move the speaker out of
   * an UNAVAILABLE value.
   */
  private static enum AudioIOState {
    DISABLED,
    ENABLED,
    UNAVAILABLE_ENABLED,
    UNAVAILABLE_DISABLED
  }

  /**
   * Type strings in the order LISTEN, TALK, TALK_LISTEN. A selector's map key is its label id
   * followed by one of these, so loops over this array find every panel of one label. Index 0 is
   * LISTEN, which updateSelectorCallNotification skips by starting at 1.
   */
  private String[] selectorTypes = {SelectorType.LISTEN.toString(), SelectorType.TALK.toString(), SelectorType.TALK_LISTEN.toString() };
  private JPanel panelSelectorGrid = null;

  /**
   * Base gaps in pixels between selectors. The spacing preferences are offsets added to these, so
   * a preference of 3 gives 8-pixel gaps in the FlowLayout and in the frame size arithmetic.
   */
  private final int defaultSelectorSpacingX = 5;
  private final int defaultSelectorSpacingY = 5;
  private int selectorSpacingX = defaultSelectorSpacingX;
  private int selectorSpacingY = defaultSelectorSpacingY;

  /**
   * Width of the light gray border around the content pane; repackFrame also uses this value as
   * the smallest column count when sizing the frame.
   */
  private final int defaultBorderWidth = 3;
  private boolean initializing;
  /**
   * Floor for the frame's minimum size; repackFrame falls back to it whenever the size computed
   * from the selector dimensions is smaller in either direction.
   */
  final Dimension minFrameDimension = new Dimension(320, 123);
  /**
   * Set before a rebuild or a connection change so the next componentResized is ignored. That
   * event would otherwise run resizeFrame, which recomputes the column count from the current
   * width and may send it to the engine.
   */
  private boolean networkChange = false;
  /**
   * Size of the frame without selectors, measured once by initFrameSizeInfo and added to every
   * frame size repackFrame computes.
   */
  private int minFrameWidth;
  private int minFrameHeight;
  private AudioIOState micState;
  /**
   * Mic state captured on mouse press; the release handler restores the up icon only if the state
   * did not change between press and release.
   */
  private AudioIOState lastMicState;
  private AudioIOState speakerState;
  private LoginFrame loginFrame = null;
  private CodecHandler codecHandler = null;
  private Client client = null;
  private ConfigurationData configurationData = null;
  private AudioTx audioTx = null;
  private AudioRx audioRx = null;
  private Version version = null;
  private NetworkEventHandler networkEventHandler = null;
  /**
   * Selector panels keyed by label id plus type string, in the order the client lists them. It is
   * refilled on each buildSelectorPanel, whose previous contents are offered for reuse.
   */
  private LinkedHashMap<String, SelectorPanel> mapSelectorPanel = null;
  /**
   * Same keys mapped to each panel's index among panelSelectorGrid's children.
   * updateSelectorPanel() shifts these indices when it inserts or removes a panel, so this map and
   * the grid must be changed together.
   */
  private HashMap<String, Integer> mapSelectorToComponent = null;
  /**
   * Board slots: position i holds the I2CState of the selector whose LEDs and switch form slot i.
   * addSelectorPanel fills it in grid order up to NUM_I2C_SELECTORS, and update reads it to map
   * board input bits to selectors.
   */
  private ArrayList<I2CState> listTopTwentySelectors = new ArrayList<I2CState>(I2CBoard.NUM_I2C_SELECTORS);
  private Logger logger = Logger.getLogger("com.lorvidex.vcom");
  private JLabel labelMic = null;
  private ImageIcon iconMicEnabledUp = null;
  private ImageIcon iconMicEnabledDown = null;
  private ImageIcon iconMicEnabledUnavailable = null;
  private ImageIcon iconMicDisabledUp = null;
  private ImageIcon iconMicDisabledDown = null;
  private ImageIcon iconMicDisabledUnavailable = null;
  private ImageIcon iconMaximizeUp = null;
  private ImageIcon iconMaximizeDown = null;
  private ImageIcon iconMaximizeHover = null;
  private ImageIcon iconRestoreUp = null;
  private ImageIcon iconRestoreDown = null;
  private ImageIcon iconRestoreHover = null;
  private ImageIcon iconMinimizeUp = null;
  private ImageIcon iconMinimizeDown = null;
  private ImageIcon iconMinimizeHover = null;
  private ImageIcon iconCloseUp = null;
  private ImageIcon iconCloseDown = null;
  private ImageIcon iconCloseHover = null;
  private ImageIcon iconLogoutUp = null;
  private ImageIcon iconLogoutDown = null;
  private JPanel panelConfig;
  private JPanel panelConfigLeft;
  private JPanel panelConfigRight;
  private JPanel panelAudio;
  private JPanel panelAudioSub;
  private boolean mRestoreMaximizedWindow;
  private SelectorContainerPanel mSelectorContainerPanel;
  private JLabel labelResize = null;
  private JPopupMenu popupMenu = null;
  private JCheckBoxMenuItem cbMenuItemAlwaysOnTop;
  private int numVisibleSelectors;
  private SelectorStyle mSelectorStyle = null;
  private JSlider sliderVolume;
  private static final String POPUP_MICROPHONE_ONOFF = "Microphone On/Off";
  private static final String POPUP_SPEAKER_ONOFF = "Speaker On/Off";
  private static final String POPUP_MASTER_VOLUME_UP = "Master Volume +";
  private static final String POPUP_MASTER_VOLUME_DOWN = "Master Volume -";
  private static final String POPUP_RESET_SELECTOR_VOLUME = "Selector Volume Reset";
  private static final String POPUP_ALWAYS_ON_TOP = "Always on Top";
  private static final String POPUP_STATISTICS = "Statistics";
  private static final String POPUP_MINIMIZE = "Minimize";
  private static final String POPUP_MAXIMIZE = "Maximize";
  private static final String POPUP_LOGOUT = "Logout";
  private static final String POPUP_CLOSE = "Close";
  private static final String POPUP_ABOUT = "About...";
  private Rectangle maxBounds = null;
  /**
   * One marker per preference write this frame makes in response to the engine. preferenceChange
   * pops one marker and ignores that event instead of echoing the value back to the engine or
   * restarting audio.
   */
  private java.util.Stack<Byte> ignorePreferenceChangesStack = new java.util.Stack<Byte>();
  private I2CBoard i2cBoard = null;
  /**
   * True means on hook. It starts true so that, with a board present, microphone and speaker stay
   * off until the board reports the handset lifted.
   */
  private boolean lastHookSwitchState = true;
  private boolean lastTestButtonState = false;
  /**
   * Number of selectors currently signalling a call notification; the board's shared notification
   * output stays on while it is above zero.
   */
  private AtomicInteger callNotificationCount = new AtomicInteger();
  private SelectorImage selectorImage = null;
  /**
   * Preference value meaning no device was chosen for microphone or speaker, built with the same
   * delimiter as real mixer names.
   */
  private static final String STR_DISABLED_MIC_SPEAKER_NAME = "(None)" + AudioManager.MixerInfo.DELIMITER + "(None)";

  /**
   * The board field is assigned before init, so the first selector grid build already gives board
   * slots to the first selectors. The board is only marked connected and observed after init.
   * Microphone and speaker are then forced off, so a board-equipped panel starts silent until the
   * hook switch reports off hook. Engine client options are copied into local preferences before
   * network events are observed.
   */
  public ControlPanelFrame(LoginFrame loginFrame, CodecHandler codecHandler, Client client, NetworkEventHandler networkEventHandler, AudioTx audioTx, AudioRx audioRx, Version version, I2CBoard i2cBoard) {
    logger.debug("begin ControlPanelFrame");
    initializing = true;
    this.loginFrame = loginFrame;
    this.codecHandler = codecHandler;
    this.client = client;
    this.version = version;
    this.configurationData = client.getConfigurationData();

    // Icons and selector style must be ready before init: the bars built there use the icons, and
    // buildSelectorPanel reads mSelectorStyle and selectorImage.
    initIcons();
    initSelectorStyles();

    this.audioTx = audioTx;
    this.audioRx = audioRx;

    if(i2cBoard != null) {
      this.i2cBoard = i2cBoard;
    }

    init();

    if(i2cBoard != null) {
      this.i2cBoard.setConnectedToControlPanel(true);
      updateMicrophoneState(false);
      updateSpeakerState(false);
      logger.debug("Adding observer for i2cboard");
      this.i2cBoard.addObserver(this);
      // Called only after addObserver, so any message the refresh produces can reach update.
      this.i2cBoard.refreshHookSwitchState();
    }

    // Runs after init has registered the preference listener. A value that differs from the engine
    // is therefore written as an ordinary preference change, with no ignore marker pushed.
    updateClientPreferences();
    this.networkEventHandler = networkEventHandler;
    this.networkEventHandler.addObserver(this);

    // Restores the maximized state when the window is deiconified
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowDeiconified(WindowEvent e) {
        // setExtendedState sets this flag only when the frame is iconified from the maximized
        // state. Restoring from the taskbar then returns to maximized instead of normal.
        if(mRestoreMaximizedWindow) {
          setExtendedState(MAXIMIZED_BOTH);
        }
        else {
          setExtendedState(JFrame.NORMAL);
        }
      }
    });

    // From here on, updateMicrophoneStateFromSelector and refreshMicrophoneState act; during
    // construction they return without touching the microphone.
    initializing = false;
  }

  public boolean isConstructorInitialized() {
    return !initializing;
  }

  /**
   * Cuts each icon from a sprite sheet on the classpath. The mic sheet uses 30x30 cells: row 0 is
   * enabled and row 1 disabled, and columns 0, 3 and 4 are up, down and unavailable. The
   * disabled-down icon therefore comes from x = 90, y = 30. The window button sheets use columns
   * for up, down and hover, and the maximize sheet's second row holds the restore icons.
   */
  private void initIcons() {
    BufferedImage imageMic = null;
    BufferedImage imageMinimize = null;
    BufferedImage imageMaximize = null;
    BufferedImage imageLogout = null;
    BufferedImage imageClose = null;
    try {
      imageMic = ImageIO.read(ControlPanelFrame.class.getResource("/img/btn_microphone_all_states.png"));
      imageMinimize = ImageIO.read(ControlPanelFrame.class.getResource("/img/btn_minimize_all_states.png"));
      imageMaximize = ImageIO.read(ControlPanelFrame.class.getResource("/img/btn_maximize_all_states.png"));
      imageLogout = ImageIO.read(ControlPanelFrame.class.getResource("/img/btn_logout_all_states.png"));
      imageClose = ImageIO.read(ControlPanelFrame.class.getResource("/img/btn_close_all_states.png"));
    } catch (IOException e) {
      e.printStackTrace();
    }
    int iconWidth = 30;
    int iconHeight = 30;
    iconMicEnabledUp = new ImageIcon(imageMic.getSubimage(0, 0, iconWidth, iconHeight));
    iconMicEnabledDown = new ImageIcon(imageMic.getSubimage(iconWidth * 3, 0, iconWidth, iconHeight));
    iconMicEnabledUnavailable = new ImageIcon(imageMic.getSubimage(iconWidth * 4, 0, iconWidth, iconHeight));
    iconMicDisabledUp = new ImageIcon(imageMic.getSubimage(0, iconHeight, iconWidth, iconHeight));
    iconMicDisabledDown = new ImageIcon(imageMic.getSubimage(iconWidth * 3, iconHeight, iconWidth, iconHeight));
    iconMicDisabledUnavailable = new ImageIcon(imageMic.getSubimage(iconWidth * 4, iconHeight, iconWidth, iconHeight));
    iconWidth = 14;
    iconHeight = 15;
    iconMaximizeUp = new ImageIcon(imageMaximize.getSubimage(0, 0, iconWidth, iconHeight));
    iconMaximizeDown = new ImageIcon(imageMaximize.getSubimage(iconWidth, 0, iconWidth, iconHeight));
    iconMaximizeHover = new ImageIcon(imageMaximize.getSubimage(iconWidth * 2, 0, iconWidth, iconHeight));
    iconRestoreUp = new ImageIcon(imageMaximize.getSubimage(0, iconHeight, iconWidth, iconHeight));
    iconRestoreDown = new ImageIcon(imageMaximize.getSubimage(iconWidth, iconHeight, iconWidth, iconHeight));
    iconRestoreHover = new ImageIcon(imageMaximize.getSubimage(iconWidth * 2, iconHeight, iconWidth, iconHeight));
    iconHeight = 15;
    iconWidth = 15;
    iconMinimizeUp = new ImageIcon(imageMinimize.getSubimage(0, 0, iconWidth, iconHeight));
    iconMinimizeDown = new ImageIcon(imageMinimize.getSubimage(iconWidth, 0, iconWidth, iconHeight));
    iconMinimizeHover = new ImageIcon(imageMinimize.getSubimage(iconWidth * 2, 0, iconWidth, iconHeight));
    iconHeight = 15;
    iconWidth = 15;
    iconCloseUp = new ImageIcon(imageClose.getSubimage(0, 0, iconWidth, iconHeight));
    iconCloseDown = new ImageIcon(imageClose.getSubimage(iconWidth, 0, iconWidth, iconHeight));
    iconCloseHover = new ImageIcon(imageClose.getSubimage(iconWidth * 2, 0, iconWidth, iconHeight));
    // Logout cells are 20x20; the down icon is the fourth cell, at x = 60.
    iconHeight = 20;
    iconWidth = 20;
    iconLogoutUp = new ImageIcon(imageLogout.getSubimage(0, 0, iconWidth, iconHeight));
    iconLogoutDown = new ImageIcon(imageLogout.getSubimage(iconWidth * 3, 0, iconWidth, iconHeight));
  }

  /**
   * Chooses the selector look from the stored preference. Classic draws images dynamically with
   * the default shadow, while Modern loads images from files with no shadow. Any other value
   * leaves the current style and image source unchanged. preferenceChange calls this again when
   * the style preference changes and then does a full rebuild.
   */
  private void initSelectorStyles() {
    String s = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SELECTOR_STYLE);
    if(s.equals("Classic")) {
      mSelectorStyle = SelectorStyle.CLASSIC;
      selectorImage = new SelectorImageDynamic();
      SelectorPanel.setShadowSize(SelectorPanel.DEFAULT_SHADOW_SIZE);
    }
    else if(s.equals("Modern")) {
      mSelectorStyle = SelectorStyle.MODERN;
      selectorImage = new SelectorImageFromFile();
      SelectorPanel.setShadowSize(0);
    }
  }

  /**
   * Synchronizes local stored preferences with general preferences sent along in the configurationData object from the VoIP Engine
   */
  private void updateClientPreferences() {
    // Each of the four values is written only when the local preference differs from the engine's,
    // so an unchanged value causes no write. The audio quality preference holds the encode sample
    // rate in Hz.
    boolean hideDisabledSelectors = ((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS)).booleanValue();
    if (hideDisabledSelectors != configurationData.getClientOptions().isHideDisabledSelectors()) {
      PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, configurationData.getClientOptions().isHideDisabledSelectors());
    }
    boolean hideSelectorLegends = ((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS)).booleanValue();
    if (hideSelectorLegends != configurationData.getClientOptions().isHideSelectorLegends()) {
      PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS, configurationData.getClientOptions().isHideSelectorLegends());
    }
    boolean echoCancellation = ((Boolean)PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_ECHO_CANCELLATION)).booleanValue();
    if (echoCancellation != configurationData.getAudioOptions().isbEchoCancellation()) {
      PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_ECHO_CANCELLATION, configurationData.getAudioOptions().isbEchoCancellation());
    }
    int audioQuality = ((Integer)PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY)).intValue();
    if (audioQuality != client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz()) {
      PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY, client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz());
    }
  }
  
  @Override
  public void componentHidden(ComponentEvent e) {}

  @Override
  public void componentMoved(ComponentEvent e) {}

  @Override
  public void componentResized(ComponentEvent e) {
    // Consumes the flag set by rebuildFrame or a connection change, skipping one resize event
    // caused by the frame repacking itself; only a later resize reaches resizeFrame.
    if(networkChange) {
      networkChange = false;
      return;
    }
    logger.debug("componentResized");
    resizeFrame();
  }

  @Override
  public void componentShown(ComponentEvent e) {}

  /**
   * Returns the bounds last passed to setMaximizedBounds. setExtendedState sets the frame's
   * maximized bounds through the superclass, so it does not change this field.
   */
  public Rectangle getMaximizedBounds() {
    return maxBounds;
  }

  /**
   * Applies a changed preference to the running panel by its key. Layout keys rebuild the selector
   * grid. Client option keys update configurationData, rebuild and send the client options to the
   * engine. Audio keys reconfigure codecs or devices and restart capture or playback.
   */
  public void preferenceChange(PreferenceChangeEvent evt) {

    // Check if we should ignore the event based on changes made from within the ControlPanelFrame
    if (!ignorePreferenceChangesStack.isEmpty()) {
      // A marker pushed before a self-made write consumes exactly one event, whichever key that
      // event carries, so events must arrive in step with the pushes.
      ignorePreferenceChangesStack.pop();
      return;
    }

    logger.debug(String.format("preferenceChange in ControlPanelFrame: %s = %s", evt.getKey(), evt.getNewValue()));
    if (evt.getKey().equals("pref_config_selector_scale_factor")) {
      // The new value is a percentage, for example 120, which updateSelectorPanel turns into a 1.2
      // scale before rebuilding and recentering the frame.
      updateSelectorPanel(Integer.valueOf(evt.getNewValue()), true, true);
    }
    else if (evt.getKey().equals("pref_config_selector_horizontal_spacing")) {
      // Only the offset is stored in the preference; the default gap is added back here, as in
      // initFromPreferences. The -1 keeps the current selector scale.
      selectorSpacingX = defaultSelectorSpacingX + Integer.valueOf(evt.getNewValue());
      updateSelectorPanel(-1, true, true);
    }
    else if (evt.getKey().equals("pref_config_selector_vertical_spacing")) {
      selectorSpacingY = defaultSelectorSpacingY + Integer.valueOf(evt.getNewValue());
      updateSelectorPanel(-1, true, true);
    }
    else if (evt.getKey().equals("pref_config_always_on_top")) {
      setAlwaysOnTop (Boolean.valueOf(evt.getNewValue()));
    }
    else if (evt.getKey().equals("pref_options_hide_selector_legends")) {
      configurationData.setHideSelectorLegends(Boolean.valueOf(evt.getNewValue()));
      updateSelectorPanel(-1, true, true);
      client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
    }
    else if (evt.getKey().equals("pref_options_hide_disabled_selectors")) {
      configurationData.setHideDisabledSelectors(Boolean.valueOf(evt.getNewValue()));
      updateSelectorPanel(-1, true, true);
      client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
    }
    else if (evt.getKey().equals("pref_options_audio_quality")) {
      // The sample rate is read back from PreferenceManager and stored as a short in the audio
      // options before those options are sent to the engine. The same rate then reconfigures the
      // decoder and encoder.
      configurationData.getAudioOptions().setwAudioEncodeSampleRateInHz(((Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY)).shortValue());
      client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_AUDIO_OPTIONS, null);
      codecHandler.updateDecoderSettings(Short.valueOf(evt.getNewValue()));
      // The receive side is prepared for a packet id reset before the encoder changes. A Speex
      // encoder also gets the configured encoding quality plus 8, the same offset
      // resetCodecHandler uses. Capture restarts last so it runs with the new encoder.
      audioRx.prepareForPacketIdReset();
      if(codecHandler instanceof SpeexHandler) {
        ((SpeexHandler)codecHandler).updateEncoderSettings(Short.valueOf(evt.getNewValue()).shortValue(), configurationData.getAudioOptions().getcEncodingQuality() + 8);
      } else {
        codecHandler.updateEncoderSettings(Short.valueOf(evt.getNewValue()));
      }
      audioTx.restartAudio(false);
    }
    else if (evt.getKey().equals("pref_options_echo_cancellation")) {
      // Echo cancellation only needs the options sent and capture restarted; playback and codecs
      // are left as they are.
      configurationData.getAudioOptions().setbEchoCancellation(Boolean.valueOf(evt.getNewValue()));
      client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_AUDIO_OPTIONS, null);
      audioTx.restartAudio(false);
    }
    else if (evt.getKey().equals("pref_config_primary_microphone")) {
      String micName = evt.getNewValue();
      // Choosing "(None)" moves an enabled or disabled mic to the matching unavailable value, so
      // the on/off choice is kept until a device is chosen again. An already unavailable mic keeps
      // its value. Recording is stopped before the restart.
      if (micName.equals(STR_DISABLED_MIC_SPEAKER_NAME)){
        switch (micState) {
          case DISABLED:
            micState = AudioIOState.UNAVAILABLE_DISABLED;
            break;
          case ENABLED:
            micState = AudioIOState.UNAVAILABLE_ENABLED;
            break;
        }
        audioTx.setRecording(false);
        audioTx.restartAudio(false);
        updateMicImage();
      }
      else {
        // Leaving an unavailable state goes through updateMicrophoneState(true), whose result
        // depends on active talk selectors. With a board it acts only from DISABLED, so the mic is
        // made DISABLED first. A mic already ENABLED or DISABLED only has capture restarted.
        switch (micState) {
          case UNAVAILABLE_DISABLED:
            if (isI2CActive()) {
              micState = AudioIOState.DISABLED;
            }
            updateMicrophoneState(true);
            break;
          case UNAVAILABLE_ENABLED:
            if (isI2CActive()) {
              micState = AudioIOState.DISABLED;
            }
            updateMicrophoneState(true);
            break;
        }
        audioTx.restartAudio(false);
      }
    }
    else if (evt.getKey().equals("pref_config_primary_speaker")) {
      String speakerName = evt.getNewValue();
      // Mirrors the microphone case: the on/off choice is kept in the unavailable value, and
      // playback is restarted with -1 and then switched off.
      if (speakerName.equals(STR_DISABLED_MIC_SPEAKER_NAME)){
        switch (speakerState) {
          case DISABLED:
            speakerState = AudioIOState.UNAVAILABLE_DISABLED;
            break;
          case ENABLED:
            speakerState = AudioIOState.UNAVAILABLE_ENABLED;
            break;
        }
        audioRx.restartAudio((short) -1);
        audioRx.setPlaying(false);
      }
      else {
        // updateSpeakerState acts only from ENABLED or DISABLED, so the speaker is made DISABLED
        // first; an UNAVAILABLE_ENABLED speaker is then turned on again.
        switch (speakerState) {
          case UNAVAILABLE_DISABLED:
            speakerState = AudioIOState.DISABLED;
            updateSpeakerState(false);
            break;
          case UNAVAILABLE_ENABLED:
            speakerState = AudioIOState.DISABLED;
            updateSpeakerState(true);
            break;
        }
        audioRx.restartAudio((short)-1);
      }
    }
    else if (evt.getKey().equals("pref_config_selector_style")) {
      // initSelectorStyles swaps the image source and shadow size; the rebuild then recreates
      // every selector in the new style.
      initSelectorStyles();
      updateSelectorPanel(-1, true, true);
    }
  }

  /**
   * Replaces the whole content pane: it builds new bars and a new selector grid, installs them,
   * resizes the frame for the current selector count, and rebinds hot keys to the new selector
   * panels. networkChange is set first so the resize caused by repacking does not reach
   * resizeFrame. With forceAllSelectorReconstruction false, unchanged selector panels are reused.
   */
  public void rebuildFrame(boolean resetLocation, boolean forceAllSelectorReconstruction) {
    logger.debug("Rebuilding frame with resetLocation = " + resetLocation);
    networkChange = true;
    JPanel topLevelPanel = buildMainPanel(true, forceAllSelectorReconstruction);
    setContentPane(topLevelPanel);
    repackFrame(resetLocation);
    initHotKeys();
    logger.debug("Validating frame");
    validate();
  }

  /**
   * Records whether an iconify request comes from the maximized state. Every other call clears the
   * flag, so the windowDeiconified listener restores to NORMAL unless the frame was maximized when
   * minimized.
   */
  public void setExtendedState(int state) {
    if((state == Frame.ICONIFIED) && (getExtendedState() == Frame.MAXIMIZED_BOTH)) {
      mRestoreMaximizedWindow = true;
    }
    else {
      mRestoreMaximizedWindow = false;
    }
    // Re-sets maximized bounds to the screen area inside the screen insets
    if((state & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
      // On the screen whose bounds start at the origin, the maximized bounds are the screen minus
      // its insets. For example, a 1920x1080 screen with a 40-pixel bottom inset gives 1920x1040
      // at (0, 0). On other screens null is passed, leaving the size to the platform.
      Rectangle bounds = getGraphicsConfiguration().getBounds();
      Rectangle maxBounds = null;
      if (bounds.x == 0 && bounds.y == 0) {
        Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
        maxBounds = new Rectangle(screenInsets.left, screenInsets.top, bounds.width - screenInsets.right - screenInsets.left, bounds.height - screenInsets.bottom - screenInsets.top);
      }
      else {
        maxBounds = null;
      }
      super.setMaximizedBounds(maxBounds);
    }
    super.setExtendedState(state);
  }

  /**
   * Keeps a copy of the requested bounds so getMaximizedBounds can return it, then applies them to
   * the frame.
   */
  public synchronized void setMaximizedBounds(Rectangle maxBounds) {
    this.maxBounds = maxBounds;
    super.setMaximizedBounds(maxBounds);
  }

  /**
   * Asks the engine client to shut down; logout calls this only for user-initiated logouts.
   */
  public void shutdownClient() {
    if (client != null) {
      client.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
    }
  }

  /**
   * Update the state of an i2c input and act on it if necessary
   * @param msg I2CMessage to check for state changes
   * @param i2cState I2CState of the message to be checked
   * @param bitNum Bit number to check
   */
  public void updateI2CState(I2CMessage msg, I2CState i2cState, int bitNum) {
    // Only edges matter: an unchanged bit returns at once, so a message that repeats a switch's
    // level does nothing. The new level is stored before the panel lookup, so a slot whose key has
    // no panel still tracks its switch.
    if(i2cState.lastBitSetting == Common.isBitSet(msg.byteValue, bitNum)) {
      return;
    }
    i2cState.lastBitSetting = Common.isBitSet(msg.byteValue, bitNum);
    SelectorPanel panel = mapSelectorPanel.get(i2cState.hashMapKey);
    if(panel == null) {
      return;
    }
    ClientSelectorDescriptor descriptor = panel.getSelectorDescriptor();
    LabelInfo labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, descriptor.labelId);
    switch(descriptor.selectorType) {
    case LISTEN:
      if(descriptor.isRxOn()) { // With latched listen selectors, the only way to unlatch is to push it again
        if (System.currentTimeMillis() - i2cState.lastActivationTimeRx > 250) { // Allow a window of time for a clean switch input
          i2cState.lastActivationTimeRx = System.currentTimeMillis();
          panel.updateState(SelectorPressType.LISTEN);
        }
      } else if(i2cState.lastBitSetting){ // For unlatched listen selectors, push on push off
        i2cState.lastActivationTimeRx = System.currentTimeMillis();
        panel.updateState(SelectorPressType.LISTEN);
      }
      break;
    case TALK:
      // When talk is on, an edge toggles it only if more than 250 ms passed since the last talk
      // activation, or latching is disabled on the selector or its label. For example, with talk
      // on after a press, a release 100 ms later is ignored on a latching selector. On a
      // non-latching selector, the same release calls updateState(TALK) again.
      if(descriptor.isTxOn()) { // With latched talk selectors, the only way to unlatch is to push it again
        if (System.currentTimeMillis() - i2cState.lastActivationTimeTx > 250 || 
            descriptor.latchDisable | labelInfo.getSettings().latchDisable) { // Allow a window of time for a clean switch input
          i2cState.lastActivationTimeTx = System.currentTimeMillis();
          panel.updateState(SelectorPressType.TALK);
        }
      } else if(i2cState.lastBitSetting) { // For unlatched talk selectors, push on push off
        i2cState.lastActivationTimeTx = System.currentTimeMillis();
        panel.updateState(SelectorPressType.TALK);
      }
      break;
    // A talk-listen switch drives both sides from the same edge: first listen by the listen rule,
    // then talk by the talk rule, each with its own timestamp.
    case TALK_LISTEN:
      if(descriptor.isRxOn()) { // With latched listen selectors, the only way to disable is to press it again
        if (System.currentTimeMillis() - i2cState.lastActivationTimeRx > 250) { // Allow a window of time for a clean switch input
          i2cState.lastActivationTimeRx = System.currentTimeMillis();
          panel.updateState(SelectorPressType.LISTEN);
        }
      }
      else if (i2cState.lastBitSetting) { // For unlatched listen selectors, push on push off
        i2cState.lastActivationTimeRx = System.currentTimeMillis();
        panel.updateState(SelectorPressType.LISTEN);
      }
      if(descriptor.isTxOn()) { // With latched talk selectors, the only way to unlatch is to push it again
        if (System.currentTimeMillis() - i2cState.lastActivationTimeTx > 250 || descriptor.latchDisable | labelInfo.getSettings().latchDisable) { // Allow a window of time for a clean switch input
          i2cState.lastActivationTimeTx = System.currentTimeMillis();
          panel.updateState(SelectorPressType.TALK);
        }
      }
      else if (i2cState.lastBitSetting) { // For unlatched talk selectors, push on push off
        i2cState.lastActivationTimeTx = System.currentTimeMillis();
        panel.updateState(SelectorPressType.TALK);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Handles both observed sources. A board message carries a control index and a byte. For the
   * four input cards, bit i of the byte is slot i of that card, so card n covers slots 5(n-1)
   * through 5(n-1)+4. For example, a byte from card two with bit 2 changed reaches slot 7. Loops
   * stop early when fewer selectors hold slots, and notifications from any other kind of
   * observable are ignored.
   */
  @Override
  public void update(Observable o, Object arg) {
    if (o instanceof I2CBoard) { // Changes from i2c card.
      I2CMessage msg = (I2CMessage) arg;
      logger.debug(String.format("Received message from board: controlIndex = %d, byteValue = 0x%s", msg.controlIndex, Integer.toHexString(msg.byteValue)));
      if(msg.controlIndex == I2CMessage.MSG_DEVICE_ONE) { // Card 1 inputs
        for(int i = 0; i < 5 && listTopTwentySelectors.size() > i; i++) {
          I2CState i2cState = listTopTwentySelectors.get(i);
          updateI2CState(msg, i2cState, i);
        }
      } else if(msg.controlIndex == I2CMessage.MSG_DEVICE_TWO) { // Card 2 inputs
        for(int i = 0; i < 5 && listTopTwentySelectors.size() > (i + 5); i++) {
          I2CState i2cState = listTopTwentySelectors.get(i + 5);
          updateI2CState(msg, i2cState, i);
        }
      } else if(msg.controlIndex == I2CMessage.MSG_DEVICE_THREE) { // Card 3 inputs
        for(int i = 0; i < 5 && listTopTwentySelectors.size() > (i + 10); i++) {
          I2CState i2cState = listTopTwentySelectors.get(i + 10);
          updateI2CState(msg, i2cState, i);
        }
      }  else if(msg.controlIndex == I2CMessage.MSG_DEVICE_FOUR) { // Card 4 inputs
        for(int i = 0; i < 5 && listTopTwentySelectors.size() > (i + 15); i++) {
          I2CState i2cState = listTopTwentySelectors.get(i + 15);
          updateI2CState(msg, i2cState, i);
        }
      } else if(msg.controlIndex == I2CMessage.MSG_HOOK_SWITCH) { // Hook switch state
        // A set hook bit means on hook, so microphone and speaker are turned off. A clear bit
        // means off hook, and both are asked to turn on. lastHookSwitchState is stored first
        // because both update methods check it.
        boolean hookSwitchState = Common.isBitSet(msg.byteValue, I2CBoard.BIT_NUM_HOOK_SWITCH);
        lastHookSwitchState = hookSwitchState;
        if (hookSwitchState) {
          updateMicrophoneState(false);
          updateSpeakerState(false);
        } else {
          updateMicrophoneState(true);
          updateSpeakerState(true);
        }
      } else if(msg.controlIndex == I2CMessage.MSG_TEST_BUTTON) { // Test button input state
        boolean testButtonState = Common.isBitSet(msg.byteValue, I2CBoard.BIT_NUM_TEST_BUTTON);
        // Reacts only to a change of the test button bit. Pressing builds a TALK descriptor for
        // this client's own label with talk on, raises both talk and listen counts, and sends it
        // to the engine. Releasing does the same with talk off and both counts lowered.
        if(testButtonState != lastTestButtonState) {
          ClientSelectorDescriptor descriptor =
              new ClientSelectorDescriptor(client.getClientLabelId(), SelectorType.TALK);
          descriptor.setTxOn(testButtonState);
          modifyTalkOn(testButtonState ? 1 : -1);
          modifyListenOn(testButtonState ? 1 : -1);
          sendSelectorState(descriptor, true);
          lastTestButtonState = testButtonState;
        }
      }
      return;
    } else if (!(o instanceof NetworkEventHandler)) {
      return;
    }
    NetworkEvent event = (NetworkEvent) arg;
    switch (event.getNetworkEventType()) {
      case LABEL_INFO_UPDATED: // refresh GUI and button state
        // Rebuilds with every panel recreated, but only if the event data combined with some type
        // string is a key of a shown selector.
        boolean isDisplayed = false;
        for (String type : selectorTypes) {
          if (mapSelectorPanel.containsKey(event.getData() + type)) {
            isDisplayed = true;
          }
        }

        if (isDisplayed) {
          rebuildFrame(false, true);
        }
        break;

      case SELECTOR_UPDATED:
        rebuildFrame(false, false);
        break;

      case CONNECTION_STATUS_UPDATED:
        // Registers this frame for resize events only when no component listener is registered
        // yet. networkChange then suppresses the resize caused by the repack that follows.
        if(getComponentListeners().length < 1) {
          addComponentListener(this);
        }
        networkChange = true;
        // Shows or hides panels in place instead of rebuilding, which keeps the existing selector
        // panels and their state.
        updateSelectorPanel();
        break;

      case VOICE_ACTIVITY_COLOR_UPDATED:
        updateSelectorPanel(-1, true, false);
        break;

      case USER_INTERFACE_OPTIONS_UPDATED:
        if(!mSelectorStyle.equals(SelectorStyle.CLASSIC)) { // Only update this if not using classic selectors. Controls reinitializing of color palette for selectors.
          updateUserInterfaceSettings();
          updateSelectorPanel(-1, true, false);
        }
        break;

      case CLIENT_CONFIGURATION_UPDATED:
        boolean resetLocation = false;
        // Three markers for three preference writes, so the resulting events are not sent back to
        // the engine. resetLocation is computed before the hide-disabled preference is
        // overwritten, so the frame recenters only when that option actually changed.
        ignorePreferenceChangesStack.push((byte) 0);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_ECHO_CANCELLATION, configurationData.getAudioOptions().isbEchoCancellation());
        if (configurationData.getClientOptions().isHideDisabledSelectors() != ((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS)).booleanValue()) {
          resetLocation = true;
        }
        ignorePreferenceChangesStack.push((byte) 0);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, configurationData.getClientOptions().isHideDisabledSelectors());
        ignorePreferenceChangesStack.push((byte) 0);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS, configurationData.getClientOptions().isHideSelectorLegends());
        updateSelectorPanel(-1, true, resetLocation);
        audioTx.resetVAD();
        break;

      case CLIENT_VOICE_ACTIVITY:
        updateSelectorState((Short) event.getData());
        break;

      case CALL_NOTIFICATION_OFF:
        updateSelectorCallNotification((Short) event.getData(), false);
        break;

      case CALL_NOTIFICATION_ON:
        // Brings the frame to the front on the event thread. Always-on-top is switched on and then
        // back to the user's preference. If the frame is iconified, the ICONIFIED bit is cleared
        // by XOR while other state bits such as maximized are kept. The selector colours below are
        // updated at once, not in the queued task.
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            setAlwaysOnTop(true);
            setAlwaysOnTop((boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP));
            if((getExtendedState()   & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
              setExtendedState(getExtendedState() ^ JFrame.ICONIFIED);
            }
          }
        });
        updateSelectorCallNotification((Short) event.getData(), true);
        break;

      case RELEASE_REMOTE_TALK_REQUEST:
        // Releases talk on every shown panel of the requested label, whatever its type.
        IntracomMessages.ReleaseRemoteTalkRequest request = (IntracomMessages.ReleaseRemoteTalkRequest) event.getData();
        logger.debug("Releasing remote talk request for: " + request.getSiLabelId());
        for (String selectorType : selectorTypes) {
          if (mapSelectorPanel.containsKey(request.getSiLabelId() + selectorType)) {
            mapSelectorPanel.get(request.getSiLabelId() + selectorType).releaseTalk();
          }
        }
        break;

      case RESTART_AUDIO_CAPTURE_AND_PLAYBACK:
        // The quality preference is set from the engine's rate with its event ignored. A fresh
        // codec handler is then built, and both audio directions restart with it. The
        // reset-packet-id variant below instead prepares receive for new packet ids and restarts
        // capture with true.
        ignorePreferenceChangesStack.push((byte) 0);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY, Integer.valueOf(configurationData.getAudioOptions().getwAudioEncodeSampleRateInHz()));
        resetCodecHandler();
        audioRx.restartAudio((short) -1, codecHandler);
        audioTx.restartAudio(false, codecHandler);
        break;

      case RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID:
        ignorePreferenceChangesStack.push((byte) 0);
        PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY, Integer.valueOf(configurationData.getAudioOptions().getwAudioEncodeSampleRateInHz()));
        resetCodecHandler();
        audioRx.prepareForPacketIdReset(codecHandler);
        audioTx.restartAudio(true, codecHandler);
        break;

      case REFRESH_MICROPHONE_STATE:
        refreshMicrophoneState();
        break;

      default:
        // Do nothing
        break;
    }
  }


  /**
   * Update selector state color based on surrounding call notification
   *
   * @param labelId Label ID of the selector
   * @param isOn    Whether selector is notifying on a surrounding call
   */
  public void updateSelectorCallNotification(short labelId, boolean isOn) {
    // The loop starts at index 1, so only TALK and TALK_LISTEN panels of the label are updated.
    // With a board, a panel that holds a slot gets that slot's notification output set; the slot
    // is found through an I2CState built from the same key.
    for(int i = 1; i < selectorTypes.length; i++) {
      if (mapSelectorPanel.containsKey(labelId + selectorTypes[i])) {
        SelectorPanel panel = mapSelectorPanel.get(labelId + selectorTypes[i]);
        panel.updateCallNotification();
        panel.repaint();
        if (isI2CActive()) {
          I2CState i2cState = new I2CState(labelId + selectorTypes[i]);
          if(listTopTwentySelectors.contains(i2cState)) {
            i2cBoard.setCallNotification(listTopTwentySelectors.indexOf(i2cState), isOn);
          }
        }
      }
    }
    if (isI2CActive()) {
      // The counter tracks how many notifications are on, and the board's shared output gets
      // whether any remain. For example, two ON events and one OFF leave a count of 1, so the
      // output stays on.
      int numCallNotification;
      if (isOn) {
        numCallNotification = callNotificationCount.incrementAndGet();
      } else {
        numCallNotification = callNotificationCount.decrementAndGet();
      }

      i2cBoard.setCallNotification(numCallNotification > 0, isOn);
      
    }
  }

  /**
   * Update the state of a selector's GUI
   *
   * @param labelId Label ID of selector to update
   */
  public void updateSelectorState(short labelId) {
    // Refreshes every shown panel of the label; types with no panel are skipped.
    for (String selectorType : selectorTypes) {
      SelectorPanel panel = mapSelectorPanel.get(labelId + selectorType);
      if (panel != null) {
        panel.updateState();
        panel.repaint();
      }
    }
  }

  /**
   * Builds the bottom bar and stores panelAudio and panelAudioSub in fields that
   * updateUserInterfaceSettings colours, so it must run before that method.
   */
  private JPanel buildAudioPanel() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panelAudio = new JPanel(new GridBagLayout());
    panelAudio.setBorder(BorderFactory.createRaisedBevelBorder());
    labelMic = new JLabel(iconMicEnabledUp);
    labelMic.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        flipMicrophoneState();
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        // Swing delivers press, release, then click. The press shows the down icon, and the
        // release restores the up icon of the unchanged state. The click then flips the state and
        // sets the final icon through updateMicImage. An unavailable mic shows no pressed icon,
        // and flipMicrophoneState ignores it.
        lastMicState = micState;
        if(micState.equals(AudioIOState.ENABLED)) {
          labelMic.setIcon(iconMicEnabledDown);
        }
        else if(micState.equals(AudioIOState.DISABLED)) {
          labelMic.setIcon(iconMicDisabledDown);
        }
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if(lastMicState == micState) {
          if(micState.equals(AudioIOState.ENABLED)) {
            labelMic.setIcon(iconMicEnabledUp);
          }
          else if(micState.equals(AudioIOState.DISABLED)) {
            labelMic.setIcon(iconMicDisabledUp);
          }
        }
      }
    });
    updateMicImage();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets.set(3, 10, 3, 0);
    panelAudio.add(labelMic, gbc);

    // The stored gain is a fraction scaled by 100 for the slider, so 0.75 starts the slider at 75.
    // The initial value is set before the listener is added, so building the panel does not write
    // the preference back.
    Float gain = ((Float) PreferenceManager.getPref(PreferenceManager.PreferenceType.VOLUME)).floatValue();
    if (audioRx != null) {
      audioRx.setVolume(gain);
    }
    sliderVolume = new JSlider(JSlider.HORIZONTAL, 0, 100, (int) (gain * 100));

    sliderVolume.setMinimumSize(new Dimension(70, 30));
    sliderVolume.setPreferredSize(sliderVolume.getMinimumSize());
    sliderVolume.setMinorTickSpacing(5);
    sliderVolume.setMajorTickSpacing(10);
    sliderVolume.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Each slider move stores the new fraction and applies it to playback; for example, 60
        // becomes 0.6.
        float gain = sliderVolume.getValue() / 100.0f;
        PreferenceManager.setPref(PreferenceManager.PreferenceType.VOLUME,Float.valueOf(gain));
        audioRx.setVolume(gain);
      }
    });
    gbc.gridx++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.5;
    gbc.insets.set(0, 10, 0, 0);
    panelAudio.add(sliderVolume, gbc);

    BufferedImage imgBanner = null;
    BufferedImage imgLogout = null;

    try {
      // The banner image follows the branding chosen on the login frame; any other branding uses
      // the default banner.
      switch(LoginFrame.branding) {
        case INTRACOM:
          imgBanner = ImageIO.read(getClass().getResource("/img/banner_intracom.png"));
          break;
        case RTS:
          imgBanner = ImageIO.read(getClass().getResource("/img/banner_rts.png"));
          break;
        default:
          imgBanner = ImageIO.read(getClass().getResource("/img/banner_intracom.png"));
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Scaled to 40 pixels high; a width of -1 keeps the aspect ratio.
    ImageIcon iconBanner = new ImageIcon(imgBanner.getScaledInstance(-1, 40, Image.SCALE_SMOOTH));

    JLabel labelLogout = new JLabel(iconLogoutUp);
    labelLogout.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Logs out with closeApp false, so the login frame is not told to close, and the user
        // action shuts down the client.
        closeWindow(false, true);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        labelLogout.setIcon(iconLogoutDown);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        labelLogout.setIcon(iconLogoutUp);
      }
    });

    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridx++;
    gbc.weightx = .1;
    gbc.insets.set(0, 4, 0, 0);
    panelAudio.add(new JLabel(iconBanner), gbc);

    panelAudioSub = new JPanel(new GridBagLayout());
    GridBagConstraints subgbc = new GridBagConstraints();
    subgbc.gridx = 0;
    subgbc.gridy = 0;
    subgbc.weightx = 1.0;
    subgbc.weighty = 1.0;
    subgbc.anchor = GridBagConstraints.EAST;
    panelAudioSub.add(labelLogout, subgbc);
    subgbc.gridy++;

    // Shows this client's selector name under the logout button, in white on the bar colour.
    JLabel labelSelectorName = new JLabel((String)client.getClientData(ClientMessageType.GET_CLIENT_SELECTOR_NAME, null));
    labelSelectorName.setForeground(Color.WHITE);
    labelSelectorName.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
    panelAudioSub.add(labelSelectorName, subgbc);
    gbc.gridx++;
    gbc.weightx = 0;
    gbc.insets.set(0, 0, 0, 0);
    panelAudio.add(panelAudioSub, gbc);

    return panelAudio;
  }

  /**
   * Builds the top centre bar with configuration and statistics buttons and stores it in
   * panelConfig for theming; each click opens a new dialog owned by this frame.
   */
  private JPanel buildConfigurationPanel() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 0;
    Insets insetsLeft = new Insets(4, 0, 4, 12);
    Insets insetsRight = new Insets(4, 12, 4, 0);
    panelConfig = new JPanel(new GridBagLayout());
    ImageIcon iconConfigUp = new ImageIcon(getClass().getResource("/img/configureUp.png"));
    ImageIcon iconConfigDown = new ImageIcon(getClass().getResource("/img/configureDown.png"));
    final JLabel labelConfig = new JLabel(iconConfigUp);
    labelConfig.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        new ConfigurationDialog(ControlPanelFrame.this, false, false);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        labelConfig.setIcon(iconConfigDown);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        labelConfig.setIcon(iconConfigUp);
      }
    });

    gbc.insets = insetsLeft;
    panelConfig.add(labelConfig, gbc);

    // Statistics
    ImageIcon iconStatisticsUp = new ImageIcon(getClass().getResource("/img/statisticsUp.png"));
    ImageIcon iconStatisticsDown = new ImageIcon(getClass().getResource("/img/statisticsDown.png"));
    final JLabel labelStatistics = new JLabel(iconStatisticsUp);
    labelStatistics.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        new AudioStatisticsDialog(ControlPanelFrame.this, false, client);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        labelStatistics.setIcon(iconStatisticsDown);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        labelStatistics.setIcon(iconStatisticsUp);
      }
    });

    gbc.insets = insetsRight;
    panelConfig.add(labelStatistics, gbc);

    return panelConfig;
  }
  /**
   * Builds the main panel used as the content pane for the current instance of ControlPanelFrame
   *
   * @param addSelectors                   Whether to add selectors to the panel's selector panel
   * @param forceAllSelectorReconstruction Whether to reconstruct the GUIs for every selector
   * @return Newly built main JPanel of the current ControlPanelFrame
   */
  private JPanel buildMainPanel(boolean addSelectors, boolean forceAllSelectorReconstruction) {
    logger.debug("Building main panel with addSelectors = " + addSelectors);
    GridBagConstraints gbc = new GridBagConstraints();
    Insets zeroInsets = new Insets(0, 0, 0, 0);
    JPanel contentPane = new JPanel(new GridBagLayout());
    contentPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, defaultBorderWidth));
    // The window button panel is given the configuration bar's height, and an empty left panel
    // gets the same size, so the centre bar stays centred between sides of equal width.
    JPanel panelConfiguration = buildConfigurationPanel();
    JPanel panelWindowResize = buildWindowResizePanel();
    Dimension d = panelWindowResize.getPreferredSize();
    d.height = panelConfiguration.getPreferredSize().height;
    panelWindowResize.setPreferredSize(d);
    panelWindowResize.setMinimumSize(d);

    // top configuration row
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;

    gbc.gridx = 0;
    panelConfigLeft = new JPanel();
    panelConfigLeft.setPreferredSize(d);
    panelConfigLeft.setMinimumSize(d);
    gbc.anchor = GridBagConstraints.WEST;
    contentPane.add(panelConfigLeft);

    gbc.gridx++;
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    contentPane.add(panelConfiguration, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx++;
    gbc.weightx = 0.0;
    gbc.anchor = GridBagConstraints.EAST;
    contentPane.add(panelWindowResize, gbc);

    // selector row
    gbc.gridx = 0;
    gbc.gridwidth = 3;
    // Selectors span all three columns and take all extra space; initFrameSizeInfo passes false to
    // measure the frame without them.
    if (addSelectors) {
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.insets = zeroInsets;
      panelSelectorGrid = buildSelectorPanel(forceAllSelectorReconstruction);
      contentPane.add(panelSelectorGrid, gbc);
    }

    // bottom audio row
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weighty = 0;
    gbc.weightx = 0;
    gbc.insets = zeroInsets;
    contentPane.add(buildAudioPanel(), gbc);

    // buildPopupMenu must have run first; init calls it before any main panel is built.
    assert (popupMenu != null);
    // Mouse handling for the whole content pane is delegated to ControlPanelMouseAdapter, which
    // receives the popup menu.
    ControlPanelMouseAdapter adapter = new ControlPanelMouseAdapter(this, popupMenu);
    contentPane.addMouseMotionListener(adapter);
    contentPane.addMouseListener(adapter);

    // Initialize UI
    updateUserInterfaceSettings();

    // The updateUserInterfaceSettings call above colours the bar panels this build just assigned
    // to the fields.
    return contentPane;
  }

  /**
   * Constructs a standard popup menu for this control panel.
   */
  private void buildPopupMenu() {
    // Accelerators shown on the items match the root pane key bindings made in
    // initKeyStrokeHandler.
    logger.debug("Building pop-up menu");
    popupMenu = new JPopupMenu();
    popupMenu.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 8));

    JMenuItem menuItem = new JMenuItem(POPUP_MICROPHONE_ONOFF);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        flipMicrophoneState();
      }
    });
    popupMenu.add(menuItem);

    menuItem = new JMenuItem(POPUP_MASTER_VOLUME_UP);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Steps the master slider by its minor tick, 5 out of 100; JSlider clamps the value at its
        // range ends.
        sliderVolume.setValue(sliderVolume.getValue() + sliderVolume.getMinorTickSpacing());
      }
    });
    popupMenu.add(menuItem);

    menuItem = new JMenuItem(POPUP_MASTER_VOLUME_DOWN);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sliderVolume.setValue(sliderVolume.getValue() - sliderVolume.getMinorTickSpacing());
      }
    });
    popupMenu.add(menuItem);

    popupMenu.addSeparator();

    menuItem = new JMenuItem(POPUP_RESET_SELECTOR_VOLUME);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Resets every selector's receive gain, rebuilds so the panels show it, then sends the
        // selector assignments to the engine.
        client.getConfigurationData().resetAudioReceiveLevelGain();
        rebuildFrame(false, false);
        client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
      }
    });
    popupMenu.add(menuItem);

    popupMenu.addSeparator();

    cbMenuItemAlwaysOnTop = new JCheckBoxMenuItem(POPUP_ALWAYS_ON_TOP);
    cbMenuItemAlwaysOnTop.setSelected((boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP));
    cbMenuItemAlwaysOnTop.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, 0));
    cbMenuItemAlwaysOnTop.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Toggles the frame's always-on-top state and stores the new state as the preference.
        setAlwaysOnTop(!isAlwaysOnTop());
        PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP, Boolean.valueOf(isAlwaysOnTop()));
      }
    });
    popupMenu.add(cbMenuItemAlwaysOnTop);
    
    // Statistics
    popupMenu.addSeparator();
    menuItem = new JMenuItem(POPUP_STATISTICS);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        new AudioStatisticsDialog(ControlPanelFrame.this, false, client);
      }
    });
    popupMenu.add(menuItem);

    popupMenu.addSeparator();

    menuItem = new JMenuItem(POPUP_MINIMIZE);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Adds ICONIFIED to the current state, so a maximized frame records that it should come
        // back maximized.
        setExtendedState(getExtendedState() | JFrame.ICONIFIED);
      }
    });
    popupMenu.add(menuItem);

    menuItem = new JMenuItem(POPUP_MAXIMIZE);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // ORs in MAXIMIZED_BOTH; setExtendedState then fits the bounds inside the screen insets.
        setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
      }
    });
    popupMenu.add(menuItem);

    popupMenu.addSeparator();

    menuItem = new JMenuItem(POPUP_LOGOUT);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        closeWindow(false, true);
      }
    });
    popupMenu.add(menuItem);

    menuItem = new JMenuItem(POPUP_CLOSE);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Close passes closeApp true, so the login frame is set to close on logout before the
        // frame logs out and is disposed.
        closeWindow(true, true);
      }
    });
    popupMenu.add(menuItem);

    popupMenu.addSeparator();

    menuItem = new JMenuItem(POPUP_ABOUT);
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        new AboutDialog(ControlPanelFrame.this, false, version);

      }
    });
    popupMenu.add(menuItem);
  }

  /**
   * Builds the JPanel used for displaying selectors which is placed inside the main panel
   *
   * @param forceAllSelectorReconstruction Whether to reconstruct the GUIs for every selector
   * @return Newly built JPanel for the selector panel
   */
  private JPanel buildSelectorPanel(boolean forceAllSelectorReconstruction) {
    // Builds a fresh container of selector panels. The previous map is cloned so addSelectorPanel
    // can reuse old panels. Both maps, the visible count and the board slots are then reset before
    // each selector from the client is added in order. The container background follows the style:
    // Modern uses an image and the configured window colour, Classic the plain container.
    logger.debug("Building selector panel");

    mSelectorContainerPanel = null;

    UserInterfaceOptions uiOptions = configurationData.getUserInterfaceOptions();

    if (mSelectorStyle.equals(SelectorStyle.MODERN)) {
      mSelectorContainerPanel = new SelectorContainerPanel(new FlowLayout(FlowLayout.LEADING, selectorSpacingX, selectorSpacingY), "/img/background_controlpanel.png", new Color(uiOptions.getArgbSelectorWindowBackground(), true));
    }
    else {
      mSelectorContainerPanel = new SelectorContainerPanel(new FlowLayout(FlowLayout.LEADING, selectorSpacingX, selectorSpacingY));
    }
    mSelectorContainerPanel.setOpaque(false);
    mSelectorContainerPanel.setDoubleBuffered(true);

    CopyOnWriteArrayList<ClientSelectorDescriptor> clientList = loadSelectorsFromClient();
    // A shallow copy that holds the same panel objects, which the loop below may reuse. Clearing
    // it at the end does not affect the panels placed in the new map.
    LinkedHashMap<String, SelectorPanel> savedMapSelectorPanel = (LinkedHashMap<String, SelectorPanel>) mapSelectorPanel.clone();
    mapSelectorPanel.clear();
    mapSelectorToComponent.clear();
    LabelInfo labelInfo = null;
    numVisibleSelectors = 0;
    listTopTwentySelectors.clear();
    if (isI2CActive()) {
      i2cBoard.clearAssignedSelectors();
    }

    long startTime = System.currentTimeMillis();

    for (ClientSelectorDescriptor selectorDescriptor : clientList) {
      labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);
      logger.debug(
          "Processing selector with labelId = " + selectorDescriptor.labelId + ": " +
          ConfigurationData.getLabelSelectorName(selectorDescriptor, labelInfo) +
          ", selectorDescriptor.alwaysOnVisible = " + selectorDescriptor.alwaysOnVisible +
          ", selectorDescriptor.alwaysOnInvisible = " + selectorDescriptor.alwaysOnInvisible +
          ", selectorDescriptor.isVisible = " + selectorDescriptor.isVisible());
      addSelectorPanel(savedMapSelectorPanel, mSelectorContainerPanel, selectorDescriptor, labelInfo, forceAllSelectorReconstruction);
      try {
        // Pauses 15 ms after each selector, so building 40 selectors takes at least 600 ms.
        Thread.sleep(15);
      } catch (InterruptedException e) {
        logger.debug(e.getMessage());
      }
    }
    logger.debug("time to build selector panel: " + (System.currentTimeMillis() - startTime) + " ms");
    savedMapSelectorPanel.clear();
    logger.debug("End building selector panel");
    return mSelectorContainerPanel;
  }

  /**
   * Updates the current GUI for each selector
   */
  private void updateSelectorPanel() {
    // Brings the existing grid in line with the client's list without rebuilding. A selector that
    // must be hidden is removed from the grid, one that must be shown but is missing is inserted
    // at its list position, and the others just refresh. panelIndex counts the listed selectors
    // before the current one that are in the grid, which is the insertion point.
    CopyOnWriteArrayList<ClientSelectorDescriptor> clientSelectorList = getClientSelectors();
    int panelIndex = 0;

    for (ClientSelectorDescriptor selectorDescriptor : clientSelectorList) {
      String key = selectorDescriptor.labelId + selectorDescriptor.selectorType.toString();

      if (mapSelectorToComponent.containsKey(selectorDescriptor.labelId + selectorDescriptor.selectorType.toString())) {
        panelIndex++;
      }

      LabelInfo labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);

      // A selector is hidden when the hide-disabled option is on, label info exists, the label is
      // not set to show when offline, and the selector is disabled.
      if (configurationData.getClientOptions().isHideDisabledSelectors()
          && labelInfo != null
          && !labelInfo.getVcomClient().showSelectorWhenOffline
          && !selectorDescriptor.isEnabled()) {

        if (mapSelectorToComponent.containsKey(key)) {
          // Removing a component shifts later children down by one, so every index above the
          // removed one is decremented. For example, with A at 0, B at 1 and C at 2, removing B
          // leaves C at 1.
          panelSelectorGrid.remove(mapSelectorToComponent.get(key).intValue());
          for (Map.Entry<String, Integer> entry : mapSelectorToComponent.entrySet()) {
            if (entry.getValue() > mapSelectorToComponent.get(key)) {
              entry.setValue(entry.getValue() - 1);
            }
          }
          mapSelectorToComponent.remove(key);
          numVisibleSelectors--;
          panelIndex = panelIndex > 0 ? panelIndex - 1 : 0;
        }
      }
      else {
        if (!mapSelectorToComponent.containsKey(key)) {
          SelectorPanel selectorPanel = mapSelectorPanel.get(key);
          if (selectorPanel != null) {
            selectorPanel.updateState();
            // Insertion shifts children at or after panelIndex up by one, so their indices are
            // incremented before the new key is recorded.
            panelSelectorGrid.add(selectorPanel, panelIndex);
            for (Map.Entry<String, Integer> entry : mapSelectorToComponent.entrySet()) {
              if (entry.getValue() >= panelIndex) {
                entry.setValue(entry.getValue() + 1);
              }
            }
            mapSelectorToComponent.put(key, panelIndex);
            numVisibleSelectors++;
            panelIndex++;
          }
        }
        else {
          SelectorPanel selectorPanel = mapSelectorPanel.get(key);
          if (selectorPanel != null) {
            selectorPanel.updateState();
          }
        }
      }
    }
    repaint();
    // Resizes for the new visible count without recentering the frame.
    repackFrame(false);
  }

  /**
   * Reuses the saved panel for the key unless none exists, the displayed name changed, or
   * reconstruction is forced; a reused panel gets the new descriptor and refreshes. Every panel is
   * added to the container and recorded under its key with its child index, count minus one, even
   * when invisible, but only visible ones are counted. The first NUM_I2C_SELECTORS panels in list
   * order get board slots, each numbered by its position in listTopTwentySelectors.
   */
  private void addSelectorPanel(
      LinkedHashMap<String, SelectorPanel> savedMapSelectorPanel,
      JPanel parentPanel,
      ClientSelectorDescriptor selectorDescriptor,
      LabelInfo labelInfo,
      boolean forceAllSelectorReconstruction) {

    boolean selectorShownInPanel = true;

    if (selectorDescriptor.isVisible() && selectorShownInPanel) {
      numVisibleSelectors++;
    }

    String name = ConfigurationData.getLabelSelectorName(selectorDescriptor, labelInfo);
    SelectorPanel selectorPanel = savedMapSelectorPanel.get(selectorDescriptor.labelId + selectorDescriptor.selectorType.toString());
    if (selectorPanel != null && selectorPanel.getSelectorName() == null) {
      logger.error("selectorPanel is not null, selectorPanel.getSelectorName() is null");
    }
    // A null name keeps the old panel, since the name comparison only runs for a non-null name.
    if (selectorPanel == null || (name != null && !name.equals(selectorPanel.getSelectorName())) || forceAllSelectorReconstruction) {
      selectorPanel = new SelectorPanel(client, selectorDescriptor, name, audioTx, audioRx, this, selectorImage);
    }
    else {
      selectorPanel.setSelectorDescriptor(selectorDescriptor);
      selectorPanel.updateState();
    }

    mapSelectorPanel.put(selectorDescriptor.labelId + selectorDescriptor.selectorType.toString(), selectorPanel);
    selectorPanel.setVisible(selectorDescriptor.isVisible());
    selectorPanel.setOpaque(false); // So we can see the background image
    if (selectorShownInPanel) {
      parentPanel.add(selectorPanel);
      mapSelectorToComponent.put(selectorDescriptor.labelId + selectorDescriptor.selectorType.toString(), parentPanel.getComponentCount() - 1);
      if (isI2CActive() && listTopTwentySelectors.size() < I2CBoard.NUM_I2C_SELECTORS) { // Add LEDs to I2C board
        selectorPanel.activateI2CBoard(i2cBoard, listTopTwentySelectors.size());
        logger.debug("Adding " + selectorDescriptor.labelId + selectorDescriptor.selectorType.toString() + " to i2c selector list");
        listTopTwentySelectors.add(new I2CState(selectorDescriptor.labelId + selectorDescriptor.selectorType.toString()));
      }
    }
  }
  
  /**
   * Builds the right-hand window buttons. It stores the panel in panelConfigRight and the maximize
   * button in labelResize, which init later switches to the restore icon when starting maximized.
   */
  private JPanel buildWindowResizePanel() {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    panelConfigRight = new JPanel(new GridBagLayout());

    JLabel labelMinimize = new JLabel(iconMinimizeUp);
    labelMinimize.addMouseListener(new MouseAdapter(){
      @Override
      public void mouseClicked(MouseEvent e) {
        setExtendedState(JFrame.ICONIFIED);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        labelMinimize.setIcon(iconMinimizeDown);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        labelMinimize.setIcon(iconMinimizeUp);
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        labelMinimize.setIcon(iconMinimizeHover);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        labelMinimize.setIcon(iconMinimizeUp);
      }
    });
    panelConfigRight.add(labelMinimize, gbc);

    labelResize = new JLabel(iconMaximizeUp);
    labelResize.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e){
        // Toggles between maximized and normal and stores the choice; a click while iconified
        // changes nothing. The hover, press and release handlers below pick restore or maximize
        // icons by the same test.
        if(Frame.MAXIMIZED_BOTH == (getExtendedState() & Frame.MAXIMIZED_BOTH)) {
          setExtendedState(Frame.NORMAL);
          PreferenceManager.setPref(PreferenceManager.PreferenceType.MAXIMIZED, Boolean.valueOf(false));
        }
        else if(JFrame.ICONIFIED != (getExtendedState() & JFrame.ICONIFIED)) {
          setExtendedState(Frame.MAXIMIZED_BOTH);
          PreferenceManager.setPref(PreferenceManager.PreferenceType.MAXIMIZED, Boolean.valueOf(true));
        }
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        if(Frame.MAXIMIZED_BOTH == (getExtendedState() & Frame.MAXIMIZED_BOTH)) {
          labelResize.setIcon(iconRestoreDown);
        }
        else if(JFrame.ICONIFIED != (getExtendedState() & JFrame.ICONIFIED)) {
          labelResize.setIcon(iconMaximizeDown);
        }
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        if(Frame.MAXIMIZED_BOTH == (getExtendedState() & Frame.MAXIMIZED_BOTH)) {
          labelResize.setIcon(iconRestoreUp);
        }
        else if(JFrame.ICONIFIED != (getExtendedState() & JFrame.ICONIFIED)) {
          labelResize.setIcon(iconMaximizeUp);
        }
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        if(Frame.MAXIMIZED_BOTH == (getExtendedState() & Frame.MAXIMIZED_BOTH)) {
          labelResize.setIcon(iconRestoreHover);
        }
        else if(JFrame.ICONIFIED != (getExtendedState() & JFrame.ICONIFIED)) {
          labelResize.setIcon(iconMaximizeHover);
        }
      }
      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        if(Frame.MAXIMIZED_BOTH == (getExtendedState() & Frame.MAXIMIZED_BOTH)) {
          labelResize.setIcon(iconRestoreUp);
        }
        else if(JFrame.ICONIFIED != (getExtendedState() & JFrame.ICONIFIED)) {
          labelResize.setIcon(iconMaximizeUp);
        }
      }
    });
    panelConfigRight.add(labelResize, gbc);

    JLabel labelClose = new JLabel(iconCloseUp);
    labelClose.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        closeWindow(true, true);
      }
      @Override
      public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        labelClose.setIcon(iconCloseDown);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        labelClose.setIcon(iconCloseUp);
      }
      @Override
      public void mouseEntered(MouseEvent e) {
        super.mouseEntered(e);
        labelClose.setIcon(iconCloseHover);
      }
      @Override
      public void mouseExited(MouseEvent e) {
        super.mouseExited(e);
        labelClose.setIcon(iconCloseUp);
      }
    });
    gbc.insets.set(0, 0, 0, 4);
    panelConfigRight.add(labelClose, gbc);

    return panelConfigRight;
  }

  /**
   * Forwards the count change to the client; talk changes also re-check the microphone.
   */
  public void modifyListenOn(int value) {
    client.modifyListenOn(value);
  }

  /**
   * The client count is updated first so updateMicrophoneStateFromSelector reads the new count.
   */
  public void modifyTalkOn(int value) {
    client.modifyTalkOn(value);
    updateMicrophoneStateFromSelector(value);
  }

  /**
   * Only ENABLED and DISABLED flip; an unavailable mic ignores the toggle.
   */
  private void flipMicrophoneState() {
    if(micState.equals(AudioIOState.ENABLED)) {
      updateMicrophoneState(false);
    }
    else if(micState.equals(AudioIOState.DISABLED)) {
      updateMicrophoneState(true);
    }
  }

  /**
   * Turning off acts only from ENABLED. Turning on acts only from DISABLED and, with a board, only
   * while off hook. Playback is started or stopped only if it is not already in that state.
   * Unavailable values are never changed here.
   */
  private void updateSpeakerState(boolean activate) {
    if(!activate && speakerState.equals(AudioIOState.ENABLED)) {
      speakerState = AudioIOState.DISABLED;
      if(audioRx.isPlaying()) {
        audioRx.setPlaying(false);
      }
    } else if((isI2CActive() && !lastHookSwitchState && activate && speakerState.equals(AudioIOState.DISABLED))
        || (!isI2CActive() && activate && speakerState.equals(AudioIOState.DISABLED))) {
      speakerState = AudioIOState.ENABLED;
      if(!audioRx.isPlaying()) {
        audioRx.setPlaying(true);
      }
    }
  }

  /**
   * Checks to see whether the microphone can be set up to transmit audio or not, including I2C.
   *
   * @param activateMic Whether to attempt to activate the microphone
   */
  private void updateMicrophoneState(boolean activateMic) {
    // Turning off acts only from ENABLED and stops recording. Turning on acts from DISABLED while
    // off hook with a board, or from any state without a board. With talk selectors active and no
    // recording, the mic is enabled and records. Otherwise a DISABLED mic becomes ENABLED without
    // recording, and any other state is marked DISABLED. So without a board, a second call with
    // true on an ENABLED, recording mic marks it DISABLED.
    int numActiveTalkSelectors = client.getNumActiveTalkSelectors();
    logger.debug(
        String.format(
            "updateMicrophoneState with activateMic = %s, numActiveTalkSelectors = %d, micState = %s, lastHookSwitchState = %s, audioTx.isRecording() = %s",
            activateMic,
            numActiveTalkSelectors,
            micState,
            lastHookSwitchState,
            audioTx.isRecording()));

    if(!activateMic && micState.equals(AudioIOState.ENABLED)) {
      micState = AudioIOState.DISABLED;
      if(audioTx.isRecording()) {
        audioTx.setRecording(false);
      }
      updateMicImage();
    } else if((activateMic && isI2CActive() && !lastHookSwitchState &&  // Off Hook
        micState.equals(AudioIOState.DISABLED))
        || (activateMic && !isI2CActive())) {
      if((numActiveTalkSelectors > 0) && !audioTx.isRecording()) {
        micState = AudioIOState.ENABLED;
        audioTx.setRecording(true);
      } else if(micState.equals(AudioIOState.DISABLED)) {
        micState = AudioIOState.ENABLED;
      } else {
        micState = AudioIOState.DISABLED;
      }
      updateMicImage();
    }
  }

  /**
   * Checks to see whether the microphone can be set up to transmit audio or not based on a selector being clicked.
   *
   * @param value +1 if a talk selector's state was just set to on, -1 if set to off
   */
  private void updateMicrophoneStateFromSelector(int value) {
    // Starts the mic when a talk selector was turned on (value > 0), at least one is active, the
    // mic is not unavailable and it is not recording. Stops it when the last talk selector was
    // turned off (value < 0) while the mic is enabled and recording. For example, turning on the
    // first talk selector with a DISABLED mic and no board enables the mic and starts recording
    // once getNumActiveTalkSelectors also reports it.
    if (initializing) {
      return;
    }
    int numActiveTalkSelectors = (int) client.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null);

    if((numActiveTalkSelectors > 0)                           &&
        !micState.equals(AudioIOState.UNAVAILABLE_DISABLED) &&
        !micState.equals(AudioIOState.UNAVAILABLE_ENABLED)  &&
        !audioTx.isRecording()                              &&
        value > 0                                             ) {
      updateMicrophoneState(true);
    } else if((numActiveTalkSelectors == 0)              &&
        micState.equals(AudioIOState.ENABLED)              &&
        audioTx.isRecording()                              &&
        value < 0                                              ) {
      updateMicrophoneState(false);
    }
  }

  /**
   * Refreshes microphone state to turn it off or on if there are no or a positive number of selectors transmitting, respectively
   */
  private void refreshMicrophoneState() {
    // Same tests as updateMicrophoneStateFromSelector but without the direction, so it corrects
    // the mic after the engine changes talk selectors; it is ignored during construction.
    if (initializing) {
      return;
    }
    int numActiveTalkSelectors = (int) client.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null);
    if((numActiveTalkSelectors > 0)                            &&
        !micState.equals(AudioIOState.UNAVAILABLE_DISABLED) &&
        !micState.equals(AudioIOState.UNAVAILABLE_ENABLED)  &&
        !audioTx.isRecording()) {
      updateMicrophoneState(true);
    } else if((numActiveTalkSelectors == 0)              &&
        micState.equals(AudioIOState.ENABLED)              &&
        audioTx.isRecording()) {
      updateMicrophoneState(false);
    }
  }

  /**
   * Order matters: the login frame learns it should close before logout shuts down the client, and
   * the frame is disposed last.
   */
  public void closeWindow(boolean closeApp, boolean isUserAction) {
    if(closeApp) {
      loginFrame.setCloseOnLogout();
    }
    logout(isUserAction);
    dispose();
  }

  private CopyOnWriteArrayList<ClientSelectorDescriptor> getClientSelectors() {
    return client.getDisplayedSelectorList();
  }

  /**
   * Builds the frame once, in a fixed order. The maps come first, since every later build writes
   * them, and the popup menu comes before any main panel. Next come spacing, scale and images from
   * preferences, then mic and speaker states from the chosen devices. Then the minimum frame size,
   * the real content pane, hot keys and size. Location and maximized state come from preferences,
   * and the preference listener is added just before the frame is shown.
   */
  private void init() {
    logger.debug("Initializing Control Panel Frame");
    mapSelectorPanel = new LinkedHashMap<String, SelectorPanel>();
    mapSelectorToComponent = new HashMap<>();
    initCustomizedFrame();
    buildPopupMenu();
    initFromPreferences();
    String micName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_MICROPHONE);
    logger.debug("Initializing microphone state with mic: " + micName);
    // The mic always starts without recording: UNAVAILABLE_DISABLED with no device and DISABLED
    // otherwise, waiting for a talk selector or a click.
    if (micName.equals(STR_DISABLED_MIC_SPEAKER_NAME)) {
      micState = AudioIOState.UNAVAILABLE_DISABLED;
      if (audioTx != null) {
        audioTx.setRecording(false);
      }
    }
    else {
      micState = AudioIOState.DISABLED;
      if(audioTx != null) {
        audioTx.setRecording(false);
      }
    }
    logger.debug("Initializing speaker state");
    String speakerName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SPEAKER);
    // With no speaker the state is UNAVAILABLE_ENABLED, so choosing a device later turns playback
    // on. Otherwise the speaker starts DISABLED and is switched on at once; with a board, that
    // waits for off hook.
    if (speakerName.equals(STR_DISABLED_MIC_SPEAKER_NAME)) {
      speakerState = AudioIOState.UNAVAILABLE_ENABLED;
      if (audioRx != null) {
        audioRx.setPlaying(false);
      }
    }
    else {
      speakerState = AudioIOState.DISABLED;
      if(audioRx != null) {
        updateSpeakerState(true);
      }
    }
    
    // Set always on top each time VCom client is launched
    setAlwaysOnTop((boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP));
    
    initFrameSizeInfo();
    JPanel topLevelPanel = buildMainPanel(true, false);
    setContentPane(topLevelPanel);
    initHotKeys();
    
    repackFrame(false);

    logger.debug("Adding window listener");
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        logout(true);
      }
    });
    // The frame icon is set on every platform except macOS.
    if(!System.getProperty("os.name").startsWith("Mac")) {
      setIconImage(LoginFrame.getLogo());
    }
    setTitle(LoginFrame.frameTitle);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // Without a stored location the frame is centred on the screen.
    Point location = (Point) PreferenceManager.getPref(PreferenceManager.PreferenceType.LAST_COORDINATE);
    logger.debug("Setting location");
    if (location == null) {
      setLocationRelativeTo(null);
    }
    else {
      setLocation(location);
    }
    // A saved maximized state maximizes the frame and shows the restore icon; repackFrame then
    // leaves the size alone.
    if(((Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.MAXIMIZED)).booleanValue()) {
      labelResize.setIcon(iconRestoreUp);
      setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH);
    }
    PreferenceManager.getPreferences().addPreferenceChangeListener(this);
    setVisible(true);
  }

  private void initCustomizedFrame() {
    // Undecorated, so the panel's own buttons replace the native title bar; AWT only accepts this
    // before the frame becomes displayable.
    setUndecorated(true);
  }

  private void initFrameSizeInfo() {
    // Measures the frame without selectors: its packed size with the default content, plus the
    // height of a main panel built without selectors, which is the two bars. That bar-only panel
    // is discarded, but building it reassigns the bar fields, which the real build in init assigns
    // again.
    logger.debug("Initializing frame size (packing)");
    pack();
    logger.debug("Initializing frame size (packing complete)");
    minFrameWidth = getPreferredSize().width;
    minFrameHeight = getPreferredSize().height;
    JPanel mainPanel = buildMainPanel(false, false);
    minFrameHeight += mainPanel.getPreferredSize().height;
  }

  private void initFromPreferences() {
    selectorSpacingX = defaultSelectorSpacingX + ((Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SELECTOR_HORIZONTAL_SPACING)).intValue();
    selectorSpacingY = defaultSelectorSpacingY + ((Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SELECTOR_VERTICAL_SPACING)).intValue();
    int scaleFactor = ((Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR)).intValue();
    updateSelectorPanel(scaleFactor, false, false);
  }

  /**
   * Repacks the JFrame based on number of selectors, which fit into a newly calculated grid and will fit within a calculated desired frame size based on those selectors
   * @param resetLocation Whether to move the JFrame back to the center of the screen
   */
  private void repackFrame(boolean resetLocation) {
    // If maximized, just stop here
    if((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
      return;
    }
    logger.debug("Repacking frame");
    // Sizes the frame for numVisibleSelectors laid out in rows of the configured buttons per row,
    // but no fewer than 3 columns. For example, 7 selectors with 4 per row give 2 rows and 4
    // columns. Width is then 4 selector widths + 5 horizontal gaps + minFrameWidth + 10. Height is
    // 2 selector heights + 3 vertical gaps + minFrameHeight + 9.
    int maxColumns = defaultBorderWidth;
    if(configurationData.getSelectorConfiguration() != null) {
      maxColumns =
          configurationData.getSelectorConfiguration().getButtonsPerRow() >
          defaultBorderWidth                                         ?
              configurationData.getSelectorConfiguration().getButtonsPerRow() :
                defaultBorderWidth;
    }
    int maxRows = numVisibleSelectors / maxColumns + (numVisibleSelectors % maxColumns > 0 ? 1 : 0);
    int actualColumns = numVisibleSelectors < maxColumns ? numVisibleSelectors : maxColumns;
    int newWidth = (actualColumns * SelectorPanel.getTotalSelectorWidth()) + ((actualColumns + 1) * selectorSpacingX) + minFrameWidth + (defaultBorderWidth + 1) + 2 * defaultBorderWidth;
    int newHeight = (maxRows * SelectorPanel.getTotalSelectorHeight()) + ((maxRows + 1) * selectorSpacingY) + minFrameHeight + defaultBorderWidth + 2 * defaultBorderWidth;
    setPreferredSize(new Dimension(newWidth, newHeight));

    // The minimum size fits one row of three selectors with four gaps, plus the bars. If either
    // side is below 320x123, the whole minimum falls back to that.
    Dimension newMinSize = new Dimension(minFrameWidth + 4 * selectorSpacingX + SelectorPanel.getTotalSelectorWidth() * 3, minFrameHeight + 2 * selectorSpacingY + SelectorPanel.getTotalSelectorHeight());
    if (newMinSize.width >= minFrameDimension.width && newMinSize.height >= minFrameDimension.height) {
      setMinimumSize (newMinSize);
    }
    else {
      setMinimumSize(minFrameDimension);
    }
    logger.debug(String.format("Resizing panel: actionColumns = %d, maxRows = %d", actualColumns, maxRows));

    pack();
    // Recentering also stores the new location as the last coordinate.
    if(resetLocation) {
      logger.debug("Resetting frame location to center");
      setLocationRelativeTo(null);
      PreferenceManager.setPref(PreferenceManager.PreferenceType.LAST_COORDINATE, getLocation());
    }
  }

  /**
   * Repacks the JFrame based on number of selectors, which will fit within a desired frame width
   * @param desiredFrameWidth Width the selector columns have to fit into
   * @param numSelectors Number of selectors to lay out
   */
  private void repackFrame(int desiredFrameWidth, int numSelectors) {
    // Fits as many columns as the width allows. The first column needs a selector plus two gaps
    // and each further one a selector plus one gap, counting only sums strictly below
    // desiredFrameWidth. With selectors 100 wide, 5-pixel gaps and a width of 330, sums of 110,
    // 215 and 320 fit and 425 does not, giving 3 columns. Seven selectors then need 3 rows.
    if((getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH) {
      return;
    }
    int w = 0;
    int maxColumns = 0;
    w = SelectorPanel.getTotalSelectorWidth() + selectorSpacingX * 2;
    if(w < desiredFrameWidth) {
      maxColumns++;
      while(w < desiredFrameWidth) {
        w += SelectorPanel.getTotalSelectorWidth() + selectorSpacingX;
        if(w < desiredFrameWidth) {
          maxColumns++;
        }
      }
    }
    if(maxColumns == 0) {
      logger.error("Unable to fit a single column into provided width at the current selector width.");
      return;
    }
    int maxRows = numSelectors / maxColumns + (numSelectors % maxColumns > 0 ? 1 : 0);
    int actualColumns = numSelectors < maxColumns ? numSelectors : maxColumns;
    // A gap of 0 still adds 1 pixel; the fixed 3 plus the two border widths add to the frame
    // edges.
    int newWidth = (actualColumns * SelectorPanel.getTotalSelectorWidth()) + (selectorSpacingX == 0 ? 1 : ((actualColumns + 1) * selectorSpacingX)) + minFrameWidth + 3 + 2 * defaultBorderWidth;

    int newHeight = (maxRows * SelectorPanel.getTotalSelectorHeight()) + (selectorSpacingY == 0 ? 1 : ((maxRows + 1) * selectorSpacingY)) + minFrameHeight + 3 + 2 * defaultBorderWidth;
    setPreferredSize(new Dimension(newWidth, newHeight));
    pack();

    // A changed column count is saved as buttons per row and the selector assignments are sent to
    // the engine, so later rebuilds keep the width the user chose.
    if(actualColumns != configurationData.getSelectorConfiguration().getButtonsPerRow()) {
      configurationData.getSelectorConfiguration().setButtonsPerRow((short)actualColumns);
      client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
    }
  }

  /**
   * Sends the current state of the selector being displayed by (a specific GUI selector panel) to the VCom Engine.
   *
   * @param selectorDescriptor Selector descriptor which holds all information of the selector
   * @param isTx               Whether the selector is being used as transmit/talk
   */
  private void sendSelectorState(SelectorDescriptor selectorDescriptor, boolean isTx) {
    // Parameters go to the client by name; isTx says whether the talk or the listen side of the
    // descriptor is being reported.
    HashMap<String, Object> parameterMap = new HashMap<String, Object>(1);
    parameterMap.put("selectorDescriptor", selectorDescriptor);
    parameterMap.put("isTx", Boolean.valueOf(isTx));
    client.doClientAction(ClientMessageType.ACTION_SEND_SELECTOR_STATE, parameterMap);
  }

  /**
   * Sets the mic label to the icon of the current state; each unavailable state has its own icon.
   */
  private void updateMicImage() {
    switch(micState) {
    case DISABLED:
      labelMic.setIcon(iconMicDisabledUp);
      break;
    case ENABLED:
      labelMic.setIcon(iconMicEnabledUp);
      break;
    case UNAVAILABLE_DISABLED:
      labelMic.setIcon(iconMicDisabledUnavailable);
      break;
    case UNAVAILABLE_ENABLED:
      labelMic.setIcon(iconMicEnabledUnavailable);
      break;
    }
  }

  /**
   * Updates the scale of the selector panel (GUI based) based on a new scale factor
   * @param scalePercentage New scale in percent, or -1 to keep the current scale
   * @param rebuildFrame Whether to rebuild the frame afterwards
   * @param resetLocation Whether to move the frame back to the center of the screen when rebuilding
   */
  private void updateSelectorPanel(int scalePercentage, boolean rebuildFrame, boolean resetLocation) {
    // Scale selector size
    if(scalePercentage != -1) {
      // A percentage such as 150 becomes a scale of 1.5, and Classic selectors use dynamic
      // settings when scaling. Passing -1 keeps the current scale but still rebuilds the images.
      boolean useDynamicSettings = mSelectorStyle.equals(SelectorStyle.CLASSIC);
      SelectorPanel.updateScale(scalePercentage / 100.0f, useDynamicSettings);
    }

    // Initialize new selector panel image assets
    try {
      // Images are rebuilt at the current selector size, border and shadow, so this must follow
      // any scale change; failures are only printed.
      selectorImage.initImages(SelectorPanel.getTotalSelectorWidth(), SelectorPanel.getTotalSelectorHeight(),
          SelectorPanel.getBorderWidth(), SelectorPanel.getShadowSize(),
          configurationData, version);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // init passes false here because no content pane exists yet at that point.
    if (rebuildFrame) {
      rebuildFrame(resetLocation, true);
    }
  }

  /**
   * Binds fixed keys in the root pane maps; each key maps to the popup item label, which serves as
   * the action id.
   */
  protected void initKeyStrokeHandler(InputMap inputMap, ActionMap actionMap) {
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), POPUP_MASTER_VOLUME_UP);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), POPUP_MASTER_VOLUME_DOWN);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), POPUP_MICROPHONE_ONOFF);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), POPUP_SPEAKER_ONOFF);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, 0), POPUP_ALWAYS_ON_TOP);

    Action actionIncreaseVolume = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Keypad + adjusts the selector under the mouse pointer if it is an enabled SelectorPanel
        // in the grid; otherwise it raises the master slider by one minor tick. getComponentAt may
        // return the grid itself, which the instanceof test routes to the slider. A disabled
        // selector under the pointer gets no change.
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        Point point = new Point(pointerInfo.getLocation());
        SwingUtilities.convertPointFromScreen(point, panelSelectorGrid);
        if (panelSelectorGrid.getComponentAt(point) != null && (panelSelectorGrid.getComponentAt(point) instanceof SelectorPanel)) {
          SelectorPanel selectorPanel = (SelectorPanel) panelSelectorGrid.getComponentAt(point);
          if (selectorPanel != null && selectorPanel.isSelectorDescriptorEnabled()) {
            selectorPanel.increaseSelectorVolume();
          }
        }
        else {
          sliderVolume.setValue(sliderVolume.getValue() + sliderVolume.getMinorTickSpacing());
        }
      }
    };

    Action actionDecreaseVolume = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        PointerInfo pointerInfo = MouseInfo.getPointerInfo();
        Point point = new Point(pointerInfo.getLocation());
        SwingUtilities.convertPointFromScreen(point, panelSelectorGrid);
        if (panelSelectorGrid.getComponentAt(point) != null && (panelSelectorGrid.getComponentAt(point) instanceof SelectorPanel)) {
          SelectorPanel selectorPanel = (SelectorPanel) panelSelectorGrid.getComponentAt(point);
          if (selectorPanel != null && selectorPanel.isSelectorDescriptorEnabled()) {
            selectorPanel.decreaseSelectorVolume();
          }
        }
        else {
          sliderVolume.setValue(sliderVolume.getValue() - sliderVolume.getMinorTickSpacing());
        }
      }
    };

    Action actionClickMicrophoneButton = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        flipMicrophoneState();
      }
    };

    Action actionAlwaysOnTop = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The check box is kept in step with the frame's state before the new state is stored.
        cbMenuItemAlwaysOnTop.setSelected(!cbMenuItemAlwaysOnTop.isSelected());
        setAlwaysOnTop(!isAlwaysOnTop());
        PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_ALWAYS_ON_TOP, Boolean.valueOf(isAlwaysOnTop()));
      }
    };

    actionMap.put(POPUP_MASTER_VOLUME_UP, actionIncreaseVolume);
    actionMap.put(POPUP_MASTER_VOLUME_DOWN, actionDecreaseVolume);
    actionMap.put(POPUP_MICROPHONE_ONOFF, actionClickMicrophoneButton);
    actionMap.put(POPUP_ALWAYS_ON_TOP, actionAlwaysOnTop);
  }

  /**
   * Clears and rebinds all root pane keys on each rebuild, because the selector panels are
   * replaced. A selector hot key maps to an id made of key code and modifier mask; for example, F1
   * with Ctrl and Shift gives "112_3". Selectors sharing a key combination share one
   * SelectorAction, and each extra panel is added to it.
   */
  private void initHotKeys() {
    InputMap inputMap = getRootPane().getInputMap();
    ActionMap actionMap = getRootPane().getActionMap();
    inputMap.clear();
    actionMap.clear();

    initKeyStrokeHandler(inputMap, actionMap);

    for (Map.Entry<String, SelectorPanel> panelEntry : mapSelectorPanel.entrySet()) {
      ClientSelectorDescriptor descriptor = panelEntry.getValue().getSelectorDescriptor();
      // A key code of 0 or less means the selector has no hot key.
      if (descriptor.hotKey.virtualKeyCode > 0) {
        int modifier = descriptor.hotKey.bAltKey ? KeyEvent.ALT_MASK : 0;
        modifier |= descriptor.hotKey.bControlKey ? KeyEvent.CTRL_MASK : 0;
        modifier |= descriptor.hotKey.bShiftKey ? KeyEvent.SHIFT_MASK : 0;
        KeyStroke keyStroke = KeyStroke.getKeyStroke(descriptor.hotKey.virtualKeyCode, modifier);
        String id = descriptor.hotKey.virtualKeyCode + "_" + modifier;
        inputMap.put(keyStroke, id);

        if (actionMap.get(id) == null) {
          actionMap.put(id, new SelectorAction(panelEntry.getValue(), this));
        }
        else {
          ((SelectorAction) actionMap.get(id)).addSelectorPanel(panelEntry.getValue());
        }
      }
    }
  }

  /**
   * Source of the selectors that buildSelectorPanel adds; a subclass can override it.
   */
  protected CopyOnWriteArrayList<ClientSelectorDescriptor> loadSelectorsFromClient() {
    return getClientSelectors();
  }

  /**
   * Reports each side whose flag is on and that the type supports, and raises its count. The
   * listen count is raised once more for a TALK selector with listen on whose label is a VCOM
   * client, and once for an active call notification.
   */
  protected void addTalkListen(ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo) {
    if (selectorDescriptor.isRxOn() && (selectorDescriptor.selectorType.equals(SelectorType.LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN))) {
      sendSelectorState(selectorDescriptor, false);
      modifyListenOn(1);
    }
    if (selectorDescriptor.isTxOn() && (selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType.equals((SelectorType.TALK_LISTEN)))) {
      sendSelectorState(selectorDescriptor, true);
      modifyTalkOn(1);
    }
    if (selectorDescriptor.selectorType.equals(SelectorType.TALK) && selectorDescriptor.isRxOn() && labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT)) {
      modifyListenOn(selectorDescriptor.isRxOn() ? 1 : -1);
    }
    if(selectorDescriptor.isCallNotificationOn()) {
      modifyListenOn(1);
    }
  }

  /**
   * Updates the state of the talk/listen assignment of a selector based on its talk/listen button being pressed
   *
   * @param selectorPanel SelectorPanel that was pressed to assign talk/listen
   */
  public void updateTalkListen(SelectorPanel selectorPanel) {
    // Reads the flags as they now stand on the panel's descriptor. Each side present for the type
    // raises or lowers its count by one and is sent to the engine; the talk change also re-checks
    // the microphone through modifyTalkOn.
    ClientSelectorDescriptor selectorDescriptor = selectorPanel.getSelectorDescriptor();
    if (selectorDescriptor.selectorType.equals(SelectorType.LISTEN) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN)) {
      if (selectorDescriptor.isRxOn()) {
        modifyListenOn(1);
      }
      else {
        modifyListenOn(-1);
      }
      sendSelectorState(selectorDescriptor, false);
    }
    if (selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN)) {
      if (selectorDescriptor.isTxOn()) {
        modifyTalkOn(1);
      }
      else {
        modifyTalkOn(-1);
      }
      sendSelectorState(selectorDescriptor, true);
    }
    selectorPanel.updateState();
    selectorPanel.repaint();
  }

  /**
   * Detaches from every source before the client goes away: network events, the capture thread,
   * preferences and the board. A missing or closed preference listener only logs a warning, so
   * logout continues. The engine client is shut down only for user actions.
   */
  protected void logout(boolean isUserAction) {
    if(networkEventHandler != null) {
      logger.debug("Deleting network handler observer...");
      networkEventHandler.deleteObserver(this);
    }
    logger.debug("Stopping audioTx...");
    if(audioTx != null) {
      audioTx.stopThread();
    }
    logger.debug("Removing preference change listener...");
    try {
      PreferenceManager.getPreferences().removePreferenceChangeListener(this);
    } catch (IllegalArgumentException e) {
      logger.warn("Preference listener was not registered; could not remove it.");
    } catch (IllegalStateException e) {
      logger.warn("Preference listener in illegal state.");
    }

    if(isUserAction && client != null) {
      logger.debug("Shutting down client...");
      shutdownClient();
    }
    if(isI2CActive()) {
      logger.debug("Disconnecting from i2c board");
      i2cBoard.deleteObserver(this);
      i2cBoard.setConnectedToControlPanel(false);
    }
  }

  /**
   * Creates an icon-only, non-focusable black button with a 5-pixel empty border.
   */
  protected JButton makeConfigPanelButton(ImageIcon imageIcon) {
    JButton button = new JButton("");
    button.setIcon(imageIcon);
    button.setFocusable(false);
    button.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    button.setBackground(Color.BLACK);

    return button;
  }

  /**
   * Updates the GUI layout of the selector container when a component of the JFrame is resized
   */
  void resizeFrame() {
    // Uses the current width so columns follow a user's resize; repackFrame returns at once for a
    // maximized frame.
    repackFrame(getWidth(), numVisibleSelectors);
  }

  /**
   * Replaces codecHandler with one matching the configured codec id and sample rate; Speex also
   * takes the encoding quality plus 8. An unhandled codec logs an error and keeps the previous
   * handler.
   */
  private void resetCodecHandler() {
    IntracomDefines.AudioCodec codec = IntracomDefines.AudioCodec.get(client.getConfigurationData().getAudioOptions().getUcAudioCodec());
    switch(codec) {
      case PCM_20MS_CODEC:
        codecHandler = new CodecHandler(
            codec,
            client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
            CodecHandler.FrameSizeInMs.MS_20);
        break;
      case PCM_5MS_CODEC:
        codecHandler = new CodecHandler(
            codec,
            client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
            CodecHandler.FrameSizeInMs.MS_05);
        break;
      case SPEEX_AUDIO_CODEC:
        codecHandler = new SpeexHandler(
            codec,
            client.getConfigurationData().getAudioOptions().getwAudioEncodeSampleRateInHz(),
            (client.getConfigurationData().getAudioOptions().getcEncodingQuality() + 8),
            CodecHandler.FrameSizeInMs.MS_20);
        break;
      default:
        logger.error("Fatal error: unhandled codec specified - " + codec);
        break;
    }
  }

  private boolean isI2CActive() {
    // A board counts as active whenever one was passed to the constructor.
    return i2cBoard != null;
  }

  /**
   * Change the look and feel of component panels based on the selected theme
   */
  private void updateUserInterfaceSettings() {
    // Colours the five bar panels from the last main panel build. Classic uses one fixed bar
    // colour; other styles use the top and bottom colours from the engine's interface options,
    // made opaque by the Color(int) constructor.
    if(mSelectorStyle.equals(SelectorStyle.CLASSIC)) {
      panelConfig.setBackground(new Color(UserInterfaceOptions.COLOR_CLASSIC_BARS));
      panelConfigLeft.setBackground(new Color(UserInterfaceOptions.COLOR_CLASSIC_BARS));
      panelConfigRight.setBackground(new Color(UserInterfaceOptions.COLOR_CLASSIC_BARS));
      panelAudio.setBackground(new Color(UserInterfaceOptions.COLOR_CLASSIC_BARS));
      panelAudioSub.setBackground(new Color(UserInterfaceOptions.COLOR_CLASSIC_BARS));
    } else {
      UserInterfaceOptions uiOptions = configurationData.getUserInterfaceOptions();
      Color colorTop, colorBottom;

      colorTop = new Color(uiOptions.getArgbTopBorderBackground());
      colorBottom = new Color(uiOptions.getArgbBottomBorderBackground());

      panelConfig.setBackground(colorTop);
      panelConfigLeft.setBackground(colorTop);
      panelConfigRight.setBackground(colorTop);
      panelAudio.setBackground(colorBottom);
      panelAudioSub.setBackground(colorBottom);
    }
  }
}
