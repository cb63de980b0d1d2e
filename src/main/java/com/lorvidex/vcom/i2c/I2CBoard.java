/*
 * Drives four I2C I/O expander boards from one polling thread. run reads each board's input bank
 * every 50 ms and filters the bits. It reports hook switch, test button and per-board button
 * changes to Observable observers as I2CMessage objects, then builds each board's output byte and
 * writes it only when it differs from the last write. Other threads feed that loop through setLED,
 * setCallNotification, assignSelector, notifyConnectionState and setConnectedToControlPanel, which
 * update the shared bit sets, arrays and timers read on the loop's next pass. The constructor
 * opens and configures the devices; stop ends the loop, after which each device still open is
 * cleared and closed.
 */
package com.lorvidex.vcom.i2c;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.ElapsedTime;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class I2CBoard extends Observable implements Runnable {
    /**
     * Register addresses inside each expander; writeRegByte sends one as the first byte of a
     * two-byte transfer, and readRegByte writes it before reading.
     */
    public static final int REG_INPUT_DISABLE_B = 0x00;
    public static final int REG_INPUT_DISABLE_A = 0x01;
    public static final int REG_PULL_UP_A = 0x07;
    public static final int REG_OPEN_DRAIN_B = 0x0a;
    public static final int REG_POLARITY_B = 0x0c;
    public static final int REG_POLARITY_A = 0x0d;
    public static final int REG_DIR_B = 0x0e;
    public static final int REG_DIR_A = 0x0f;
    public static final int REG_DATA_B = 0x10;
    public static final int REG_DATA_A = 0x11;
    public static final int REG_CLOCK = 0x1e;
    public static final int REG_MISC = 0x1f;
    public static final int REG_LED_DRIVER_ENABLE_B = 0x20;
    public static final int REG_RESET = 0x7d;


    /**
     * Bit positions in board 0's input byte; run reports them as their own messages and then masks
     * board 0's byte down to bits 0-4.
     */
    public static final int BIT_NUM_HOOK_SWITCH = 7;
    public static final int BIT_NUM_TEST_BUTTON = 6;

    /**
     * Selectors are numbered board * 5 + button, so 4 boards of 5 give indices 0-19; for example
     * selector 12 is board 12 / 5 = 2, bit 12 % 5 = 2.
     */
    public static final int NUM_I2C_SELECTORS = 20;

    protected static final int NUM_I2C_BOARDS = 4;
    protected static final int NUM_BUTTONS_PER_BOARD = 5;

    /**
     * Millisecond durations for the ElapsedTime timers that run checks on every pass.
     */
    protected static final int ELAPSED_TIME_TEST_BUTTON_BUZZER_DURATION = 3000;
    protected static final int ELAPSED_TIME_STARTUP_LED_ILLUMINATION_DURATION = 2000;
    protected static final int ELAPSED_TIME_UNCONNECTED_TIME_BETWEEN_LED_FLASHES = 5000;
    protected static final int ELAPSED_TIME_UNCONNECTED_LED_FLASH_DURATION = 250;

    protected Logger logger = Logger.getLogger("com.lorvidex.vcom");

    /**
     * Index-aligned with deviceAddressSets; a null slot marks a device that failed to load or
     * open, and every read, write and cleanup path returns early on it.
     */
    protected Linuxi2c i2cSets[] = new Linuxi2c[NUM_I2C_BOARDS];
    protected final int adapterNum = 1;
    protected final int[] deviceAddressSets = new int[] { 0x3E, 0x3F, 0x70, 0x71 };
    /**
     * Last byte written to each board's REG_DATA_B, compared against the freshly built byte so
     * unchanged outputs are not rewritten.
     */
    protected int[] lastOutputToDevices = new int[NUM_I2C_BOARDS];
    /**
     * Last filtered input reported per board; a new message goes out only when the filtered value
     * differs from this.
     */
    protected int[] lastInputDevices = new int[NUM_I2C_BOARDS];

    // Vars for handling LED brightness
    protected boolean[] bLedBrightnessChanged = new boolean[NUM_I2C_BOARDS];
    /**
     * Current holds the brightness requested through setLEDBrightness, previous the value
     * UpdateLedBrightness last wrote, so only LEDs whose values differ are rewritten; the
     * per-board changed flag above says which boards need that comparison.
     */
    protected int[][] iLedBrightnessCurrent = new int[NUM_I2C_BOARDS][NUM_BUTTONS_PER_BOARD];
    protected int[][] iLedBrightnessPrevious = new int[NUM_I2C_BOARDS][NUM_BUTTONS_PER_BOARD];
    /**
     * Values written to the per-LED brightness registers: DIM marks an assigned selector that is
     * neither lit nor notifying, OFF is used otherwise.
     */
    protected static final int LED_ILLUMINATION_DIM = 0xf8;
    protected static final int LED_ILLUMINATION_OFF = 0xff;

    /**
     * Blink phase shared by the call-notification LEDs and board 0's bit 6 pulse; flipped every
     * 250 ms while notifications are active.
     */
    protected AtomicBoolean lastCallNotificationLedState = new AtomicBoolean();
    protected AtomicBoolean callNotificationOn = new AtomicBoolean();;
    protected ElapsedTime elapsedTimeCallNotification = new ElapsedTime(250);
    /**
     * Per-board bits 0-4 set by setLED; run copies these as the base of each output byte on every
     * pass.
     */
    protected int[] selectorStatesDevices = new int[NUM_I2C_BOARDS];
    /**
     * Both indexed by selector number: which selectors are assigned, and which currently blink for
     * a call notification.
     */
    protected BitSet assignedSelectorBitSet = new BitSet(NUM_I2C_SELECTORS);
    protected BitSet callNotificationState = new BitSet(NUM_I2C_SELECTORS);
    /**
     * Atomic so refreshHookSwitchState and setConnectedToControlPanel on other threads can force
     * or clear the state the poll loop compares against.
     */
    protected AtomicBoolean lastHookSwitchState = new AtomicBoolean();
    protected boolean hookSwitchState = false;

    /**
     * Volatile so a stop call from another thread is seen by the loop test on the next pass.
     */
    protected volatile boolean threadIsRunning;
    /**
     * True once at least one device opened and was configured in initialize.
     */
    protected boolean boardAvailable = false;
    protected AtomicBoolean connectedToControlPanel = new AtomicBoolean();
    protected AtomicBoolean controlPanelConnectionFailed = new AtomicBoolean();
    /**
     * When the control-panel connection has failed, the first timer restarts a 250 ms flash window
     * every 5000 ms.
     */
    protected ElapsedTime elapsedTimeNotConnected = new ElapsedTime(ELAPSED_TIME_UNCONNECTED_TIME_BETWEEN_LED_FLASHES);
    protected ElapsedTime elapsedTimeNotConnectedFlashDuration = new ElapsedTime(ELAPSED_TIME_UNCONNECTED_LED_FLASH_DURATION);
    /**
     * Window restarted by setCallNotification on a call activation; while it runs, board 0's bits
     * 6 and 7 are driven.
     */
    protected ElapsedTime elapsedTimeBuzzerCallNotification = new ElapsedTime(ELAPSED_TIME_TEST_BUTTON_BUZZER_DURATION, true);

    /**
     * Brightness register for each button index 0-4 on a board, spaced three addresses apart.
     */
    private final int[] ledIlluminationStateAddr = new int[]{
            0x4a, 0x4d, 0x50, 0x53, 0x56
    };

    public boolean isBoardAvailable() {
        return boardAvailable;
    }

    public I2CBoard() {
        initialize();
    }

    /**
     * Only clears the flag; the current pass finishes and run then cleans up every device, so this
     * returns before the devices are closed.
     */
    public void stop() {
        logger.debug("Stopping I2CBoard thread");
        threadIsRunning = false;
    }

    /**
     * Configures one device in a fixed order: reset, input buffers, pull-ups, open-drain,
     * polarity, initial output, direction, clock, misc and LED drivers.
     */
    protected void initializeDevice(int iDeviceIndex) {
        // Reset
        writeRegByte(iDeviceIndex, REG_RESET, 0x12);
        // A two-step write sequence to the reset register; cleanup repeats the same pair.
        writeRegByte(iDeviceIndex, REG_RESET, 0x34);

        // Disable Inputs
        writeRegByte(iDeviceIndex, REG_INPUT_DISABLE_B, 0xff);
        // 0x20 disables the input buffer only on bank A bit 5; the 0xdf written below selects
        // every other bank A bit for pull-up and inverted polarity.
        writeRegByte(iDeviceIndex, REG_INPUT_DISABLE_A, 0x20);

        // Enable Pull-Ups
        writeRegByte(iDeviceIndex, REG_PULL_UP_A, 0xdf);

        // Disable Open-Drain
        writeRegByte(iDeviceIndex, REG_OPEN_DRAIN_B, 0x20);

        // Set Polarity
        writeRegByte(iDeviceIndex, REG_POLARITY_B, 0x00);
        writeRegByte(iDeviceIndex, REG_POLARITY_A, 0xdf);

        // Initialize I/O to Zero
        writeRegByte(iDeviceIndex, REG_DATA_B, 0x00);

        // Set I/O Direction
        writeRegByte(iDeviceIndex, REG_DIR_B, 0x00); // All Output
        // Bank B drives the outputs run writes (button LEDs and board 0's bits 6 and 7); bank A is
        // read each pass as the input byte.
        writeRegByte(iDeviceIndex, REG_DIR_A, 0xff); // All Input

        // Set Clock (Enable Brown-Out / OSC Oper)
        writeRegByte(iDeviceIndex, REG_CLOCK, 0x40);

        // Set Miscellaneous (Enable DR0/1 as LED Drivers)
        writeRegByte(iDeviceIndex, REG_MISC, 0x10);

        // Enable LED drivers on bank B
        writeRegByte(iDeviceIndex, REG_LED_DRIVER_ENABLE_B, 0x1f);
    }

    /**
     * Opens the four devices in order; any that cannot be loaded or opened keeps a null slot, so
     * the rest of the class treats it as absent.
     */
    protected void initialize() {
        threadIsRunning = false;
        for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {
            logger.debug("Initializing i2c device " + iDeviceIndex);
            i2cSets[iDeviceIndex] = new Linuxi2c();

            // A load failure stops the loop, leaving this and all later slots null rather than
            // trying the remaining devices.
            if (!i2cSets[iDeviceIndex].isValid()) {
                logger.error("Unable to initialize i2c clib. Disabling i2c interface.");
                i2cSets[iDeviceIndex] = null;
                break;
            }

            logger.debug("Attempting to open device " + iDeviceIndex + " with deviceAddress = " + Integer.toHexString(deviceAddressSets[iDeviceIndex]));
            // open reports failure by returning true; only a successful open is configured and has
            // its brightness buffers set to OFF.
            if (i2cSets[iDeviceIndex].open(adapterNum, deviceAddressSets[iDeviceIndex], REG_DATA_A)) {
                logger.error("Unable to open i2c device " + iDeviceIndex + ". Interface will be disabled.");
                i2cSets[iDeviceIndex] = null;
            } else {
                initializeDevice(iDeviceIndex);

                // LED
                bLedBrightnessChanged[iDeviceIndex] = false;
                for (int iLedIndex = 0; iLedIndex < NUM_BUTTONS_PER_BOARD; iLedIndex++) {
                    iLedBrightnessCurrent[iDeviceIndex][iLedIndex] = LED_ILLUMINATION_OFF;
                    iLedBrightnessPrevious[iDeviceIndex][iLedIndex] = LED_ILLUMINATION_OFF;
                }

                boardAvailable = true;
            }
        }
    }

    /**
     * Clears outputs and resets the device before closing; skipped for devices that never opened.
     */
    protected void cleanup(int iDeviceIndex) {
        if (i2cSets[iDeviceIndex] == null) {
            return;
        }

        writeRegByte(iDeviceIndex, REG_DATA_B, 0x00); // Clear outputs
        writeRegByte(iDeviceIndex, REG_RESET, 0x12);
        writeRegByte(iDeviceIndex, REG_RESET, 0x34);

        i2cSets[iDeviceIndex].close();
    }

    /**
     * Flushes the brightness buffer for one board; called once per pass at the end of run, after
     * the output bytes are written.
     */
    private void UpdateLedBrightness(int iDeviceIndex) {
        if (i2cSets[iDeviceIndex] == null) return;
        if (bLedBrightnessChanged[iDeviceIndex]) {
            // The flag is cleared before writing, so a request made by another thread while this
            // loop runs sets it again and is flushed next pass.
            bLedBrightnessChanged[iDeviceIndex] = false;
            for (int iLedIndex = 0; iLedIndex < NUM_BUTTONS_PER_BOARD; iLedIndex++) {
                if (iLedBrightnessCurrent[iDeviceIndex][iLedIndex] != iLedBrightnessPrevious[iDeviceIndex][iLedIndex]) {
                    logger.debug("Setting LED Brightness ... Device: " + iDeviceIndex + ", Register: " + ledIlluminationStateAddr[iLedIndex] + ", LED: " + iLedIndex + " Value: " + iLedBrightnessCurrent[iDeviceIndex][iLedIndex]);
                    writeRegByte(iDeviceIndex, ledIlluminationStateAddr[iLedIndex], iLedBrightnessCurrent[iDeviceIndex][iLedIndex]);
                    iLedBrightnessPrevious[iDeviceIndex][iLedIndex] = iLedBrightnessCurrent[iDeviceIndex][iLedIndex];
                }
            }
        }
    }

    /**
     * Writes one register as [address, value]; on failure it closes, reopens and retries once, and
     * throws RuntimeException if the reopen or retry fails, which leaves run's loop without
     * reaching cleanup.
     */
    private void writeRegByte(int iDeviceIndex, int iRegisterAddress, int byteValue) {
        if (i2cSets[iDeviceIndex] == null) {
            return;
        }

        int[] buffer = new int[2];

        buffer[0] = iRegisterAddress;
        // Masks to 8 bits, so out-of-range values such as -1 are sent as 0xff.
        buffer[1] = byteValue & 0xff;

        try {
            i2cSets[iDeviceIndex].writeBytes(buffer, buffer.length);
        } catch (Exception e) {
            logger.error(e.getMessage());

            // Try to recover from a connection failure...
            i2cSets[iDeviceIndex].close();
            // Reopen uses the same adapter, address and register argument as initialize.
            if (i2cSets[iDeviceIndex].open(adapterNum, deviceAddressSets[iDeviceIndex], REG_DATA_A)) {
                logger.error("***ERROR*** Failed to re-open I2C ... Device: " + iDeviceIndex);
                throw new RuntimeException("***ERROR*** Failed to re-open I2C ... Device " + iDeviceIndex);
            } else {
                logger.debug("Succeeded to re-open I2C ... Device: " + iDeviceIndex);
                try {
                    i2cSets[iDeviceIndex].writeBytes(buffer, buffer.length);
                } catch (Exception e2) {
                    logger.error(e2.getMessage());
                    logger.error("***ERROR*** Failed after re-opening I2C ... Device: " + iDeviceIndex);
                    throw new RuntimeException("***ERROR*** Failed after re-opening I2C ... Device " + iDeviceIndex);
                }
            }
        }
    }

    /**
     * Returns 0 for an absent device, which the poll loop then sees as no inputs set; on failure
     * it reopens and retries once like writeRegByte.
     */
    private int readRegByte(int iDeviceIndex, int iRegisterAddress) {
        if (i2cSets[iDeviceIndex] == null) {
            return 0;
        }

        int iRegisterValue = 0;

        try {
            // Selects the register by writing its address, then reads one byte back from it.
            i2cSets[iDeviceIndex].writeByte(iRegisterAddress);
            iRegisterValue = i2cSets[iDeviceIndex].readByte();
        } catch (Exception e) {
            logger.error(e.getMessage());

            // Try to recover from a connection failure...
            i2cSets[iDeviceIndex].close();
            if (i2cSets[iDeviceIndex].open(adapterNum, deviceAddressSets[iDeviceIndex], REG_DATA_A)) {
                logger.error("***ERROR*** Failed to re-open I2C ... Device: " + iDeviceIndex);
                throw new RuntimeException("***ERROR*** Failed to re-open I2C ... Device " + iDeviceIndex);
            } else {
                logger.debug("Succeeded to re-open I2C ... Device: " + iDeviceIndex);
                try {
                    i2cSets[iDeviceIndex].writeByte(iRegisterAddress);
                    iRegisterValue = i2cSets[iDeviceIndex].readByte();
                } catch (Exception e2) {
                    logger.error(e2.getMessage());
                    logger.error("***ERROR*** Failed after re-opening I2C ... Device: " + iDeviceIndex);
                    throw new RuntimeException("***ERROR*** Failed after re-opening I2C ... Device " + iDeviceIndex);
                }
            }
        }

        return iRegisterValue;
    }

    /**
     * A true activation restarts the 3000 ms buzzer window; when nothing is active and this is not
     * an activation, the blink phase is reset so the next blink starts from its first phase.
     */
    public void setCallNotification(boolean atLeastOneActiveCallNotification, Boolean callActivationOn) {
        if (callActivationOn != null && callActivationOn) {
            elapsedTimeBuzzerCallNotification.reset();
        } else if (!atLeastOneActiveCallNotification) {
            lastCallNotificationLedState.set(false);
        }

        callNotificationOn.set(atLeastOneActiveCallNotification);
    }

    /**
     * One pass: read and report inputs for all boards, build output bytes from selector states
     * plus notification, test, connection and startup overlays, write changed bytes, flush
     * brightness, then sleep 50 ms.
     */
    @Override
    public void run() {
        int[] byteDevices = new int[NUM_I2C_BOARDS];
        int[] iLastRawInputState = new int[NUM_I2C_BOARDS];

        // -1 can never equal a masked byte, though the loop below overwrites lastOutputToDevices
        // with 0 before the first comparison.
        Arrays.fill(byteDevices, -1);
        Arrays.fill(lastOutputToDevices, -1);
        Arrays.fill(lastInputDevices, 0);
        Arrays.fill(iLastRawInputState, 0);
        boolean[] lastCallNotificationState = new boolean[NUM_I2C_SELECTORS];

        boolean testButtonState = false;
        boolean lastTestButtonState = false;
        int deviceNum;
        int iCurrentRawInputState;

        threadIsRunning = true;

        logger.debug("Initializing switch and LED values for all boards");
        for (deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
            // Drives every board's outputs to the starting input value, 0, and records it as the
            // last write.
            writeRegByte(deviceNum, REG_DATA_B, lastInputDevices[deviceNum]);
            lastOutputToDevices[deviceNum] = lastInputDevices[deviceNum];
        }

        // Created here, so the 2000 ms startup illumination counts from the start of polling
        // rather than from construction.
        ElapsedTime elapsedTimeBuzzerTestButton = new ElapsedTime(ELAPSED_TIME_TEST_BUTTON_BUZZER_DURATION, true);
        ElapsedTime elapsedTimeStartupIllumination = new ElapsedTime(ELAPSED_TIME_STARTUP_LED_ILLUMINATION_DURATION);

        while (threadIsRunning) {
            for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {

                iCurrentRawInputState = readRegByte(iDeviceIndex, REG_DATA_A);

                // Bits 0-4 all set at once is treated as a latch fault and the read is replaced by
                // 0, so no buttons are reported for this pass.
                if ((iCurrentRawInputState & 0x1f) == 0x1f) {
                    logger.error("***ERROR*** Latch condition detected on I2C device " + iDeviceIndex + " ... device will be reset.");
                    iCurrentRawInputState = 0;
                }

                // Keep only the bits that are set in both this read and the previous one
                byteDevices[iDeviceIndex] = (iCurrentRawInputState ^ iLastRawInputState[iDeviceIndex] ^ 0xff) & iCurrentRawInputState;
                // Example: previous 0x01, current 0x03 gives (0x03 ^ 0x01 ^ 0xff) & 0x03 = 0xfd &
                // 0x03 = 0x01, so newly set bit 1 is held back until a second consecutive read
                // confirms it; the raw read is saved here for that comparison.
                iLastRawInputState[iDeviceIndex] = iCurrentRawInputState;

                if (iDeviceIndex == 0) {
                    // Look for call initiation switch
                    hookSwitchState = Common.isBitSet(byteDevices[iDeviceIndex], BIT_NUM_HOOK_SWITCH);

                    // setChanged is required before notifyObservers, since Observable ignores
                    // notifications when the changed flag is not set.
                    if (hookSwitchState != lastHookSwitchState.get()) {
                        setChanged();
                        notifyObservers(new I2CMessage(I2CMessage.MSG_HOOK_SWITCH, byteDevices[iDeviceIndex]));
                        lastHookSwitchState.set(hookSwitchState);
                    }

                    testButtonState = Common.isBitSet(byteDevices[iDeviceIndex], BIT_NUM_TEST_BUTTON);

                    // The test button's previous state is local to this run, unlike the hook
                    // switch, so nothing outside the loop can force it to be re-reported.
                    if (testButtonState != lastTestButtonState) {
                        setChanged();
                        notifyObservers(new I2CMessage(I2CMessage.MSG_TEST_BUTTON, byteDevices[iDeviceIndex]));
                        lastTestButtonState = testButtonState;

                        if (testButtonState) {
                            elapsedTimeBuzzerTestButton.reset();
                        }
                    }

                    // Strips bits 5-7 so board 0's button message, and its change check, depend
                    // only on buttons 0-4.
                    byteDevices[iDeviceIndex] &= 0x1f;
                }

                // Observers are called synchronously on this polling thread, so a slow observer
                // delays the next read.
                if (byteDevices[iDeviceIndex] != lastInputDevices[iDeviceIndex]) {
                    setChanged();
                    notifyObservers(new I2CMessage(iDeviceIndex, byteDevices[iDeviceIndex]));

                    lastInputDevices[iDeviceIndex] = byteDevices[iDeviceIndex];
                }
            } // end for (int iDeviceIndex ...

            for (deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
                // Rebuilt from selectorStatesDevices each pass, so none of the overlays below
                // carry over to the next pass.
                byteDevices[deviceNum] = selectorStatesDevices[deviceNum];
            }

            // Every 250 ms the notifying selectors' bits are toggled; between toggles the stored
            // phase is reapplied because the output byte was just rebuilt.
            if (callNotificationOn.get()) {
                if (elapsedTimeCallNotification.isElapsed()) {
                    //Add 5 for every device
                    for (int i = 0; i < NUM_BUTTONS_PER_BOARD; i++) {
                        for (deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
                            // Selector index is button + 5 * board, for example button 3 on board
                            // 2 is selector 13, and its LED is bit 3 of board 2's byte.
                            byteDevices[deviceNum] = updateOutputByteForCallNotification(i + (NUM_BUTTONS_PER_BOARD * deviceNum), lastCallNotificationState, byteDevices[deviceNum], i);
                        }
                    }

                    // Checked before the phase flips below, so bit 6 is set only on alternate 250
                    // ms phases within the buzzer window.
                    if (!lastCallNotificationLedState.get() && !elapsedTimeBuzzerCallNotification.isElapsed()) {
                        byteDevices[0] |= 0x40;
                    }

                    lastCallNotificationLedState.set(!lastCallNotificationLedState.get());
                    elapsedTimeCallNotification.reset();
                } else {
                    // Same bit 6 rule as above, applied between toggles so the pulse holds for the
                    // whole phase.
                    if (!lastCallNotificationLedState.get() && !elapsedTimeBuzzerCallNotification.isElapsed()) {
                        byteDevices[0] |= 0x40;
                    }

                    for (deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
                        for (int i = 0; i < NUM_BUTTONS_PER_BOARD; i++) {
                            // A stored phase of true means the bit is on, matching what
                            // updateOutputByteForCallNotification set at the last toggle.
                            if (callNotificationState.get(i + (deviceNum * NUM_BUTTONS_PER_BOARD))) {
                                if (lastCallNotificationState[i + (deviceNum * NUM_BUTTONS_PER_BOARD)]) {
                                    byteDevices[deviceNum] |= (1 << i);
                                } else {
                                    byteDevices[deviceNum] &= (~(1 << i));
                                }
                            }
                        }
                    }
                }

                // Keep the buzzer on for some time after a call activation
                if (!elapsedTimeBuzzerCallNotification.isElapsed()) {
                    // Bit 7 of board 0 stays set for the whole window started by a call
                    // activation, independent of the blink phase.
                    byteDevices[0] |= 0x80;
                }
            } // end if {callNotificationOn.get()}

            // Activate the buzzer while the test button is held, for the window started on press,
            // with or without a call notification.
            if (testButtonState && !elapsedTimeBuzzerTestButton.isElapsed()) {
                // Applied after the notification logic, so a held test button sets bit 6 even in
                // an off phase of the call pulse.
                byteDevices[0] |= 0x40;
            }

            if (!connectedToControlPanel.get()) {
                // Flash the LED's on and off...
                if (controlPanelConnectionFailed.get() && elapsedTimeNotConnected.isElapsed()) {
                    elapsedTimeNotConnected.reset();
                    elapsedTimeNotConnectedFlashDuration.reset();
                }

                // Keep the LED's off for short period of time
                if (!elapsedTimeNotConnectedFlashDuration.isElapsed()) {
                    for (int i = 0; i < NUM_I2C_BOARDS; i++) {
                        byteDevices[i] |= 0x1F;
                    }
                }
            }

            // Keep all the LED's on for a period of time at startup time
            if (!elapsedTimeStartupIllumination.isElapsed()) {
                for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {
                    byteDevices[iDeviceIndex] |= 0x1F;
                }
            }

            for (deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
                // Writes only bytes that changed since the last write, so a steady state makes no
                // bus writes apart from brightness updates.
                if (byteDevices[deviceNum] != lastOutputToDevices[deviceNum]) {
                    logger.debug("Writing to device " + deviceNum + " with: 0x" + Integer.toHexString(byteDevices[deviceNum]));
                    writeRegByte(deviceNum, REG_DATA_B, byteDevices[deviceNum]);
                    lastOutputToDevices[deviceNum] = byteDevices[deviceNum];
                }
            }

            for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {
                UpdateLedBrightness(iDeviceIndex);
            }

            try {
                // An interrupt is only logged as a stack trace; it does not end the loop, only
                // stop does.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } //end while (threadIsRunning)

        logger.debug("Shutting down I2C devices");
        // Reached only when the loop ends through stop, not when a RuntimeException from a read or
        // write escapes.
        for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {
            cleanup(iDeviceIndex);
        }
    }

    /**
     * Only records the value and marks the board dirty; the register is written by the poll thread
     * in UpdateLedBrightness.
     */
    protected void setLEDBrightness(int iDeviceIndex, int iLedIndex, int iLedBrightness) {
        iLedBrightnessCurrent[iDeviceIndex][iLedIndex] = iLedBrightness;
        bLedBrightnessChanged[iDeviceIndex] = true;
    }

    /**
     * For a notifying selector, flips its bit from the stored phase (true clears, false sets) and
     * then inverts the stored phase; other selectors return the byte unchanged.
     */
    protected int updateOutputByteForCallNotification(int index, boolean[] lastCallNotificationState, int byteDevice, int numShifts) {
        if (callNotificationState.get(index)) {
            if (lastCallNotificationState[index]) {
                byteDevice &= (~(1 << numShifts));
            } else {
                byteDevice |= (1 << numShifts);
            }

            lastCallNotificationState[index] = !lastCallNotificationState[index];
        }

        return byteDevice;
    }

    /**
     * Marks a selector as blinking or not and picks its brightness: dim only when turned off on an
     * assigned selector whose LED is not lit.
     */
    public void setCallNotification(int iSelectorIndex, boolean isOn) {
        logger.debug("Setting call notification index = " + iSelectorIndex + ", state = " + isOn);

        callNotificationState.set(iSelectorIndex, isOn);

        // Example: selector 7 is board 7 / 5 = 1, LED 7 % 5 = 2.
        int iDeviceIndex = iSelectorIndex / NUM_BUTTONS_PER_BOARD;
        int iLedIndex = iSelectorIndex % NUM_BUTTONS_PER_BOARD;
        if (!isOn && isSelectorAssigned(iSelectorIndex) && !isLEDSet(iSelectorIndex)) {
            setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_DIM);
        } else {
            setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_OFF);
        }
    }

    /**
     * Reads the lit state from selectorStatesDevices, the bits setLED maintains.
     */
    private boolean isLEDSet(int iSelectorIndex) {
        int iDeviceIndex = iSelectorIndex / NUM_BUTTONS_PER_BOARD;
        int iLedIndex = iSelectorIndex % NUM_BUTTONS_PER_BOARD;

        return Common.isBitSet(selectorStatesDevices[iDeviceIndex], iLedIndex);
    }

    /**
     * Updates the selector's bit in the base output byte run reads each pass, then reapplies the
     * dim-or-off brightness rule.
     */
    public void setLED(int iSelectorIndex, boolean ledOn) {
        int iDeviceIndex = iSelectorIndex / NUM_BUTTONS_PER_BOARD;
        int iLedIndex = iSelectorIndex % NUM_BUTTONS_PER_BOARD;

        logger.debug("Setting LED ... Device:" + iDeviceIndex + ", LED: " + iLedIndex + ", State = " + ledOn);

        if (ledOn) {
            selectorStatesDevices[iDeviceIndex] = selectorStatesDevices[iDeviceIndex] | (1 << iLedIndex);

        } else {
            selectorStatesDevices[iDeviceIndex] = selectorStatesDevices[iDeviceIndex] & (~(1 << iLedIndex));
        }

        // Dim only when the LED is turned off, the selector is assigned and it is not blinking;
        // any other combination turns the dim level off.
        if (!callNotificationState.get(iSelectorIndex) && isSelectorAssigned(iSelectorIndex) && !ledOn) {
            setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_DIM);
        } else {
            setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_OFF);
        }
    }

    public synchronized boolean isSelectorAssigned(int bitIndex) {
        return assignedSelectorBitSet.get(bitIndex);
    }

    /**
     * Assigning dims the LED only if it is not lit; unassigning always sets brightness to off.
     */
    public synchronized void assignSelector(int iSelectorIndex, boolean isAssigned) {
        int iDeviceIndex = iSelectorIndex / NUM_BUTTONS_PER_BOARD;
        int iLedIndex = iSelectorIndex % NUM_BUTTONS_PER_BOARD;

        if (isAssigned) {
            assignedSelectorBitSet.set(iSelectorIndex);

            // The notification state is not checked here, unlike setLED and setCallNotification.
            if (!isLEDSet(iSelectorIndex)) {
                setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_DIM);
            }
        } else {
            assignedSelectorBitSet.clear(iSelectorIndex);
            setLEDBrightness(iDeviceIndex, iLedIndex, LED_ILLUMINATION_OFF);
        }
    }

    /**
     * Only the assignment bits are cleared; the brightness buffers keep their values until each
     * selector's next setLED, setCallNotification or assignSelector call.
     */
    public synchronized void clearAssignedSelectors() {
        assignedSelectorBitSet.clear();
    }

    /**
     * Acts only on a change; on a new failure both timers restart, so the first 250 ms flash
     * begins at once instead of after 5000 ms.
     */
    public void notifyConnectionState(boolean connectionFailed) {
        if (controlPanelConnectionFailed.get() != connectionFailed) {
            controlPanelConnectionFailed.set(connectionFailed);
            if (connectionFailed) {
                elapsedTimeNotConnected.reset();
                elapsedTimeNotConnectedFlashDuration.reset();
            }
        }
    }

    /**
     * Sets the stored state to the opposite of the current one, so the next poll pass sees a
     * difference and re-sends the hook switch message.
     */
    public void refreshHookSwitchState() {
        lastHookSwitchState.set(!hookSwitchState);
    }

    /**
     * On disconnect, clears hook, notification, brightness and output state so nothing stays lit
     * or blinking from the old session.
     */
    public void setConnectedToControlPanel(boolean state) {
        connectedToControlPanel.set(state);

        if (!state) {
            lastHookSwitchState.set(false);
            hookSwitchState = false;
            // Ends notification blinking and resets the blink phase; the buzzer window timer is
            // left running.
            setCallNotification(false, null);
            callNotificationState.clear();

            // Clear LED Illumination Buffers ...
            for (int iDeviceIndex = 0; iDeviceIndex < NUM_I2C_BOARDS; iDeviceIndex++) {
                for (int iLedIndex = 0; iLedIndex < NUM_BUTTONS_PER_BOARD; iLedIndex++) {
                    logger.debug("Turning off LED dim for device " + iDeviceIndex + ", bit " + iLedIndex);
                    iLedBrightnessCurrent[iDeviceIndex][iLedIndex] = LED_ILLUMINATION_OFF;
                }
                // The dirty flag makes the poll thread write OFF to every LED whose last written
                // value differs.
                bLedBrightnessChanged[iDeviceIndex] = true;
            }

            for (int deviceNum = 0; deviceNum < NUM_I2C_BOARDS; deviceNum++) {
                logger.debug("Clearing data for device " + deviceNum);
                // Zeroing the last output lets run's change check rewrite any byte the next pass
                // builds as nonzero, such as the flash or startup overlay.
                lastOutputToDevices[deviceNum] = 0;
                lastInputDevices[deviceNum] = 0;
                selectorStatesDevices[deviceNum] = 0;
                if (i2cSets != null) {
                    writeRegByte(deviceNum, REG_DATA_B, 0);
                }
            }
        }
    }
}
