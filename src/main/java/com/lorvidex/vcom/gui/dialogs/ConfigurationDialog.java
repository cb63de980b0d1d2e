package com.lorvidex.vcom.gui.dialogs;

import com.lorvidex.vcom.audio.AudioManager;
import com.lorvidex.vcom.gui.LoginFrame;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;
import com.lorvidex.vcom.util.TextFieldFormatter;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * A dialog for editing the configuration stored through the PreferenceManager.
 */
public class ConfigurationDialog extends JDialog {

    private static final String FRAME_TITLE = "Configuration";

    private Frame owner;
    private boolean forced;
    private boolean fromLoginFrame;

    private JTextField textFieldServerAddress = new JTextField(15);
    private JFormattedTextField textFieldServerPort = numberField(1, 65535, PreferenceType.CONFIG_PRIMARY_SERVER_PORT);
    private JComboBox<String> comboClientAddress = new JComboBox<String>(getLocalInetAddresses().toArray(new String[0]));
    private JComboBox<AudioManager.MixerInfo> comboMicrophone = mixerCombo(false, PreferenceType.CONFIG_PRIMARY_MICROPHONE);
    private JComboBox<AudioManager.MixerInfo> comboSpeaker = mixerCombo(true, PreferenceType.CONFIG_PRIMARY_SPEAKER);
    private JComboBox<String> comboSelectorStyle = new JComboBox<String>(new String[] { "Modern", "Classic" });
    private JFormattedTextField textFieldScale = numberField(50, 200, PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR);
    private JFormattedTextField textFieldHorizontalSpacing = numberField(0, 100, PreferenceType.CONFIG_SELECTOR_HORIZONTAL_SPACING);
    private JFormattedTextField textFieldVerticalSpacing = numberField(0, 100, PreferenceType.CONFIG_SELECTOR_VERTICAL_SPACING);
    private JCheckBox checkBoxAlwaysOnTop = checkBox("Always on top", PreferenceType.CONFIG_ALWAYS_ON_TOP);
    private JCheckBox checkBoxHideDisabled = checkBox("Hide disabled selectors", PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS);
    private JCheckBox checkBoxHideLegends = checkBox("Hide selector legends", PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS);
    private JComboBox<Integer> comboAudioQuality = new JComboBox<Integer>(new Integer[] { 8000, 16000, 32000 });
    private JCheckBox checkBoxEchoCancellation = checkBox("Echo cancellation", PreferenceType.OPTIONS_ECHO_CANCELLATION);

    /**
     * Constructor. Builds the dialog and shows it; for a modal dialog it returns only when the
     * dialog is closed.
     *
     * @param owner Parent frame of the dialog.
     * @param modal True only for the forced run at start-up: OK is refused until the settings are
     *            valid, and Cancel ends the program.
     * @param fromLoginFrame True when opened from the login window (not connected). The options
     *            the engine sends at each login are then read-only, and closing restarts the
     *            auto-login timer.
     */
    public ConfigurationDialog(Frame owner, boolean modal, boolean fromLoginFrame) {
        super(owner, FRAME_TITLE, modal);
        this.owner = owner;
        this.forced = modal;
        this.fromLoginFrame = fromLoginFrame;

        textFieldServerAddress.setText((String) PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS));
        // A stored address that is not a current local one leaves the first address selected.
        Object clientAddress = PreferenceManager.getPref(PreferenceType.CONFIG_CLIENT_ADDRESS);
        if (clientAddress != null) {
            comboClientAddress.setSelectedItem(clientAddress);
        }
        comboSelectorStyle.setSelectedItem(PreferenceManager.getPref(PreferenceType.CONFIG_SELECTOR_STYLE));
        comboAudioQuality.setSelectedItem(PreferenceManager.getPref(PreferenceType.OPTIONS_AUDIO_QUALITY));

        // Engine options are overwritten from the server at every login, so they are edited only
        // while connected.
        for (JComponent c : new JComponent[] { checkBoxHideDisabled, checkBoxHideLegends, comboAudioQuality, checkBoxEchoCancellation }) {
            c.setEnabled(!fromLoginFrame);
        }

        setContentPane(buildMainPanel());

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        pack();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(owner);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Returns the textual IPv4 addresses of the local interfaces that are up, loopback included.
     * @return The addresses.
     */
    public static List<String> getLocalInetAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            addresses.add(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return addresses;
    }

    /**
     * Creates the panel to be set as the content pane's contents.
     * @return The main panel.
     */
    protected JPanel buildMainPanel() {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.gridx = 0;
        gridBag.fill = GridBagConstraints.HORIZONTAL;
        gridBag.insets = new Insets(5, 10, 5, 10);

        mainPanel.add(buildGroup("Network", new String[] { "Server address:", "Server port:", "Client address:" },
                textFieldServerAddress, textFieldServerPort, comboClientAddress), gridBag);
        mainPanel.add(buildGroup("Audio", new String[] { "Microphone:", "Speaker:", "Audio quality (Hz):", "" },
                comboMicrophone, comboSpeaker, comboAudioQuality, checkBoxEchoCancellation), gridBag);
        mainPanel.add(buildGroup("Selectors", new String[] { "Style:", "Scale (%):", "Horizontal spacing:", "Vertical spacing:", "", "", "" },
                comboSelectorStyle, textFieldScale, textFieldHorizontalSpacing, textFieldVerticalSpacing,
                checkBoxAlwaysOnTop, checkBoxHideDisabled, checkBoxHideLegends), gridBag);

        JPanel buttonPanel = new JPanel();
        JButton buttonOk = new JButton("OK");
        buttonOk.addActionListener(e -> ok());
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(e -> cancel());
        buttonPanel.add(buttonOk);
        buttonPanel.add(buttonCancel);
        gridBag.fill = GridBagConstraints.NONE;
        gridBag.anchor = GridBagConstraints.EAST;
        mainPanel.add(buttonPanel, gridBag);
        getRootPane().setDefaultButton(buttonOk);

        return mainPanel;
    }

