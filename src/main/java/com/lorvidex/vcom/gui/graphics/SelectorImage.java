package com.lorvidex.vcom.gui.graphics;

import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.util.PreferenceManager;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * The image cache and the palette are static, so initImages on any instance replaces the images
 * and colors that every instance returns. Nothing is built until initImages runs, and until then
 * the arrays are null.
 */
public abstract class SelectorImage {

	/**
	 * Subclasses set this after the base initImages, which resets it to null.
	 */
	protected static RoundRectangle2D selectorRectangle = null;
	protected static BufferedImage imgSpacer = null;
	protected static BufferedImage imgOff = null;
	protected static BufferedImage[] imgTalk = null;
	protected static BufferedImage[] imgListen = null;
	protected static BufferedImage[] imgTalkListen = null;

	protected static Color COLOR_DISABLED_FOREGROUND = null;
	protected static Color COLOR_DISABLED_BACKGROUND = null;
	protected static Color COLOR_TALK_INACTIVE = null;
	protected static Color COLOR_TALK_ACTIVE = null;
	protected static Color COLOR_LISTEN_INACTIVE = null;
	protected static Color COLOR_LISTEN_ACTIVE = null;

	protected static Color COLOR_NORMAL_BACKGROUND = null;
	protected static Color COLOR_NORMAL_FOREGROUND = null;

	protected static Color COLOR_ILLUMINATED_FOREGROUND = null;
	protected static Color COLOR_ILLUMINATED_BACKGROUND = null;

	protected static Color COLOR_SHADOW = null;

	public RoundRectangle2D getSelectorRectangle() {
		return selectorRectangle;
	}

	public static Color getColorDisabledForeground() {
		return COLOR_DISABLED_FOREGROUND;
	}

	public static Color getColorDisabledBackground() {
		return COLOR_DISABLED_BACKGROUND;
	}

	public static Color getColorTalkInactive() {
		return COLOR_TALK_INACTIVE;
	}

	public static Color getColorTalkActive() {
		return COLOR_TALK_ACTIVE;
	}

	public static Color getColorListenInactive() {
		return COLOR_LISTEN_INACTIVE;
	}

	public static Color getColorListenActive() {
		return COLOR_LISTEN_ACTIVE;
	}

	public static Color getColorNormalForeground() {
		return COLOR_NORMAL_FOREGROUND;
	}

	public static Color getColorNormalBackground() {
		return COLOR_NORMAL_BACKGROUND;
	}

	public static Color getColorIlluminatedForeground() {
		return COLOR_ILLUMINATED_FOREGROUND;
	}

	public static Color getColorIlluminatedBackground() {
		return COLOR_ILLUMINATED_BACKGROUND;
	}

	/**
	 * These setters change only the static color. Images already built by initImages are not
	 * redrawn, and SelectorImageDynamic.initImages overwrites all of these colors.
	 */
	public static void setColorIlluminatedForeground(Color color) {
		COLOR_ILLUMINATED_FOREGROUND = color;
	}

	public static void setColorIlluminatedBackground(Color color) {
		COLOR_ILLUMINATED_BACKGROUND = color;
	}

	public static void setColorNormalForeground(Color color) {
		COLOR_NORMAL_FOREGROUND = color;
	}

	public static void setColorNormalBackground(Color color) {
		COLOR_NORMAL_BACKGROUND = color;
	}

	public static void setColorDisabledForeground(Color color) {
		COLOR_DISABLED_FOREGROUND = color;
	}

	public static void setColorDisabledBackground(Color color) {
		COLOR_DISABLED_BACKGROUND = color;
	}

