package com.lorvidex.vcom.gui.graphics;

import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Used to produce selector images built from image files
 */
public class SelectorImageFromFile extends SelectorImage {
	
	
    /**
     * Initializes the selector colors and images
     * 
     * @param selectorWidth The selector width
     * @param selectorHeight The selector height
     * @param borderWidth The border width
     * @param shadowSize The shadow width (ignored, always 0)
     * @param configurationData The configuration data
     * @param version The version
     * @throws Exception Thrown in event of problems with images or settings
     */
    @Override
    public void initImages(
        int selectorWidth,
        int selectorHeight,
        int borderWidth,
        int shadowSize,
        ConfigurationData configurationData,
        Version version)
        throws Exception {
    	
    	// Shadow is forced to zero, so the selector rectangle below spans the full width and
    	// height.
    	shadowSize = 0;

        // Get user interface options
        UserInterfaceOptions uiOptions = configurationData.getUserInterfaceOptions();

        // Set properties for user interface options
        setColorNormalForeground(new Color(uiOptions.getArgbNormalTextForeground()));
        // Backgrounds keep their alpha channel, while foregrounds are built opaque. A zero
        // background alpha later selects the stainless background image.
        setColorNormalBackground(new Color(uiOptions.getArgbNormalTextBackground(), true));
        setColorDisabledForeground(new Color(uiOptions.getArgbDisableTextForeground()));
        setColorDisabledBackground(new Color(uiOptions.getArgbDisableTextBackground(), true));
        
        // Set illuminated colors depending on the version
        if (version.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS) {
            // Newer servers supply illuminated colors in the user interface options, and older
            // ones fall back to the system options below.
            setColorIlluminatedForeground(new Color(uiOptions.getArgbIlluminateTextForeground()));
            setColorIlluminatedBackground(new Color(uiOptions.getArgbIlluminateTextBackground(), true));
        } else {
            // Get system options
            if ((configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor() == 0)
                && (configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() == 0)) {
                // Default to black text on a white background
                setColorIlluminatedForeground(new Color(0xff000000));
                // Both system values being zero is taken as "unset", so black text on a white
                // background is used.
                setColorIlluminatedBackground(new Color(0xffffffff));
            } else {
                long bgColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor();
                long fgColor = configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor();
                // If neither value is positive, the illuminated colors are left as they were and
                // no default is applied.
                if ((bgColor > 0) || (fgColor > 0)) {
                    setColorIlluminatedBackground(SelectorImage.convertIntToColor(bgColor));
                    setColorIlluminatedForeground(SelectorImage.convertIntToColor(fgColor));
                }
            }
        }
        
        // Initialize the talk and listen colors
        COLOR_TALK_INACTIVE = COLOR_NORMAL_FOREGROUND;
        // Inactive states use the normal foreground and active states use the illuminated one.
        // These are read only after the color setters above have run.
        COLOR_LISTEN_INACTIVE = COLOR_NORMAL_FOREGROUND;
        COLOR_TALK_ACTIVE = COLOR_ILLUMINATED_FOREGROUND;
        COLOR_LISTEN_ACTIVE = COLOR_ILLUMINATED_FOREGROUND;

        // Call super class to build selector base rectangle
        super.initImages(
            selectorWidth,
            selectorHeight,
            borderWidth,
            shadowSize,
            configurationData,
            version);  

        // Replaces the rectangle after the super call with a square-cornered one (arc 0) of full
        // size, since shadowSize is 0.
        selectorRectangle =
            new RoundRectangle2D.Float(
                0,
                0,
                selectorWidth - shadowSize,
                selectorHeight - shadowSize,
                0,
                0);
    }

