package com.lorvidex.vcom.gui.graphics;

import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/**
 * Draws selector images at run time with rounded corners, using a fixed palette assigned in
 * initImages.
 */
public class SelectorImageDynamic extends SelectorImage {

	/**
	 * Corner arc width and height in pixels, shared by the outline, the shadow and
	 * selectorRectangle.
	 */
	private final static int selectorArc = 20;

	/**
	 * Initialize an array of pre-built BufferedImage objects that represent the selector panel in various conditions.
	 *
	 * @param  selectorWidth width of selector, in pixels
	 * @param  selectorHeight height of selector, in pixels
	 * @param  borderWidth thickness of selector border, in pixels
	 * @param  shadowSize size of shadow behind selector, in pixels
	 * @param  configurationData selector details are contained within this structure
	 * @throws  Exception derived class may throw exceptions
	 */
	@Override
	public void initImages(int selectorWidth, int selectorHeight, int borderWidth, int shadowSize,
			ConfigurationData configurationData, Version version) throws Exception {

		// The colors must be assigned before super.initImages, which builds every image from them.
		COLOR_DISABLED_BACKGROUND = new Color(0x78, 0x78, 0x78);
		COLOR_DISABLED_FOREGROUND = new Color(0xbe, 0xbe, 0xbe);

		COLOR_TALK_INACTIVE = new Color(0x96, 0, 0);
		COLOR_TALK_ACTIVE = new Color(0xff, 0x28, 0x28);
		COLOR_LISTEN_INACTIVE = new Color(0, 0x5a, 0);
		COLOR_LISTEN_ACTIVE = new Color(0, 0xff, 0);
		COLOR_NORMAL_BACKGROUND = new Color(0x28, 0x46, 0x64);
		COLOR_NORMAL_FOREGROUND = new Color(0xf0, 0xf0, 0x28);
		// The illuminated background equals the normal one, so voice-activity images get the same
		// fill here.
		COLOR_ILLUMINATED_BACKGROUND = COLOR_NORMAL_BACKGROUND;
		COLOR_ILLUMINATED_FOREGROUND = Color.WHITE;

		COLOR_SHADOW = new Color(0x41, 0x41, 0x41);

		super.initImages(selectorWidth, selectorHeight, borderWidth, shadowSize, configurationData, version);

		// This is set after super.initImages because the base clears it. It covers the selector
		// without its shadow: for example, 100 by 60 with shadow 3 gives 97 by 57 at the origin.
		selectorRectangle = new RoundRectangle2D.Float(0, 0,
				selectorWidth - shadowSize,
				selectorHeight - shadowSize, selectorArc, selectorArc);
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
	@Override
	protected BufferedImage[] buildSelectorImage(SelectorType selectorType,
			int selectorWidth, int selectorHeight,
			int borderWidth, int shadowSize, boolean showLegends)
					throws Exception {
		BufferedImage[] imageArray;

		// A talk-listen selector needs eight states and a mono selector needs four.
		if (selectorType.equals(SelectorType.TALK_LISTEN))
			imageArray = new BufferedImage[8];		
		else {
			imageArray = new BufferedImage[4];

			for (int i = 0; i < imageArray.length; i++)
				imageArray[i] = this.allocateImage(selectorWidth, selectorHeight);			
		}

		if (selectorType.equals(SelectorType.TALK_LISTEN)) {
			// Slot index = 2 for talk active, plus 4 for listen active, plus 1 for voice activity.
			// This matches the TALKLISTEN lookups in SelectorImage.
			imageArray[0] = buildTalkListenSelectorImage(false, false, false,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[1] = buildTalkListenSelectorImage(false, false, true,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[2] = buildTalkListenSelectorImage(true, false, false,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[3] = buildTalkListenSelectorImage(true, false, true,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[4] = buildTalkListenSelectorImage(false, true, false,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[5] = buildTalkListenSelectorImage(false, true, true,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[6] = buildTalkListenSelectorImage(true, true, false,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
			imageArray[7] = buildTalkListenSelectorImage(true, true, true,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
		} else {
			buildSelectorArray(imageArray, selectorType,
					selectorWidth, selectorHeight, borderWidth, shadowSize,
					showLegends);
		}   	

		return imageArray;
	}

	/**
	 * Assembles a split-screen selector image from TALK and LISTEN images.
	 *
	 * @param  isTalkActive indicates if the TALK section for this selector is active.
	 * @param  isListenActive indicates if the LISTEN section for this selector is active.
	 * @param  isVoiceActivity indicates if this selector is voice activated.
	 * @param  selectorWidth width of selector, in pixels.
	 * @param  selectorHeight height of selector, in pixels.
	 * @param  borderWidth thickness of selector border, in pixels.
	 * @param  shadowSize size of shadow behind selector, in pixels.
	 * @param  showLegends indicates if this selector buttons should show the letter T and/or L.
	 * @return a BufferedImage that represents a split-screen selector
	 * @throws  Exception derived class may throw exceptions
	 */
	protected BufferedImage buildTalkListenSelectorImage(boolean isTalkActive, 
			boolean isListenActive, boolean isVoiceActivity, 
			int selectorWidth, int selectorHeight, int borderWidth, int shadowSize,
			boolean showLegends) throws Exception {
		BufferedImage image = null;
		BufferedImage imageTalk, imageListen;
		Graphics2D graphics2d;

		image = allocateImage(selectorWidth,  selectorHeight);

		// Both halves get the same flags. The TALK border reads only the talk flag and the LISTEN
		// border reads only the listen flag.
		imageTalk = buildSelectorBorder(SelectorType.TALK,
				isTalkActive, isListenActive, isVoiceActivity,
				selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);
		imageListen = buildSelectorBorder(SelectorType.LISTEN,
				isTalkActive, isListenActive, isVoiceActivity,
				selectorWidth, selectorHeight,
				borderWidth, shadowSize, showLegends);

		graphics2d = image.createGraphics();
		graphics2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The left half comes from the listen image, with its L legend, and the right half from
		// the talk image, with its T legend. With an odd width such as 101, x is 50 and the right
		// part is 51 columns wide.
		int x = selectorWidth / 2;
		graphics2d.drawImage(imageListen.getSubimage(0, 0, x, selectorHeight), null, 0, 0);
		graphics2d.drawImage(imageTalk.getSubimage(x, 0, selectorWidth - x, selectorHeight), null, x, 0);
		graphics2d.dispose();

		return image;
	}    

	/**
	 * Build and return a buffered image that represents a selector or bridge, or a VOX indication.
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
	@Override
	protected BufferedImage buildSelectorBorder(SelectorType selectorType, 
			boolean isTalkActive, boolean isListenActive, boolean isVoiceActivity,
			int selectorWidth, int selectorHeight, int borderWidth, int shadowSize,
			boolean showLegends) {
		BufferedImage image = null;
		Graphics2D graphics2d;
		// The border is stroked centered on the outline, so starting half a stroke in keeps it
		// inside the image. Example: width 100, border 4, shadow 3 gives an outline from 2 to 95
		// whose stroke reaches 97. The shadow runs from 5 to 98 and its stroke reaches 100.
		int startX = borderWidth / 2;
		int startY = borderWidth / 2;
		int width = selectorWidth - borderWidth - shadowSize;
		int height = selectorHeight - borderWidth -shadowSize;	

		image = allocateImage(selectorWidth, selectorHeight);
		graphics2d = image.createGraphics();
		graphics2d.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2d.setStroke(new BasicStroke(borderWidth));

		// draw shadow first
		RoundRectangle2D shadowRectangle = new RoundRectangle2D.Float(
				startX + shadowSize,
				startY + shadowSize,
				width,
				height,
				selectorArc, selectorArc);
		// The shadow is offset by shadowSize and is both filled and stroked, so it has the same
		// extent as the bordered face drawn over it.
		graphics2d.setColor(COLOR_SHADOW);
		graphics2d.fill(shadowRectangle);
		graphics2d.draw(shadowRectangle);

		// now draw rounded rectangle
		// (colored background)
		// if voice activity is detected, fill to ILLUMINATED color
		// otherwise fill to NORMAL color
		if (isVoiceActivity == true)
			graphics2d.setColor(COLOR_ILLUMINATED_BACKGROUND);
		else
			graphics2d.setColor(COLOR_NORMAL_BACKGROUND);

		RoundRectangle2D roundedRectangle = new RoundRectangle2D.Float(
				startX,
				startY,
				width,
				height,
				selectorArc, selectorArc);

		graphics2d.fill(roundedRectangle);

		// Draw border
		// If no selector type, color it COLOR_DISABLED_BACKGROUND
		// For talk, if true talk detected, draw it in TALK active color
		//  otherwise draw it in talk inactive mode
		// For listen, if true listen is detected, draw it in LISTEN active color
		//  otherwise draw it in listen inactive mode
		if (selectorType == null)
			graphics2d.setColor(COLOR_DISABLED_BACKGROUND);
		else if (selectorType.equals(SelectorType.TALK)) {
			if (isTalkActive)
				graphics2d.setColor(COLOR_TALK_ACTIVE);
			else
				graphics2d.setColor(COLOR_TALK_INACTIVE);
		}
		else if (selectorType.equals(SelectorType.LISTEN)) {
			if (isListenActive)
				graphics2d.setColor(COLOR_LISTEN_ACTIVE);
			else
				graphics2d.setColor(COLOR_LISTEN_INACTIVE);
		}

		// TALK_LISTEN matches no branch above, so the outline is drawn in the background color set
		// just before.
		graphics2d.draw(roundedRectangle);

		// A null type, as used for the off image, never gets a legend.
		if ((showLegends) && (selectorType != null)) {
			graphics2d.setFont(new Font("SansSerif", Font.BOLD,
					SelectorPanel.getFontSizeLegends()));

			// set font color
			graphics2d.setColor(COLOR_NORMAL_FOREGROUND);
			if (selectorType.equals(SelectorType.TALK)) {
				String talkLetter = "T";
				FontMetrics fontMetrics = graphics2d.getFontMetrics(graphics2d.getFont());
				Rectangle2D rect = fontMetrics.getStringBounds(talkLetter, graphics2d);
				int textHeight = (int)(rect.getHeight());
				int textWidth  = (int)(rect.getWidth());

				// position for right adjustment
				int x = selectorWidth - textWidth - borderWidth - shadowSize;
				// The y value puts the bottom of the string bounds at
				// SelectorPanel.getSelectorWithBorderHeight(), since the baseline sits one ascent
				// below the top of the bounds.
				graphics2d.drawChars(talkLetter.toCharArray(), 0, talkLetter.length(), x,
						SelectorPanel.getSelectorWithBorderHeight() - textHeight + fontMetrics.getAscent());
			}
			else if (selectorType.equals(SelectorType.LISTEN)) {
				String listenLetter = "L";
				FontMetrics fontMetrics = graphics2d.getFontMetrics(graphics2d.getFont());
				Rectangle2D rect = fontMetrics.getStringBounds(listenLetter, graphics2d);
				int textHeight = (int)(rect.getHeight());

				// The L is drawn borderWidth pixels from the left edge, which is the side the
				// split image takes from the listen image.
				graphics2d.drawChars(listenLetter.toCharArray(), 0, listenLetter.length(), borderWidth,
						SelectorPanel.getSelectorWithBorderHeight() - textHeight + fontMetrics.getAscent());
			}
		}

		graphics2d.dispose();
		return image;
	}    

}