	/**
	 * Returns a Raster copy of the cached image, so writing to it leaves the cache untouched. Mono
	 * slots use index = 2 when the section is on, plus 1 for voice. Talk-listen slots use index =
	 * 2 for talk on, plus 4 for listen on, plus 1 for voice. For example,
	 * TALKLISTEN_LISTEN_ON_VOICE_ACTIVE is 4 + 1 = 5.
	 */
	public static final Raster getImg(GraphicDefines.SelectorImageEnum type) {
		BufferedImage image = null;

		switch (type) {
		case OFF:
			image = imgOff;
			break;
		case SPACER:
			image = imgSpacer;
			break;
		case TALK_OFF_VOICE_INACTIVE:
			image = imgTalk[0];
			break;
		case TALK_OFF_VOICE_ACTIVE:
			image = imgTalk[1];
			break;
		case TALK_ON_VOICE_INACTIVE:
			image = imgTalk[2];
			break;
		case TALK_ON_VOICE_ACTIVE:
			image = imgTalk[3];
			break;
		case LISTEN_OFF_VOICE_INACTIVE:
			image = imgListen[0];
			break;
		case LISTEN_OFF_VOICE_ACTIVE:
			image = imgListen[1];
			break;
		case LISTEN_ON_VOICE_INACTIVE:
			image = imgListen[2];
			break;
		case LISTEN_ON_VOICE_ACTIVE:
			image = imgListen[3];
			break;
		case TALKLISTEN_OFF_VOICE_INACTIVE:
			image = imgTalkListen[0];
			break;
		case TALKLISTEN_OFF_VOICE_ACTIVE:
			image = imgTalkListen[1];
			break;
		case TALKLISTEN_TALK_ON_VOICE_INACTIVE:
			image = imgTalkListen[2];
			break;
		case TALKLISTEN_TALK_ON_VOICE_ACTIVE:
			image = imgTalkListen[3];
			break;
		case TALKLISTEN_LISTEN_ON_VOICE_INACTIVE:
			image = imgTalkListen[4];
			break;
		case TALKLISTEN_LISTEN_ON_VOICE_ACTIVE:
			image = imgTalkListen[5];
			break;
		case TALKLISTEN_ON_VOICE_INACTIVE:
			image = imgTalkListen[6];
			break;
		case TALKLISTEN_ON_VOICE_ACTIVE:
			image = imgTalkListen[7];
			break;
		default:
			break;
		}

		return image.getData();
	}

	/**
	 * Initialize an array of pre-built BufferedImage objects that represent the selector panel in various conditions.
	 *
	 * NOTE: if overridden, the subclass must initialize the VCOM Colors variables before initializing images. 
	 *
	 * @param  selectorWidth width of selector, in pixels
	 * @param  selectorHeight height of selector, in pixels
	 * @param  borderWidth thickness of selector border, in pixels
	 * @param  shadowSize size of shadow behind selector, in pixels
	 * @param  configurationData selector details are contained within this structure
	 * @param  version version information
	 * @throws  Exception derived class may throw exceptions
	 */
	public void initImages(int selectorWidth, int selectorHeight, int borderWidth, int shadowSize,
			ConfigurationData configurationData, Version version) throws Exception {
		// The preference hides legends, so it is inverted here. It must hold a Boolean, because
		// the cast and the unboxing fail on anything else or on null.
		boolean showLegends = !(Boolean) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS);
		
