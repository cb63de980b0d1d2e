package com.lorvidex.vcom.audio;

import com.lorvidex.vcom.library.audio.AbstractAudioRecorder;
import com.lorvidex.vcom.library.audio.CodecHandler;
import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.util.PreferenceManager;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

/**
 * The AudioRecorder is responsible for extracting audio from the desired
 * microphone and storing it into the shared buffer passed in the constructor.
 * This class runs by implementing the runnable interface and is meant to be
 * passed into the Thread constructor.
 */
public class AudioRecorder extends AbstractAudioRecorder implements Runnable {

    private Logger logger = Logger.getLogger("com.lorvidex.vcom");
    /** The target data line to obtain raw audio data from */
    private TargetDataLine targetDataLine = null;
    private volatile boolean stopThread;
    private boolean recording = false;

    @Override
    public void setStopped(boolean stopped) {
        // Checked once per loop iteration, so the thread ends after its current read or sleep.
        stopThread = stopped;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public AudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer) {
        super(codecHandler, sharedBuffer);
    }

    public void run() {
        logger.debug("AudioRecord has started: codecHandler = " + codecHandler);
        // Not reset here, so a setStopped(true) made before run begins is kept; a restart clears
        // the flag with setStopped(false) before starting the thread.
        // One iteration of the while loop below reads a single raw frame.
        byte[] rawData;
        // One encoder frame per read; only whole frames are ever appended.
        rawData = new byte[codecHandler.getFrameSizeEncoder()];

        // Opens, closes and reopens the audio line so recording starts on a freshly opened line.
        openAndStartAudioRecording(codecHandler);
        // Acts only if the first open produced a line. With no microphone configured, both opens
        // leave the line null.
        closeAudioRecording();
        openAndStartAudioRecording(codecHandler);

        while (!stopThread) {
            // Checking available first keeps read from blocking, so the stop flag is still seen.
            // With a null line the loop just sleeps.
            if (targetDataLine != null && targetDataLine.available() >= rawData.length) {
                targetDataLine.read(rawData, 0, rawData.length);

                // Frames are appended whether or not the recording flag is set; this loop never
                // reads it.
                sharedBuffer.append(rawData);
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Clean up the audio line.
        closeAudioRecording();
        logger.debug("AudioRecord has ended");
    }

    /**
     * Opens this client's preferred microphone audio device in preparation
     * for recording from the user. Preference setting = null or equal to
     * AudioManager.AUDIO_DISABLED_STRING means the user has chosen no audio.
     * 
     * @see AudioManager
     * @see #setRecording(boolean)
     */
    @Override
    protected void openAndStartAudioRecording() {
        // The preference is read on every open, so a changed microphone takes effect at the next
        // open.
        String micName = (String) PreferenceManager.getPref(PreferenceManager.PreferenceType.CONFIG_PRIMARY_MICROPHONE);
        if (micName != null && !micName.equals(AudioManager.AUDIO_DISABLED_STRING)) {
            logger.debug("Getting targetDataLine with " + codecHandler.getBandEncoder() + "...");
            targetDataLine = AudioManager.getTargetLine(micName, 
                        AudioManager.getAudioFormat(codecHandler.getBandEncoder()));
            if (targetDataLine == null) {
                logger.warn("Unable to get preferred microphone device: " + micName);
                return;
            }
            try {
                logger.debug("Opening targetDataLine...");
                // Opened with the same encoder-band format used to pick the mixer.
                targetDataLine.open(AudioManager.getAudioFormat(codecHandler.getBandEncoder()));
                logger.debug("Starting targetDataLine...");
                targetDataLine.start(); 
                logger.debug("TargetDataLine started.");
            }
            catch (LineUnavailableException lue) {
                logger.warn("TargetDataLine was not started. Audio will not be recorded.");
            }
        } else {
            // No microphone means the run loop only sleeps until it is stopped.
            targetDataLine = null;
        }
    }
    
    @Override
    protected void log(String msg) {
        logger.debug(msg);
    }

    /**
     * Disables the audio processes from within this AudioRecorder Thread.
     * DO NOT call from another thread acting on this class!
     */
    public void closeAudioRecording() {
        if (targetDataLine != null && targetDataLine.isOpen()) {
            if (targetDataLine.isActive()) {
                logger.debug("Stopping targetDataLine.");
                // Stop comes before flush so no new samples arrive while the buffer is emptied.
                targetDataLine.stop();
                logger.debug("Flushing targetDataLine.");
                targetDataLine.flush();
            }
            // Stopping a target data line does not flush its buffer. 
            // These lines resume filling their buffers with new data as soon as you reopen them.
            logger.debug("Closing targetDataLine.");
            targetDataLine.close();
            // Cleared so the run loop stops reading and a second close does nothing.
            targetDataLine = null;
            logger.debug("Done closing targetDataLine.");
        }
    }
}