    /**
     * Creates base images for the given individual selector type
     * 
     * @param selectorType The type of selector to build
     * @param selectorWidth The selector width
     * @param selectorHeight The selector height
     * @param borderWidth The border width
     * @param shadowSize The shadow width
     * @param showLegends If legends 'L' and 'T' are shown
     * @return Array of buffered images containing selector states
     * @throws Exception Thrown in event of problems with image calculations
     */
    @Override
    protected BufferedImage[] buildSelectorImage(
        SelectorType selectorType,
        int selectorWidth,
        int selectorHeight,
        int borderWidth,
        int shadowSize,
        boolean showLegends)
        throws Exception {

        // Create array of images
    	BufferedImage[] imageArray;
        if (selectorType.equals(SelectorType.TALK_LISTEN)) {
            // No preallocation is needed here because all eight slots are assigned from
            // buildSelectorBorder below.
            imageArray = new BufferedImage[8];
        } else {
            // The other selector types get four preallocated images of full selector size, which
            // buildSelectorArray then receives.
            imageArray = new BufferedImage[4];
            // Allocate the images
            for (int i = 0; i < imageArray.length; i++) {
                imageArray[i] = allocateImage(selectorWidth, selectorHeight);
            }
        }

        /*
         * Hard coding a few types for the simple TL.
         * TL can have 8 different images for the different states, but the "other" selectors can not have T or L
         * active at the same time.
         */
        if (selectorType.equals(SelectorType.TALK_LISTEN)) {
        	// Index encodes the state as listen*4 + talk*2 + vox, so talk and listen without vox
        	// is 4 + 2 + 0 = 6. Callers must look images up with this same ordering.
        	imageArray[0] = buildSelectorBorder(selectorType,false, false, false,selectorWidth,
                selectorHeight, borderWidth, shadowSize, showLegends); //no talk, no listen, no vox
        	imageArray[1] = buildSelectorBorder(selectorType,false, false, true,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //no talk, no listen, vox
        	imageArray[2] = buildSelectorBorder(selectorType,true, false, false,selectorWidth,
                selectorHeight, borderWidth, shadowSize, showLegends); //talk, no listen, no vox
        	imageArray[3] = buildSelectorBorder(selectorType,true, false, true,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //talk, no listen, vox
        	imageArray[4] = buildSelectorBorder(selectorType,false, true, false,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //no talk, listen, no vox
        	imageArray[5] = buildSelectorBorder(selectorType,false, true, true,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //no talk, listen, vox
        	imageArray[6] = buildSelectorBorder(selectorType,true, true, false,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //talk, listen, no vox
        	imageArray[7] = buildSelectorBorder(selectorType,true, true, true,selectorWidth,
               selectorHeight, borderWidth, shadowSize, showLegends); //talk, listen, vox
        } else {
            buildSelectorArray(
                imageArray,
                selectorType,
                selectorWidth,
                selectorHeight,
                borderWidth,
                shadowSize,
                showLegends);
        }

        return imageArray;
    }
    
    /**
     * Builds a raw buffered image of a selector from the image files matching the selector type and state.
     * NOTE: the image depends on if this is a Talk or Listen selector along with
     * receive activity (vox) which can happen at the same time as talk
     * @param selectorType The type of selector, null for a disabled selector
     * @param isTalk If talk is active
     * @param isListen If listen is active
     * @param isReceiving If voice activity is received
     * @param width Width of image
     * @param height Height of image
     * @param borderThickness Thickness of border in pixels
     * @param shadowSize Shadow size in pixels
     * @param showLegends If T and L legends shown
     * @return Buffered image
     */
    @Override
    protected BufferedImage buildSelectorBorder(SelectorType selectorType, boolean isTalk, boolean isListen, boolean isReceiving, 
    		int width,int height, int borderThickness, int shadowSize,boolean showLegends) {

    	// Offset x position by half the border
        int startX =  borderThickness / 2;
        int startY = 0;
        // The fill is inset by half the border on each side. For example, width 100 and border 4
        // give a rectangle from x=2 with width 96. Height is not inset.
        int selectorWidth = width - borderThickness;
        int selectorHeight = height;

        // Create and configure the render objects
        BufferedImage image = allocateImage(width, height);
        BufferedImage imageSelector = null;
        BufferedImage imageSelectorBackground = null;
        
    	try {
    		// Fully transparent normal background uses the background image
    		if (!isReceiving && (0 == SelectorImage.getColorNormalBackground().getAlpha())) {
    			imageSelectorBackground = ImageIO.read(SelectorImageFromFile.class.getResource("/img/background_stainless.png"));
    		}
            // A null type means disabled. Types other than TALK, LISTEN and TALK_LISTEN leave
            // imageSelector null.
            if (selectorType == null) {
        		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_disabled.png"));
            } else if (selectorType.equals(SelectorType.TALK)) {
            	if (isTalk) {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talk_active.png"));
            	} else {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talk_inactive.png"));
            	}
            } else if (selectorType.equals(SelectorType.LISTEN)) {
            	if (isListen) {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_listen_active.png"));
            	} else {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_listen_inactive.png"));
            	}
            } else if (selectorType.equals(SelectorType.TALK_LISTEN)) {
            	if (isTalk && isListen) {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talklisten_bothactive.png"));
            	} else if (isTalk) {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talklisten_talkactive.png"));
            	} else if (isListen) {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talklisten_listenactive.png"));
            	} else {
            		imageSelector = ImageIO.read(SelectorImageFromFile.class.getResource("/img/btn_modernselector_talklisten_inactive.png"));
            	}
            }
        } catch (IOException e) {
        	// A failed read is only printed, and drawing continues with whatever images were
        	// loaded.
        	e.printStackTrace();
        }
    	
        Graphics2D graphics2d = image.createGraphics();
        graphics2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Rectangle2D rectangle = new Rectangle2D.Float(startX, 0, selectorWidth, selectorHeight);

        //Paint background
        if(selectorType == null ) {
            // Disabled selectors always get a solid fill, even when the stainless background was
            // loaded.
            graphics2d.setColor(COLOR_DISABLED_BACKGROUND);
            graphics2d.fill(rectangle);
        } else if ( imageSelectorBackground != null ) {
        	
        	// The background image is stretched to the whole image, not to the inset rectangle.
        	graphics2d.drawImage(imageSelectorBackground, 0, 0, width, height, null);
        	
        } else {
            if(isReceiving) {
            	graphics2d.setColor(COLOR_ILLUMINATED_BACKGROUND);
                graphics2d.setColor(getColorIlluminatedBackground());
            } else {
               	graphics2d.setColor(getColorNormalBackground());

            }
            graphics2d.fill(rectangle);
        }
        
    	// The selector artwork is drawn over the background, scaled to the full image size.
    	graphics2d.drawImage(imageSelector, 0, 0, width, height, null);
 
        //font details
        if(showLegends && selectorType != null){
            graphics2d.setFont(new Font(
            		"SansSerif",
                Font.BOLD,
                SelectorPanel.getFontSizeLegends()));
            // Legends always use the normal foreground, whatever the talk, listen or vox state.
            graphics2d.setColor(COLOR_NORMAL_FOREGROUND);
            FontMetrics fontMetrics;

            //Talk legend
            if(selectorType.equals(SelectorType.TALK) || selectorType.equals(SelectorType.TALK_LISTEN)){
                String talkLetter = "T";
                fontMetrics = graphics2d.getFontMetrics(graphics2d.getFont());
                Rectangle2D rect = fontMetrics.getStringBounds(talkLetter,graphics2d);
                int textHeight = (int)(rect.getHeight());
                int textWidth  = (int)(rect.getWidth());
                // T is right-aligned inside the border. For example, width 100, text width 8 and
                // border 4 give x = 88.
                int x = width-textWidth-borderThickness;
                graphics2d.drawChars(
                    talkLetter.toCharArray(), 0, talkLetter.length(),x,
                    SelectorPanel.getSelectorWithBorderHeight()-textHeight+fontMetrics.getAscent());
            }

            //Listen legend
            if(selectorType.equals(SelectorType.LISTEN) || selectorType.equals(SelectorType.TALK_LISTEN)){
                String listenLetter = "L";
                fontMetrics = graphics2d.getFontMetrics(graphics2d.getFont());
                Rectangle2D rect = fontMetrics.getStringBounds(listenLetter,graphics2d);
                int textHeight = (int)(rect.getHeight());
                // L sits at the left border. As with T, the baseline is placed so that the text's
                // bottom lands at the selector-with-border height.
                graphics2d.drawChars(
                    listenLetter.toCharArray(), 0, listenLetter.length(),borderThickness,
                    SelectorPanel.getSelectorWithBorderHeight()-textHeight+fontMetrics.getAscent());
            }
        }

        graphics2d.dispose();
        return image;
    }
    
}
