/*
 * Stores and reads the client's settings through two java.util.prefs nodes tied to the package of
 * LoginFrame: a system-wide node and a per-user node. setPref maps each PreferenceType to its
 * string key and writes the value with the matching typed put. Some types go to both nodes, others
 * to the user node only, and the password is removed from the system node. getPref reads the same
 * keys back: for types written to both nodes it tries the system node first and then the user
 * node, and it supplies a default when nothing is stored. Values travel as Object, so callers must
 * pass, and cast to, the exact boxed type each setting uses.
 */
package com.lorvidex.vcom.util;

import com.lorvidex.vcom.gui.LoginFrame;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.awt.Point;
import java.util.prefs.Preferences;

public class PreferenceManager {

    /**
     * Created once when the class loads and shared by every caller. For keys kept in both nodes,
     * getPref reads this node first, so a value here wins over the user's own.
     */
    private static Preferences SystemPreferences = Preferences.systemNodeForPackage(LoginFrame.class);
    private static Preferences preferences = Preferences.userNodeForPackage(LoginFrame.class);

    /**
     * Key strings under which each setting is saved; renaming one makes values saved under the old
     * key unreachable.
     */
    public static final String PREF_LOGIN_NAME = "pref_login_name";
    public static final String PREF_LOGIN_PASSWORD = "pref_login_password";
    public static final String PREF_AUTO_LOGIN = "pref_auto_login";
    public static final String PREF_VOLUME = "pref_volume";
    public static final String PREF_CONTROL_PANEL_WIDTH = "pref_control_panel_width";
    public static final String PREF_LAST_COORDINATE = "pref_last_coordinate";
    public static final String PREF_MAXIMIZED = "pref_maximized";

    public static final String PREF_CONFIG_CLIENT_ADDRESS = "pref_config_client_address";
    public static final String PREF_CONFIG_PRIMARY_SERVER_ADDRESS = "pref_config_primary_server_address";
    public static final String PREF_CONFIG_PRIMARY_SERVER_PORT = "pref_config_primary_server_port";
    public static final String PREF_CONFIG_SECONDARY_SERVER_ADDRESS = "pref_config_secondary_server_address";
    public static final String PREF_CONFIG_SECONDARY_SERVER_PORT = "pref_config_secondary_server_port";
    public static final String PREF_CONFIG_SELECTOR_SCALE_FACTOR = "pref_config_selector_scale_factor";
    public static final String PREF_CONFIG_SELECTOR_HORIZONTAL_SPACING = "pref_config_selector_horizontal_spacing";
    public static final String PREF_CONFIG_SELECTOR_VERTICAL_SPACING = "pref_config_selector_vertical_spacing";
    public static final String PREF_CONFIG_ALWAYS_ON_TOP = "pref_config_always_on_top";
    public static final String PREF_CONFIG_PRIMARY_MICROPHONE = "pref_config_primary_microphone";
    public static final String PREF_CONFIG_PRIMARY_SPEAKER = "pref_config_primary_speaker";
    public static final String PREF_CONFIG_SECONDARY_MICROPHONE = "pref_config_secondary_microphone";
    public static final String PREF_CONFIG_SECONDARY_SPEAKER = "pref_config_secondary_speaker";
    public static final String PREF_CONFIG_SELECTOR_STYLE = "pref_config_selector_style";

    public static final String PREF_OPTIONS_HIDE_DISABLED_SELECTORS = "pref_options_hide_disabled_selectors";
    public static final String PREF_OPTIONS_HIDE_SELECTOR_LEGENDS = "pref_options_hide_selector_legends";
    public static final String PREF_OPTIONS_AUDIO_QUALITY = "pref_options_audio_quality";
    public static final String PREF_OPTIONS_ECHO_CANCELLATION = "pref_options_echo_cancellation";

