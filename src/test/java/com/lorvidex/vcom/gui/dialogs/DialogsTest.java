/*
 * Tests each dialog by opening it the way its caller does and driving it through the
 * GuiTestSupport helpers. Modal dialogs are built on another thread by openModal, so the test
 * thread can find them with showing and press their buttons while their constructors block. The
 * future then returns the dialog's result. One Client and its preferences are set up before all
 * tests. configure records which preference keys a dialog writes, and updateOffered prepares an
 * update handler before the update dialog opens.
 */
package com.lorvidex.vcom.gui.dialogs;

import static com.lorvidex.vcom.gui.GuiTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ServerConnectionHandler;
import com.lorvidex.vcom.library.network.ServerConnectionUpdateSubHandler;
import com.lorvidex.vcom.util.NetworkEventHandler;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;
import com.lorvidex.vcom.util.ProcessorStatistics;

import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of the dialogs, each opened on its own as its caller opens it.
 */
class DialogsTest {

    /**
     * Shared by every test: the statistics test changes its counters, and each updateOffered call
     * builds a new handler on it.
     */
    private static Client client;

    @BeforeAll
    static void setUp() throws Exception {
        // Runs before any setPref below, so those writes go to the preferences this call selects.
        usePrivatePreferences();
        client = new Client(UserInterfaceOptions.SelectorStyle.MODERN, UserInterfaceOptions.SelectorSize.SCALED);
        // The server sends the audio options at login; all zero is PCM 20 ms.
        client.getConfigurationData().setAudioOptions(ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN));
        // cancelStoresNothing relies on the primary server address being this loopback value.
        for (PreferenceType type : new PreferenceType[] { PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS, PreferenceType.CONFIG_CLIENT_ADDRESS }) {
            PreferenceManager.setPref(type, "127.0.0.1");
        }
        for (PreferenceType type : new PreferenceType[] { PreferenceType.CONFIG_PRIMARY_MICROPHONE, PreferenceType.CONFIG_PRIMARY_SPEAKER }) {
            PreferenceManager.setPref(type, "(None);;;(None)");
        }
        // A known starting value, so that typing 150 in okStoresOnlyTheChangedSettings is a real
        // change.
        PreferenceManager.setPref(PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR, 100);
    }

    /** Opens a modal dialog on another thread, as the callers do off the event thread. */
    private static <T> CompletableFuture<T> openModal(Supplier<T> dialog) {
        // The supplier blocks until the modal dialog closes, so the future completes only after a
        // button ends the dialog.
        return CompletableFuture.supplyAsync(dialog);
    }

    @Test
    void dialSequenceIsCappedAtFiftyKeys() throws Exception {
        CompletableFuture<String> sequence = openModal(() -> new DialPadDialog(null, true).getDialSequence());
        DialPadDialog dialog = showing(DialPadDialog.class);
        onEdt(() -> {
            // 51 presses of "1" and then "#" still give 50 ones. Both the 51st key and the "#" are
            // dropped once 50 keys are held.
            for (int i = 0; i < 51; i++) {
                button(dialog, "1").doClick();
            }
            button(dialog, "#").doClick();
        });
        click(button(dialog, "Dial"));
        assertEquals("1".repeat(50), sequence.get(10, TimeUnit.SECONDS));
    }

    @Test
    void cancelledDialPadGivesAnEmptySequence() throws Exception {
        CompletableFuture<String> sequence = openModal(() -> new DialPadDialog(null, true).getDialSequence());
        DialPadDialog dialog = showing(DialPadDialog.class);
        // A key entered before Cancel must not appear in the result.
        onEdt(() -> button(dialog, "5").doClick());
        click(button(dialog, "Cancel"));
        assertEquals("", sequence.get(10, TimeUnit.SECONDS));
    }

    /** Opens the configuration dialog from the control panel, applies the edit and presses the button; returns the keys written. */
    private static List<String> configure(Consumer<ConfigurationDialog> edit, String buttonText) throws Exception {
        // Listener events arrive on the preferences' own thread, so the list must take concurrent
        // adds.
        List<String> written = new CopyOnWriteArrayList<>();
        PreferenceChangeListener listener = e -> written.add(e.getKey());
        PreferenceManager.getPreferences().addPreferenceChangeListener(listener);
        // Non-modal, so the constructor returns at once on the event thread.
        onEdt(() -> new ConfigurationDialog(null, false, false));
        ConfigurationDialog dialog = showing(ConfigurationDialog.class);
        onEdt(() -> edit.accept(dialog));
        click(button(dialog, buttonText));
        waitFor("dialog closed", () -> !dialog.isShowing());
        // Preference events are delivered on their own thread.
        Thread.sleep(500);
        // Removed only after the wait, so events still queued at close are counted in the result.
        PreferenceManager.getPreferences().removePreferenceChangeListener(listener);
        return written;
    }

    @Test
    void okStoresOnlyTheChangedSettings() throws Exception {
        // Only the scale-factor key may be written. Fields left untouched must not be stored
        // again.
        List<String> written = configure(d -> components(d, JFormattedTextField.class, f -> true).get(1).setText("150"), "OK");
        assertEquals(List.of(PreferenceManager.PREF_CONFIG_SELECTOR_SCALE_FACTOR), written);
        assertEquals(150, PreferenceManager.getPref(PreferenceType.CONFIG_SELECTOR_SCALE_FACTOR));
    }

    @Test
    void cancelStoresNothing() throws Exception {
        // The edit is made but cancelled, so no key is written and the address keeps its setUp
        // value.
        List<String> written = configure(d -> components(d, JTextField.class, f -> true).get(0).setText("server.invalid"), "Cancel");
        assertEquals(List.of(), written);
        assertEquals("127.0.0.1", PreferenceManager.getPref(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS));
    }

    @Test
    void statisticsShowOneDialogRefreshedFromTheClient() throws Exception {
        onEdt(() -> new AudioStatisticsDialog(null, false, client));
        AudioStatisticsDialog dialog = showing(AudioStatisticsDialog.class);
        // Set after the dialog is showing, so the label can only reach 4242 through a later
        // refresh from the client's statistics.
        client.getClientStatistics().setUiServerCumulativePacketsReceived(4242);
        waitFor("refreshed count", () -> !components(dialog, JLabel.class, l -> "4242".equals(l.getText())).isEmpty());

        // A second open must not add a window: exactly one AudioStatisticsDialog stays showing.
        onEdt(() -> new AudioStatisticsDialog(null, false, client));
        onEdt(() -> assertEquals(1, Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof AudioStatisticsDialog && w.isShowing()).count()));
        // Closed so that showing() in later tests cannot find this dialog.
        click(button(dialog, "Close"));
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    /** An update sub-handler told to download an announced update of no components. */
    private static ServerConnectionHandler updateOffered() {
        ServerConnectionHandler handler = new ServerConnectionHandler(new NetworkEventHandler(client.getConfigurationData()), client,
                new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.INTRACOM), new ProcessorStatistics(), new String[0]);
        ByteBuffer info = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(1000).putShort((short) 0);
        // The response comes first, then proceedWithUpdate(true), so the download is requested
        // before any dialog waits on it.
        handler.getServerConnectionUpdateSubHandler().processMessage(NetworkMessageID.APPLICATION_INFO_RESPONSE, (short) 0, info.array());
        handler.getServerConnectionUpdateSubHandler().proceedWithUpdate(true);
        return handler;
    }

    @Test
    void updateDialogClosesWhenTheDownloadCompletes() throws Exception {
        ServerConnectionHandler handler = updateOffered();
        CompletableFuture<Boolean> updated = openModal(() -> new UpdateDialog(null, true, handler).wasUpdated());
        showing(UpdateDialog.class);
        // The connection thread's next pass finds every component stored.
        handler.getServerConnectionUpdateSubHandler().processState();
        assertTrue(updated.get(10, TimeUnit.SECONDS));
    }

    @Test
    void cancelledUpdateStopsTheDownload() throws Exception {
        ServerConnectionHandler handler = updateOffered();
        ServerConnectionUpdateSubHandler updateSubHandler = handler.getServerConnectionUpdateSubHandler();
        CompletableFuture<Boolean> updated = openModal(() -> new UpdateDialog(null, true, handler).wasUpdated());
        click(button(showing(UpdateDialog.class), "Cancel"));
        assertFalse(updated.get(10, TimeUnit.SECONDS));
        // Cancel must both return false and clear the sub-handler's download-in-progress state.
        assertFalse(updateSubHandler.isDownloadInProgress());
    }
}
