package com.lorvidex.vcom.gui;

import static org.junit.jupiter.api.Assertions.fail;

import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.util.PreferenceManager;
import com.lorvidex.vcom.util.PreferenceManager.PreferenceType;
import com.lorvidex.vcom.util.ProcessorStatistics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Finds and drives the program's windows in GUI tests (run under Xvfb).
 */
public final class GuiTestSupport {

    private GuiTestSupport() {
    }

    /**
     * Makes the system preferences stay in the folder surefire names (target/prefs): without its
     * .systemPrefs folder they fall back to the JDK's own. Call before the first use of the preferences.
     */
    public static void usePrivatePreferences() throws Exception {
        Files.createDirectories(Path.of(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs"));
    }

    /** Returns the lines printed from now on (the stand-in server's log among them); they are still printed. */
    public static List<String> captureStdout() {
        List<String> log = new CopyOnWriteArrayList<>();
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                log.add(line);
                super.println(line);
            }
        });
        return log;
    }

    /** Starts a JVM with the tests' classpath and these arguments; the lines it prints go to the list. */
    public static Process java(List<String> printed, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(printed::add)).start();
        return process;
    }

    /**
     * Starts the program in a second JVM with these JVM options and program arguments, as a user
     * starts it, and with this JVM's preferences: a server and client address stored (so no
     * configuration dialog is forced first) and no automatic login. The lines it prints go to the list.
     */
    public static Process startProgram(List<String> printed, List<String> options, String... arguments) throws Exception {
        usePrivatePreferences();
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS, "127.0.0.1");
        PreferenceManager.setPref(PreferenceType.CONFIG_CLIENT_ADDRESS, "127.0.0.1");
        PreferenceManager.setPref(PreferenceType.AUTO_LOGIN, false);
        Preferences.systemRoot().flush();
        Preferences.userRoot().flush();
        List<String> command = new ArrayList<>(options);
        command.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
        command.add("-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot"));
        command.add(LoginFrame.class.getName());
        command.addAll(List.of(arguments));
        return java(printed, command.toArray(new String[0]));
    }

    /**
     * Starts the program with cleared preferences but alice's login and this server, an absent
     * microphone (the toggle works, nothing is recorded) and no speaker, and clicks LOGIN.
     * Returns the login window.
     */
    public static LoginFrame startAndLogInAlice(int port) throws Exception {
        Preferences.userNodeForPackage(LoginFrame.class).clear();
        Preferences.systemNodeForPackage(LoginFrame.class).clear();
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS, "127.0.0.1");
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_SERVER_PORT, port);
        PreferenceManager.setPref(PreferenceType.CONFIG_CLIENT_ADDRESS, "127.0.0.1");
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_MICROPHONE, "Absent;;;Absent");
        PreferenceManager.setPref(PreferenceType.CONFIG_PRIMARY_SPEAKER, "(None);;;(None)");
        // As stored by an earlier login with these server options, so the login writes no preference.
        PreferenceManager.setPref(PreferenceType.OPTIONS_HIDE_SELECTOR_LEGENDS, false);
        PreferenceManager.setPref(PreferenceType.OPTIONS_HIDE_DISABLED_SELECTORS, false);
        PreferenceManager.setPref(PreferenceType.LOGIN_NAME, "alice");
        PreferenceManager.setPref(PreferenceType.LOGIN_PASSWORD, "alice");

        CompletableFuture.runAsync(() -> LoginFrame.main(new String[0])).get(10, TimeUnit.SECONDS);
        LoginFrame loginFrame = showing(LoginFrame.class);
        click(button(loginFrame, "LOGIN"));
        return loginFrame;
    }

    /** The parameter map LoginFrame's LoginWorker passes to ACTION_CONNECT_JAVA, with no secondary server. */
    public static HashMap<String, Object> loginParameters(AbstractNetworkEventHandler handler, String name, String password, int port) {
        HashMap<String, Object> parameterMap = new HashMap<String, Object>(10);
        parameterMap.put("handler", handler);
        parameterMap.put("loginName", name);
        parameterMap.put("loginPassword", password);
        parameterMap.put("serverAddress", "127.0.0.1");
        parameterMap.put("serverPort", port);
        parameterMap.put("secondaryAddress", null);
        parameterMap.put("secondaryPort", -1);
        parameterMap.put("clientAddress", null);
        parameterMap.put("version", new Version(Version.Platform.PLATFORM_LINUX, Common.Branding.INTRACOM));
        parameterMap.put("processorStatistics", new ProcessorStatistics());
        parameterMap.put("cmdLineArgs", new String[0]);
        return parameterMap;
    }

    /** Waits up to 10 s for the condition. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Returns the showing window of this class, waiting for it to appear. */
    public static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found.add(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Closes the showing option pane with this message by its first button and returns its window. */
    public static Window answerOptionPane(String message) throws InterruptedException {
        List<Window> found = new ArrayList<>();
        waitFor("message \"" + message + "\"", () -> {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = components(w, JOptionPane.class, p -> message.equals(p.getMessage()));
                if (w.isShowing() && !panes.isEmpty()) {
                    found.add(w);
                    click(components(panes.get(0), AbstractButton.class, b -> true).get(0));
                    return true;
                }
            }
            return false;
        });
        waitFor("message closed", () -> !found.get(0).isShowing());
        return found.get(0);
    }

    /** All components of this class under the container, in layout order. */
    public static <T> List<T> components(Container container, Class<T> type, Predicate<T> filter) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && filter.test(type.cast(c))) {
                list.add(type.cast(c));
            }
            if (c instanceof Container) {
                list.addAll(components((Container) c, type, filter));
            }
        }
        return list;
    }

    /** The button with this text. */
    public static AbstractButton button(Container container, String text) {
        return components(container, AbstractButton.class, b -> text.equals(b.getText())).get(0);
    }

    /** Clicks the button on the event thread without waiting, since it may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Presses and releases a mouse button over the middle of the component, then clicks, on the
     * event thread without waiting. The right button is a popup trigger on press, as on Linux.
     */
    public static void mouseClick(Component c, int button) {
        SwingUtilities.invokeLater(() -> {
            int x = c.getWidth() / 2;
            int y = c.getHeight() / 2;
            long now = System.currentTimeMillis();
            boolean popup = button == MouseEvent.BUTTON3;
            int mask = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, popup, button));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, button));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, button));
        });
    }

    /** The value of the object's private field. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the code on the event thread and waits for it. */
    public static void onEdt(Runnable code) throws Exception {
        SwingUtilities.invokeAndWait(code);
    }
}
