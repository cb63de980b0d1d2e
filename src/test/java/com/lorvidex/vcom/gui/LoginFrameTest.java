/*
 * Drives LoginFrame end to end against a StandInServer in this JVM, in @Order sequence, with each
 * test relying on the windows and preferences the earlier ones left behind. The second test
 * creates loginFrame through the forced first configuration, and login() sets controlPanel. Later
 * tests click selectors, the dial pad, the statistics icon and option preferences, then log out.
 * Server reactions are checked as exact lines the server prints into the captured standard output.
 * Client results are read from preferences, component geometry and private fields.
 */
package com.lorvidex.vcom.gui;

import static com.lorvidex.vcom.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.dialogs.AudioStatisticsDialog;
import com.lorvidex.vcom.gui.dialogs.ConfigurationDialog;
import com.lorvidex.vcom.gui.dialogs.DialPadDialog;
import com.lorvidex.vcom.gui.graphics.SelectorPanel;
import com.lorvidex.vcom.library.audio.AudioPathTest;
import com.lorvidex.vcom.library.audio.AudioRx;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;

/**
 * The user's jobs through the real windows, in the order a user does them, against the stand-in
 * server on loopback: start, first configuration, login, selectors, dial pad, statistics, options and
 * selector layout, logout.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginFrameTest {

    /**
     * Label ids that setUp puts in the server config; selectors.alice lists them in this order,
     * which the login test checks.
     */
    private static final int PARTY_LINE = 10200;
    private static final int PHONE = 10300;

    private static StandInServer server;
    /**
     * Declared before log, because static fields initialise in text order: this keeps the real
     * stream before captureStdout replaces System.out, and tearDown puts it back.
     */
    private static PrintStream stdout = System.out;
    /** Lines printed while the tests run, the stand-in server's log among them. */
    private static List<String> log = captureStdout();
    /**
     * Set by the second test and read by tearDown, so tearDown needs that test to have run;
     * controlPanel is replaced by every login().
     */
    private static LoginFrame loginFrame;
    private static ControlPanelFrame controlPanel;

    @BeforeAll
    static void setUp() throws Exception {
        usePrivatePreferences();
        // Each label value is a comma-separated field list in the server's config format;
        // selectors.alice gives alice Party Line in LISTEN mode and Phone in TALK_LISTEN mode.
        Properties config = new Properties();
        config.put("audio.codec", "0");
        config.put("audio.sampleRate", "8000");
        config.put("label.10001", "1, VCOM_CLIENT, 0, Alice, Alice (L), Alice Client, Alice");
        config.put("label." + PARTY_LINE, "0, PARTY_LINE, 0, Party Line, Party (L), Party Line One, Party");
        config.put("label." + PHONE, "5, VCOM_CLIENT, 4, Phone, Phone (L), Phone Line, Phone");
        config.put("user.alice", "alice, 10001");
        config.put("selectors.alice", PARTY_LINE + " LISTEN; " + PHONE + " TALK_LISTEN");
        // Started in this JVM, so its printed lines pass through the captured stdout and count()
        // and the waits can see them.
        server = new StandInServer(config);
        server.start();
        // Nothing stored yet: the first start asks for the settings.
        Preferences.userNodeForPackage(LoginFrame.class).clear();
        // Both user and system nodes are emptied so no server address remains from an earlier run
        // and the first start must open the configuration dialog.
        Preferences.systemNodeForPackage(LoginFrame.class).clear();
        // As the server sends them, so the login writes no preference that rebuilds the panel under the tests.
        PreferenceManager.setPref(PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS, false);
        PreferenceManager.setPref(PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, false);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The server is stopped before the window is disposed; the captured stream stays installed
        // until it has finished printing.
        server.stop();
        System.setOut(stdout);
        // LoginFrame makes any uncaught exception end the program; later test classes share this JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        loginFrame.dispose();
    }

    /**
     * Takes the first panel with this label id and throws IndexOutOfBoundsException when none is
     * present, for example while the panel is being rebuilt.
     */
    private static SelectorPanel selector(int labelId) {
        return components(controlPanel, SelectorPanel.class, p -> p.getSelectorDescriptor().labelId == labelId).get(0);
    }

    /**
     * Counts exact whole-line matches over the entire log, so callers compare against a count
     * taken earlier rather than against zero.
     */
    private static long count(String line) {
        return log.stream().filter(line::equals).count();
    }

    /**
     * Text is set synchronously on the event thread before the asynchronous click. The first text
     * field that is not a password field is taken as the login name. showing then waits up to 10 s
     * for the control panel.
     */
    private static void login() throws Exception {
        onEdt(() -> {
            components(loginFrame, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText("alice");
            components(loginFrame, JPasswordField.class, f -> true).get(0).setText("alice");
        });
        click(button(loginFrame, "LOGIN"));
        controlPanel = showing(ControlPanelFrame.class);
        assertFalse(loginFrame.isShowing());
    }

    private static void logout() throws Exception {
        // Counting first means the wait below needs a new logout line: with one earlier logout the
        // count must reach 2.
        long logouts = count("logout alice");
        // The logout button is the only 20 x 20 icon.
        mouseClick(iconLabel(i -> i.getIconWidth() == 20 && i.getIconHeight() == 20), MouseEvent.BUTTON1);
        // Both parts are required: the login window showing again and the control panel gone.
        waitFor("login window", () -> loginFrame.isShowing() && !controlPanel.isShowing());
        waitFor("logout at the server", () -> count("logout alice") > logouts);
    }

    private static JLabel iconLabel(Predicate<ImageIcon> icon) {
        // Labels whose icon is not an ImageIcon are skipped before the predicate sees the icon.
        return components(controlPanel, JLabel.class, l -> l.getIcon() instanceof ImageIcon && icon.test((ImageIcon) l.getIcon())).get(0);
    }

    @Test
    @Order(1)
    void tooManyArgumentsGiveAnErrorAndNoWindow() throws Exception {
        // Three arguments. main runs on a pool thread because it blocks while the modal error pane
        // is open; it returns only after answerOptionPane clicks that pane, and it must finish
        // within 10 s.
        CompletableFuture<Void> main = CompletableFuture.runAsync(() -> LoginFrame.main(new String[] { "log", "icom", "extra" }));
        answerOptionPane("Invalid number of arguments");
        main.get(10, TimeUnit.SECONDS);
        assertTrue(Arrays.stream(Frame.getFrames()).noneMatch(f -> f instanceof LoginFrame));
    }

    @Test
    @Order(2)
    void firstStartStoresAValidConfigurationThenShowsTheLoginWindow() throws Exception {
        CompletableFuture<Void> main = CompletableFuture.runAsync(() -> LoginFrame.main(new String[0]));
        // Preferences were cleared in setUp, so main first shows this notice and then the
        // configuration dialog.
        answerOptionPane("Changes to configuration detected. Please validate your settings.");
        ConfigurationDialog dialog = showing(ConfigurationDialog.class);

        // Without a server address the forced dialog stays open.
        click(button(dialog, "OK"));
        answerOptionPane("Please enter a server address, a client address and valid numbers.");
        assertTrue(dialog.isShowing());

        onEdt(() -> {
            // The first plain text field is the server address, the only formatted field is the
            // port, and the first combo box is the client address.
            components(dialog, JTextField.class, f -> !(f instanceof JFormattedTextField)).get(0).setText("127.0.0.1");
            components(dialog, JFormattedTextField.class, f -> true).get(0).setText(String.valueOf(server.getTcpPort()));
            components(dialog, JComboBox.class, c -> true).get(0).setSelectedItem("127.0.0.1");
        });
        click(button(dialog, "OK"));
        // main returns only after the dialog is accepted with valid settings.
        main.get(10, TimeUnit.SECONDS);

        assertEquals("127.0.0.1", PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS));
        assertEquals(server.getTcpPort(), PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_SERVER_PORT));
        assertEquals("127.0.0.1", PreferenceManager.getPref(PreferenceType.CONFIG_CLIENT_ADDRESS));
        // No device was picked in the dialog, so microphone and speaker are both stored as
        // "(None);;;(None)".
        assertEquals("(None);;;(None)", PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_MICROPHONE));
        assertEquals("(None);;;(None)", PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_SPEAKER));
        loginFrame = showing(LoginFrame.class);
        assertEquals("VCOM Control Panel", loginFrame.getTitle());
    }

    @Test
    @Order(3)
    void loginOpensTheControlPanelWithTheServersSelectors() throws Exception {
        login();
        // The password is kept for the next start, in the user's own preferences only.
        assertEquals("alice", PreferenceManager.getPref(PreferenceType.LOGIN_PASSWORD));
        assertNull(Preferences.systemNodeForPackage(LoginFrame.class).get(PreferenceManager.PREF_LOGIN_PASSWORD, null));
        // Selectors arrive after the window opens, so the test waits for exactly two before
        // checking their order.
        waitFor("selectors", () -> components(controlPanel, SelectorPanel.class, p -> true).size() == 2);
        assertEquals(List.of(PARTY_LINE, PHONE), components(controlPanel, SelectorPanel.class, p -> true).stream()
                .map(p -> (int) p.getSelectorDescriptor().labelId).toList());
    }

    @Test
    @Order(4)
    void clickingASelectorSendsItsState() throws Exception {
        // A left click on the LISTEN selector turns listening on, and the server logs it.
        mouseClick(selector(PARTY_LINE), MouseEvent.BUTTON1);
        waitFor("listen on at the server", () -> log.contains("listen on alice -> label " + PARTY_LINE));
    }

    @Test
    @Order(5)
    void dialPadSendsTheSequence() throws Exception {
        // The right button sets the popup trigger on press, so the selector's menu opens. Its
        // JPopupMenu is the first element of the selected path.
        mouseClick(selector(PHONE), MouseEvent.BUTTON3);
        waitFor("selector menu", () -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
        click(button((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0], "Dial Pad"));
        DialPadDialog dialPad = showing(DialPadDialog.class);
        // The digits are clicked in order and synchronously on the event thread, so "12#" is
        // complete before Dial is clicked.
        onEdt(() -> "12#".chars().forEach(c -> button(dialPad, String.valueOf((char) c)).doClick()));
        click(button(dialPad, "Dial"));
        waitFor("dial sequence at the server", () -> log.contains("dial sequence from alice to label " + PHONE + ": 12#"));
    }

    @Test
    @Order(6)
    void statisticsIconOpensTheStatistics() throws Exception {
        // String.valueOf turns a missing description into "null", so labels without one simply
        // fail the match.
        mouseClick(iconLabel(i -> String.valueOf(i.getDescription()).endsWith("statisticsUp.png")), MouseEvent.BUTTON1);
        AudioStatisticsDialog statistics = showing(AudioStatisticsDialog.class);
        click(button(statistics, "Close"));
        waitFor("statistics closed", () -> !statistics.isShowing());
    }

    @Test
    @Order(7)
    void optionChangesReachTheServerAndSelectorsFollowStyleAndSpacing() throws Exception {
        // A speaker chosen after "(None)" plays.
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_SPEAKER, AudioPathTest.DEFAULT_MIXER);
        // audioRx is a private field of the panel, read by reflection on every poll.
        waitFor("playback", () -> ((AudioRx) field(controlPanel, "audioRx")).isPlaying());

        // Modern at scale 100 with the default spacing: 100 x 40 selectors, 5 px apart.
        SelectorPanel partyLine = selector(PARTY_LINE);
        assertEquals(new Dimension(100, 40), partyLine.getSize());
        // The gap is Phone's x minus Party Line's right edge.
        assertEquals(5, selector(PHONE).getX() - partyLine.getX() - partyLine.getWidth());

        // Set as the configuration dialog does; the server keeps what is sent and gives it back at the next login.
        List<PreferenceType> options = List.of(PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS,
                PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, PreferenceType.OPTIONS_ECHO_CANCELLATION);
        // Baseline counts: the wait needs at least two more client-options lines and one more
        // audio-settings line after the three options are set.
        long clientOptions = count("client options of alice kept");
        long audioOptions = count("audio settings of alice kept");
        options.forEach(type -> PreferenceManager.setPref(type, true));
        waitFor("options at the server", () -> count("client options of alice kept") >= clientOptions + 2
                && count("audio settings of alice kept") >= audioOptions + 1);
        logout();
        // The style is changed while logged out, so the next login builds Classic selectors.
        PreferenceManager.setPref(PreferenceType.CONFIG_SELECTOR_STYLE, "Classic");
        login();
        // Each option must read true after the new login.
        options.forEach(type -> assertEquals(true, PreferenceManager.getPref(type), type.name()));

        // Classic selectors keep their 4 px shadow, scaled with them: 180 x 60 + 2 x 10 border + 8.
        PreferenceManager.setPref(PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR, 200);
        // While the panel is rebuilt it may hold no selectors for a moment.
        waitFor("classic selector at 200 %", () -> components(controlPanel, SelectorPanel.class,
                p -> p.getSelectorDescriptor().labelId == PARTY_LINE && p.getSize().equals(new Dimension(208, 88))).size() == 1);
    }

    @Test
    @Order(8)
    void logoutReturnsToTheLoginWindow() throws Exception {
        // Ends logged out, leaving the login window for tearDown to dispose.
        logout();
    }
}
