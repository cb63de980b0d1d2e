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
import javax.swing.WindowConstants;

/**
 * A dialog displaying information about the program.
 */
public class AboutDialog extends JDialog {

    /**
     * Set by the first constructor that runs and cleared by windowClosing. While it is non-null,
     * new instances skip building and showing.
     */
    private static JDialog instance = null;

    /**
     * Read by buildTopPanel, so it must be assigned before buildMainPanel runs.
     */
    private Version version = null;

    /**
     * Computed once at class initialization, from the value LoginFrame.frameTitle has at that
     * time.
     */
    private static String FRAME_TITLE = "About " + LoginFrame.frameTitle;

    /**
     * Constructor.
     *
     * @param parent Parent frame of the dialog.
     * @param modal Whether the dialog is to be modal or not.
     * @param programVersion Version information of the program.
     */
    public AboutDialog(Frame parent, boolean modal, Version programVersion) {

        super(parent, FRAME_TITLE, modal);

        // The early return leaves this object without content and not shown, and the registered
        // dialog stays as it was.
        if (instance != null) {
            return;
        } else {
            instance = this;
        }

        // Must come before buildMainPanel, because the top panel reads the version.
        version = programVersion;

        // Set the content pane's layout and contents.
        setContentPane(buildMainPanel());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Clearing the reference on close lets the next constructor build and show a new
                // dialog.
                instance = null;
            }
        });

        // Pack the frame to its minimum size.
        pack();

        // Set various frame parameters.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Positioned over the parent after pack, so the packed size is used for the placement.
        setLocationRelativeTo(parent);
        setResizable(false);
        setTitle(FRAME_TITLE);
        // For a modal dialog this call blocks until the dialog is closed, so the constructor
        // returns only then.
        setVisible(true);
    }

    /**
     * Creates the panel to be set as the content pane's contents.
     * @return The main panel.
     */
    protected JPanel buildMainPanel() {
        // Set up the main panel layout manager and add
        // the layout's constraints.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // Column 0 holds the logo in row 0, and column 1 stacks the top, middle and bottom panels
        // in rows 0 to 2.
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.gridx = 0;
        gridBag.gridy = 0;
        gridBag.anchor = GridBagConstraints.NORTHWEST;
        gridBag.insets = new Insets(5, 10, 0, 20);

        BufferedImage imgLogo = null;

        try {
            // The logo resource depends on the branding value. A read error is printed and the
            // method continues.
            switch(LoginFrame.branding) {
                case RTS:
                    imgLogo = ImageIO.read(getClass().getResource("/img/icon_logo_rts.png"));
                    break;
                case INTRACOM:
                    imgLogo = ImageIO.read(getClass().getResource("/img/icon_logo_intracom.png"));
                    break;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The logo is scaled smoothly to 48x48 pixels, whatever the size of the source image.
        ImageIcon iconLogo = new ImageIcon(imgLogo.
                getScaledInstance(48, 48, Image.SCALE_SMOOTH));
        mainPanel.add(new JLabel(iconLogo), gridBag);

        // Later cells keep only a 20-pixel right inset.
        gridBag.insets = new Insets(0, 0, 0, 20);
        ++gridBag.gridx;
        mainPanel.add(buildTopPanel(), gridBag);

        ++gridBag.gridy;
        mainPanel.add(buildMiddlePanel(), gridBag);

        ++gridBag.gridy;
        mainPanel.add(buildBottomPanel(), gridBag);

        return mainPanel;
    }

    protected JPanel buildTopPanel() {
        String programInfo = null;
        String copyright = null;

        switch(LoginFrame.branding) {
            case RTS:
                programInfo = "VLink Control Panel " + version.getVersionStringToMicro();
                copyright = "Copyright (C) 2007-2014 Vendor Alpha. All rights reserved.";
                break;

            case INTRACOM:
                programInfo = "VCOM Control Panel " + version.getVersionStringToMicro();
                copyright = "Copyright (C) 2007-2014 Vendor Beta, LLC. All rights reserved.";
                break;

        }

        JPanel topPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.anchor = GridBagConstraints.WEST;
        // With gridx fixed and gridy left at its default RELATIVE, each added label goes below the
        // previous one in column 0. The 10-pixel bottom inset spaces the labels apart.
        gridBag.gridx = 0;
        gridBag.insets = new Insets(0, 0, 10, 0);

        topPanel.add(new JLabel(programInfo), gridBag);
        topPanel.add(new JLabel(copyright), gridBag);

        return topPanel;
    }

    protected Component buildMiddlePanel() {

        String website = null;
        String email = null;

        // Support website and e-mail address for each branding value.
        switch(LoginFrame.branding) {
            case RTS:
                website = "www.vendor-alpha.example";
                email = "support@vendor-alpha.example";
                break;
            case INTRACOM:
                website = "www.vendor-beta.example";
                email = "support@vendor-beta.example";
                break;
        }

        JPanel supportPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.anchor = GridBagConstraints.WEST;
        supportPanel.setBorder(BorderFactory.createTitledBorder("Support"));

        // A fixed preferred size of 400x70 sets the size of the support box in the main grid.
        supportPanel.setPreferredSize(new Dimension(400, 70));

        final Insets insetLeftItem = new Insets(0, 10, 0, 10);
        final Insets insetRightItem = new Insets(0, 10, 0, 10);

        gridBag.gridx = 0;
        gridBag.gridy = 0;
        gridBag.insets = insetLeftItem;
        supportPanel.add(new JLabel("Website:"), gridBag);
        ++gridBag.gridx;
        gridBag.insets = insetRightItem;
        // Extra horizontal space goes to the value column, so the captions keep their natural
        // width.
        gridBag.weightx = 1.0;
        supportPanel.add(new JLabel(website), gridBag);

        ++gridBag.gridy;
        gridBag.gridx = 0;
        // The second row resets the weight to 0 for its caption and raises it again for the value.
        gridBag.weightx = 0;
        gridBag.insets = insetLeftItem;
        supportPanel.add(new JLabel("E-mail:"), gridBag);
        ++gridBag.gridx;
        gridBag.weightx = 1.0;
        gridBag.insets = insetRightItem;
        supportPanel.add(new JLabel(email), gridBag);

        return supportPanel;
    }

    protected JPanel buildBottomPanel() {

        String warning = "<html>Warning: This computer program is protected by copyright law and international " +
                "treaties. Unauthorized " +
                "reproduction or distribution of this program, or any portion of it, " +
                "may result in severe civil and criminal penalties, and will be " +
                "prosecuted to the maximum extent possible under the law.</html>";

        String apacheLicense = "<html>Licensed under the Apache License, Version 2.0 (the \"License\"); " +
                "you may not use this file except in compliance with the License. " +
                "You may obtain a copy of the License at" +
                "<br/><br/>" +
                "    http://www.apache.org/licenses/LICENSE-2.0" +
                "<br/><br/>" +
                "Unless required by applicable law or agreed to in writing, software " +
                "distributed under the License is distributed on an \"AS IS\" BASIS, " +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied. " +
                "See the License for the specific language governing permissions and " +
                "limitations under the License.</html>";

        JPanel bottomPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.anchor = GridBagConstraints.CENTER;
        gridBag.weightx = 1.0;
        gridBag.weighty = 1.0;
        gridBag.gridy = 0;
        gridBag.gridx = 0;
        // Both labels fill their cells and share extra space through equal weights.
        gridBag.fill = GridBagConstraints.BOTH;

        /* Create a label inside HTML tags to allow for line wrapping */
        JLabel label = new JLabel(warning);

        // The fixed 400x245 preferred size gives the HTML labels a set width to wrap at.
        bottomPanel.setPreferredSize(new Dimension(400, 245));

        bottomPanel.add(label, gridBag);

        // Add the Apache license label.
        label = new JLabel(apacheLicense);

        // The license uses an 11-point font derived from the label's default font.
        label.setFont(label.getFont().deriveFont(11f));

        // A 15-pixel top gap separates the license, placed in the next row, from the warning.
        gridBag.insets = new Insets(15, 0, 0, 0);
        ++gridBag.gridy;
        bottomPanel.add(label, gridBag);

        return bottomPanel;
    }

}
