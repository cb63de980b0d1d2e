package com.lorvidex.vcom.audio;

import com.lorvidex.vcom.library.audio.AbstractAudioPlayer;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.util.CustomLogger;
import com.lorvidex.vcom.util.PreferenceManager;

import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * The AudioPlayer is responsible for playing audio over the speakers.
 * The SharedBuffer given to this object is used as the input to the 
 * source data line.
 */
public class AudioPlayer extends AbstractAudioPlayer implements Runnable {

    
    private CustomLogger logger = CustomLogger.getInstance();
    

    /** The source line to play raw audio data to */
    private SourceDataLine sourceDataLine;
    
    public AudioPlayer(CodecHandler codecHandler, BufferQueue sharedBuffer, boolean initialPlayState) {
        super(sharedBuffer, codecHandler, initialPlayState);
    }

    /**
     * This is the run method which if continuously running will constantly
     * grab the sharedBuffer content and play it to the speakers.
     */
    public void run() {
        logger.debug("AudioPlayer has started");
        // Sized to one decoded frame, read once when the thread starts. Every read and write moves
        // exactly one whole frame.
        byte[] rawBuffer = new byte[codecHandler.getFrameSizeDecoder()];
        
        while (!stopThread) {
            // While paused for buffering, nothing is taken from the shared buffer, so it keeps
            // filling.
            if (isPausedForBuffering()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // One iteration of this plays one raw frame.
            if (sharedBuffer.getCount() >= rawBuffer.length) {
                // Reached once a whole frame is queued. The frame is consumed even when not
                // playing or with no open line, so the queue keeps draining and that audio is
                // dropped.
                sharedBuffer.read(rawBuffer);
                // write blocks until the line accepts the whole frame, which paces this loop to
                // the playback rate.
                if (isPlaying() && sourceDataLine != null && sourceDataLine.isOpen())
                    sourceDataLine.write(rawBuffer, 0, rawBuffer.length);
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        logger.debug("AudioPlayback has ended");
    }

    @Override
    protected void log(String msg) {
        logger.debug(msg);
    }

    /**
     * Opens this client's preferred speaker audio device in preparation
     * for playback to the end user. Preference setting = null or equal to
     * AudioManager.AUDIO_DISABLED_STRING means the user has chosen no audio.
     * 
     * @see AudioManager
     */
    public void openAndStartAudioPlayback(CodecHandler decoder) {
        this.codecHandler = decoder;
        String speakerName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_SPEAKER);
        // A null or "(None)" speaker leaves sourceDataLine as it was and opens nothing.
        if (speakerName != null && !speakerName.equals(AudioManager.AUDIO_DISABLED_STRING)) {
            sourceDataLine = AudioManager.getSourceLine(speakerName, 
                AudioManager.getAudioFormat(decoder.getBandDecoder()));
            if (sourceDataLine == null) {
                logger.warn("Unable to get preferred speaker device: " + speakerName);
                return;
            }
            try {
                logger.debug("Opening source data line with band = " + decoder.getBandDecoder());
                logger.debug("source data line isopen = " + sourceDataLine.isOpen());
                // Opened with the same format that was used to choose the mixer, so the line is
                // known to support it.
                sourceDataLine.open(AudioManager.getAudioFormat(decoder.getBandDecoder()));
                logger.debug("Starting sourceDataLine...");
                sourceDataLine.start();
            } catch (LineUnavailableException e) {
                logger.warn("SourceDataLine was not started. Audio will not be played.");
            }
        }
    }
    
    /**
     * Disables the audio processes from within this AudioPlayer Thread.
     * DO NOT call from another thread acting on this class!
     */
    public void closeAudioPlayback() {
        if (sourceDataLine != null && sourceDataLine.isOpen()) {
            if (sourceDataLine.isActive()) {
                logger.debug("Stopping sourceDataLine.");
                // Stop, then flush, discards audio still queued on the line instead of letting it
                // finish playing.
                sourceDataLine.stop();
                logger.debug("Flushing sourceDataLine.");
                sourceDataLine.flush();
            }
            logger.debug("Closing sourceDataLine.");
            sourceDataLine.close();
            // Cleared so that run and setVolume skip it. Playback resumes only after
            // openAndStartAudioPlayback is called again.
            sourceDataLine = null;
            logger.debug("Done closing sourceDataLine.");
        }
    }
    
    /**
     * Sets the volume on the scale 0.0 = no sound, 1.0 = max.
     *
     * @param   volume the volume between 0.0 and 1.0; values outside are clamped
     */
    public void setVolume (float volume) {	
        // Check if the volume value is between 0.0 and 1.0

        if (volume < 0)	
            volume = 0.0F;
        else if (volume > 1) 	
            volume = 1.0F;
		
        // Convert the linear volume to a gain in decibels
        float dB = (float) (Math.log10(volume) * 20.0);
		
        // dB = 20 * log10(volume): 1.0 gives 0 dB, 0.5 gives about -6.02 dB, 0.1 gives -20 dB.
        // With no line, the value is not kept for later.
        if ( sourceDataLine != null ) {
            // Get the gain control, using the MASTER_GAIN value of FloatControl.Type
            FloatControl volumeControl = (FloatControl)
            sourceDataLine.getControl(FloatControl.Type.MASTER_GAIN);
			
            // A volume of 0.0 gives -Infinity dB, which the control rejects
            if (dB < volumeControl.getMinimum()) {
                dB = volumeControl.getMinimum();
            }
            volumeControl.setValue(dB);   
        } 
    }

    @Override
    public void cleanLine() {
        if (sourceDataLine != null && sourceDataLine.isOpen()) {
            // Drops buffered audio but keeps the line open and in its current started or stopped
            // state.
            sourceDataLine.flush();
        }
    }
}
