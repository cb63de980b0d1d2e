/*
 * Drives alice's control panel, after a real login through the login window, against a test server
 * on loopback, with extra Client instances logged in as bob and carol. The tests run in their
 * @Order numbers and share static state: the server, the login window and control panel, the
 * captured output log, the logged-in clients and bob's recorded events. Later tests depend on
 * earlier ones; for example, carol is logged in by test 1, the column count changes in test 9, and
 * the server is replaced in test 11. Most checks wait on server log lines, recorded NetworkEvents,
 * painted pixels or Swing state rather than sleeping.
 */
package com.lorvidex.vcom.gui;

import static com.lorvidex.vcom.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.dialogs.AboutDialog;
import com.lorvidex.vcom.gui.graphics.SelectorPanel;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.IntracomMessages;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.server.StandInServer;

/**
 * The control panel's jobs that follow a login, through its own windows, menus and keys, with other
 * clients (bob, carol) on the same stand-in server on loopback: connection bitmaps, voice activity,
 * selector menu, hot keys and keys, About, window, and a server that goes away.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlPanelJobsTest {

    /**
     * Label IDs, used as the keys of the "label.", "user." and "selectors." entries and compared
     * with selector label IDs and server log text.
     */
    private static final short ALICE = 10001;
    private static final short BOB = 10002;
    private static final short CAROL = 10003;
    /**
     * Server log line expected after alice's selector assignments reach the server. It recurs, so
     * tests take log.size() before acting and search only the lines after it.
     */
    private static final String ASSIGNMENTS_KEPT = "selector assignments of alice kept (5 selectors)";

    /**
     * Kept so test 11 can add "tcp.port" and build a second server from the same labels, users and
     * selectors.
     */
    private static final Properties config = new Properties();
    private static StandInServer server;
    /**
     * Initialized before log, so it keeps the stream that was in place before captureStdout runs;
     * tearDown puts it back.
     */
    private static PrintStream stdout = System.out;
    /** Lines printed while the tests run, the stand-in server's log among them. */
    private static List<String> log = captureStdout();
    private static LoginFrame loginFrame;
    private static ControlPanelFrame controlPanel;
    /** Clients logged in besides alice's control panel; bob's events. */
    private static List<Client> others = new CopyOnWriteArrayList<>();
    private static List<NetworkEvent> bobEvents = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Preferences such as CONFIG_ALWAYS_ON_TOP and MAXIMIZED are written by tests 7 and 10, so
        // they are kept apart from the user's own.
        usePrivatePreferences();
        config.put("audio.codec", "0");
        config.put("audio.sampleRate", "8000");
        config.put("buttonsPerRow", "3");
        config.put("label." + ALICE, "1, VCOM_CLIENT, 0, Alice, Alice (L), Alice Client, Alice");
        config.put("label." + BOB, "2, VCOM_CLIENT, 0, Bob, Bob (L), Bob Client, Bob");
        config.put("label." + CAROL, "3, VCOM_CLIENT, 0, Carol, Carol (L), Carol Client, Carol");
        for (int i = 0; i < 3; i++) {
            config.put("label." + (10200 + i), (10 + i) + ", PARTY_LINE, 0, Party " + i + ", Party " + i + ", Party Line " + i + ", Party " + i);
        }
        config.put("user.alice", "alice, " + ALICE);
        config.put("user.bob", "bob, " + BOB);
        config.put("user.carol", "carol, " + CAROL);
        // Five selectors: bob with talk and listen on hot key F2 (tests 6 and 12), carol talk
        // only, and three party lines listen only. The count of five matches the wait at the end
        // of setUp and ASSIGNMENTS_KEPT.
        config.put("selectors.alice", BOB + " TALK_LISTEN hotkey=F2; " + CAROL + " TALK; 10200 LISTEN; 10201 LISTEN; 10202 LISTEN");
        config.put("options.alice", "administrator + showVoiceActivityIndication");
        server = new StandInServer(config);
        server.start();
        // Bob is there before alice, so alice's panel is built with bob's selector enabled.
        login("bob", bobEvents);

        // Alice logs in through the login window, which is kept for test 11's status field and for
        // disposal in tearDown.
        loginFrame = startAndLogInAlice(server.getTcpPort());
        controlPanel = showing(ControlPanelFrame.class);
        // Later tests find selectors by label ID, so all five panels must exist before any test
        // runs.
        waitFor("selectors", () -> components(controlPanel, SelectorPanel.class, p -> true).size() == 5);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The server stops first so the connections of the extra clients end, and only then does
        // tearDown wait for each to deactivate.
        server.stop();
        for (Client client : others) {
            client.getServerConnectionHandler().waitForConnectionToDeactivate();
        }
        System.setOut(stdout);
        // LoginFrame makes any uncaught exception end the program; later test classes share this JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        loginFrame.dispose();
    }

    /**
     * Takes the first panel with that label ID; get(0) throws when no panel matches, for example
     * while the panel is rebuilding its selectors.
     */
    private static SelectorPanel selector(short labelId) {
        return components(controlPanel, SelectorPanel.class, p -> p.getSelectorDescriptor().labelId == labelId).get(0);
    }

    /** Logs a client in through ACTION_CONNECT_JAVA, as the login window does, recording its events. */
    private static Client login(String name, List<NetworkEvent> events) {
        Client client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
        HashMap<String, Object> login = loginParameters(new AbstractNetworkEventHandler() {
            @Override
            public void handleMessage(NetworkEvent event) {
                events.add(event);
            }
        }, name, name, server.getTcpPort());
        // A successful connect action returns null; anything else fails setup or the calling test
        // at once.
        assertNull(client.doClientAction(ClientMessageType.ACTION_CONNECT_JAVA, login));
        // Added after the connect call succeeds, so bob() finds bob at index 0, since setUp logs
        // him in before anyone else.
        others.add(client);
        return client;
    }

    private static Client bob() {
        return others.get(0);
    }

    /** Lines printed from this index of the log on. */
    private static List<String> since(int from) {
        return log.subList(from, log.size());
    }

    /** Opens the component's popup menu with the right button and chooses the item. */
    private static void choose(Component c, String item) throws Exception {
        // Right button on the component opens its popup; the wait ends once the menu selection
        // path is non-empty, and element 0 of that path is taken to be the popup.
        mouseClick(c, MouseEvent.BUTTON3);
        waitFor("menu", () -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
        AbstractButton menuItem = button((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0], item);
        // The click and the clearing of the menu path run later on the event thread; choose
        // returns without waiting, so callers wait on the effect instead.
        SwingUtilities.invokeLater(() -> {
            menuItem.doClick();
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    /** Presses the key on the control panel's root pane, which holds the key bindings (WHEN_FOCUSED). */
    private static void press(int keyCode) throws Exception {
        JRootPane root = controlPanel.getRootPane();
        // Modifiers are 0 and the character is CHAR_UNDEFINED, as for any KEY_PRESSED event; the
        // binding matches on the key code alone.
        onEdt(() -> root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** The component as drawn (painted here, off the event thread: it only reads its state). */
    private static int[] pixels(JComponent c) {
        // Needs a laid-out component, as a zero width or height makes the BufferedImage
        // constructor throw. The result is the ARGB pixels row by row, width times height entries,
        // compared with Arrays.equals.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.paint(image.getGraphics());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The microphone button: the only 30 x 30 icon. */
    private static Icon microphoneIcon() {
        return components(controlPanel, JLabel.class, l -> l.getIcon() instanceof ImageIcon
                && l.getIcon().getIconWidth() == 30 && l.getIcon().getIconHeight() == 30).get(0).getIcon();
    }

    @Test
    @Order(1)
    void clientLoggingInLaterEnablesItsSelector() throws Exception {
        // Bob was logged in before alice, so his selector starts enabled; carol's stays disabled
        // until she logs in below.
        assertTrue(selector(BOB).isSelectorDescriptorEnabled());
        assertFalse(selector(CAROL).isSelectorDescriptorEnabled());
        login("carol", new CopyOnWriteArrayList<>());
        waitFor("carol's selector enabled", () -> selector(CAROL).isSelectorDescriptorEnabled());
    }

    @Test
    @Order(2)
    void remoteVoiceActivityLightsTheTalkersSelector() throws Exception {
        // Snapshot of the quiet selector: lit means any pixel differs, and quiet again means every
        // pixel matches this snapshot.
        int[] quiet = pixels(selector(BOB));
        // Map.of gives an immutable Map of Booleans, so it is copied into the HashMap that the
        // action takes.
        bob().doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, new HashMap<>(Map.of("isOn", true)));
        waitFor("bob's selector lit", () -> !Arrays.equals(quiet, pixels(selector(BOB))));

        bob().doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, new HashMap<>(Map.of("isOn", false)));
        waitFor("bob's selector quiet", () -> Arrays.equals(quiet, pixels(selector(BOB))));
    }

    @Test
    @Order(3)
    void selectorVolumeChangesAreSentToTheServer() throws Exception {
        int up = log.size();
        choose(selector(BOB), "Selector Volume +");
        waitFor("volume + at the server", () -> since(up).contains(ASSIGNMENTS_KEPT));
        // The gain step starts at 0, goes to 1 after "+" and back to 0 after "-", so this test
        // leaves bob's selector as it found it.
        assertEquals(1, selector(BOB).getSelectorDescriptor().audioReceiveLevelGainStep);

        int down = log.size();
        choose(selector(BOB), "Selector Volume -");
        waitFor("volume - at the server", () -> since(down).contains(ASSIGNMENTS_KEPT));
        assertEquals(0, selector(BOB).getSelectorDescriptor().audioReceiveLevelGainStep);
    }

    @Test
    @Order(4)
    void remoteTalkIsReleasedBothWays() throws Exception {
        // Alice talks to bob (right half of the selector), then asks the server to release bob's talk.
        mouseClick(selector(BOB), MouseEvent.BUTTON1);
        waitFor("talk at the server", () -> log.contains("talk on alice -> label " + BOB));
        choose(selector(BOB), "Release Remote Talk");
        // Success means bob's handler recorded a release request whose label ID is alice's.
        waitFor("request at bob", () -> bobEvents.stream().anyMatch(e -> e.getNetworkEventType() == NetworkEventType.RELEASE_REMOTE_TALK_REQUEST
                && ((IntracomMessages.ReleaseRemoteTalkRequest) e.getData()).getSiLabelId() == ALICE));

        // Bob asks the same: alice's talk to bob goes off.
        HashMap<String, Object> request = new HashMap<>();
        request.put("releaseRemoteTalkRequest", new IntracomMessages.ReleaseRemoteTalkRequest((short) 1, BOB, SelectorType.TALK));
        bob().doClientAction(ClientMessageType.ACTION_RELEASE_REMOTE_TALK_REQUEST, request);
        waitFor("talk released", () -> log.contains("talk off alice -> label " + BOB));
        // Checked after the server logs the release, so alice's panel must already have turned its
        // own talk off.
        assertFalse(selector(BOB).getSelectorDescriptor().isTxOn());
    }

    @Test
    @Order(5)
    void administratorDisablesAndEnablesAClientLogin() throws Exception {
        // Kept to tell the rebuilt panel from the old one by identity, since both carry carol's
        // label ID.
        SelectorPanel before = selector(CAROL);
        choose(before, "Disable Client Login");
        waitFor("label disabled at the server", () -> log.contains("label " + CAROL + " disabled by alice"));
        // Read without selector(), which fails while the panel is between its old and new selectors.
        waitFor("carol's selector rebuilt with the label sent back", () -> !components(controlPanel, SelectorPanel.class,
                p -> p.getSelectorDescriptor().labelId == CAROL && p != before).isEmpty());
        choose(selector(CAROL), "Enable Client Login");
        waitFor("label enabled at the server", () -> log.contains("label " + CAROL + " enabled by alice"));
    }

    @Test
    @Order(6)
    void hotKeyTogglesItsSelector() throws Exception {
        int on = log.size();
        press(KeyEvent.VK_F2);
        // TALK_LISTEN makes one F2 press switch both talk and listen; containsAll does not depend
        // on the order of the two log lines.
        waitFor("talk and listen on at the server", () -> since(on).containsAll(List.of("listen on alice -> label " + BOB, "talk on alice -> label " + BOB)));
        int off = log.size();
        press(KeyEvent.VK_F2);
        waitFor("talk and listen off at the server", () -> since(off).containsAll(List.of("listen off alice -> label " + BOB, "talk off alice -> label " + BOB)));
    }

    @Test
    @Order(7)
    void enterTogglesTheMicrophoneAndTTogglesAlwaysOnTop() throws Exception {
        // Icons are compared by identity: two Enter presses must restore the very same icon
        // object, and the asserts run right after press returns.
        Icon off = microphoneIcon();
        press(KeyEvent.VK_ENTER);
        assertNotSame(off, microphoneIcon());
        press(KeyEvent.VK_ENTER);
        assertSame(off, microphoneIcon());

        boolean onTop = controlPanel.isAlwaysOnTop();
        press(KeyEvent.VK_T);
        assertEquals(!onTop, controlPanel.isAlwaysOnTop());
        // The always-on-top state is also written to the preferences, not only to the frame.
        assertEquals(!onTop, PreferenceManager.getPref(PreferenceType.CONFIG_ALWAYS_ON_TOP));
        press(KeyEvent.VK_T);
        assertEquals(onTop, controlPanel.isAlwaysOnTop());
    }

    @Test
    @Order(8)
    void aboutOpensFromTheFramePopup() throws Exception {
        choose(controlPanel.getContentPane(), "About...");
        AboutDialog about = showing(AboutDialog.class);
        // Any label whose text is the product name plus the version down to its micro part passes.
        assertFalse(components(about, JLabel.class, l -> ("VCOM Control Panel " + loginFrame.version.getVersionStringToMicro()).equals(l.getText())).isEmpty());
        // A WINDOW_CLOSING event stands for the close button, so the dialog's own close handling
        // runs.
        onEdt(() -> about.dispatchEvent(new WindowEvent(about, WindowEvent.WINDOW_CLOSING)));
        waitFor("about closed", () -> !about.isShowing());
    }

    @Test
    @Order(9)
    void widerFrameTakesMoreColumnsAndSendsThem() throws Exception {
        Container content = controlPanel.getContentPane();
        List<SelectorPanel> selectors = components(controlPanel, SelectorPanel.class, p -> true);
        // With three buttons per row, selectors 0 and 3 start on different rows; after the drag
        // they share a row, which means four columns.
        assertNotEquals(selectors.get(0).getY(), selectors.get(3).getY());
        int from = log.size();
        // Drag the right edge one column wider.
        onEdt(() -> {
            // Pressing 3 px inside the right edge and dragging 110 px right widens the frame by
            // what the test treats as one column.
            int x = content.getWidth() - 3;
            int y = content.getHeight() / 2;
            long now = System.currentTimeMillis();
            content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_DRAGGED, now, MouseEvent.BUTTON1_DOWN_MASK, x + 110, y, 1, false, MouseEvent.BUTTON1));
            content.dispatchEvent(new MouseEvent(content, MouseEvent.MOUSE_RELEASED, now, 0, x + 110, y, 1, false, MouseEvent.BUTTON1));
        });
        // A new column count is sent to the server as selector assignments, logged with the same
        // line as the volume changes.
        waitFor("assignments at the server", () -> since(from).contains(ASSIGNMENTS_KEPT));
        waitFor("four columns", () -> selectors.get(0).getY() == selectors.get(3).getY());
    }

    @Test
    @Order(10)
    void maximizeLabelMaximizesAndRestores() throws Exception {
        // Skipped rather than failed where the window system cannot maximize a frame.
        Assumptions.assumeTrue(Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH), "the display maximizes windows");
        // The maximize label is the only 14 x 15 icon.
        JLabel maximize = components(controlPanel, JLabel.class, l -> l.getIcon() != null
                && l.getIcon().getIconWidth() == 14 && l.getIcon().getIconHeight() == 15).get(0);
        mouseClick(maximize, MouseEvent.BUTTON1);
        waitFor("maximized", () -> controlPanel.getExtendedState() == Frame.MAXIMIZED_BOTH);
        assertEquals(true, PreferenceManager.getPref(PreferenceType.MAXIMIZED));
        mouseClick(maximize, MouseEvent.BUTTON1);
        waitFor("restored", () -> controlPanel.getExtendedState() == Frame.NORMAL);
        assertEquals(false, PreferenceManager.getPref(PreferenceType.MAXIMIZED));
    }

    @Test
    @Order(11)
    void lostServerIsReportedAndTheLoginRecovers() throws Exception {
        List<String> status = new CopyOnWriteArrayList<>();
        // The status field is the login window's only non-editable text field; the listener
        // records each inserted text because later messages replace it.
        JTextField statusField = components(loginFrame, JTextField.class, f -> !f.isEditable()).get(0);
        statusField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                status.add(statusField.getText());
            }
            public void removeUpdate(DocumentEvent e) {
            }
            public void changedUpdate(DocumentEvent e) {
            }
        });
        ControlPanelFrame lost = controlPanel;
        server.stop();
        // Both must happen: the failure message in the login window and the lost control panel
        // closed.
        waitFor("failure in the login window", () -> status.contains("Connection to server unexpectedly failed.") && !lost.isShowing());

        // The recovery login reaches a server back on the same port.
        config.put("tcp.port", String.valueOf(server.getTcpPort()));
        int from = log.size();
        server = new StandInServer(config);
        server.start();
        waitFor("recovery login", () -> since(from).contains("login alice accepted"));
        waitFor("new control panel", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ControlPanelFrame && w != lost && w.isShowing()));
        // Later tests must act on the new panel, so the static field is replaced.
        controlPanel = showing(ControlPanelFrame.class);
    }

    @Test
    @Order(12)
    @SuppressWarnings("removal")
    void closeReleasesTheTalksAndEndsTheProgram() throws Exception {
        // Bob, gone with the first server, logs in again: his selector stays enabled and the talk on.
        login("bob", bobEvents);
        waitFor("bob's selector enabled", () -> selector(BOB).isSelectorDescriptorEnabled());
        int from = log.size();
        press(KeyEvent.VK_F2);
        waitFor("talk on at the server", () -> since(from).contains("talk on alice -> label " + BOB));
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // The refused exit is an uncaught exception on the EDT; LoginFrame's handler would exit again.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // checkPermission allows everything else; checkExit records the status and throws so the
        // JVM survives the program's exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("the test keeps its JVM");
            }
        });
        // The close label is the rightmost of the two 15 x 15 icons (minimize, close).
        List<JLabel> icons = components(controlPanel, JLabel.class, l -> l.getIcon() != null
                && l.getIcon().getIconWidth() == 15 && l.getIcon().getIconHeight() == 15);
        // The rightmost of the 15 x 15 icons on screen is the close label.
        mouseClick(icons.stream().max((a, b) -> a.getLocationOnScreen().x - b.getLocationOnScreen().x).get(), MouseEvent.BUTTON1);
        waitFor("program exit", () -> exits.contains(0));
        System.setSecurityManager(null);
        // Closing must turn alice's talk to bob off and log her out before the program exits.
        assertTrue(since(from).containsAll(List.of("talk off alice -> label " + BOB, "logout alice")), "server log " + since(from));
    }
}