    /**
     * Creates a titled panel with one labelled field a row.
     */
    private JPanel buildGroup(String title, String[] labels, JComponent... fields) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        GridBagConstraints gridBag = new GridBagConstraints();
        gridBag.anchor = GridBagConstraints.WEST;
        gridBag.insets = new Insets(2, 5, 2, 5);
        for (int i = 0; i < fields.length; i++) {
            gridBag.gridy = i;
            gridBag.gridx = 0;
            gridBag.weightx = 0;
            gridBag.fill = GridBagConstraints.NONE;
            panel.add(new JLabel(labels[i]), gridBag);
            gridBag.gridx = 1;
            gridBag.weightx = 1.0;
            gridBag.fill = GridBagConstraints.HORIZONTAL;
            panel.add(fields[i], gridBag);
        }
        return panel;
    }

    private static JFormattedTextField numberField(int min, int max, PreferenceType type) {
        JFormattedTextField field = new JFormattedTextField(new TextFieldFormatter.IntegerLimitFormattingFactory(min, max));
        field.setValue(PreferenceManager.getPref(type));
        return field;
    }

    private static JCheckBox checkBox(String text, PreferenceType type) {
        return new JCheckBox(text, (Boolean) PreferenceManager.getPref(type));
    }

    /**
     * Lists the mixers for the current audio quality and selects the stored one.
     */
    private static JComboBox<AudioManager.MixerInfo> mixerCombo(boolean isSource, PreferenceType type) {
        JComboBox<AudioManager.MixerInfo> combo = new JComboBox<AudioManager.MixerInfo>(
                AudioManager.getMixerNames(isSource, AudioManager.getCompatibleAudioFormat()).toArray(new AudioManager.MixerInfo[0]));
        String stored = (String) PreferenceManager.getPref(type);
        if (stored != null) {
            combo.setSelectedItem(new AudioManager.MixerInfo(stored));
        }
        return combo;
    }

    private static String mixerValue(JComboBox<AudioManager.MixerInfo> combo) {
        AudioManager.MixerInfo info = (AudioManager.MixerInfo) combo.getSelectedItem();
        return info.name + AudioManager.MixerInfo.DELIMITER + info.description;
    }

    private static Object numberValue(JFormattedTextField field) {
        try {
            field.commitEdit();
        } catch (ParseException e) {
            // The formatter yields null for text that is not a number.
        }
        return field.getValue();
    }

    /**
     * Stores the value only when it differs from the stored one, because every write fires a
     * preference change that the control panel reacts to. A missing value always differs.
     */
    private static void store(PreferenceType type, Object value) {
        if (!value.equals(PreferenceManager.getPref(type))) {
            PreferenceManager.setPref(type, value);
        }
    }

    /**
     * Checks the settings, stores the changed ones and closes the dialog. Invalid settings keep
     * the dialog open.
     */
    private void ok() {
        String serverAddress = textFieldServerAddress.getText().trim();
        Object[] numbers = { numberValue(textFieldServerPort), numberValue(textFieldScale),
                numberValue(textFieldHorizontalSpacing), numberValue(textFieldVerticalSpacing) };
        Object clientAddress = comboClientAddress.getSelectedItem();

        if (serverAddress.isEmpty() || Arrays.asList(numbers).contains(null)
                || !getLocalInetAddresses().contains(clientAddress)) {
            JOptionPane.showMessageDialog(this, "Please enter a server address, a client address and valid numbers.",
                    FRAME_TITLE, JOptionPane.ERROR_MESSAGE);
            return;
        }

        store(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS, serverAddress);
        store(PreferenceType.CONFIG_PRIMARY_SERVER_PORT, numbers[0]);
        store(PreferenceType.CONFIG_CLIENT_ADDRESS, clientAddress);
        // The control panel reads both devices without a null check, so they are stored at least once.
        store(PreferenceType.CONFIG_PRIMARY_MICROPHONE, mixerValue(comboMicrophone));
        store(PreferenceType.CONFIG_PRIMARY_SPEAKER, mixerValue(comboSpeaker));
        store(PreferenceType.CONFIG_SELECTOR_STYLE, comboSelectorStyle.getSelectedItem());
        store(PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR, numbers[1]);
        store(PreferenceType.CONFIG_SELECTOR_HORIZONTAL_SPACING, numbers[2]);
        store(PreferenceType.CONFIG_SELECTOR_VERTICAL_SPACING, numbers[3]);
        store(PreferenceType.CONFIG_ALWAYS_ON_TOP, checkBoxAlwaysOnTop.isSelected());
        store(PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, checkBoxHideDisabled.isSelected());
        store(PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS, checkBoxHideLegends.isSelected());
        store(PreferenceType.OPTIONS_AUDIO_QUALITY, comboAudioQuality.getSelectedItem());
        store(PreferenceType.OPTIONS_ECHO_CANCELLATION, checkBoxEchoCancellation.isSelected());
        close();
    }

    /**
     * Closes the dialog without storing anything. The forced start-up run cannot go on without
     * valid settings, so there it ends the program.
     */
    private void cancel() {
        if (forced) {
            System.exit(0);
        }
        close();
    }

    /**
     * Disposes the dialog. From the login window, the auto-login that the Configure button
     * cancelled is scheduled again (the forced run happens while the login window is built, which
     * starts the login itself).
     */
    private void close() {
        dispose();
        if (fromLoginFrame && !forced) {
            ((LoginFrame) owner).updateLoginTimer(true, null, Common.LoginType.AUTO);
        }
    }
}
