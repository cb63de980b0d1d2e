/*
 * Renders one selector button on the control panel and turns mouse input into talk and listen
 * state changes for a ClientSelectorDescriptor. A press or release goes through
 * updateState(pressType) to updateSelectorState, which passes it to updateTxState, updateRxState
 * or updateRxTxState. Those methods flip the descriptor flags, adjust the frame's talk and listen
 * counters, send the new state through the Client, and pick an image enum from a static lookup
 * table. paintComponent maps that enum to an image in imageArray; these images are rendered once
 * in the constructor with the name and gain text baked in. Sizes and fonts are static and shared
 * by every panel, so updateScale must run before panels are built. A per-panel java.util.Timer
 * repaints every 250 ms so the button blinks while a call notification is active.
 */
package com.lorvidex.vcom.gui.graphics;

import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.dialogs.DialPadDialog;
import com.lorvidex.vcom.gui.graphics.GraphicDefines.SelectorImageEnum;
import com.lorvidex.vcom.gui.graphics.GraphicDefines.SelectorPressType;
import com.lorvidex.vcom.i2c.I2CBoard;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.IntracomMessages;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.lorvidex.vcom.library.types.LabelType;
import com.lorvidex.vcom.util.UserMotion;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Instance fields hold the state of one button; the static sizes, fonts and lookup tables below
 * are shared by every instance.
 */
public class SelectorPanel extends JPanel {

	// constants
	private static final int defaultSelectorWidth = 90;
	private static final int defaultSelectorHeight = 30;
	private static final int defaultFontSize = 13;
	private static final int defaultLegendFontSize = 8;
	private static final int defaultBorderWidth = 5;
	/**
	 * Public so other code can read the default shadow; updateScale scales from this value rather
	 * than from the current shadowSize.
	 */
	public static final int DEFAULT_SHADOW_SIZE = 4;
	/**
	 * OFF draws the normal image. While a notification is active, each paint draws the paired
	 * image and then switches between FLASH_OFF and FLASH_ON, so successive repaints blink.
	 */
	private enum CallNotificationState {
		OFF,
		FLASH_OFF,
		FLASH_ON
	}

	/**
	 * Mutable static layout values read by every panel. A change affects text drawing and size
	 * queries at once, but a panel keeps the preferred size it was given in its constructor.
	 */
	private static int selectorWidth = defaultSelectorWidth;
	private static int selectorHeight = defaultSelectorHeight;
	private static int fontSize = defaultFontSize;
	private static int borderWidth = defaultBorderWidth;
	private static int fontSizeLegends = defaultLegendFontSize;
	private static int shadowSize = DEFAULT_SHADOW_SIZE;

	/**
	 * Stays null for spacer selectors (labelId -1). PopupListener checks for null and then
	 * forwards mouse events to the frame's content pane instead of showing a menu.
	 */
	private JPopupMenu popupMenu = null;

	/**
	 * Each menu text also serves as that item's action command. The client-login item is the
	 * exception in use: its text switches between enable and disable, but its command is always
	 * DISABLE_CLIENT_LOGIN.
	 */
	public final static String INCREASE_SELECTOR_VOLUME = "Selector Volume +";
	public final static String DECREASE_SELECTOR_VOLUME = "Selector Volume -";
	private final static String RELEASE_REMOTE_TALK = "Release Remote Talk";
	private final static String DISABLE_CLIENT_LOGIN = "Disable Client Login";
	private final static String ENABLE_CLIENT_LOGIN = "Enable Client Login";
	private final static String DIAL_PAD = "Dial Pad";
	private final static String SIP_DISCONNECT = "Disconnect";

	/**
	 * Rebuilt by updateScale. selectorFont draws the selector name, and gainFont draws the dB
	 * legend and is set on the popup menu.
	 */
	private static Font selectorFont = new Font ("SansSerif", Font.PLAIN, fontSize);
	private static Font gainFont = new Font ("SansSerif", Font.BOLD, fontSizeLegends);

	/**
	 * All instances log to the same named log4j logger.
	 */
	private Logger logger = Logger.getLogger("com.lorvidex.vcom");

	// members
	private Client client = null;
	private ControlPanelFrame controlPanelFrame;
	private SelectorImage selectorImage = null;
	private ClientSelectorDescriptor selectorDescriptor  = null;
	/**
	 * Synchronized so the descriptor reference can be swapped from another thread; most code below
	 * reads it through this getter.
	 */
	public synchronized ClientSelectorDescriptor getSelectorDescriptor() { return selectorDescriptor; }
	public synchronized void setSelectorDescriptor(ClientSelectorDescriptor selectorDescriptor) { this.selectorDescriptor = selectorDescriptor; }
	private LabelInfo labelInfo = null;
	/**
	 * Set by both updateState overloads. It is OFF while the descriptor is disabled, and otherwise
	 * comes from one of the lookup tables; paintComponent and the mouse guards read it.
	 */
	private SelectorImageEnum imageState = null;
	private String selectorName = null;
	public String getSelectorName() { return this.selectorName; }
	private I2CBoard i2cBoard = null;

	/**
	 * Slot number on i2cBoard; it is used only when i2cBoard is non-null, which needs
	 * activateI2CBoard to have run.
	 */
	private int i2cIndex;
	/**
	 * Recorded by an accepted press with its time and zone, and cleared by the matching release.
	 * If it is null at release time the release is ignored, because its press was rejected.
	 */
	private UserMotion lastUserMotion = null;
	private CallNotificationState callNotificationState = CallNotificationState.OFF;
	/**
	 * Replaced on each activation of the notification; the previous timer is cancelled first, so a
	 * panel has at most one live timer.
	 */
	private Timer callNotificationTimer;
	public short getLabelId() { return getSelectorDescriptor().labelId; }

	/**
	 * Pre-rendered images whose index layout must match paintComponent. TALK and LISTEN use 5
	 * entries: 0 off, 1 talk/listen off voice inactive, 2 off voice active, 3 on voice inactive, 4
	 * on voice active. TALK_LISTEN uses 9, adding listen-on and both-on pairs at 5 to 8. SPACER
	 * uses 1.
	 */
	private BufferedImage[] imageArray = null;

	/**
	 * Tables indexed by 0/1 flags, so each state needs one array lookup instead of nested
	 * conditionals.
	 */
	private static SelectorImageEnum[][][] lookupTableTalkListen = null;
	private static SelectorImageEnum[][] lookupTableTalk = null;
	private static SelectorImageEnum[][] lookupTableListen = null;

	static {
		// Index order is [rx][tx][voice]. For example, listen on, talk off and voice active gives
		// [1][0][1], which is TALKLISTEN_LISTEN_ON_VOICE_ACTIVE.
		lookupTableTalkListen = new SelectorImageEnum[2][2][2];

        lookupTableTalkListen[0][0][0] = SelectorImageEnum.TALKLISTEN_OFF_VOICE_INACTIVE;
        lookupTableTalkListen[0][0][1] = SelectorImageEnum.TALKLISTEN_OFF_VOICE_ACTIVE;
        lookupTableTalkListen[1][0][0] = SelectorImageEnum.TALKLISTEN_LISTEN_ON_VOICE_INACTIVE;
        lookupTableTalkListen[1][0][1] = SelectorImageEnum.TALKLISTEN_LISTEN_ON_VOICE_ACTIVE;
        lookupTableTalkListen[0][1][0] = SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_INACTIVE;
        lookupTableTalkListen[0][1][1] = SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_ACTIVE;
        lookupTableTalkListen[1][1][0] = SelectorImageEnum.TALKLISTEN_ON_VOICE_INACTIVE;
        lookupTableTalkListen[1][1][1] = SelectorImageEnum.TALKLISTEN_ON_VOICE_ACTIVE;

        // Index order is [tx][voice]; for example, talk on with no voice activity gives [1][0],
        // which is TALK_ON_VOICE_INACTIVE.
        lookupTableTalk = new SelectorImageEnum[2][2];
        lookupTableTalk[0][0] = SelectorImageEnum.TALK_OFF_VOICE_INACTIVE;
        lookupTableTalk[0][1] = SelectorImageEnum.TALK_OFF_VOICE_ACTIVE;
        lookupTableTalk[1][0] = SelectorImageEnum.TALK_ON_VOICE_INACTIVE;
        lookupTableTalk[1][1] = SelectorImageEnum.TALK_ON_VOICE_ACTIVE;

        // Index order is [rx][voice], the same pattern as the talk table.
        lookupTableListen = new SelectorImageEnum[2][2];
        lookupTableListen[0][0] = SelectorImageEnum.LISTEN_OFF_VOICE_INACTIVE;
        lookupTableListen[0][1] = SelectorImageEnum.LISTEN_OFF_VOICE_ACTIVE;
        lookupTableListen[1][0] = SelectorImageEnum.LISTEN_ON_VOICE_INACTIVE;
        lookupTableListen[1][1] = SelectorImageEnum.LISTEN_ON_VOICE_ACTIVE;
	}

