/*
 * Stands in for the physical I2C boards with a Swing window: the selector, hook-switch and test
 * buttons set bits in an in-memory input byte per board, and labels show the output bytes the
 * polling loop writes. run() polls every 50 ms. It reports each changed input byte to observers as
 * an I2CMessage, then builds each board's output byte from the selector states, call-notification
 * flashing, the test button, the control-panel connection state and the startup illumination. It
 * writes only bytes that differ from the last ones written. inputRegister is written by Swing
 * listeners and read by the thread running run().
 */
package com.lorvidex.vcom.i2c;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.ElapsedTime;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class I2CBoardEmulator extends I2CBoard {
    private JFrame frame;
    /**
     * One byte per board; bit n of board b is set while that board's button n is held, and run()
     * reads it through pollInputRegister.
     */
    private byte[] inputRegister = new byte[NUM_I2C_BOARDS];
    /**
     * Indexed [board][bit]; writeOutputByte fills bits below NUM_BUTTONS_PER_BOARD, so the labels
     * must exist before any output is written.
     */
    private JLabel[][] ledLabels = new JLabel[NUM_I2C_BOARDS][8];
    private JLabel testButtonLabel = new JLabel("Test State: Off");;
    private JLabel buzzerLabel = new JLabel("Buzzer State: Off");;
    private JLabel hookSwitchLabel = new JLabel("Hook Switch State: Off");
    /**
     * Shown as the "Dim" value next to ON/OFF in each LED label.
     */
    private boolean[][] isDim = new boolean[NUM_I2C_BOARDS][NUM_BUTTONS_PER_BOARD];

    public I2CBoardEmulator() {
        super.boardAvailable = true;
        frame = new JFrame("I2CBoard Emulator");
        frame.setContentPane(buildMainPanel());
        frame.pack();
        frame.setLocationRelativeTo(null); // Center the window
        // DISPOSE_ON_CLOSE closes only the window; the JVM and any thread running run() keep
        // going.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    // Function to set up each board of 5 buttons and 5 LED labels...
    private JPanel buildMainPanel() {
        // Every component is added with the same constraints and gridx 0, so each stacks below the
        // previous one in a single column: button rows, hook switch, test button, LED labels, then
        // the three status labels.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setPreferredSize(new Dimension(600, 600));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;

        for (int boardNum = 0; boardNum < NUM_I2C_BOARDS; boardNum++) {
            JPanel buttonPanel = new JPanel(new GridBagLayout());

            for (int ledNum = 0; ledNum < NUM_BUTTONS_PER_BOARD; ledNum++) {
                JButton button = new JButton("Button " + ledNum);
                // Each adapter keeps its own board and bit, so one class serves every selector
                // button.
                button.addMouseListener(new SelectorButtonMouseAdapter(boardNum, ledNum));
                buttonPanel.add(button);
            }

            mainPanel.add(buttonPanel, gbc);
        }

        JButton button = new JButton("Hook Switch");

        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The hook switch latches: each click flips its bit in board 0's byte, so
                // on→off→on takes three clicks, unlike the momentary test button.
                if(Common.isBitSet(inputRegister[0],BIT_NUM_HOOK_SWITCH))
                    inputRegister[0] = Common.setBit(inputRegister[0],BIT_NUM_HOOK_SWITCH, false);
                else
                    inputRegister[0] = Common.setBit(inputRegister[0],BIT_NUM_HOOK_SWITCH, true);
                // The label is derived from the register after the toggle, so it always shows the
                // stored bit.
                hookSwitchLabel.setText(Common.isBitSet(inputRegister[0],BIT_NUM_HOOK_SWITCH) ? "Hook Switch State: On" : "Hook Switch State: Off");
            }
        });
        mainPanel.add(button, gbc);

        button = new JButton("Test Button");

        // Momentary: the bit is set on press and cleared on release, so run() sees the test button
        // on only while the mouse is held down.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                inputRegister[0] = Common.setBit(inputRegister[0],BIT_NUM_TEST_BUTTON, true);
                testButtonLabel.setText("Test State: On");
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                inputRegister[0] = Common.setBit(inputRegister[0],BIT_NUM_TEST_BUTTON, false);
                testButtonLabel.setText("Test State: Off");
            }
        });
        mainPanel.add(button, gbc);

        for (int boardNum = 0; boardNum < NUM_I2C_BOARDS; boardNum++) {
            for (int ledNum = 0; ledNum < NUM_BUTTONS_PER_BOARD; ledNum++) {
                // The LED labels are created here, after the button rows, with an initial OFF text
                // that writeOutputByte later replaces.
                ledLabels[boardNum][ledNum] = new JLabel(String.format("Board %d LED %d: OFF",boardNum,ledNum));
                mainPanel.add(ledLabels[boardNum][ledNum], gbc);
            }
        }

        mainPanel.add(testButtonLabel, gbc);
        mainPanel.add(buzzerLabel, gbc);
        mainPanel.add(hookSwitchLabel, gbc);

        return mainPanel;
    }

    private int pollInputRegister(int byteIndex) {
        // The stored byte is widened to int, and run() compares it against lastInputDevices.
        return inputRegister[byteIndex];
    }

    private void writeOutputByte(int boardNum, int byteRepresentingLEDS) {
        // Each bit below NUM_BUTTONS_PER_BOARD sets one label to ON or OFF. For example, board 0
        // with 0x83 shows LEDs 0 and 1 ON, the rest OFF, and the buzzer ON.
        for (int ledNum = 0; ledNum < NUM_BUTTONS_PER_BOARD; ledNum++) {
            if (Common.isBitSet(byteRepresentingLEDS,ledNum)) {
                ledLabels[boardNum][ledNum].setText(String.format("Board %d LED %d: ON, Dim: %s", boardNum, ledNum,isDim[boardNum][ledNum]));
            } else {
                ledLabels[boardNum][ledNum].setText(String.format("Board %d LED %d: OFF, Dim: %s", boardNum, ledNum,isDim[boardNum][ledNum]));
            }
        }

        // Only board 0's bit 7 drives the buzzer label; bit 7 of other boards is not shown
        // anywhere.
        if (boardNum == 0 && Common.isBitSet(byteRepresentingLEDS, 7)) {
            buzzerLabel.setText("Buzzer: ON");
        } else if(boardNum == 0 && !Common.isBitSet(byteRepresentingLEDS, 7)) {
            buzzerLabel.setText("Buzzer: OFF");
        }
    }


    @Override
    public void run() {
        // Reused each pass: it first holds the polled inputs, then is rebuilt from selector states
        // as the outputs.
        int[]byteDevices = new int[NUM_I2C_BOARDS];
        Arrays.fill(byteDevices, -1);
        Arrays.fill(lastOutputToDevices, -1);
        Arrays.fill(lastInputDevices,0);

        // Indexed by selector number (board * NUM_BUTTONS_PER_BOARD + bit). It is handed to
        // updateOutputByteForCallNotification on each toggle, and the hold branch reads it back to
        // keep the same flash phase between toggles.
        boolean[]lastCallNotificationState = new boolean[NUM_I2C_SELECTORS];

        boolean hookSwitchState = false;
        boolean lastHookSwitchState = false;
        boolean testButtonState = false;
        boolean lastTestButtonState = false;
        threadIsRunning = true;
        logger.debug("Initializing switch and LED values for all boards");
        try
        {

            // Turn off all LEDs
            for (int deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++)
            {
                // lastInputDevices was just filled with 0, so this writes 0 to every board,
                // showing all LEDs off, and records 0 as the last output.
                writeOutputByte(deviceNum,lastInputDevices[deviceNum]);
                lastOutputToDevices[deviceNum] = lastInputDevices[deviceNum];
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }

        boolean lastOverallCallNotificationState = false;
        // Both buzzer timers use the same duration. The test one is reset on each press, and the
        // call one when notification turns on.
        ElapsedTime elapsedTimeBuzzerTestButton = new ElapsedTime(ELAPSED_TIME_TEST_BUTTON_BUZZER_DURATION, true);
        ElapsedTime elapsedTimeBuzzerCallNotification = new ElapsedTime(ELAPSED_TIME_TEST_BUTTON_BUZZER_DURATION, true);
        // Gates the window in which every board's bits 0–4 are forced on after startup.
        ElapsedTime elapsedTimeStartupIllumination = new ElapsedTime(ELAPSED_TIME_STARTUP_LED_ILLUMINATION_DURATION);
        while (threadIsRunning)
        {
            // Read the switches from all the boards
            byteDevices[0] = pollInputRegister(0);
            // The hook-switch and test bits are read from board 0's raw byte and reported on their
            // own messages carrying that full byte, before the mask below.
            hookSwitchState = Common.isBitSet(byteDevices[0], BIT_NUM_HOOK_SWITCH);
            if(hookSwitchState != lastHookSwitchState)
            {
                setChanged();
                notifyObservers(new I2CMessage(I2CMessage.MSG_HOOK_SWITCH, byteDevices[0]));
                lastHookSwitchState = hookSwitchState;;
            }
            testButtonState = Common.isBitSet(byteDevices[0], BIT_NUM_TEST_BUTTON);
            if(testButtonState != lastTestButtonState)
            {
                setChanged();
                notifyObservers(new I2CMessage(I2CMessage.MSG_TEST_BUTTON, byteDevices[0]));
                lastTestButtonState = testButtonState;
                if(testButtonState)
                    elapsedTimeBuzzerTestButton.reset();
            }
            // Keeps only bits 0–4 of board 0 for the change check, e.g. 0x65 becomes 0x05.
            byteDevices[0] &= 0x1f;

            // Board 0's change is reported as MSG_DEVICE_ONE, which is 0.
            if(byteDevices[0] != lastInputDevices[0])
            {
                setChanged();
                notifyObservers(new I2CMessage(I2CMessage.MSG_DEVICE_ONE, byteDevices[0]));
                lastInputDevices[0] = byteDevices[0];
            }
            for(int deviceNum=1; deviceNum<NUM_I2C_BOARDS; deviceNum++)
            {
                byteDevices[deviceNum] = pollInputRegister(deviceNum);
                if(byteDevices[deviceNum] != lastInputDevices[deviceNum])
                {
                    setChanged();
                    // deviceNum is used directly as controlIndex, matching MSG_DEVICE_TWO to
                    // MSG_DEVICE_FOUR being 1 to 3.
                    notifyObservers(new I2CMessage(deviceNum, byteDevices[deviceNum]));
                    lastInputDevices[deviceNum] = byteDevices[deviceNum];
                }
            }
            // Start the outputs from the current selector states
            for(int deviceNum=0; deviceNum<NUM_I2C_BOARDS; deviceNum++)
                byteDevices[deviceNum] = selectorStatesDevices[deviceNum];

            if(callNotificationOn.get())
            {
                // The call buzzer timer restarts only on the off→on transition, detected against
                // the value saved after this block.
                if(!lastOverallCallNotificationState)
                    elapsedTimeBuzzerCallNotification.reset();
                // The flash phase toggles each time elapsedTimeCallNotification runs out; between
                // toggles the else branch repeats the current phase.
                if(elapsedTimeCallNotification.isElapsed())
                {
                    for(int selectorBankNum=0; selectorBankNum<NUM_BUTTONS_PER_BOARD; selectorBankNum++ )
                    {
                        //If call notification is on then add bits as necessary
                        for (int deviceNum=0; deviceNum<NUM_I2C_BOARDS; deviceNum++)
                        {
                            // Selector index example: if NUM_BUTTONS_PER_BOARD were 5, board 2 bit
                            // 3 is selector 13.
                            byteDevices[deviceNum] = updateOutputByteForCallNotification(selectorBankNum + (deviceNum*NUM_BUTTONS_PER_BOARD), lastCallNotificationState, byteDevices[deviceNum], selectorBankNum);
                        }
                    }
                    // Bit 6 of board 0 is set on the phase where the flag was false, and the flag
                    // is then flipped, so bit 6 alternates each period.
                    if(!lastCallNotificationLedState.get())
                        byteDevices[0] |= 0x40;
                    lastCallNotificationLedState.set(!lastCallNotificationLedState.get());
                    elapsedTimeCallNotification.reset();
                }
                else
                {
                    // Between toggles, byteDevices has restarted from the selector states, so the
                    // stored phase must be reapplied to bit 6 and to each notifying selector's
                    // bit.
                    if(lastCallNotificationLedState.get())
                        byteDevices[0] |= 0x40;
                    for(int selectorBankNum=0;selectorBankNum<NUM_BUTTONS_PER_BOARD; selectorBankNum++)
                    {
                        for (int deviceNum=0; deviceNum<NUM_I2C_BOARDS; deviceNum++)
                        {
                            if(callNotificationState.get(selectorBankNum + deviceNum*NUM_BUTTONS_PER_BOARD))
                            {
                                if(lastCallNotificationState[selectorBankNum + deviceNum*NUM_BUTTONS_PER_BOARD])
                                    byteDevices[deviceNum] |= 0x01<<selectorBankNum;
                                else
                                    byteDevices[deviceNum] &= ~(0x01<<selectorBankNum);
                            }
                        }
                    }
                }
                // Bit 7 of board 0 (the buzzer in writeOutputByte) stays set until the call buzzer
                // timer runs out.
                if(!elapsedTimeBuzzerCallNotification.isElapsed())
                    byteDevices[0] |= 0x80;
            }
            lastOverallCallNotificationState = callNotificationOn.get();

            // After a press, bits 7 and 6 are both set until the test buzzer timer runs out; while
            // the button stays held, only bit 6 remains.
            if(testButtonState && !elapsedTimeBuzzerTestButton.isElapsed())
            {
                byteDevices[0] |= 0x80;
                byteDevices[0] |= 0x40;
            }
            else if(testButtonState)
                byteDevices[0] |= 0x40;

            //If the control panel is connected then output the selector states
            if(connectedToControlPanel.get())
            {
                // While connected, lit or notifying selectors get brightness 248, and unlit
                // assigned ones get 255; unassigned, unlit selectors are left unchanged.
                for (int deviceNum=0;deviceNum<NUM_I2C_BOARDS; deviceNum++)
                {
                    for(int bitNum=0;bitNum<NUM_BUTTONS_PER_BOARD;bitNum++)
                    {
                        if(callNotificationState.get(deviceNum*NUM_BUTTONS_PER_BOARD+bitNum) ||
                           Common.isBitSet(byteDevices[deviceNum], bitNum))
                        {
                            setLEDBrightness(deviceNum, bitNum, 248);
                        }
                        else  if(isSelectorAssigned((deviceNum*NUM_BUTTONS_PER_BOARD)+bitNum))
                        {
                            setLEDBrightness(deviceNum, bitNum, 255);
                        }
                    }
                }
            }
            else
            {
                //if we failed to connect and the failed to connect elapsed timer expired...
                if(controlPanelConnectionFailed.get() && elapsedTimeNotConnected.isElapsed())
                {
                    elapsedTimeNotConnected.reset();
                    elapsedTimeNotConnectedFlashDuration.reset();
                }

                //while we are in the due to elapse window... light all the buttons
                if(!elapsedTimeNotConnectedFlashDuration.isElapsed())
                {
                    for(int i=0; i<NUM_I2C_BOARDS; i++)
                    {
                        // 0x1f sets bits 0–4, the low five bits of each board's byte.
                        byteDevices[i] |= 0x1f;
                    }
                }
            }
            // light the panel for 2 seconds on startup
            if(!elapsedTimeStartupIllumination.isElapsed())
            {
                // Applied after every other step, so during the startup window bits 0–4 are lit
                // whatever the other states are.
                for(int i=0; i<NUM_I2C_BOARDS; i++)
                {
                    byteDevices[i] |= 0x1f;
                }
            }

            // Assert the updated outputs to the boards
            try
            {
                for (int deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++)
                {
                    // Only changed bytes are written. A -1 entry or the zero left by
                    // setConnectedToControlPanel makes the next differing byte be written.
                    if(byteDevices[deviceNum] != lastOutputToDevices[deviceNum])
                    {
                        writeOutputByte(deviceNum,byteDevices[deviceNum]);
                        lastOutputToDevices[deviceNum] = byteDevices[deviceNum];
                    }
                }
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
            }

            try
            {
                // 50 ms poll period. An interrupt is only printed and the loop continues, so the
                // loop ends only when threadIsRunning becomes false.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Cleanup
        for (int deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++)
            this.cleanup(deviceNum);
    }

    /**
     * Maps one selector button to one input bit: pressing sets inputRegister[boardNum] bit ledNum,
     * and releasing clears it.
     */
    public class SelectorButtonMouseAdapter extends MouseAdapter {
        private int boardNum;
        private int ledNum;

        /**
         * The setters retarget the adapter, and later presses use the new board or bit.
         */
        public void setBoardNum(int boardNum) {
            this.boardNum = boardNum;
        }

        public void setLedNum(int ledNum) {
            this.ledNum = ledNum;
        }

        public SelectorButtonMouseAdapter(int boardNum, int ledNum) {
            this.boardNum = boardNum;
            this.ledNum = ledNum;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            inputRegister[boardNum] = Common.setBit(inputRegister[boardNum],ledNum, true);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            inputRegister[boardNum] = Common.setBit(inputRegister[boardNum],ledNum, false);
        }
    }


    public static void main(String[] args) {
        new I2CBoardEmulator();
    }

    @Override
    public void setConnectedToControlPanel(boolean state)
    {
        // Going to false clears every selector LED and the call notification, and resets each
        // brightness to 255. It also zeroes the last input and output bytes, so a held button is
        // reported again and the next differing output is written.
        connectedToControlPanel.set(state);
        if(state == false)
        {
            for (int deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++)
            {
                for (int bitNum = 0; bitNum < NUM_BUTTONS_PER_BOARD; bitNum++)
                {
                    setLED(deviceNum*NUM_BUTTONS_PER_BOARD + bitNum,false);
                    this.setCallNotification(false,null);
                    this.setCallNotification(deviceNum,false);
                    setLEDBrightness(deviceNum, bitNum, 255);

                    lastOutputToDevices[deviceNum] = 0;
                    lastInputDevices[deviceNum] = 0;
                    // The board is blanked only when i2cSets is non-null.
                    if(i2cSets != null)
                    {
                        try
                        {
                            writeOutputByte(deviceNum,0);
                        }
                        catch (Exception e)
                        {
                            logger.error(e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
