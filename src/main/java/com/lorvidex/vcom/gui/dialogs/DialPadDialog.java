package com.lorvidex.vcom.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A telephone keypad for entering a dial sequence.
 */
public class DialPadDialog extends JDialog {

    /** The request carries at most this many characters. */
    private static final int MAX_DIAL_SEQUENCE_LENGTH = 50;

    private static final String KEYS = "123456789*0#";

    private JTextField textFieldSequence = new JTextField(16);

    private boolean dialed = false;

    /**
     * Constructor. Builds the dialog and shows it; for a modal dialog it returns only when the
     * dialog is closed.
     *
     * @param owner Parent frame of the dialog.
     * @param modal Whether the dialog is to be modal or not.
     */
    public DialPadDialog(Frame owner, boolean modal) {
        super(owner, "Dial Pad", modal);

        textFieldSequence.setEditable(false);

        JPanel keyPanel = new JPanel(new GridLayout(4, 3, 5, 5));
        for (char key : KEYS.toCharArray()) {
            AbstractAction action = new AbstractAction(String.valueOf(key)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (textFieldSequence.getText().length() < MAX_DIAL_SEQUENCE_LENGTH) {
                        textFieldSequence.setText(textFieldSequence.getText() + key);
                    }
                }
            };
            keyPanel.add(new JButton(action));
            // Typing the key on the keyboard does the same as clicking it.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key), action);
            getRootPane().getActionMap().put(action, action);
        }

        JButton buttonClear = new JButton("Clear");
        buttonClear.addActionListener(e -> textFieldSequence.setText(""));
        JButton buttonDial = new JButton("Dial");
        buttonDial.addActionListener(e -> {
            dialed = true;
            dispose();
        });
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(e -> dispose());
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(buttonClear);
        buttonPanel.add(buttonDial);
        buttonPanel.add(buttonCancel);

        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(textFieldSequence, BorderLayout.NORTH);
        mainPanel.add(keyPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
        getRootPane().setDefaultButton(buttonDial);

        pack();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLocationRelativeTo(owner);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Returns the digits entered, at most 50 characters, or "" when the dialog was cancelled.
     * @return The dial sequence.
     */
    public String getDialSequence() {
        return dialed ? textFieldSequence.getText() : "";
    }
}
