/*
 * Abstract base for a Runnable audio player that holds a shared BufferQueue, a CodecHandler and
 * three volatile flags (stop, paused for buffering, playing). Other threads set these flags
 * through the accessors while the subclass's run loop reads them. Opening, closing, volume and
 * line cleanup are left to subclasses.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

public abstract class AbstractAudioPlayer implements Runnable {
    //boolean to tell the thread when to stop running
    protected volatile boolean stopThread;
    protected BufferQueue sharedBuffer; //Stores incoming audio for playback
    protected CodecHandler codecHandler;

    /**
     * Volatile, like the other two flags, so a setter call from a controlling thread is seen by
     * the running thread without locking.
     */
    protected volatile boolean pausedForBuffering;

    protected volatile boolean playing;

    public boolean isPausedForBuffering() {
        return pausedForBuffering;
    }

    public void setPausedForBuffering(boolean pausedForBuffering) {
        this.pausedForBuffering = pausedForBuffering;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isStopped() {
        return stopThread;
    }

    public void setStopped(boolean stopped) {
        this.stopThread = stopped;
    }
    //Construct with shared (synchronized) buffer object
    public AbstractAudioPlayer(BufferQueue sharedBuffer, CodecHandler codecHandler, boolean initialPlayState) {
        this.sharedBuffer = sharedBuffer;
        this.codecHandler = codecHandler;
        stopThread = false;
        pausedForBuffering = false;
        // Only the play state is chosen by the caller; the stop and buffering flags always start
        // false.
        playing = initialPlayState;
    }

    public abstract void run();

    protected abstract void log(String msg);
    public abstract void openAndStartAudioPlayback(CodecHandler codecHandler);
    public abstract void closeAudioPlayback();
    public abstract void setVolume(float volume);
    public abstract void cleanLine();
}