		// The spacer is a blank translucent image of the full selector size.
		imgSpacer = allocateImage(selectorWidth,  selectorHeight);
		// A null selector type gives the disabled border color and no legends.
		imgOff = buildSelectorBorder(null, false, false, false,
				selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);
		// The builders read the static colors, so those must be set before this point.
		imgTalk = buildSelectorImage(SelectorType.TALK, selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);
		imgListen = buildSelectorImage(SelectorType.LISTEN, selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);
		imgTalkListen = buildSelectorImage(SelectorType.TALK_LISTEN, selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);
		// The rectangle is cleared here. A subclass that needs it must set it after calling this
		// method, as SelectorImageDynamic does.
		selectorRectangle = null;
	}

	/**
	 * Creates an empty BufferedImage.
	 *
	 * @param  selectorWidth width of selector, in pixels
	 * @param  selectorHeight height of selector, in pixels
	 * @return an empty buffered image object that matches the screen specs and pixel depth
	 */
	protected BufferedImage allocateImage(int selectorWidth, int selectorHeight) {
		// The default screen is used so the image format matches what it is drawn onto. In a
		// headless environment getDefaultScreenDevice throws HeadlessException. TRANSLUCENT gives
		// an alpha channel, and a new image starts fully transparent, which leaves everything
		// outside the drawn border see-through.
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = env.getDefaultScreenDevice();
		GraphicsConfiguration config = device.getDefaultConfiguration();
		return config.createCompatibleImage(selectorWidth, selectorHeight, Transparency.TRANSLUCENT);
	}

	/**
	 * Build and return a set of buffered images that represent the various visible states of a selector.
	 * Not all images will be built for mono-mode selectors.
	 *
	 * @param  selectorType indicates the mode of the Selector (TALK, LISTEN, TALK_LISTEN).
	 * @param  selectorWidth width of selector, in pixels.
	 * @param  selectorHeight height of selector, in pixels.
	 * @param  borderWidth thickness of selector border, in pixels.
	 * @param  shadowSize size of shadow behind selector, in pixels.
	 * @param  showLegends indicates if this selector buttons should show the letter T and/or L.
	 * @return a set of BufferedImage objects that represent the various visible states of the selector.
	 * @throws  Exception derived class may throw exceptions
	 */
	protected BufferedImage[] buildSelectorImage(SelectorType selectorType,
			int selectorWidth, int selectorHeight,
			int borderWidth, int shadowSize, boolean showLegends) throws Exception {
		// This returns null here, so a subclass must override it: initImages stores the result and
		// the lookups index into it.
		return null;
	}

	/**
	 * Build a set of buffered images that represent the various visible states of a mono-mode selector
	 * into the given array.
	 *
	 * @param  image a set of images to be constructed. Returned in this parameter.
	 * @param  selectorType indicates the mode of the Selector (TALK, LISTEN, TALK_LISTEN).
	 * @param  selectorWidth width of selector, in pixels.
	 * @param  selectorHeight height of selector, in pixels.
	 * @param  borderWidth thickness of selector border, in pixels.
	 * @param  shadowSize size of shadow behind selector, in pixels.
	 * @param  showLegends indicates if this selector buttons should show the letter T and/or L.
	 * @throws  Exception if called for a TALK_LISTEN selector
	 */
	protected void buildSelectorArray(BufferedImage[] image, SelectorType selectorType,
			int selectorWidth, int selectorHeight, int borderWidth, int shadowSize, boolean showLegends)
					throws Exception {
		// Fills image[0..3] using index = 2 when the section is on, plus 1 for voice activity. The
		// array needs at least four slots.
		boolean talkOn = false, listenOn = false;

		if (selectorType.equals(SelectorType.TALK_LISTEN))
			throw new Exception("Cannot process TALK_LISTEN selectors in this method.");

		// Any type other than TALK is drawn as a listen selector.
		if (selectorType.equals(SelectorType.TALK))
			talkOn = true;
		else
			listenOn = true;

		// Slots 0 and 1 pass both active flags as false, so their border uses the inactive color.
		image[0] = buildSelectorBorder(selectorType, false, false, false,
				selectorWidth, selectorHeight, borderWidth, shadowSize,
				showLegends);
		image[1] = buildSelectorBorder(selectorType, false, false, true,
				selectorWidth, selectorHeight, borderWidth, shadowSize,
				showLegends);
		image[2] = buildSelectorBorder(selectorType, talkOn, listenOn, false,
				selectorWidth, selectorHeight, borderWidth, shadowSize,
				showLegends);
		image[3] = buildSelectorBorder(selectorType, talkOn, listenOn, true,
				selectorWidth, selectorHeight, borderWidth, shadowSize,
				showLegends);
	}

	/**
	 * Build and return a buffered image that represents a selector or bridge.
	 * Note that this is only the layer that has a border, shadow, caption, and legends.
	 * Screen space NOT inside the border will be transparent.
	 *
	 * @param  selectorType indicates the mode of the Selector (TALK, LISTEN, TALK_LISTEN).
	 * @param  isTalkActive indicates if the TALK section for this selector is active.
	 * @param  isListenActive indicates if the LISTEN section for this selector is active.
	 * @param  isVoiceActivity indicates if this selector is voice activated.
	 * @param  selectorWidth width of selector, in pixels.
	 * @param  selectorHeight height of selector, in pixels.
	 * @param  borderWidth thickness of selector border, in pixels.
	 * @param  shadowSize size of shadow behind selector, in pixels.
	 * @param  showLegends indicates if this selector buttons should show the letter T and/or L.
	 * @return a BufferedImage that represents a selector or bridge
	 */
	protected BufferedImage buildSelectorBorder(SelectorType selectorType, boolean isTalkActive, boolean isListenActive,
			boolean isVoiceActivity, int selectorWidth, int selectorHeight, int borderWidth, int shadowSize,
			boolean showLegends) {
		// This returns null here; SelectorImageDynamic overrides it with the drawn border.
		return null;
	}

	/**
	 * Converts a long (32-bit integer) to type Color.
	 *
	 * @param  sourceColor a 32-bit integer representing color. Technically that's a signed int.
	 * @return a Color class representing the integer.
	 */
	public static Color convertIntToColor(long sourceColor) {
		// Only the low three bytes are used: red in the lowest, then green, then blue. Higher bits
		// are ignored and the color is opaque. Example: 0x336699 gives r 0x99, g 0x66, b 0x33.
		int r = (int) (sourceColor & 0x00000000000000ff);	// buf[0] low byte
		// The cast is applied before the shift. No bits are lost, because the mask keeps the value
		// within int range.
		int g = (int) (sourceColor & 0x000000000000ff00)>>8; // buf[1]
		int b = (int) (sourceColor & 0x0000000000ff0000)>>16; // buf[2]

		return new Color(r,g,b);
	}

	/**
	 * Returns the cached image itself, not a copy, so drawing on it changes what every caller
	 * sees.
	 */
	public final BufferedImage getBufferedImage(GraphicDefines.SelectorImageEnum type) {
		BufferedImage image = null;

		switch (type) {
		case OFF:
			image = imgOff;
			break;
		case SPACER:
			image = imgSpacer;
			break;
		case TALK_OFF_VOICE_INACTIVE:
			image = imgTalk[0];
			break;
		case TALK_OFF_VOICE_ACTIVE:
			image = imgTalk[1];
			break;
		case TALK_ON_VOICE_INACTIVE:
			image = imgTalk[2];
			break;
		case TALK_ON_VOICE_ACTIVE:
			image = imgTalk[3];
			break;
		case LISTEN_OFF_VOICE_INACTIVE:
			image = imgListen[0];
			break;
		case LISTEN_OFF_VOICE_ACTIVE:
			image = imgListen[1];
			break;
		case LISTEN_ON_VOICE_INACTIVE:
			image = imgListen[2];
			break;
		case LISTEN_ON_VOICE_ACTIVE:
			image = imgListen[3];
			break;
		case TALKLISTEN_OFF_VOICE_INACTIVE:
			image = imgTalkListen[0];
			break;
		case TALKLISTEN_OFF_VOICE_ACTIVE:
			image = imgTalkListen[1];
			break;
		case TALKLISTEN_TALK_ON_VOICE_INACTIVE:
			image = imgTalkListen[2];
			break;
		case TALKLISTEN_TALK_ON_VOICE_ACTIVE:
			image = imgTalkListen[3];
			break;
		case TALKLISTEN_LISTEN_ON_VOICE_INACTIVE:
			image = imgTalkListen[4];
			break;
		case TALKLISTEN_LISTEN_ON_VOICE_ACTIVE:
			image = imgTalkListen[5];
			break;
		case TALKLISTEN_ON_VOICE_INACTIVE:
			image = imgTalkListen[6];
			break;
		case TALKLISTEN_ON_VOICE_ACTIVE:
			image = imgTalkListen[7];
			break;
		default:
			break;
		}

		return image;
	}
	
}
