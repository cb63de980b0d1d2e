/*
 * Shows a two-column grid of names and values, with the values taken from the client's statistics
 * and audio options. The constructor fills the grid once, then a Swing timer repeats refresh()
 * every 1000 ms until the window is closed. The static instance field allows only one live dialog:
 * a second construction while one is open returns right after the superclass constructor, without
 * building or showing anything. The window-closed listener stops the timer and clears instance, so
 * a new dialog can then be built.
 */
package com.lorvidex.vcom.gui.dialogs;

import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.AudioOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A dialog showing the audio statistics of the connection, refreshed about once a second.
 */
public class AudioStatisticsDialog extends JDialog {

    /**
     * The dialog currently open, or null; set by the constructor and cleared when the window is
     * closed.
     */
    private static JDialog instance = null;

    /**
     * The order must match the data array in refresh(), because values[i] shows data[i].
     */
    private static final String[] NAMES = { "Codec:", "Sample rate (Hz):", "Encoding quality:",
            "Packets received:", "Packets lost:", "Server packets received:", "Server packets lost:",
            "Max jitter (ms):", "Jitter buffer (ms):", "Bytes received:", "Bytes decoded:",
            "Bytes before encoding:", "Bytes sent:" };

    private Client client;

    /**
     * One value label per name, at the same index as the name.
     */
    private JLabel[] values = new JLabel[NAMES.length];

    /**
     * A Swing timer fires on the event dispatch thread, so refresh() can set label text directly.
     */
    private Timer timer = new Timer(1000, e -> refresh());

    /**
     * Constructor. Builds the dialog and shows it.
     *
     * @param owner Parent frame of the dialog.
     * @param modal Whether the dialog is to be modal or not.
     * @param client The client whose statistics are shown.
     */
    public AudioStatisticsDialog(Frame owner, boolean modal, Client client) {
        super(owner, "Audio Statistics", modal);

        if (instance != null) {
            return;
        }
        instance = this;
        this.client = client;

        // NAMES.length rows by 2 columns, filled row by row as name then value.
        JPanel valuePanel = new JPanel(new GridLayout(NAMES.length, 2, 10, 2));
        for (int i = 0; i < NAMES.length; i++) {
            values[i] = new JLabel();
            valuePanel.add(new JLabel(NAMES[i]));
            valuePanel.add(values[i]);
        }
        JButton buttonClose = new JButton("Close");
        buttonClose.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonClose);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(valuePanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);

        // windowClosed fires after dispose(), so both the Close button and the window's close box
        // end up here.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                timer.stop();
                instance = null;
            }
        });

        // Fills the labels before pack(), so the grid is sized to real text.
        refresh();
        timer.start();

        pack();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(owner);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Reads the statistics again and updates the displayed values.
     */
    private void refresh() {
        ClientStatistics statistics = client.getClientStatistics();
        AudioOptions audioOptions = client.getConfigurationData().getAudioOptions();
        Object[] data = { IntracomDefines.AudioCodec.get(audioOptions.getUcAudioCodec()),
                audioOptions.getwAudioEncodeSampleRateInHz(), audioOptions.getcEncodingQuality(),
                statistics.getUiCumulativePacketsReceived(),
                lost(statistics.getUiCumulativeReceivePacketsLost(), statistics.getUiCumulativePacketsReceived()),
                statistics.getUiServerCumulativePacketsReceived(),
                lost(statistics.getUiServerCumulativePacketsLost(), statistics.getUiServerCumulativePacketsReceived()),
                statistics.getMaxJitterInMs(), statistics.getwJitterBufferSizeInMs(),
                statistics.getUiCumulativeReceiveBytesBeforeDecoding(), statistics.getUiCumulativeReceiveBytesAfterDecoding(),
                statistics.getUiCumulativeSendBytesBeforeEncoding(), statistics.getUiCumulativeSendBytesAfterEncoding() };
        // Both arrays hold 13 entries, so every value label is rewritten.
        for (int i = 0; i < data.length; i++) {
            values[i].setText(String.valueOf(data[i]));
        }
    }

    /**
     * Formats a loss count with its share of all packets.
     */
    private static String lost(int lost, int received) {
        // The share is taken of lost plus received. For example, lost 5 and received 95 gives 5 of
        // 100, shown as "5 (5.0 %)". A zero total shows 0.0 instead of dividing by zero.
        return String.format("%d (%.1f %%)", lost, (lost + received) == 0 ? 0.0 : 100.0 * lost / (lost + received));
    }
}
