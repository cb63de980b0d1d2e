/*
 * Draws an optional image loaded as a class resource, stretched to the panel's full size, then
 * fills the whole panel with an optional color painted over it. An opaque color therefore hides
 * the image, and a translucent one tints it.
 */
package com.lorvidex.vcom.gui.controlPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Special panel that can contain images and color at the same time.
 */
public class SelectorContainerPanel extends JPanel {
    private Image mImage = null;
    private Color mColor = null;

    public void setColor(Color color) {
        // The color takes effect on the next paint; no repaint is requested here.
        mColor = color;
    }

    public SelectorContainerPanel(FlowLayout layout, String imageString, Color color) {
        super(layout);

        // Set the image and color.
        mImage = new ImageIcon(getClass().getResource(imageString)).getImage();
        setColor(color);
    }

    public SelectorContainerPanel(FlowLayout layout) {
        super(layout);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (mImage != null) {
            g.drawImage(mImage, 0, 0, getWidth(), getHeight(), null);
        }

        // The color is painted after the image, so the fill covers it.
        if (mColor != null) {
            g.setColor(mColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