	/**
	 * Full footprint including both borders and the shadow; with the defaults this is 90 + 2*5 + 4
	 * = 104 wide and 30 + 10 + 4 = 44 high.
	 */
	public static int getTotalSelectorWidth() { return selectorWidth + (SelectorPanel.borderWidth * 2) + SelectorPanel.shadowSize; }
	public static int getTotalSelectorHeight() { return selectorHeight + (SelectorPanel.borderWidth * 2) + SelectorPanel.shadowSize; }

	/**
	 * Footprint without the shadow; with the defaults this is 100 by 40. drawAudioGainText always
	 * centers against these values.
	 */
	public static int getSelectorWithBorderWidth() { return selectorWidth + (SelectorPanel.borderWidth * 2); }
	public static int getSelectorWithBorderHeight() { return selectorHeight + (SelectorPanel.borderWidth * 2); }

	public static int getSelectorWidth() { return selectorWidth; }
	public static void setSelectorWidth(int selectorWidth) { SelectorPanel.selectorWidth = selectorWidth; }

	public static int getSelectorHeight() { return selectorHeight;	}

	public static int getShadowSize() { return SelectorPanel.shadowSize; }
	public static void setShadowSize(int size) { SelectorPanel.shadowSize = size; }

	/**
	 * Recomputes every size from the defaults, not from the current values, so repeated calls do
	 * not compound. Casts truncate: at scale 1.5 the width is 135, height 45, font 19 (from 19.5),
	 * legend 12, border 7 (from 7.5), and shadow 6 when dynamic settings are on.
	 */
	public static void updateScale(float scaleFactor, boolean useDynamicSettings) {
		// Scale all sizes
		SelectorPanel.selectorWidth = (int) (defaultSelectorWidth * scaleFactor);
		SelectorPanel.selectorHeight = (int) (defaultSelectorHeight * scaleFactor);
		SelectorPanel.fontSize = (int) (defaultFontSize * scaleFactor);
		SelectorPanel.fontSizeLegends = (int) (defaultLegendFontSize * scaleFactor);

		// Create new fonts
		selectorFont = new Font ("SansSerif", Font.PLAIN, fontSize);
		// Built from the same expression as fontSizeLegends, so both hold the same size.
		gainFont = new Font ("SansSerif", Font.BOLD, (int) (defaultLegendFontSize * scaleFactor));

		// Adjust border and shadow widths
		SelectorPanel.borderWidth = (int) (defaultBorderWidth * scaleFactor);
		// Without dynamic settings the shadow is dropped entirely, whatever the scale.
		if (useDynamicSettings) {
			SelectorPanel.shadowSize = (int) (DEFAULT_SHADOW_SIZE * scaleFactor);
		} else {
			SelectorPanel.shadowSize = 0;
		}
	}

	public static void setSelectorHeight(int selectorHeight) { SelectorPanel.selectorHeight = selectorHeight; }

	public static int getFontSize() { return SelectorPanel.fontSize; }
	public static void setFontSize(int fontSize) { SelectorPanel.fontSize = fontSize; }

	public static int getFontSizeLegends() { return SelectorPanel.fontSizeLegends; }
	public static void setFontSizeLegends(int fontSize) { SelectorPanel.fontSizeLegends = fontSize; }

	public static int getBorderWidth() { return borderWidth; }
	public static void setBorderWidth(int borderWidth) { SelectorPanel.borderWidth = borderWidth; }

	/**
	 * 
	 * @param i2cBoard
	 * @param i2cIndex
	 */
	public void activateI2CBoard(I2CBoard i2cBoard, int i2cIndex) {
		// Claims the board slot only when the descriptor is visible and enabled. Afterwards every
		// call to updateSelectorState reasserts or releases the slot and drives its LED. Needs
		// selectorDescriptor, which the constructor sets.
		this.i2cBoard = i2cBoard;
		this.i2cIndex = i2cIndex;
		if (selectorDescriptor.isVisible() && selectorDescriptor.isEnabled()) {
			this.i2cBoard.assignSelector(i2cIndex, true);
		}
	}

	/**
	 * 
	 * @param client
	 * @param selectorDescriptor
	 * @param selectorName
	 * @param audioTx
	 * @param audioRx
	 * @param controlPanelFrame
	 */
	public SelectorPanel(
			Client client,
			ClientSelectorDescriptor selectorDescriptor,
			String selectorName,
			AudioTx audioTx,
			AudioRx audioRx,
			ControlPanelFrame controlPanelFrame,
			SelectorImage selectorImage) {

		// set the size of the panel
		this.setPreferredSize(new Dimension(getTotalSelectorWidth(), getTotalSelectorHeight()));

		// the panel itself does not take keyboard focus
		this.setFocusable(false);

		//create controls
		this.selectorDescriptor = selectorDescriptor;
		this.client = client;
		this.controlPanelFrame = controlPanelFrame;
		this.selectorName = selectorName;
		this.selectorImage = selectorImage;

		// retrieve label data
		labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, getSelectorDescriptor().labelId);

		// set the state of the selector buttons
		logger.debug("Initializing selector state for " + selectorName);
		// Runs with flipState false, so no flags change and nothing is sent; it only derives the
		// initial imageState. It must follow the labelInfo fetch above, because the TALK path
		// reads labelInfo. i2cBoard is still null here, so no LED is touched.
		updateState();

		// initialize the image
		String selectorGainText = null;
		// Each gain step is 6 dB; for example, step -2 gives "-12" and then "-12 dB". Step 0 and
		// any value outside -4..2 leave the text null, so no legend is drawn.
		switch(getSelectorDescriptor().audioReceiveLevelGainStep) {
		case -1:
			selectorGainText = "-6";
			break;
		case -2:
			selectorGainText = "-12";
			break;
		case -3:
			selectorGainText = "-18";
			break;
		case -4:
			selectorGainText = "-24";
			break;
		case 1:
			selectorGainText = "+6";
			break;
		case 2:
			selectorGainText = "+12";
			break;
		default:
			break;
		}
		// Appends the unit only when a step value was chosen above.
		if (selectorGainText != null && selectorGainText.isEmpty() == false) {
			selectorGainText += " dB";
		}

		long startTime = System.nanoTime();
		logger.debug("begin initializeImageArray");
		// The name and gain are drawn into the images only here. A later change to either is not
		// shown by this panel, because the array is built only in its constructor.
		initializeImageArray(getSelectorDescriptor().selectorType, selectorName, selectorGainText);
		logger.debug("end initializeImageArray: " + (System.nanoTime() - startTime) + " ns");

