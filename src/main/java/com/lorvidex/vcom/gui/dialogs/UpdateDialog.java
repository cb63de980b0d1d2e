package com.lorvidex.vcom.gui.dialogs;

import com.lorvidex.vcom.library.network.ServerConnectionHandler;
import com.lorvidex.vcom.library.network.ServerConnectionUpdateSubHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A dialog showing the progress of the update download, with a Cancel button. It closes by itself
 * when the download ends.
 */
@SuppressWarnings("deprecation")
public class UpdateDialog extends JDialog implements Observer {

    private ServerConnectionHandler handler;
    private ServerConnectionUpdateSubHandler updateSubHandler;

    private JProgressBar progressBar = new JProgressBar(0, 100);
    private JLabel labelStatus = new JLabel(" ");
    private Timer timer = new Timer(200, e -> refresh());

    private boolean updated = false;

    /**
     * Constructor. Builds the dialog and shows it; for a modal dialog it returns only when the
     * download has ended or was cancelled.
     *
     * @param owner Parent frame of the dialog.
     * @param modal Whether the dialog is to be modal or not.
     * @param handler The connection that downloads the update.
     */
    public UpdateDialog(Frame owner, boolean modal, ServerConnectionHandler handler) {
        super(owner, "Downloading Update", modal);
        this.handler = handler;
        updateSubHandler = handler.getServerConnectionUpdateSubHandler();

        progressBar.setStringPainted(true);
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(e -> cancel());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonCancel);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(labelStatus, BorderLayout.NORTH);
        mainPanel.add(progressBar, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);

        handler.getNetworkEventHandler().addObserver(this);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // The download may have ended before this dialog started observing.
                if (!updateSubHandler.isDownloadInProgress()) {
                    finish();
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        refresh();
        timer.start();

        setPreferredSize(new Dimension(350, 130));
        pack();

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(owner);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Returns whether every component of the update was downloaded.
     * @return True when the update was downloaded.
     */
    public boolean wasUpdated() {
        return updated;
    }

    /**
     * Closes the dialog when the connection reports the end of the download.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (((NetworkEvent) arg).getNetworkEventType() == NetworkEventType.SHOW_UPDATE_DIALOG_COMPLETE) {
            SwingUtilities.invokeLater(this::finish);
        }
    }

    private void refresh() {
        long done = updateSubHandler.getBytesDownloaded();
        long total = updateSubHandler.getUpdateSize();
        progressBar.setValue(total > 0 ? (int) (100 * done / total) : 0);
        labelStatus.setText(String.format("Downloading update: %d of %d bytes", done, total));
    }

    /**
     * Stops the download; the login then goes on without the update.
     */
    private void cancel() {
        updateSubHandler.cancel();
        finish();
    }

    private void finish() {
        handler.getNetworkEventHandler().deleteObserver(this);
        timer.stop();
        updated = updateSubHandler.isUpdateComplete();
        dispose();
    }
}
