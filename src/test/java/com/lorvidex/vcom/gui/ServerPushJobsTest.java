/*
 * Runs StandInServer as a separate JVM from a config file, then logs alice in through the login
 * window of this JVM. The first test rewrites the file and waits for the open control panel to
 * show the new selector, codec, option and colour. The second test relies on the NEW_PARTY_LINE
 * selector added by the first. It freezes the server process with signals until the client drops
 * the connection, then checks that the recovery login restores talk and listen on both sides.
 * Server output reaches log through the reader thread that java() starts.
 */
package com.lorvidex.vcom.gui;

import static com.lorvidex.vcom.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.gui.controlPanel.ControlPanelFrame;
import com.lorvidex.vcom.gui.graphics.SelectorPanel;
import com.lorvidex.vcom.library.audio.AudioTx;
import com.lorvidex.vcom.library.audio.SpeexHandler;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * What the server pushes to a logged-in control panel: the stand-in server started as the README
 * starts it, from a config file that the tests edit, and alice's control panel logged in through
 * the login window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerPushJobsTest {

    /**
     * Typed short so they compare directly with a selector descriptor's labelId.
     */
    private static final short BOB = 10002;
    private static final short PARTY_LINE = 10200;
    private static final short NEW_PARTY_LINE = 10201;

    /**
     * Kept for the whole class: store() rewrites the complete file, so entries from setUp remain
     * after later edits.
     */
    private static final Properties config = new Properties();
    private static Path configFile;
    private static Process server;
    /** What the stand-in server prints. */
    private static List<String> log = new CopyOnWriteArrayList<>();
    private static LoginFrame loginFrame;
    private static ControlPanelFrame controlPanel;

    @BeforeAll
    static void setUp() throws Exception {
        usePrivatePreferences();
        // Port 0 lets the server pick free ports; setUp reads the TCP port back from its output.
        config.put("tcp.port", "0");
        config.put("udp.port", "0");
        config.put("audio.codec", "0");
        config.put("audio.sampleRate", "16000");
        config.put("label.10001", "1, VCOM_CLIENT, 0, Alice, Alice (L), Alice Client, Alice");
        config.put("label." + BOB, "2, VCOM_CLIENT, 0, Bob, Bob (L), Bob Client, Bob");
        config.put("label." + PARTY_LINE, "0, PARTY_LINE, 0, Party Line, Party (L), Party Line One, Party");
        config.put("user.alice", "alice, 10001");
        config.put("selectors.alice", BOB + " TALK_LISTEN; " + PARTY_LINE + " TALK");
        configFile = Files.createTempDirectory(Path.of("target"), "push").resolve("stand-in.conf");
        store();
        // A separate process, so signal() can freeze and resume it by its pid.
        server = java(log, "standin.server.StandInServer", configFile.toString());
        waitFor("stand-in server", () -> log.stream().anyMatch(l -> l.startsWith("stand-in server listening")));

        // The pattern keeps the digits after " tcp ", so a line containing "tcp 40123 " yields
        // 40123; only log.get(0) is read, so the listening line must be the first thing printed.
        loginFrame = startAndLogInAlice(Integer.parseInt(log.get(0).replaceAll(".* tcp (\\d+) .*", "$1")));
        controlPanel = showing(ControlPanelFrame.class);
        // Two selectors are expected: Bob and Party Line.
        waitFor("selectors", () -> components(controlPanel, SelectorPanel.class, p -> true).size() == 2);
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.destroy();
        // LoginFrame makes any uncaught exception end the program; later test classes share this JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
        loginFrame.dispose();
    }

    /** Writes the config file, as a user's edit does. */
    private static void store() throws Exception {
        // FileWriter truncates the file, and Properties.store writes every entry again under a
        // timestamp comment.
        try (FileWriter writer = new FileWriter(configFile.toFile())) {
            config.store(writer, null);
        }
    }

    private static List<SelectorPanel> selectors(short labelId) {
        return components(controlPanel, SelectorPanel.class, p -> p.getSelectorDescriptor().labelId == labelId);
    }

    /** The codec handler the control panel's audio runs with. */
    private static Object codecHandler() {
        // codecHandler is private and is read again on every call, so it reflects an audio
        // restart.
        return field(controlPanel, "codecHandler");
    }

    /** Sends a stop or continue signal to the stand-in server. */
    private static void signal(String name) throws Exception {
        // Waits only for the kill command to exit, not for the server to react.
        new ProcessBuilder("kill", "-" + name, String.valueOf(server.pid())).start().waitFor();
    }

    @Test
    @Order(1)
    void editedConfigIsPushedToTheLoggedInPanel() throws Exception {
        // audio.codec 0 at start, so the handler must not yet be Speex.
        assertFalse(codecHandler() instanceof SpeexHandler);

        config.put("label." + NEW_PARTY_LINE, "1, PARTY_LINE, 0, Party Two, Party 2 (L), Party Line Two, Party 2");
        config.put("selectors.alice", BOB + " TALK_LISTEN; " + PARTY_LINE + " TALK; " + NEW_PARTY_LINE + " LISTEN");
        config.put("audio.codec", "1");
        config.put("audio.sampleRate", "8000");
        config.put("options.alice", "hideSelectorLegends");
        config.put("ui.topBorderBackground", "0x336699");
        store();

        // Each condition gets its own 10 s wait, since the pushed changes may arrive in any order.
        waitFor("the new selector with its new label", () -> selectors(NEW_PARTY_LINE).size() == 1);
        waitFor("audio restarted with Speex at 8000 Hz", () -> codecHandler() instanceof SpeexHandler
                && Integer.valueOf(8000).equals(PreferenceManager.getPref(PreferenceType.OPTIONS_AUDIO_QUALITY)));
        waitFor("the option", () -> Boolean.TRUE.equals(PreferenceManager.getPref(PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS)));
        waitFor("the top colour", () -> !components(controlPanel, JPanel.class, p -> new Color(0x336699).equals(p.getBackground())).isEmpty());
    }

    @Test
    @Order(2)
    void talkAndListenComeBackAfterALostConnection() throws Exception {
        // Party Line is a TALK selector and the new one a LISTEN selector, so each click turns on
        // talk or listen respectively.
        mouseClick(selectors(PARTY_LINE).get(0), MouseEvent.BUTTON1);
        mouseClick(selectors(NEW_PARTY_LINE).get(0), MouseEvent.BUTTON1);
        waitFor("talk and listen at the server", () -> log.containsAll(List.of("talk on alice -> label " + PARTY_LINE,
                "listen on alice -> label " + NEW_PARTY_LINE)));
        // The old frame is kept because recovery opens a different ControlPanelFrame.
        ControlPanelFrame lost = controlPanel;
        // The stand-in stops answering: the client's keep-alive timeout ends the connection.
        signal("STOP");
        try {
            waitFor("connection lost", () -> !lost.isShowing());
        } finally {
            // CONT is sent even if the wait fails, so the server process is not left stopped.
            signal("CONT");
        }
        waitFor("recovery login", () -> log.contains("restore talks [" + PARTY_LINE + "] and listens [" + NEW_PARTY_LINE + "] of alice"));
        waitFor("new control panel", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ControlPanelFrame && w != lost && w.isShowing()));
        controlPanel = showing(ControlPanelFrame.class);
        waitFor("talk and listen on again", () -> selectors(PARTY_LINE).get(0).getSelectorDescriptor().isTxOn()
                && selectors(NEW_PARTY_LINE).get(0).getSelectorDescriptor().isRxOn());
        // Only talk and listen lines after the first logout count as restored; if no logout line
        // exists, indexOf is -1 and any matching line passes.
        int logout = log.indexOf("logout alice");
        waitFor("talk and listen on again at the server", () -> log.lastIndexOf("talk on alice -> label " + PARTY_LINE) > logout
                && log.lastIndexOf("listen on alice -> label " + NEW_PARTY_LINE) > logout);

        // The talk counts start again with the new login: the microphone stops with the last talk.
        AudioTx audioTx = (AudioTx) field(controlPanel, "audioTx");
        // The microphone click starts recording; Party Line's talk is alice's only talk, so
        // turning it off must stop recording.
        mouseClick((JLabel) field(controlPanel, "labelMic"), MouseEvent.BUTTON1);
        waitFor("recording", audioTx::isRecording);
        mouseClick(selectors(PARTY_LINE).get(0), MouseEvent.BUTTON1);
        waitFor("recording stopped with the last talk", () -> !audioTx.isRecording());
    }
}