		// build popup menu
		startTime = System.nanoTime();
		logger.debug("begin buildPopupMenu");
		// Also registers PopupListener, even for spacers, which have no menu.
		buildPopupMenu();
		logger.debug("end buildPopupMenu: " + (System.nanoTime() - startTime) + " ns");

		// add a mouse motion listener
		this.addMouseMotionListener(new MouseAdapter() {
			// Sets the hand cursor on every move over the panel.
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				setCursor(new Cursor(Cursor.HAND_CURSOR));
			}
		});

		// add the mouse adapter
		this.addMouseListener(new MouseAdapter() {

			// A press is ignored when the selector is OFF, when it is not a plain left click (a
			// Ctrl+left click is excluded too), when it falls outside the drawn selector
			// rectangle, or when the descriptor is locked. An ignored press leaves lastUserMotion
			// unchanged.
			@Override
			public void mousePressed(MouseEvent e) {
				// mouse button is pressed
				if (imageState.equals(SelectorImageEnum.OFF) == true ||
					e.getButton() != MouseEvent.BUTTON1 ||
					(e.getButton() == MouseEvent.BUTTON1 && e.isControlDown() == true) ||
					selectorImage.getSelectorRectangle().contains(e.getX(), e.getY()) == false ||
					getSelectorDescriptor().isLocked() == true) {
					return;
				}

				// Zones are measured against the panel width, which includes border and shadow,
				// not against the selector rectangle.
				JPanel panel = (JPanel) e.getSource();
				// if split selector zone is enabled
				// then split the button into 3 zones
				boolean splitSelectorZoneEnabled = client.getConfigurationData().getClientOptions().isSplitSelectorCenterZone();

				SelectorPressType pressType = null;

				// With the split option, TALK_LISTEN is cut into thirds. At a width of 104, x < 34
				// is LISTEN, x < 69 is SPLIT, and the rest is TALK. Without the option, x < 52 is
				// LISTEN and the rest is TALK.
				if(splitSelectorZoneEnabled && getSelectorDescriptor().selectorType.equals(SelectorType.TALK_LISTEN)) {
					// identify location of mouse click and store the press type
					if(e.getX() < panel.getWidth()/3) {
						pressType = SelectorPressType.LISTEN;
					}
					else if (e.getX() < 2*panel.getWidth()/3) {
						pressType =  SelectorPressType.SPLIT;
					}
					else {
						pressType =  SelectorPressType.TALK;
					}
				}
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.TALK_LISTEN)) {
					// identify location of mouse click and store the press type
					if(e.getX() < panel.getWidth()/2) {
						pressType =  SelectorPressType.LISTEN;
					} else {
						pressType =  SelectorPressType.TALK;
					}

				}
				// if it is a solo tx only selector change state to tx
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.TALK)) {
					pressType =  SelectorPressType.TALK;
				}
				// if it is a solo rx only selector change state to rx
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.LISTEN)) {
					pressType =  SelectorPressType.LISTEN;
				}

				// The press itself toggles the state at once; the release below decides whether to
				// toggle it back (momentary) or leave it latched.
				updateState(pressType);

				// The time and zone are kept so the release can measure the hold length and see
				// which zone the press started in.
				lastUserMotion = new UserMotion(System.currentTimeMillis(),pressType);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Applies the same guards as the press, except the rectangle test, which is
				// handled separately below.
				if (imageState.equals(SelectorImageEnum.OFF) == true ||
						lastUserMotion == null ||
						e.getButton() != MouseEvent.BUTTON1 ||
						getSelectorDescriptor().isLocked() == true) {

						return;
					}

				// A release outside the rectangle never latches anything new. If the press turned
				// talk on (TALK or SPLIT zone) and either latchDisable flag is set, talk is
				// flipped back off; in every case the motion is then forgotten.
				if(selectorImage.getSelectorRectangle().contains(e.getX(), e.getY()) == false) {
					if((lastUserMotion.touchType.equals(SelectorPressType.TALK) || lastUserMotion.touchType.equals(SelectorPressType.SPLIT))
							&& getSelectorDescriptor().isTxOn() == true
							&&	(getSelectorDescriptor().latchDisable == true ||
							labelInfo.getSettings().latchDisable == true)) {
							updateState(SelectorPressType.TALK);
					}
					lastUserMotion = null;
					return;
				}

				// The release zone is computed again because the pointer may have moved to another
				// zone since the press.
				JPanel panel = (JPanel) e.getSource();
				assert lastUserMotion != null;
				// check for valid selector for talk action
				SelectorPressType pressType = null;
				// now switch depending on the selector type
				if (client.getConfigurationData().getClientOptions().isSplitSelectorCenterZone() && getSelectorDescriptor().selectorType.equals(SelectorType.TALK_LISTEN)) {
					if(e.getX() < panel.getWidth()/3) {
						pressType = SelectorPressType.LISTEN;
					}
					else if (e.getX() < 2*panel.getWidth()/3) {
						pressType = SelectorPressType.SPLIT;
					}
					else {
						pressType = SelectorPressType.TALK;
					}

					// A press in the talk or split zone that slides into the listen zone before
					// release is treated as a talk release: with latching disabled and talk on,
					// talk is flipped back off.
					if ((lastUserMotion.touchType.equals(SelectorPressType.TALK) || lastUserMotion.touchType.equals(SelectorPressType.SPLIT))
							&& pressType.equals(SelectorPressType.LISTEN)
							&& getSelectorDescriptor().isTxOn() == true
							&&	(getSelectorDescriptor().latchDisable == true ||
								labelInfo.getSettings().latchDisable == true)) {
							updateState(SelectorPressType.TALK);
					}

				}
				// now switch depending on the selector type
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.TALK_LISTEN)) {
					// determine talk vs receive
					if(e.getX() < panel.getWidth()/2) {
						pressType = SelectorPressType.LISTEN;
					} else {
						pressType = SelectorPressType.TALK;
					}

					// The same slide-off rule for the two-zone layout; here only a press in the
					// TALK zone qualifies.
					if (lastUserMotion.touchType.equals(SelectorPressType.TALK) && pressType.equals(SelectorPressType.LISTEN)
							&& getSelectorDescriptor().isTxOn() == true
							&&	(getSelectorDescriptor().latchDisable == true ||
								labelInfo.getSettings().latchDisable == true)) {
							updateState(SelectorPressType.TALK);
					}
				}
				// if it is a solo tx only selector change state to tx
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.TALK)) {

					// TALK and LISTEN selectors ignore the pointer position and have a single
					// zone.
					pressType =  SelectorPressType.TALK;
				}
				// if it is a solo rx only selector change state to rx
				else if (getSelectorDescriptor().selectorType.equals(SelectorType.LISTEN)) {

					pressType =  SelectorPressType.LISTEN;
				}

				// in the case of latched selector turn off TX/RX
				// (but not if tap-and-hold is going)
				if (isSelectorOn(pressType) == true &&
					getSelectorDescriptor().selectorType.equals(SelectorType.TALK_LISTEN) &&
					pressType.equals(SelectorPressType.SPLIT)) {
					// A SPLIT press flipped both flags. A hold over 250 ms flips listen back. A
					// shorter hold flips talk back only when a latchDisable flag is set; otherwise
					// both flags stay as the press set them.
					if (System.currentTimeMillis() - lastUserMotion.timeStampMillis > 250) {
						updateState(SelectorPressType.LISTEN);
					} else if (System.currentTimeMillis() - lastUserMotion.timeStampMillis > 250 ||
							getSelectorDescriptor().latchDisable == true ||
							labelInfo.getSettings().latchDisable == true) {
						updateState(SelectorPressType.TALK);
					}
				} else if (isSelectorOn(pressType) == true &&
						(isLatchDisabled(getSelectorDescriptor().selectorType, pressType, getSelectorDescriptor().latchDisable | labelInfo.getSettings().latchDisable) == true ||
						(System.currentTimeMillis() - lastUserMotion.timeStampMillis) > 250)) {
					// Makes the press momentary: the flag is flipped back when latching is
					// disabled for this zone or the hold exceeded 250 ms. For example, on a TALK
					// selector with latching allowed, a 100 ms tap leaves talk on, while a 600 ms
					// hold turns it off at release.
					updateState(pressType);
				}

				// Cleared so that a stray release without an accepted press is ignored.
				lastUserMotion = null;
			}

		});
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isSelectorDescriptorEnabled() {
		// Reads the descriptor's current enabled flag on each call; nothing is cached.
		return getSelectorDescriptor().isEnabled();
	}

	/**
	 * Toggles only when talk is currently on, so calling this while talk is off does nothing.
	 */
	public void releaseTalk() {
		if (isSelectorOn(SelectorPressType.TALK) == true) {
			updateState(SelectorPressType.TALK);
			repaint();
		}
	}

	public void increaseSelectorVolume() {
		// Raises the gain by one step in the configuration data, rebuilds the frame, then sends
		// the selector assignments through the client.
		client.getConfigurationData().changeSelectorAudioReceiveLevelGain(selectorDescriptor, (short) 1);
		controlPanelFrame.rebuildFrame(false, false);
		client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
	}

	public void decreaseSelectorVolume() {
		client.getConfigurationData().changeSelectorAudioReceiveLevelGain(selectorDescriptor, (short) -1);
		controlPanelFrame.rebuildFrame(false, false);
		client.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_SELECTOR_ASSIGNMENTS, null);
	}

	private void buildPopupMenu() {

    	// Registered before the spacer check, so spacers still forward drag and click events to
    	// the frame.
    	PopupListener popupListener = new PopupListener();
    	this.addMouseMotionListener(popupListener);
    	this.addMouseListener(popupListener);

    	// If the label ID is -1 (spacer), there is no popup menu to build.
    	//
    	if (this.getSelectorDescriptor().labelId == -1)
    	{
    		logger.debug("Selector spacer ignored in " + "buildPopupMenu()");
    		return;
    	}

		popupMenu = new JPopupMenu();
		// The menu uses the small legend font, so its size follows updateScale at build time.
		popupMenu.setFont(gainFont);
		// increase selector volume
		//
		JMenuItem menuItemIncreaseVolume = new JMenuItem (INCREASE_SELECTOR_VOLUME);
		// Accelerator on the numeric keypad plus key, with no modifier.
		menuItemIncreaseVolume.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
		menuItemIncreaseVolume.addActionListener(
		        new java.awt.event.ActionListener() {
		            public void actionPerformed(java.awt.event.ActionEvent e) {
		            	increaseSelectorVolume();
		            }
		        });
		menuItemIncreaseVolume.setActionCommand(INCREASE_SELECTOR_VOLUME);
		popupMenu.add(menuItemIncreaseVolume);

		// decrease selector volume
		//
		JMenuItem menuItemDecreaseVolume = new JMenuItem (DECREASE_SELECTOR_VOLUME);
		menuItemDecreaseVolume.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
		menuItemDecreaseVolume.addActionListener(
		        new java.awt.event.ActionListener() {
		            public void actionPerformed(java.awt.event.ActionEvent e) {
		            	decreaseSelectorVolume();
		            }
		        });
		menuItemDecreaseVolume.setActionCommand(DECREASE_SELECTOR_VOLUME);
		popupMenu.add(menuItemDecreaseVolume);
		popupMenu.addSeparator();

		// release remote talk
		//
		JMenuItem menuItemReleaseRemoteTalk = new JMenuItem (RELEASE_REMOTE_TALK);
		menuItemReleaseRemoteTalk.addActionListener(
		        new java.awt.event.ActionListener() {
		            public void actionPerformed(java.awt.event.ActionEvent e) {
		            	handleRemoteTalkRelease();
		            }
		        });
		menuItemReleaseRemoteTalk.setActionCommand(RELEASE_REMOTE_TALK);
		popupMenu.add(menuItemReleaseRemoteTalk);
		popupMenu.addSeparator();

		// disable client login
		//
		JMenuItem menuItemDisableClientLogin =
				new JMenuItem (labelInfo.getSettings().labelDisable ? ENABLE_CLIENT_LOGIN : DISABLE_CLIENT_LOGIN);
		// The command stays fixed; the text, chosen from labelInfo when the menu is built, shows
		// which way the toggle will go.
		menuItemDisableClientLogin.setActionCommand(DISABLE_CLIENT_LOGIN);
		// Usable only with administrator privileges and for a label in the VCOM_CLIENT category.
		menuItemDisableClientLogin.setEnabled(client.getConfigurationData().getClientOptions().hasAdministratorPrivileges() &&
				labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT));
		menuItemDisableClientLogin.addActionListener(
		        new java.awt.event.ActionListener() {
		            public void actionPerformed(java.awt.event.ActionEvent e) {

		            	// Reads the labelInfo held since construction at click time: it sends 0 to
		            	// re-enable a disabled label and 1 to disable an enabled one.
		            	if (labelInfo.getSettings().labelDisable) {
		            		handleLabelDisableRequest((short) 0);
		            	} else {
		            		handleLabelDisableRequest((short) 1);
		            	}
		            }
		        });
		popupMenu.add(menuItemDisableClientLogin);
		popupMenu.addSeparator();

		// dial pad
		//
		JMenuItem menuItemDialPad = new JMenuItem (DIAL_PAD);
		menuItemDialPad.setActionCommand(DIAL_PAD);
		// Off by default; it is enabled below only for telephone-interface labels or TELEX client
		// labels.
		menuItemDialPad.setEnabled(false);
		menuItemDialPad.addActionListener(
				new java.awt.event.ActionListener() {
					public void actionPerformed(ActionEvent e) {

						// The dialog is parented to this panel's top-level window, cast to Frame.
						// The sequence it returns is sent, and the dialog is then disposed.
						DialPadDialog dialPadDialog = new DialPadDialog((Frame)getTopLevelAncestor(), true);

						handleDialSequence(dialPadDialog.getDialSequence());

						dialPadDialog.dispose();
					}
				});
			popupMenu.add(menuItemDialPad);

		// sip disconnect
		//
		JMenuItem menuItemSipDisconnect = new JMenuItem (SIP_DISCONNECT);
		menuItemSipDisconnect.setActionCommand(SIP_DISCONNECT);
		menuItemSipDisconnect.setEnabled(false);
		menuItemSipDisconnect.addActionListener(
		        new java.awt.event.ActionListener() {
		            public void actionPerformed(ActionEvent e) {

		            	// Sends the same request with state 1 that the disable-login item uses to
		            	// disable.
		            	handleLabelDisableRequest((short) 1);
		            }
		        });
		popupMenu.add(menuItemSipDisconnect);

		// enable the items that apply to this label
		//
		if (labelInfo.getSystemType().equals(LabelInfo.SystemType.INTRACOM) == true &&
			labelInfo.getSystemIndex() == 0 &&
			labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT)) {

			// On the local intracom system (index 0), client labels get Disconnect if they are SIP
			// devices. Otherwise administrators get the login text refreshed. Telephone interfaces
			// also get the dial pad. Labels of other systems keep only the items enabled
			// elsewhere.
			if (ConfigurationData.IsSipDevice(labelInfo.getLabelType())) {
				menuItemSipDisconnect.setEnabled(true);
			} else if (client.getConfigurationData().getClientOptions().hasAdministratorPrivileges() &&
					labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT)) {

				if (labelInfo.getSettings().labelDisable) {
					menuItemDisableClientLogin.setText(ENABLE_CLIENT_LOGIN);
				} else {
					menuItemDisableClientLogin.setText(DISABLE_CLIENT_LOGIN);
				}
			}
			// set release remote talk flag
			menuItemReleaseRemoteTalk.setEnabled(getSelectorDescriptor().isEnabled() &&
					labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT));

			// The dial pad is enabled for both VDI and SIP telephone interface label types.
			if (labelInfo.getLabelType().equals(LabelType.VDI_TELEPHONE_INTERFACE) ||
				labelInfo.getLabelType().equals(LabelType.SIP_TELEPHONE_INTERFACE)) {
				menuItemDialPad.setEnabled(true);
			}

		} else if (labelInfo.getSystemType().equals(LabelInfo.SystemType.TELEX) &&
				labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT)) {
			// TELEX client labels get Disconnect and Dial Pad, but not Release Remote Talk.
			menuItemSipDisconnect.setEnabled(true);
			menuItemDialPad.setEnabled(true);
		}

		// Volume items follow the enabled state at build time; this class does not update them
		// afterwards.
		menuItemIncreaseVolume.setEnabled(getSelectorDescriptor().isEnabled());
		menuItemDecreaseVolume.setEnabled(getSelectorDescriptor().isEnabled());
	}

    /**
     * Shows the popup, or forwards the event when there is no menu. Both press and release are
     * checked because platforms differ in which of the two reports isPopupTrigger.
     */
    class PopupListener extends MouseAdapter {
		public void mouseDragged(MouseEvent e)   {
			// A drag on a menu-less (spacer) panel is forwarded to the frame's content pane;
			// panels with a menu consume drags here.
			if (popupMenu == null) {
				controlPanelFrame.getContentPane().dispatchEvent(e);
			}
		}

		public void mousePressed(MouseEvent e) {
			handlePopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			handlePopup(e);
		}

		private void handlePopup(MouseEvent e) {
			// without a popup menu the event goes on to the frame's content pane
			if (popupMenu == null) {
				controlPanelFrame.getContentPane().dispatchEvent(e);
			} else  if (e.isPopupTrigger()) {
				// The menu appears at the click position, relative to the clicked component.
				popupMenu.show(e.getComponent(),
						e.getX(), e.getY());
			}
		}

	}

	/**
	 * Fetches a fresh LabelInfo instead of using the cached field. It asks for talk to be released
	 * on the label at that index, identifying this client by its own label id.
	 */
	void handleRemoteTalkRelease() {

		// retrieve the label information
		LabelInfo labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, getSelectorDescriptor().labelId);

		// package the remote talk release request in an intracom message
		IntracomMessages.ReleaseRemoteTalkRequest releaseRemoteTalkRequest =
		new IntracomMessages.ReleaseRemoteTalkRequest(labelInfo.getLabelIndex(), client.getClientLabelId(), SelectorType.TALK);

		// create parameter HashMap and set up action attributes
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
		// The request is passed to doClientAction as the only entry of the parameter map.
		parameterMap.put("releaseRemoteTalkRequest", releaseRemoteTalkRequest);

		// execute the action
		client.doClientAction(ClientMessageType.ACTION_RELEASE_REMOTE_TALK_REQUEST, parameterMap);

	}

	/**
	 * 
	 * @param dialSequence
	 */
	private void handleDialSequence(String dialSequence) {

		// package the dialSequence request in an intracom message
		IntracomMessages.DialSequenceRequest dialSequenceRequest =
				new IntracomMessages.DialSequenceRequest(getSelectorDescriptor().labelId, dialSequence);

		// create parameter HashMap and set up action attributes
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
		// Unlike the other requests, this one is built from the descriptor's labelId directly,
		// without fetching LabelInfo.
		parameterMap.put("dialSequenceRequest", dialSequenceRequest);

		// execute the action
		client.doClientAction(ClientMessageType.ACTION_DIALSEQUENCE_REQUEST, parameterMap);
	}

	/**
	 * 
	 * @param disconnectState
	 */
	void handleLabelDisableRequest(short disconnectState) {

		// retrieve the label information
		LabelInfo labelInfo = (LabelInfo) client.getClientData(ClientMessageType.GET_SINGLE_LABEL_INFO, getSelectorDescriptor().labelId);

		// package the disconnect request in an intracom message
		IntracomMessages.DisconnectRequest disconnectRequest =
		new IntracomMessages.DisconnectRequest(labelInfo.getLabelId(), disconnectState);

		// create parameter HashMap and set up action attributes
		HashMap<String, Object> parameterMap = new HashMap<String, Object>();
		// disconnectState 1 disables or disconnects the label and 0 re-enables it, as the menu
		// actions use it; the id comes from a freshly fetched LabelInfo.
		parameterMap.put("labelDisableRequest", disconnectRequest);

		// execute the action
		client.doClientAction(ClientMessageType.ACTION_LABEL_DISABLE_REQUEST, parameterMap);
	}


	/**
	 * 
	 * @param selectorType
	 * @param serverLatchDisable
	 * @return
	 */
	private boolean isLatchDisabled(SelectorType selectorType, SelectorPressType pressType, boolean serverLatchDisable) {

		// now switch depending on the selector type
		if(selectorType.equals(SelectorType.LISTEN)) {
			// Listening always latches: LISTEN selectors and the listen zone of TALK_LISTEN never
			// count as latch-disabled. The talk and split zones follow the combined server flag.
			return false;
		}
		else if(selectorType.equals(SelectorType.TALK_LISTEN)  && pressType.equals(SelectorPressType.LISTEN)) {
			return false;
		}
		else if (serverLatchDisable) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Unlike the private overload, this ignores the press zone: a TALK_LISTEN selector reports the
	 * combined flag for both halves.
	 */
	public boolean isLatchDisabled() {

		// now switch depending on the selector type
		if(getSelectorDescriptor().selectorType.equals(SelectorType.LISTEN)) {
			return false;
		}
		else if (getSelectorDescriptor().latchDisable | labelInfo.getSettings().latchDisable) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Tells whether the part addressed by pressType is on in the current imageState. For example,
	 * with TALKLISTEN_TALK_ON_VOICE_INACTIVE, TALK gives true, LISTEN false, and SPLIT true,
	 * because SPLIT is false only when both are off.
	 */
	private boolean isSelectorOn(SelectorPressType pressType) {

		if (imageState.equals(SelectorImageEnum.OFF)) {
			return false;
		}

		// Starts at true, so any case not matched below reports on unless the state is OFF.
		boolean result = true;

		switch (getSelectorDescriptor().selectorType) {
		case TALK: {

			switch (imageState) {
			case TALK_OFF_VOICE_ACTIVE:
			case TALK_OFF_VOICE_INACTIVE:
				result = false;
				break;
			default:
				// do nothing
				break;
			}
			break;
		}
		case LISTEN: {
			switch (imageState) {
			case LISTEN_OFF_VOICE_ACTIVE:
			case LISTEN_OFF_VOICE_INACTIVE:
				result = false;
				break;
			default:
				// do nothing
				break;
			}
			break;
		}
		case TALK_LISTEN: {
			// For TALK_LISTEN the answer depends on the zone: talk is off in both-off and
			// listen-only states, and listen is off in both-off and talk-only states.
			if(pressType.equals(SelectorPressType.TALK)) {
				switch (imageState) {
				case TALKLISTEN_OFF_VOICE_ACTIVE:
				case TALKLISTEN_OFF_VOICE_INACTIVE:
				case TALKLISTEN_LISTEN_ON_VOICE_ACTIVE:
				case TALKLISTEN_LISTEN_ON_VOICE_INACTIVE:
					result = false;
					break;
				default:
					// do nothing
					break;
				}
			}
			else if(pressType.equals(SelectorPressType.LISTEN)) {
				switch (imageState) {
				case TALKLISTEN_OFF_VOICE_ACTIVE:
				case TALKLISTEN_OFF_VOICE_INACTIVE:
				case TALKLISTEN_TALK_ON_VOICE_ACTIVE:
				case TALKLISTEN_TALK_ON_VOICE_INACTIVE:
					result = false;
					break;
				default:
					// do nothing
					break;
				}
			} else if(pressType.equals(SelectorPressType.SPLIT)) {
				// SPLIT counts as on when at least one of talk or listen is on.
				switch (imageState) {
				case TALKLISTEN_OFF_VOICE_ACTIVE:
				case TALKLISTEN_OFF_VOICE_INACTIVE:
					result = false;
					break;
				default:
					// do nothing
					break;
				}
			}
			break;
		}
		default:
			// do nothing
		}

		return result;
	}

	/**
	 * 
	 * @param image
	 * @param selectorName
	 * @param selectorGainText
	 * @param color
	 */
	private void drawText(BufferedImage image, String selectorName, String selectorGainText, Color color) {
		// The name is centered; the gain legend is drawn at the bottom only when a gain text
		// exists.
		drawCenteredText(image, selectorName, color);
		if (selectorGainText != null) {
			drawAudioGainText(image, selectorGainText, color);
		}
	}

	/**
	 * 
	 * @param selectorType
	 * @param selectorName
	 * @param selectorGain
	 */
	private void initializeImageArray(SelectorType selectorType, String selectorName, String selectorGain) {
		// cache values
		Color colorTextOff = SelectorImage.getColorDisabledForeground();
		Color colorTextInactive = SelectorImage.getColorNormalForeground();
		Color colorTextActive = SelectorImage.getColorIlluminatedForeground();

		// Each entry is a deep copy of the template from selectorImage, so drawing text changes
		// only this panel's copy. The off image shows the name alone in the disabled color, and
		// voice-active images use the illuminated text color.
		switch (selectorType) {
		case TALK: {
			// The 5-slot layout here is the one paintComponent indexes for TALK and LISTEN
			// selectors.
			imageArray = new BufferedImage[5];
			imageArray[0] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.OFF));
			drawCenteredText(imageArray[0], selectorName, colorTextOff);
			imageArray[1] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALK_OFF_VOICE_INACTIVE));
			drawText(imageArray[1], selectorName, selectorGain, colorTextInactive);
			imageArray[2] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALK_OFF_VOICE_ACTIVE));
			drawText(imageArray[2], selectorName, selectorGain, colorTextActive);
			imageArray[3] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALK_ON_VOICE_INACTIVE));
			drawText(imageArray[3], selectorName, selectorGain, colorTextInactive);
			imageArray[4] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALK_ON_VOICE_ACTIVE));
			drawText(imageArray[4], selectorName, selectorGain, colorTextActive);
			break;
		}
		case LISTEN: {
			imageArray = new BufferedImage[5];
			imageArray[0] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.OFF));
			drawCenteredText(imageArray[0], selectorName, colorTextOff);
			imageArray[1] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.LISTEN_OFF_VOICE_INACTIVE));
			drawText(imageArray[1], selectorName, selectorGain, colorTextInactive);
			imageArray[2] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.LISTEN_OFF_VOICE_ACTIVE));
			drawText(imageArray[2], selectorName, selectorGain, colorTextActive);
			imageArray[3] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.LISTEN_ON_VOICE_INACTIVE));
			drawText(imageArray[3], selectorName, selectorGain, colorTextInactive);
			imageArray[4] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.LISTEN_ON_VOICE_ACTIVE));
			drawText(imageArray[4], selectorName, selectorGain, colorTextActive);
			break;
		}
		case TALK_LISTEN: {
			// Slots 5 to 8 hold the listen-only and both-on images that exist only for
			// TALK_LISTEN.
			imageArray = new BufferedImage[9];
			imageArray[0] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.OFF));
			drawCenteredText(imageArray[0], selectorName, colorTextOff);
			imageArray[1] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_OFF_VOICE_INACTIVE));
			drawText(imageArray[1], selectorName, selectorGain, colorTextInactive);
			imageArray[2] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_OFF_VOICE_ACTIVE));
			drawText(imageArray[2], selectorName, selectorGain, colorTextActive);
			imageArray[3] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_INACTIVE));
			drawText(imageArray[3], selectorName, selectorGain, colorTextInactive);
			imageArray[4] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_ACTIVE));
			drawText(imageArray[4], selectorName, selectorGain, colorTextActive);
			imageArray[5] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_LISTEN_ON_VOICE_INACTIVE));
			drawText(imageArray[5], selectorName, selectorGain, colorTextInactive);
			imageArray[6] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_LISTEN_ON_VOICE_ACTIVE));
			drawText(imageArray[6], selectorName, selectorGain, colorTextActive);
			imageArray[7] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_ON_VOICE_INACTIVE));
			drawText(imageArray[7], selectorName, selectorGain, colorTextInactive);
			imageArray[8] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.TALKLISTEN_ON_VOICE_ACTIVE));
			drawText(imageArray[8], selectorName, selectorGain, colorTextActive);
			break;
		}
		case SPACER:
			// A spacer gets its template image with no text drawn on it.
			imageArray = new BufferedImage[1];
			imageArray[0] = deepCopy(selectorImage.getBufferedImage(SelectorImageEnum.SPACER));
		default:
			// do nothing
		}
	}

	/**
	 * 
	 * @param bi
	 * @return
	 */
	private static BufferedImage deepCopy(BufferedImage bi) {
		// copyData(null) allocates a new raster holding the same pixels; the new image reuses the
		// color model and alpha setting and has no properties.
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}

	/**
	 * 
	 * @param image
	 * @param text
	 * @param color
	 */
	public void drawCenteredText (BufferedImage image, String text, Color color) {
		// Each call creates and disposes its own Graphics2D, so the font and color changes do not
		// leak into other drawing.
		Graphics2D gc = image.createGraphics();
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setFont(selectorFont);
		FontMetrics fontMetrics = gc.getFontMetrics();
		Rectangle2D rect = fontMetrics.getStringBounds(text, gc);
		// The reference box depends on the image subtype: dynamic images are measured without the
		// shadow, images from a file with it. Any other subtype leaves both at 0.
		int selectorWidth = 0, selectorHeight = 0;
		if (selectorImage instanceof SelectorImageDynamic) {
			selectorWidth = SelectorPanel.getSelectorWithBorderWidth();
			selectorHeight = SelectorPanel.getSelectorWithBorderHeight();
		} else if (selectorImage instanceof SelectorImageFromFile) {
			selectorWidth = SelectorPanel.getTotalSelectorWidth();
			selectorHeight = SelectorPanel.getTotalSelectorHeight();
		}
		// Drops trailing characters until the text fits with 10 px to spare; for example, with a
		// 100 px box, text 120 px wide is cut until it is at most 90 px.
		while (rect.getWidth() > selectorWidth - 10) {
			text = text.substring(0, text.length() - 1);
			rect = fontMetrics.getStringBounds(text, gc);
		}
		// The text box is centered, and the ascent is then added to get the baseline. With a box
		// height of 40, text height 16 and ascent 12, y = (40 - 16)/2 + 12 = 24.
		int textHeight = (int)(rect.getHeight());
		int textWidth = (int)(rect.getWidth());
		int x = 0;
		// Center horizontally
		if (textWidth < selectorWidth) {
			// Integer division can leave the text up to one pixel left of true center.
			x = (selectorWidth - textWidth)/2;
		}
		// Center vertically
		int y = (selectorHeight - textHeight)/2 + fontMetrics.getAscent();
		gc.setColor(color);
		gc.drawString(text, x, y);
		gc.dispose();
	}

	/**
	 * 
	 * @param image
	 * @param text
	 * @param color
	 */
	public void drawAudioGainText (BufferedImage image, String text, Color color) {
		// Always centers against the border footprint, whatever the image subtype, unlike
		// drawCenteredText.
		Graphics2D gc = image.createGraphics();
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gc.setFont(gainFont);
		FontMetrics fontMetrics = gc.getFontMetrics(gc.getFont());
		Rectangle2D rect = fontMetrics.getStringBounds(text, gc);
		// Bottom-aligned: the text box's bottom edge meets the footprint's bottom. With a height
		// of 40, text height 10 and ascent 8, y = 40 - 10 + 8 = 38.
		int textHeight = (int)(rect.getHeight());
		int textWidth = (int)(rect.getWidth());
		int x = 0;
		// Center horizontally
		if (textWidth < getSelectorWithBorderWidth()) {
			x = (SelectorPanel.getSelectorWithBorderWidth() - textWidth)/2;
		}
		// Align at bottom
		int y = SelectorPanel.getSelectorWithBorderHeight() - textHeight + fontMetrics.getAscent();
		gc.setColor(color);
		gc.drawChars(text.toCharArray(), 0, text.length(), x, y);
		gc.dispose();
	}

	/**
	 * Chooses the image from imageState. During a notification, each paint alternates between the
	 * normal image and a paired one and advances callNotificationState, so any repaint, not just
	 * the timer's, moves the blink forward.
	 */
	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g2d = (Graphics2D)graphics;

		switch(imageState) {
		case TALK_OFF_VOICE_ACTIVE:
		case LISTEN_OFF_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[2], null, 0, 0);
				break;
			case FLASH_OFF:
				// The off state flashes with its matching on image (2 to 4 here, 1 to 3 below), so
				// the button blinks as if lit.
				g2d.drawImage(imageArray[4], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[2], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALK_OFF_VOICE_INACTIVE:
		case LISTEN_OFF_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[1], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[3], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[1], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		// For TALK_LISTEN, the off images pair with the talk-on ones (2 to 4, 1 to 3), and the
		// listen-only images pair with the both-on ones (6 to 8, 5 to 7).
		case TALKLISTEN_OFF_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[2], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[4], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[2], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_OFF_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[1], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[3], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[1], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_LISTEN_ON_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[6], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[8], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[6], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_LISTEN_ON_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[5], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[7], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[5], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_TALK_ON_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[4], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[2], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[4], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_TALK_ON_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[3], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[1], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[3], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		// A disabled selector never blinks, even if a notification is active.
		case OFF:
			g2d.drawImage(imageArray[0], null, 0, 0);
			break;

		case TALK_ON_VOICE_INACTIVE:
		case LISTEN_ON_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[3], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[1], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[3], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;
		case TALK_ON_VOICE_ACTIVE:
		case LISTEN_ON_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[4], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[2], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[4], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_ON_VOICE_INACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[7], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[5], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[7], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		case TALKLISTEN_ON_VOICE_ACTIVE:
			switch (callNotificationState) {
			case OFF:
				g2d.drawImage(imageArray[8], null, 0, 0);
				break;
			case FLASH_OFF:
				g2d.drawImage(imageArray[6], null, 0, 0);callNotificationState = CallNotificationState.FLASH_ON;
				break;
			case FLASH_ON:
				g2d.drawImage(imageArray[8], null, 0, 0);callNotificationState = CallNotificationState.FLASH_OFF;
				break;
			}
			break;

		// Any other state draws nothing beyond the background painted by the superclass.
		default:
		}
	}


	/**
	 * The entry point for user actions: toggles the addressed flag or flags, then requests a
	 * repaint.
	 */
	public void updateState(SelectorPressType pressType) {

		imageState = updateSelectorState(pressType, true);

		// now call the repaint function
		repaint();
	}

	/**
	 * 
	 * @param pressType
	 * @param flipState
	 */
	protected SelectorImageEnum updateSelectorState(SelectorPressType pressType, boolean flipState) {

		// When enabled, reclaims the board slot on every call, delegates to the updater for the
		// selector type, and lights the LED if any part is on. When disabled, forces OFF, clears
		// and reports any active flags, and frees the slot.
		SelectorImageEnum state = null;
		if (getSelectorDescriptor().isEnabled() == true) {
			if (i2cBoard != null) {
				// Reasserted on each update so that a selector that becomes enabled again gets its
				// slot back.
				i2cBoard.assignSelector(i2cIndex, true);
			}
			switch(getSelectorDescriptor().selectorType) {
			case TALK: {
				// call routine to update state
				state = updateTxState(flipState);
				if (i2cBoard != null) {
					boolean ledOn = false;
					switch (state) {
					case TALK_OFF_VOICE_ACTIVE:
					case TALK_OFF_VOICE_INACTIVE:
						ledOn = false;
						break;
					case TALK_ON_VOICE_INACTIVE:
					case TALK_ON_VOICE_ACTIVE:
						ledOn = true;
						break;
					default:
						// Ignore
					}
					i2cBoard.setLED(i2cIndex, ledOn);
				}
				break;
			}
			case LISTEN: {
				// call routine to update state
				state = updateRxState(flipState);
				if (i2cBoard != null) {
					boolean ledOn = false;
					switch (state) {
					case LISTEN_OFF_VOICE_ACTIVE:
					case LISTEN_OFF_VOICE_INACTIVE:
						ledOn = false;
						break;
					case LISTEN_ON_VOICE_INACTIVE:
					case LISTEN_ON_VOICE_ACTIVE:
						ledOn = true;
						break;
					default:
						// Ignore
					}
					i2cBoard.setLED(i2cIndex, ledOn);
				}
				break;
			}
			case TALK_LISTEN: {
				// call the rx/tx routine
				state = updateRxTxState(pressType, flipState);
				if (i2cBoard != null) {
					boolean ledOn = false;
					switch (state) {
					case TALKLISTEN_OFF_VOICE_ACTIVE:
					case TALKLISTEN_OFF_VOICE_INACTIVE:
						ledOn = false;
						break;
					case TALKLISTEN_LISTEN_ON_VOICE_ACTIVE:
					case TALKLISTEN_LISTEN_ON_VOICE_INACTIVE:
					case TALKLISTEN_TALK_ON_VOICE_ACTIVE:
					case TALKLISTEN_TALK_ON_VOICE_INACTIVE:
					case TALKLISTEN_ON_VOICE_INACTIVE:
					case TALKLISTEN_ON_VOICE_ACTIVE:
						ledOn = true;
						break;
					default:
						// Ignore
					}
					i2cBoard.setLED(i2cIndex, ledOn);
				}
				break;
			}
			default:
				// nothing set
			}
		} else {
			// OFF is returned even if flags were on, and those flags are cleared below.
			state = SelectorImageEnum.OFF;
			// if this client was talking then shutdown immediately
			if(getSelectorDescriptor().isTxOn() == true) {

				// The flag, the frame's talk counter and the sent state change together, keeping
				// the counter in step with the flags; talk and listen are reported separately by
				// the isTx argument.
				getSelectorDescriptor().setTxOn(false);
				controlPanelFrame.modifyTalkOn(-1);

				sendSelectorState(selectorDescriptor, true);
			}
			if(getSelectorDescriptor().isRxOn() == true) {

				getSelectorDescriptor().setRxOn(false);
				controlPanelFrame.modifyListenOn(-1);

				sendSelectorState(selectorDescriptor, false);
			}
			// The LED is turned off before the slot is released.
			if (i2cBoard != null) {
				i2cBoard.setLED(i2cIndex, false);
				i2cBoard.assignSelector(i2cIndex, false);
			}

		}

		return state;
	}

	/**
	 * Recomputes the image from the current descriptor flags, for example after the descriptor
	 * changed elsewhere, without flipping or sending anything. No repaint is requested here.
	 */
	public void updateState() {
		imageState = updateSelectorState(null, false);

	}

	/**
	 * Refreshes the state first, then starts or stops blinking to match the descriptor's
	 * notification flag; starting again restarts the timer.
	 */
	public void updateCallNotification() {
		updateState();
		if (getSelectorDescriptor().isCallNotificationActive()) {
			updateCallNotification(true);
		} else {
			updateCallNotification(false);
		}

	}

	/**
	 * 
	 * @param selectorDescriptor
	 * @param isTx
	 */
	private void sendSelectorState(SelectorDescriptor selectorDescriptor, boolean isTx) {

		// isTx true means the talk flag changed and false means the listen flag; the whole
		// descriptor is sent either way.
		HashMap<String, Object> parameterMap = new HashMap<String, Object>(1);
		parameterMap.put("selectorDescriptor", selectorDescriptor);
		parameterMap.put("isTx", isTx);
		client.doClientAction(ClientMessageType.ACTION_SEND_SELECTOR_STATE, parameterMap);
	}

	/**
	 * 
	 * @param flipState
	 */
	protected SelectorImageEnum updateTxState(boolean flipState) {
		// With flipState true, toggles talk, moves the frame's talk counter by plus or minus one,
		// and sends the change. It then maps the flags to an image through lookupTableTalk.
		SelectorImageEnum state = null;

		// negate the tx state in the selectorDescriptor
		if (flipState) {
			getSelectorDescriptor().flipTxState();
			controlPanelFrame.modifyTalkOn(getSelectorDescriptor().isTxOn() ? 1 : -1);
			// send the new selector state
			sendSelectorState(selectorDescriptor, true);
		}

		// set image
		int tx = getSelectorDescriptor().isTxOn() ? 1 : 0;
		// Voice activity is shown only when the option is on, voice is active, and the label's
		// listen-only name is blank after trimming; for example, a name of "  " still allows it.
		int voice = client.getConfigurationData().getClientOptions().isShowVoiceActivityIndication() &&
				getSelectorDescriptor().isVoiceActive() &&
				labelInfo.getSelectorListenOnlyName().trim().length() == 0 ? 1 : 0;
		// Example: talk on with voice shown gives [1][1], which is TALK_ON_VOICE_ACTIVE.
		state = lookupTableTalk[tx][voice];

		// stop the call notification once talk is on
		if (getSelectorDescriptor().isCallNotificationActive() &&
			(state.equals(SelectorImageEnum.TALK_ON_VOICE_INACTIVE)||
			 state.equals(SelectorImageEnum.TALK_ON_VOICE_ACTIVE))) {
			// Turning talk on ends the blinking and clears the descriptor's notification flag.
			updateCallNotification(false);
		}

		return state;
	}

	/**
	 * 
	 * @param flipState
	 */
	protected SelectorImageEnum updateRxState(boolean flipState) {
		// negate the rx state in the selectorDescriptor
		if (flipState) {
			// Mirrors updateTxState for listen, but turning listen on does not end a call
			// notification.
			getSelectorDescriptor().flipRxState();
			controlPanelFrame.modifyListenOn(getSelectorDescriptor().isRxOn() ? 1 : -1);
			// send the new selector state
			sendSelectorState(selectorDescriptor, false);
		}

		// set image
		int rx = getSelectorDescriptor().isRxOn() ? 1 : 0;
		// Unlike the talk path, the listen-only name does not affect the voice indication here.
		int voice = client.getConfigurationData().getClientOptions().isShowVoiceActivityIndication() &&
				getSelectorDescriptor().isVoiceActive() ? 1 : 0;
		return lookupTableListen[rx][voice];
	}

	/**
	 * 
	 * @param pressType
	 * @param flipState
	 */
	protected SelectorImageEnum updateRxTxState(SelectorPressType pressType, boolean flipState) {

		// Flags change only when flipState is set and a press zone is given; a null zone just
		// recomputes the image.
		SelectorImageEnum state = null;

		// negate the rx and tx states in the selectorDescriptor
		if (flipState && pressType != null) {
			// TALK and LISTEN each flip one flag and send one message.
			switch (pressType) {
			case TALK:
				getSelectorDescriptor().flipTxState();
				controlPanelFrame.modifyTalkOn(getSelectorDescriptor().isTxOn() ? 1 : -1);
				// send the new selector state
				sendSelectorState(selectorDescriptor, true);
				break;
			case LISTEN:
				getSelectorDescriptor().flipRxState();
				controlPanelFrame.modifyListenOn(getSelectorDescriptor().isRxOn() ? 1 : -1);
				// send the new selector state
				sendSelectorState(selectorDescriptor, false);
				break;
			// SPLIT flips talk and then listen, updating each counter and sending two messages,
			// talk first.
			case SPLIT:
				getSelectorDescriptor().flipTxState();
				controlPanelFrame.modifyTalkOn(getSelectorDescriptor().isTxOn() ? 1 : -1);
				// send the new selector state
				sendSelectorState(selectorDescriptor, true);
				getSelectorDescriptor().flipRxState();
				controlPanelFrame.modifyListenOn(getSelectorDescriptor().isRxOn() ? 1 : -1);
				// send the new selector state
				sendSelectorState(selectorDescriptor, false);
				break;
			}
		}

		// Reads the flags after any flip, so the image reflects the new state.
		int rx = getSelectorDescriptor().isRxOn() ? 1 : 0;
		int tx = getSelectorDescriptor().isTxOn() ? 1 : 0;
		int voice = client.getConfigurationData().getClientOptions().isShowVoiceActivityIndication() &&
				getSelectorDescriptor().isVoiceActive() ? 1 : 0;
		// Example: listen off, talk on and no voice shown gives [0][1][0], which is
		// TALKLISTEN_TALK_ON_VOICE_INACTIVE, and that stops the notification below.
		state = lookupTableTalkListen[rx][tx][voice];

		// stop the call notification once talk is on
		if (getSelectorDescriptor().isCallNotificationActive() &&
			(state.equals(SelectorImageEnum.TALKLISTEN_ON_VOICE_ACTIVE) ||
			 state.equals(SelectorImageEnum.TALKLISTEN_ON_VOICE_INACTIVE) ||
			 state.equals(SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_INACTIVE) ||
			 state.equals(SelectorImageEnum.TALKLISTEN_TALK_ON_VOICE_ACTIVE))) {
			// Only states with talk on end the notification; the listen-only and both-off states
			// keep it blinking.
			updateCallNotification(false);
		}

		return state;
	}

	/**
	 * 
	 * @param isActive
	 */
	protected void updateCallNotification(boolean isActive) {

		// set the flag so we can remember it later
		getSelectorDescriptor().setCallNotificationActive(isActive);

		// Starts at FLASH_OFF, so the first paint shows the paired image. The timer fires at once
		// and then every 250 ms, and each repaint it requests advances the blink in
		// paintComponent.
		if (isActive) {
				callNotificationState = CallNotificationState.FLASH_OFF;
				// Cancels the old timer before replacing it, so restarting never leaves two timers
				// repainting the same panel.
				if (callNotificationTimer != null) {
					callNotificationTimer.cancel();
				}
				// start a timer to update the panel for flashing effect
				callNotificationTimer = new Timer(selectorName + " Call Notification Timer");
				// Runs on the timer's own thread and only calls repaint, which Swing allows from
				// any thread.
				callNotificationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						repaint();
					}}, 0, 250);
		} else {
			// No repaint is requested on stop; the normal image appears at the next paint.
			callNotificationState = CallNotificationState.OFF;
			if (callNotificationTimer != null) {
				callNotificationTimer.cancel();
			}
		}
	}
}