    /**
     * setPref and getPref each switch on these constants. A new constant needs a case in both, or
     * setPref ignores it and getPref returns null.
     */
    public static enum PreferenceType {
        LOGIN_NAME, LOGIN_PASSWORD, AUTO_LOGIN, VOLUME,
        CONTROL_PANEL_WIDTH, LAST_COORDINATE, MAXIMIZED,
        CONFIG_CLIENT_ADDRESS, CONFIG_PRIMARY_SERVER_ADDRESS, CONFIG_PRIMARY_SERVER_PORT,
        CONFIG_SECONDARY_SERVER_ADDRESS, CONFIG_SECONDARY_SERVER_PORT,
        CONFIG_SELECTOR_SCALE_FACTOR, CONFIG_SELECTOR_HORIZONTAL_SPACING, CONFIG_SELECTOR_VERTICAL_SPACING,
        CONFIG_ALWAYS_ON_TOP, OPTIONS_HIDE_DISABLED_SELECTORS, OPTIONS_HIDE_SELECTOR_LEGENDS,
        OPTIONS_AUDIO_QUALITY, OPTIONS_ECHO_CANCELLATION, CONFIG_PRIMARY_MICROPHONE,
        CONFIG_PRIMARY_SPEAKER, CONFIG_SECONDARY_MICROPHONE, CONFIG_SECONDARY_SPEAKER,
        CONFIG_SELECTOR_STYLE
    }

    /**
     * Exposes only the user node; the system node is reached only through setPref and getPref.
     */
    public static final Preferences getPreferences() {
        return preferences;
    }

    /**
     * Casts value to the boxed type its case expects: String, Boolean, Integer, Float or Point. A
     * different type throws ClassCastException. Null throws NullPointerException on unboxing or
     * inside put, except for CONFIG_CLIENT_ADDRESS, which stores null as an empty string.
     */
    public static void setPref(PreferenceType type, Object value) {
        switch (type) {

            case LOGIN_NAME:
                // Written to both nodes, so getPref, which checks the system node first, finds the
                // same name either way.
                SystemPreferences.put(PreferenceManager.PREF_LOGIN_NAME, (String)value);
                preferences.put(PreferenceManager.PREF_LOGIN_NAME, (String)value);
                break;

            case LOGIN_PASSWORD:
                // Kept in the user's own store only; the system-wide store is readable by every local user.
                SystemPreferences.remove(PreferenceManager.PREF_LOGIN_PASSWORD);
                preferences.put(PreferenceManager.PREF_LOGIN_PASSWORD, (String)value);
                break;

            case AUTO_LOGIN:
                preferences.putBoolean(PreferenceManager.PREF_AUTO_LOGIN, (Boolean)value);
                break;

            case VOLUME:
                preferences.putFloat(PreferenceManager.PREF_VOLUME, (Float)value);
                break;

            case CONTROL_PANEL_WIDTH:
                preferences.putInt(PreferenceManager.PREF_CONTROL_PANEL_WIDTH, (Integer)value);
                break;

            case LAST_COORDINATE:
                Point p = (Point)value;
                // Saved as text built from the double getters; for example, Point(120, 45) is
                // stored as "120.0,45.0".
                preferences.put(PreferenceManager.PREF_LAST_COORDINATE, p.getX() + "," + p.getY());
                break;

            case MAXIMIZED:
                preferences.putBoolean(PreferenceManager.PREF_MAXIMIZED, (Boolean)value);
                break;

            case CONFIG_CLIENT_ADDRESS:
                // Because null becomes an empty string, getPref returns "" rather than null for
                // this setting after such a write.
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_CLIENT_ADDRESS, (value == null) ? "" : (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_CLIENT_ADDRESS, (value == null) ? "" : (String) value);
                break;

            case CONFIG_PRIMARY_SERVER_ADDRESS:
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_ADDRESS, (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_ADDRESS, (String) value);
                break;

            case CONFIG_PRIMARY_SERVER_PORT:
                // Written to both nodes; getPref treats -1 in the system node as unset.
                SystemPreferences.putInt(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_PORT, (Integer) value);
                preferences.putInt(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_PORT, (Integer) value);
                break;

            case CONFIG_SECONDARY_SERVER_ADDRESS:
                // The secondary server address and port live in the user node only, and getPref
                // reads them from there alone.
                preferences.put(PreferenceManager.PREF_CONFIG_SECONDARY_SERVER_ADDRESS, (String) value);
                break;

            case CONFIG_SECONDARY_SERVER_PORT:
                preferences.putInt(PreferenceManager.PREF_CONFIG_SECONDARY_SERVER_PORT, (Integer) value);
                break;

            case CONFIG_SELECTOR_SCALE_FACTOR:
                preferences.putInt(PreferenceManager.PREF_CONFIG_SELECTOR_SCALE_FACTOR, (Integer) value);
                break;

            case CONFIG_SELECTOR_HORIZONTAL_SPACING:
                preferences.putInt(PreferenceManager.PREF_CONFIG_SELECTOR_HORIZONTAL_SPACING, (Integer) value);
                break;

            case CONFIG_SELECTOR_VERTICAL_SPACING:
                preferences.putInt(PreferenceManager.PREF_CONFIG_SELECTOR_VERTICAL_SPACING, (Integer) value);
                break;

            case CONFIG_ALWAYS_ON_TOP:
                preferences.putBoolean(PreferenceManager.PREF_CONFIG_ALWAYS_ON_TOP, (Boolean) value);
                break;

            case CONFIG_PRIMARY_MICROPHONE:
                // Audio device names go to both nodes, like the login name.
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_MICROPHONE, (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_MICROPHONE, (String) value);
                break;

            case CONFIG_PRIMARY_SPEAKER:
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_SPEAKER, (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_PRIMARY_SPEAKER, (String) value);
                break;

            case CONFIG_SECONDARY_MICROPHONE:
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_SECONDARY_MICROPHONE, (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_SECONDARY_MICROPHONE, (String) value);
                break;

            case CONFIG_SECONDARY_SPEAKER:
                SystemPreferences.put(PreferenceManager.PREF_CONFIG_SECONDARY_SPEAKER, (String) value);
                preferences.put(PreferenceManager.PREF_CONFIG_SECONDARY_SPEAKER, (String) value);
                break;

            case OPTIONS_HIDE_SELECTOR_LEGENDS:
                preferences.putBoolean(PreferenceManager.PREF_OPTIONS_HIDE_SELECTOR_LEGENDS, (Boolean) value);
                break;

            case OPTIONS_HIDE_DISABLED_SELECTORS:
                preferences.putBoolean(PreferenceManager.PREF_OPTIONS_HIDE_DISABLED_SELECTORS, (Boolean) value);
                break;

            case OPTIONS_AUDIO_QUALITY:
                // Stored with putInt, so callers must pass an Integer; NetworkEventHandler narrows
                // the sample rate to int for this reason.
                preferences.putInt(PreferenceManager.PREF_OPTIONS_AUDIO_QUALITY, (Integer) value);
                break;

            case OPTIONS_ECHO_CANCELLATION:
                preferences.putBoolean(PreferenceManager.PREF_OPTIONS_ECHO_CANCELLATION, (Boolean) value);
                break;
                
            case CONFIG_SELECTOR_STYLE:
            	// The selector style is kept in the user node only, and getPref reads it back with
            	// "Modern" as the default.
            	preferences.put(PreferenceManager.PREF_CONFIG_SELECTOR_STYLE, (String) value);
            	break;
        }
    }

