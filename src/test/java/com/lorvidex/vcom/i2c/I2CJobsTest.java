package com.lorvidex.vcom.i2c;

import static com.lorvidex.vcom.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.Common;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The I2C board jobs: the control panel started for a board on a machine without one, and the
 * Swing emulator of the boards.
 */
class I2CJobsTest {

    @Test
    void boardArgumentWithoutABoardIsReportedOnTheConsoleAndTheProgramGoesOn() throws Exception {
        Assumptions.assumeFalse(new File("/dev/i2c-1").exists(), "this machine has an I2C bus");
        // "log" turns the program's console logging on.
        List<String> printed = new CopyOnWriteArrayList<>();
        Process program = startProgram(printed, List.of(), "disney", "log");
        try {
            // The report, then the login window built after it.
            waitFor("the login window after the board report", () -> printed.stream()
                    .dropWhile(l -> !l.endsWith("ERROR [main] Unable to open i2c device 0. Interface will be disabled."))
                    .anyMatch(l -> l.endsWith("end buildMainPanel")));
        } finally {
            program.destroy();
        }
    }

    @Test
    void emulatorWindowHasTheBoardsControlsAndReportsThem() throws Exception {
        I2CBoardEmulator emulator = new I2CBoardEmulator();
        Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> "I2CBoard Emulator".equals(f.getTitle()) && f.isShowing()).findFirst().get();
        List<I2CMessage> messages = new CopyOnWriteArrayList<>();
        emulator.addObserver((board, message) -> messages.add((I2CMessage) message));
        try {
            // Four rows of five buttons, the hook switch, the test button, 20 LED readouts and three states.
            List<Container> rows = components(frame, JButton.class, b -> b.getText().startsWith("Button ")).stream()
                    .map(JButton::getParent).distinct().collect(Collectors.toList());
            assertEquals(4, rows.size());
            rows.forEach(row -> assertEquals(5, row.getComponentCount()));
            AbstractButton hookSwitch = button(frame, "Hook Switch");
            button(frame, "Test Button");
            assertEquals(20, components(frame, JLabel.class, l -> l.getText().matches("Board \\d LED \\d: .*")).size());
            assertEquals(List.of("Test State: Off", "Buzzer State: Off", "Hook Switch State: Off"),
                    components(frame, JLabel.class, l -> l.getText().contains("State:")).stream().map(JLabel::getText).collect(Collectors.toList()));

            new Thread(emulator, "I2CBoard Emulator").start();
            // Holding button 2 of the second board, then the hook switch, reach the board's observers.
            JButton button = (JButton) rows.get(1).getComponent(2);
            onEdt(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
            waitFor("button 2 of board 2", () -> messages.stream().anyMatch(m -> m.controlIndex == 1 && m.byteValue == 0x04));
            click(hookSwitch);
            waitFor("hook switch", () -> messages.stream().anyMatch(m -> m.controlIndex == I2CMessage.MSG_HOOK_SWITCH && Common.isBitSet(m.byteValue, 7)));
        } finally {
            emulator.stop();
            onEdt(frame::dispose);
        }
    }
}
