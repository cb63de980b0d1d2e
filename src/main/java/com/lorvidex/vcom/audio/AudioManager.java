package com.lorvidex.vcom.audio;

import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.util.PreferenceManager;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

/**
 * Manages important variables and constants determining sound quality (sampling rate, etc).
 */
public class AudioManager {

    /** Represents an AudioFormat for narrow band encoding at 8000Hz, 2 byte sample size, 1 channel. */
    public static final AudioFormat AUDIO_FORMAT_NARROW = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000, false);
    /** Represents an AudioFormat for wide band encoding at 16000Hz, 2 byte sample size, 1 channel. */
    public static final AudioFormat AUDIO_FORMAT_WIDE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 16, 1, 2, 16000, false);
    /** Represents an AudioFormat for ultra wide band encoding at 32000Hz, 2 byte sample size, 1 channel. */
    public static final AudioFormat AUDIO_FORMAT_ULTRAWIDE= new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 32000, 16, 1, 2, 32000, false);
    
    /** Indicates that no audio device is selected/configured. */
    public static final String AUDIO_DISABLED_STRING = "(None)";
    
    /** The actual logger. */
    private static Logger logger = Logger.getLogger("com.lorvidex.vcom");
    
    /** Convenience class to store a mixer name and description in one. */
    public static class MixerInfo {
        /** Delimiter to separate name and description in the preferences file. */
        public static String DELIMITER = ";;;";
        public String name;
        public String description;
        
        public MixerInfo(String name, String description) {
            this.name = name;
            this.description = description;
        }
        
        /** Assumes the name and description are delimited. */
        public MixerInfo(String stringToParse) {
            // split takes a regex, but ";;;" has no special characters so it splits literally.
            // "name;;;desc" gives both fields. "name" or "name;;;" gives one element (trailing
            // empty strings are dropped), and "a;;;b;;;c" gives three. In all those cases
            // description stays null.
            String[] data = stringToParse.split(DELIMITER);
            this.name = data[0];
            if (data.length == 2) {
                this.description = data[1];
            }
        }
        
        @Override
        public String toString() {
            // Lists of mixers show only the name, so two entries with the same name look identical
            // even though equals tells them apart.
            return name;
        }

        @Override
        public int hashCode() {
            // Both fields go into the hash, matching equals. Entries with the same name but
            // different descriptions are distinct keys.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((description == null) ? 0 : description.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            MixerInfo other = (MixerInfo) obj;
            if (description == null) {
                if (other.description != null) {
                    return false;
                }
            } else if (!description.equals(other.description)) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Searches and returns possible mixer names based on their capabilities.
     * @param isSource if true, looks for Source mixers ("speaker"), otherwise looks for Target mixers ("microphone")
     * @param audioFormat the audio format to try and pick out of the range of available audio formats
     * @return List of mixers which match the requested source/target type and audio format
     */
    public static ArrayList<MixerInfo> getMixerNames(boolean isSource, AudioFormat audioFormat) {
        // Index 0 is always the "(None)" entry, so the list is never empty even when no mixer
        // supports the format.
        ArrayList<MixerInfo> list = new ArrayList<MixerInfo>(10);
        list.add(new MixerInfo(AUDIO_DISABLED_STRING, AUDIO_DISABLED_STRING));
        Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
        
        // Get possible class type for DataLine.Info
        Class<?> lineClass = (isSource ? SourceDataLine.class : TargetDataLine.class);
        
        for (Mixer.Info info : mixerInfo) {
            Mixer mixer = AudioSystem.getMixer(info);
            Line.Info lineInfo = new DataLine.Info(lineClass, audioFormat);
            logger.debug(String.format("Evaluating mixer (%s) name=%s, description=%s, supports audio format '%s'=%s ", 
                    lineClass, info.getName(), info.getDescription(), audioFormat, mixer.isLineSupported(lineInfo)));
            // A mixer is listed only if it can give a line of this exact type and format. A device
            // that supports just another band does not appear.
            if (mixer.isLineSupported(lineInfo)) {
                list.add(new MixerInfo(info.getName(), info.getDescription()));
            }
        }
        list.trimToSize();
        return list;
    }
    
    /**
     * Attempts to get the specified mixer by searching through the installed mixers
     * and checking their name/description. Returns immediately if a matching and valid mixer is found.
     * @param mixerName the name of the Mixer to try and get
     * @param lineInfo to determine if the mixer with the matching name can support the requested data lines
     * @return the requested mixer, or null if not found
     */
    public static Mixer getMixer(String mixerName, Line.Info lineInfo) {
        Mixer mixer = null;
        Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
        // The stored preference is parsed back as "name;;;description". A string with no
        // description parses to a null description, which never equals a mixer's description, so
        // it finds nothing. That includes "(None)".
        MixerInfo customMixerInfo = new MixerInfo(mixerName);
        for (Mixer.Info info : mixerInfo) {
            if (info.getName().equals(customMixerInfo.name) 
            && info.getDescription().equals(customMixerInfo.description)) {
                mixer = AudioSystem.getMixer(info);
                // The first mixer matching both name and description that supports the line wins.
                // A non-supporting match is skipped and the search goes on.
                if (mixer.isLineSupported(lineInfo)) {
                    return mixer;
                } else {
                    // mixer cannot support the requested line
                    mixer = null;
                }
            }
        }
        // Any mixer found was already returned, so this is always null.
        return mixer;
    }
    
    /**
     * Attempts to retrieve the specified speaker mixer, and obtain a line resource for playing sound.
     * @param speakerName the name of the preferred speaker as configured in the preferences file.
     * @return the line if found, NULL on any errors
     */
    public static SourceDataLine getSourceLine(String speakerName, AudioFormat audioFormat) {
        logger.debug("Attempting to get " + speakerName);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
        Mixer mixer = AudioManager.getMixer(speakerName, info);
        if (mixer == null) {
            logger.debug("Unable to get mixer: " + speakerName);
            return null;
        }
        logger.debug("Got " + mixer.getMixerInfo().getName() + ", description = " + mixer.getMixerInfo().getDescription());
        
        // These support checks only feed the debug log and do not change which line is returned.
        DataLine.Info infoTest = new DataLine.Info(SourceDataLine.class, AUDIO_FORMAT_NARROW);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_NARROW + "? " + mixer.isLineSupported(infoTest));
        infoTest = new DataLine.Info(SourceDataLine.class, AUDIO_FORMAT_WIDE);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_WIDE + "? " + mixer.isLineSupported(infoTest));
        infoTest = new DataLine.Info(SourceDataLine.class, AUDIO_FORMAT_ULTRAWIDE);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_ULTRAWIDE + "? " + mixer.isLineSupported(infoTest));
        
        SourceDataLine line = null;
        try {
            logger.debug("Calling getLine for source data line");
            // getLine hands back the line unopened; the caller must open and start it.
            line = (SourceDataLine) mixer.getLine(info);
        } catch (LineUnavailableException e) {
            // Failures are logged and turned into a null return, so callers see no exception.
            logger.error(e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
        }
        if (line == null) {
            logger.error("SourceDataLine was null");
        }
        return line;
    }
    
    /**
     * Attempts to retrieve the specified microphone mixer, and obtain a line resource for recording audio.
     * @param micName the name of the preferred microphone as configured in the preferences file.
     * @return the line if found, NULL on any errors
     */
    public static TargetDataLine getTargetLine(String micName, AudioFormat audioFormat) {
        logger.debug("Attempting to get " + micName);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
        Mixer mixer = AudioManager.getMixer(micName, info);
        if (mixer == null) {
            logger.debug("Unable to get mixer: " + micName);
            return null;
        }
        logger.debug("Got " + mixer.getMixerInfo().getName() + ", description = " + mixer.getMixerInfo().getDescription());
        
        DataLine.Info infoTest = new DataLine.Info(TargetDataLine.class, AUDIO_FORMAT_NARROW);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_NARROW + "? " + mixer.isLineSupported(infoTest));
        infoTest = new DataLine.Info(TargetDataLine.class, AUDIO_FORMAT_WIDE);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_WIDE + "? " + mixer.isLineSupported(infoTest));
        infoTest = new DataLine.Info(TargetDataLine.class, AUDIO_FORMAT_ULTRAWIDE);
        logger.debug("Mixer supports audioFormat = " + AUDIO_FORMAT_ULTRAWIDE + "? " + mixer.isLineSupported(infoTest));
        
        TargetDataLine line = null;
        try {
            logger.debug("Calling getLine for target data line");
            line = (TargetDataLine) mixer.getLine(info);
        } catch (LineUnavailableException e) {
            logger.error(e.getMessage());
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
        }
        if (line == null) {
            logger.error("TargetDataLine was null");
        }
        return line;
    }
    
    /**
     * Convenience method to fetch the appropriate AudioFormat given a defined audio band.
     * @param band the audio band (narrow, wide, ultra-wide) to retrieve the audio format.
     * @return the audio format; indicated sampling rate, etc. Can be null.
     * 
     * @see #AUDIO_FORMAT_NARROW
     * @see #AUDIO_FORMAT_WIDE
     * @see #AUDIO_FORMAT_ULTRAWIDE
     */
    public static AudioFormat getAudioFormat(CodecHandler.Band band) {
        // Switching on a null band throws NullPointerException. Any constant not listed falls
        // through to null.
        switch (band) {
        case NARROW_BAND:
            return AUDIO_FORMAT_NARROW;
        case WIDE_BAND:
            return AUDIO_FORMAT_WIDE;
        case ULTRA_WIDE_BAND:
            return AUDIO_FORMAT_ULTRAWIDE;
        }
        return null;
    }
    
    /**
     * Looks up the current audio quality setting, and returns the appropriate AudioFormat.
     * @return an AudioFormat. Can be null.
     */
    public static AudioFormat getCompatibleAudioFormat() {
        // The preference holds the sample rate in Hz. A missing value fails on unboxing, and any
        // rate other than 8000, 16000 or 32000 gives null.
        int sampleRateInHz = (Integer) PreferenceManager.getPref(PreferenceManager.PreferenceType.OPTIONS_AUDIO_QUALITY);
        switch (sampleRateInHz) {
        case 8000:
            return AUDIO_FORMAT_NARROW;
        case 16000:
            return AUDIO_FORMAT_WIDE;
        case 32000:
            return AUDIO_FORMAT_ULTRAWIDE;
        default:
            return null;
        }
    }
}