    /**
     * Returns the stored value as Object. For strings and LAST_COORDINATE the result is null when
     * neither node holds a value; numbers and flags get a fixed default instead.
     */
    public static Object getPref(PreferenceType type) {
        Object returnVal = null;
        switch (type) {

            case LOGIN_NAME:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_LOGIN_NAME, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_LOGIN_NAME, null);
                }
                break;

            case LOGIN_PASSWORD:
                // After setPref has stored a password, the system node holds none, so this lookup
                // misses and the user node's value is returned.
                returnVal = SystemPreferences.get(PreferenceManager.PREF_LOGIN_PASSWORD, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_LOGIN_PASSWORD, null);
                }
                break;

            case AUTO_LOGIN:
                returnVal = preferences.getBoolean(PreferenceManager.PREF_AUTO_LOGIN, false);
                break;

            case VOLUME:
                // Defaults when unset: volume 0.5 and control panel width 0.
                returnVal = preferences.getFloat(PreferenceManager.PREF_VOLUME, 0.5f);
                break;

            case CONTROL_PANEL_WIDTH:
                returnVal = preferences.getInt(PreferenceManager.PREF_CONTROL_PANEL_WIDTH, 0);
                break;

            case LAST_COORDINATE:
                String coordinate = preferences.get(PreferenceManager.PREF_LAST_COORDINATE, null);
                if (coordinate != null) {
                    // "120.0,45.0" splits into two parts and becomes Point(120, 45); setLocation
                    // with doubles rounds each to an int. Text with no comma throws
                    // ArrayIndexOutOfBoundsException, and a part that is not a number throws
                    // NumberFormatException.
                    String[] xy = coordinate.split(",");
                    Point p = new Point();
                    p.setLocation(Double.valueOf(xy[0]), Double.valueOf(xy[1]));
                    returnVal = p;
                } else {
                    returnVal = null;
                }
                break;

            case MAXIMIZED:
                returnVal = preferences.getBoolean(PreferenceManager.PREF_MAXIMIZED, false);
                break;

            case CONFIG_CLIENT_ADDRESS:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_CONFIG_CLIENT_ADDRESS, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_CLIENT_ADDRESS, null);
                }
                break;

            case CONFIG_PRIMARY_SERVER_ADDRESS:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_ADDRESS, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_ADDRESS, null);
                }
                break;

            case CONFIG_PRIMARY_SERVER_PORT:
                // -1 means the system node has no port. The user node is then read, with
                // IntracomDefines.IP_PORT_FOR_TCP_DATA as its default. If nothing is saved
                // anywhere, that constant is returned; a system value of 5000 is returned as is.
                returnVal = SystemPreferences.getInt(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_PORT, -1);
                if ((Integer)returnVal == -1) {
                    returnVal = preferences.getInt(PreferenceManager.PREF_CONFIG_PRIMARY_SERVER_PORT, IntracomDefines.IP_PORT_FOR_TCP_DATA);
                }
                break;

            case CONFIG_SECONDARY_SERVER_ADDRESS:
                returnVal = preferences.get(PreferenceManager.PREF_CONFIG_SECONDARY_SERVER_ADDRESS, null);
                break;

            case CONFIG_SECONDARY_SERVER_PORT:
                // -1 when no secondary port has been saved; there is no further fallback.
                returnVal = preferences.getInt(PreferenceManager.PREF_CONFIG_SECONDARY_SERVER_PORT, -1);
                break;

            case CONFIG_SELECTOR_SCALE_FACTOR:
                // Defaults when unset: scale factor 100 and both spacings 0.
                returnVal = preferences.getInt(PreferenceManager.PREF_CONFIG_SELECTOR_SCALE_FACTOR, 100);
                break;

            case CONFIG_SELECTOR_HORIZONTAL_SPACING:
                returnVal = preferences.getInt(PreferenceManager.PREF_CONFIG_SELECTOR_HORIZONTAL_SPACING, 0);
                break;

            case CONFIG_SELECTOR_VERTICAL_SPACING:
                returnVal = preferences.getInt(PreferenceManager.PREF_CONFIG_SELECTOR_VERTICAL_SPACING, 0);
                break;

            case CONFIG_ALWAYS_ON_TOP:
                // Unset flags default to true here and for the two selector options and echo
                // cancellation below, but to false for AUTO_LOGIN and MAXIMIZED.
                returnVal = preferences.getBoolean(PreferenceManager.PREF_CONFIG_ALWAYS_ON_TOP, true);
                break;

            case CONFIG_PRIMARY_MICROPHONE:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_MICROPHONE, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_MICROPHONE, null);
                }
                break;

            case CONFIG_PRIMARY_SPEAKER:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_SPEAKER, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_PRIMARY_SPEAKER, null);
                }
                break;

            case CONFIG_SECONDARY_MICROPHONE:
                returnVal = SystemPreferences.get(PreferenceManager.PREF_CONFIG_SECONDARY_MICROPHONE, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_SECONDARY_MICROPHONE, null);
                }
                break;

            case CONFIG_SECONDARY_SPEAKER:
                returnVal =SystemPreferences.get(PreferenceManager.PREF_CONFIG_SECONDARY_SPEAKER, null);
                if (returnVal == null) {
                    returnVal = preferences.get(PreferenceManager.PREF_CONFIG_SECONDARY_SPEAKER, null);
                }
                break;

            case OPTIONS_HIDE_SELECTOR_LEGENDS:
                returnVal = preferences.getBoolean(PreferenceManager.PREF_OPTIONS_HIDE_SELECTOR_LEGENDS, true);
                break;

            case OPTIONS_HIDE_DISABLED_SELECTORS:
                returnVal = preferences.getBoolean(PreferenceManager.PREF_OPTIONS_HIDE_DISABLED_SELECTORS, true);
                break;

            case OPTIONS_AUDIO_QUALITY:
                // Defaults to 8000 when unset; otherwise it is the int last stored, which
                // NetworkEventHandler takes from the configured sample rate.
                returnVal = preferences.getInt(PreferenceManager.PREF_OPTIONS_AUDIO_QUALITY, 8000);
                break;

            case OPTIONS_ECHO_CANCELLATION:
                returnVal = preferences.getBoolean(PreferenceManager.PREF_OPTIONS_ECHO_CANCELLATION, true);
                break;

            case CONFIG_SELECTOR_STYLE:
            	returnVal = preferences.get(PreferenceManager.PREF_CONFIG_SELECTOR_STYLE, "Modern");
            	break;
        }
        return returnVal;
    }

}
