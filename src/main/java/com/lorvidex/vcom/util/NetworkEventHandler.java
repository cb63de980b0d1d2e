/*
 * Turns network events into observer notifications and preference writes. handleMessage marks the
 * handler changed, then switches on the event's type. Most types are logged and passed unchanged
 * to observers. A few first copy values from the shared ConfigurationData into PreferenceManager,
 * and the two server-info types only store addresses and ports without notifying anyone. The
 * update-installer type finds the running program's folder and, for one execute status, starts a
 * separate Java process that runs the downloaded updater, with its output appended to a log file.
 */
package com.lorvidex.vcom.util;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.ServerConnectionUpdateSubHandler;
import com.lorvidex.vcom.library.network.event.AbstractNetworkEventHandler;
import com.lorvidex.vcom.library.network.event.NetworkEvent;
import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;

public class NetworkEventHandler extends AbstractNetworkEventHandler {

    private Logger logger = Logger.getLogger("com.lorvidex.vcom");
    /**
     * Set in the constructor and only read afterwards, when audio or server-info events arrive; it
     * is not checked for null, so those events need a real instance here.
     */
    private ConfigurationData configurationData = null;

    public NetworkEventHandler(ConfigurationData configurationData) {
        this.configurationData = configurationData;
    }

    @Override
    public void handleMessage(NetworkEvent event) {
        // Called once before the switch, so the notifyObservers call in each notifying branch
        // comes after it.
        setChanged();
        switch(event.getNetworkEventType()) {

            case LABEL_INFO_UPDATED:
                logger.debug("NetworkEventType.LABEL_INFO_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case CONNECTION_STATUS_UPDATED:
                logger.debug("NetworkEventType.CONNECTION_STATUS_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case SELECTOR_UPDATED:
                logger.debug("NetworkEventType.SELECTOR_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case CLIENT_VOICE_ACTIVITY:
                notifyObservers(event);
                break;

            case CALL_NOTIFICATION_ON:
                logger.debug("NetworkEventType.CALL_NOTIFICATION_ON event in handleMessage");
                notifyObservers(event);
                break;

            case CALL_NOTIFICATION_OFF:
                logger.debug("NetworkEventType.CALL_NOTIFICATION_OFF event in handleMessage");
                notifyObservers(event);
                break;

            case AUDIOSOCKET_READY:
                // The sample rate is narrowed to int because setPref casts OPTIONS_AUDIO_QUALITY
                // to Integer and stores it with putInt. Both preferences are written before
                // observers are notified, so an observer that reads them sees the new values.
                PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY, (int)configurationData.getAudioOptions().getwAudioEncodeSampleRateInHz());
                PreferenceManager.setPref(PreferenceManager.PreferenceType.OPTIONS_ECHO_CANCELLATION, configurationData.getAudioOptions().isbEchoCancellation());
                notifyObservers(event);
                break;

            case RESTART_AUDIO_CAPTURE_AND_PLAYBACK:
            case RESTART_AUDIO_CAPTURE_AND_PLAYBACK_RESET_PACKET_ID:
                // Both restart types share this branch, and the log line prints whichever type
                // actually arrived.
                logger.debug(event.getNetworkEventType() +  " event in handleMessage");
                notifyObservers(event);
                break;

            case CLIENT_CONFIGURATION_UPDATED:
                logger.debug("NetworkEventType.CLIENT_CONFIGURATION_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case NORMAL_DISCONNECT:
                logger.debug("NetworkEventType.NORMAL_DISCONNECT event in handleMessage");
                notifyObservers(event);
                break;

            case UNEXPECTED_DISCONNECT:
                logger.debug("NetworkEventType.UNEXPECTED_DISCONNECT event in handleMessage");
                notifyObservers(event);
                break;

            case REFRESH_MICROPHONE_STATE:
                logger.debug("NetworkEventType.RESTORE_TALK event in handleMessage");
                notifyObservers(event);
                break;

            case LOGIN_FAILED:
                logger.debug("NetworkEventType.LOGIN_FAILED event in handleMessage");
                notifyObservers(event);
                break;

            case PRIMARY_SERVER_INFO_UPDATED:
                logger.debug("NetworkEventType.PRIMARY_SERVER_INFO_UPDATED event in handleMessage");
                // Only stores the primary server address and port taken from the configuration;
                // unlike most branches, it notifies no observers.
                PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SERVER_ADDRESS, configurationData.getIpAddressAsString());
                PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SERVER_PORT, configurationData.getIpPortForData());
                break;

            case SECONDARY_SERVER_INFO_UPDATED:
                logger.debug("NetworkEventType.SECONDARY_SERVER_INFO_UPDATED event in handleMessage");
                // The same for the secondary server, which PreferenceManager keeps in the user
                // node only.
                PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_SECONDARY_SERVER_ADDRESS, configurationData.getIpAddressForSecondaryServerAsString());
                PreferenceManager.setPref(PreferenceManager.PreferenceType.CONFIG_SECONDARY_SERVER_PORT, configurationData.getIpPortForSecondaryServerData());
                break;

            case RELEASE_REMOTE_TALK_REQUEST:
                logger.debug("NetworkEventType.RELEASE_REMOTE_TALK_REQUEST event in handleMessage");
                notifyObservers(event);
                break;

            case VOICE_ACTIVITY_COLOR_UPDATED:
                logger.debug("NetworkEventType.VOICE_ACTIVITY_COLOR_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case USER_INTERFACE_OPTIONS_UPDATED:
                logger.debug("NetworkEventType.USER_INTERFACE_OPTIONS_UPDATED event in handleMessage");
                notifyObservers(event);
                break;

            case SHOW_UPDATE_DIALOG:
                notifyObservers(event);
                break;

			case SHOW_UPDATE_DIALOG_COMPLETE:
				notifyObservers(event);
				break;
				
            case LAUNCH_UPDATE_INSTALLER:

                // The event data must be UpdateInstallerArgs; any other payload fails here with a
                // ClassCastException.
                ServerConnectionUpdateSubHandler.UpdateInstallerArgs args =
                        (ServerConnectionUpdateSubHandler.UpdateInstallerArgs) event.getData();

                // None when the program runs from a jar. The URL's path is decoded, so a folder
                // whose name holds a space is found.
                URL programFolder = ClassLoader.getSystemClassLoader().getResource(".");
                // Example: the URL file:/C:/My%20App/ yields the path /C:/My App/.
                String jarPath = (programFolder == null) ? "" : URI.create(programFolder.toString()).getPath();

                // A path that is not on disk ends handleMessage here through return, so no updater
                // is started.
                if (!new File(jarPath).exists()) {
                    Debug.outputDebugMessage("Error in launchUpdateInstaller: unable to determine jar path: " + jarPath);
                    return;
                }

                // If we're on Windows, and the path begins with '/', remove it.
                if (jarPath.startsWith("/")
                        && System.getProperty("os.name").startsWith("Windows")) {
                    // Example: /C:/My App/ becomes C:/My App/.
                    jarPath = jarPath.substring(1);
                }

                // Only this status launches anything; for any other status the case reaches break
                // having done nothing.
                if (args.executeStatus
                        .equals(IntracomMessages.ExecuteStatus.EXECUTE_AND_PASS_LOCAL_PATH)) {

                    // Example: with download directory /tmp/upd and jarPath /opt/app/, the command
                    // is java -jar /tmp/upd/Updater.jar /tmp/upd /opt/app/.
                    ProcessBuilder pb = new ProcessBuilder("java", "-jar",
                            args.downloadDirectory + "/Updater.jar",
                            args.downloadDirectory, jarPath);

                    // Extra arguments, if any, go after the two fixed ones, in their given order.
                    if (args.cmdLineArgs != null) {
                        for (String s : args.cmdLineArgs) {
                            pb.command().add(s);
                        }
                    }

                    File log = new File(args.downloadDirectory + "/update.log");
                    
					// Standard error is merged into standard output and both are appended to
					// update.log. Output from earlier runs is kept, and nothing is left in a pipe
					// for this process to drain.
					pb.redirectErrorStream(true);
                    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));

                    try {

                        // The updater is started but never waited for and its exit status is never
                        // read, so handleMessage returns while it may still be running.
                        Process p = pb.start();

                        // These run only when assertions are enabled. Because output goes to a
                        // file, the process's input stream has nothing to read and returns -1 at
                        // once.
                        assert pb.redirectInput() == ProcessBuilder.Redirect.PIPE;
                        assert pb.redirectOutput().file() == log;
                        assert p.getInputStream().read() == -1;

                    } catch (Exception e) {
                        // A failure to start, such as a missing java command or an unopenable log
                        // file, is printed and swallowed, so handleMessage still returns normally.
                        e.printStackTrace();
                    }

                 }
                 break;

            default:
                // Event types not listed here are ignored, with no log line and no notification.
                break;
        }
    }
}
