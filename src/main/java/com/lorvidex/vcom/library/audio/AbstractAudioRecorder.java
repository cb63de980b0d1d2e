/*
 * Abstract base for a Runnable recorder that keeps a CodecHandler, a shared BufferQueue, a
 * volatile stop flag set from outside and a recording flag, while subclasses supply the run loop,
 * opening and closing.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;

public abstract class AbstractAudioRecorder implements Runnable {
    protected CodecHandler codecHandler;
    protected BufferQueue sharedBuffer; //Stores recorded audio
    protected volatile boolean stopThread; //boolean to tell the thread when to stop running
    protected boolean recording = false;

    public void setStopped(boolean stopThread) {
        this.stopThread = stopThread;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    //Construct with shared (synchronized) buffer object
    public AbstractAudioRecorder(CodecHandler codecHandler, BufferQueue sharedBuffer) {
        this.codecHandler = codecHandler;
        this.sharedBuffer = sharedBuffer;
    }

    protected abstract void log(String msg);
    /**
     * The handler argument is ignored and the no-arg overload runs with the stored codecHandler,
     * so a new handler must be set through setCodecHandler before this call.
     */
    protected void openAndStartAudioRecording(CodecHandler codecHandler) {
        openAndStartAudioRecording();
    }
    public void setCodecHandler(CodecHandler handler) { this.codecHandler = handler; }

    protected abstract void openAndStartAudioRecording();
    public abstract void closeAudioRecording();

    public abstract void run();
}
