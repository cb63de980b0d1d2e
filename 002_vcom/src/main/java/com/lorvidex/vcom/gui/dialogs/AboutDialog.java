package com.lorvidex.vcom.gui.dialogs;

import com.lorvidex.vcom.gui.LoginFrame;
import com.lorvidex.vcom.library.common.Version;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {
/**
 * Holds the open dialog while it shows and is cleared by the window-closing handler; while it is
 * non-null, a later constructor call skips all setup.
 */
private static JDialog instance = null;

	/* Functions */
	public AboutDialog(Frame owner, boolean isModal, Version version) {
		// The title comes from the static FRAME_TITLE, which is read once when the class is
		// initialized.
		super(owner, FRAME_TITLE, isModal);
		// When an About dialog is already open, this new one returns right after super, with no
		// content, no listener and no call to setVisible.
		if (instance != null)
			return;
		instance = this;
		// Must be stored before buildMainPanel runs, because buildTopPanel reads it.
		this.version = version;
		setContentPane(buildMainPanel());
		// Clearing the reference on close lets the next construction build a fresh dialog.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				instance = null;
			}
		});
		// pack sizes the window from the panels' preferred sizes, including the 400-pixel-wide
		// middle and bottom panels, before the window is centred on the owner, so the position
		// uses the final size.
		pack();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(owner);
		setResizable(false);
		setTitle(FRAME_TITLE);
		setVisible(true);
	}

	/**
	 * Uses two grid columns: the logo sits at column 0, row 0, and the three sub-panels stack in
	 * column 1, rows 0 to 2, all anchored top-left.
	 */
	protected JPanel buildMainPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5, 10, 0, 20);
		BufferedImage imgLogo = null;
		try {
			switch (LoginFrame.branding) {
				case RTS:
					imgLogo = ImageIO.read(getClass().getResource("/img/icon_logo_rts.png"));
					break;
				case INTRACOM:
					imgLogo = ImageIO.read(getClass().getResource("/img/icon_logo_intracom.png"));
					break;
				default:
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The logo is scaled to 48 by 48 pixels.
		ImageIcon iconLogo = new ImageIcon(imgLogo.getScaledInstance(48, 48, Image.SCALE_SMOOTH));
		panel.add(new JLabel(iconLogo), gbc);
		// Later cells drop the logo's top and left padding and keep 20 pixels on the right.
		gbc.insets = new Insets(0, 0, 0, 20);
		gbc.gridx++;
		panel.add(buildTopPanel(), gbc);
		gbc.gridy++;
		panel.add(buildMiddlePanel(), gbc);
		gbc.gridy++;
		panel.add(buildBottomPanel(), gbc);
		return panel;
	}

	protected JPanel buildTopPanel() {
		String programInfo = null;
		String copyright = null;
		switch (LoginFrame.branding) {
			case RTS:
				programInfo = "VLink Control Panel " + version.getVersionStringToMicro();
				copyright = "Copyright (C) 2007-2015 Vendor One. All rights reserved.";
				break;
			case INTRACOM:
				programInfo = "VCOM Control Panel " + version.getVersionStringToMicro();
				copyright = "Copyright (C) 2007-2015 Vendor Two, LLC. All rights reserved.";
				break;
			default:
				break;
		}
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// gridx stays at 0 while gridy keeps its default RELATIVE, so each added label goes below
		// the previous one, with 10 pixels under each.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 0, 10, 0);
		panel.add(new JLabel(programInfo), gbc);
		panel.add(new JLabel(copyright), gbc);
		return panel;
	}

	/**
	 * Two caption and value rows inside a titled Support border, website then e-mail, picked by
	 * branding in the same way as the top panel.
	 */
	protected Component buildMiddlePanel() {
		String website = null;
		String email = null;
		switch (LoginFrame.branding) {
			case RTS:
				website = "www.vendor-one.example";
				email = "support@vendor-one.example";
				break;
			case INTRACOM:
				website = "www.vendor-two.example";
				email = "support@vendor-two.example";
				break;
			default:
				break;
		}
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		panel.setBorder(BorderFactory.createTitledBorder("Support"));
		panel.setPreferredSize(new Dimension(400, 70));
		Insets insetLeftItem = new Insets(0, 10, 0, 10);
		Insets insetRightItem = new Insets(0, 10, 0, 10);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = insetLeftItem;
		panel.add(new JLabel("Website:"), gbc);
		gbc.gridx++;
		gbc.insets = insetRightItem;
		// weightx 1 on the value column gives it all spare width of the 400-pixel panel, so the
		// captions keep their natural width; it is reset to 0 before the next caption.
		gbc.weightx = 1;
		panel.add(new JLabel(website), gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.insets = insetLeftItem;
		panel.add(new JLabel("E-mail:"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.insets = insetRightItem;
		panel.add(new JLabel(email), gbc);
		return panel;
	}

	protected JPanel buildBottomPanel() {
		// Wrapping the text in html tags lets the JLabel word-wrap it to the panel width instead
		// of drawing one long line.
		String warning = ("<html>" + "Warning: This computer program is protected by copyright law"
				+ " and international treaties. Unauthorized reproduction or"
				+ " distribution of this program, or any portion of it, may"
				+ " result in severe civil and criminal penalties, and will"
				+ " be prosecuted to the maximum extent possible under the"
				+ " law." + "</html>");
		String apacheLicense = ("<html>" + "Licensed under the Apache License, Version 2.0 (the \"License\"); "
				+ "you may not use this file except in compliance with the"
				+ " License. You may obtain a copy of the License at<br/><br/>"
				+ "    http://www.apache.org/licenses/LICENSE-2.0" + "<br/><br/>"
				+ "Unless required by applicable law or agreed to in writing, "
				+ "software distributed under the License is distributed on "
				+ "an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF "
				+ "ANY KIND, either express or implied. See the License for the"
				+ " specific language governing permissions and limitations "
				+ "under the License." + "</html>");
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridy = 0;
		gbc.gridx = 0;
		// fill BOTH with both weights at 1 lets both labels spread over the 400 by 245 panel; the
		// license label gets a smaller 11-point font and 15 pixels above it.
		gbc.fill = GridBagConstraints.BOTH;
		JLabel label = new JLabel(warning);
		panel.setPreferredSize(new Dimension(400, 245));
		panel.add(label, gbc);
		label = new JLabel(apacheLicense);
		label.setFont(label.getFont().deriveFont(11.0f));
		gbc.insets = new Insets(15, 0, 0, 0);
		gbc.gridy++;
		panel.add(label, gbc);
		return panel;
	}

	/* Class Members */
	private Version version = null;
	private static String FRAME_TITLE = "About " + LoginFrame.frameTitle;

}
