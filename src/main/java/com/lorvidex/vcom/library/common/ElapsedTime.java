package com.lorvidex.vcom.library.common;

/**
 * One-shot time window on the monotonic clock. The window starts at construction, reset() or
 * set(); isElapsed() turns true once the duration has passed and has no side effect.
 */
public class ElapsedTime
{
    private long m_durationNs;
    private long m_startNs;

    /**
     * Duration 0: elapsed at once until set() gives a duration.
     */
    public ElapsedTime()
    {
        this(0);
    }

    public ElapsedTime(int ms)
    {
        this(ms, false);
    }

    /**
     * @param startElapsed true = the window counts as elapsed until the first reset()
     */
    public ElapsedTime(int ms, boolean startElapsed)
    {
        m_durationNs = ms * 1000000L;
        m_startNs = System.nanoTime() - (startElapsed ? m_durationNs : 0);
    }

    public boolean isElapsed()
    {
        return System.nanoTime() - m_startNs >= m_durationNs;
    }

    /**
     * Restarts the window with the same duration.
     */
    public void reset()
    {
        m_startNs = System.nanoTime();
    }

    /**
     * Stores a new duration and restarts the window.
     */
    public void set(int ms)
    {
        m_durationNs = ms * 1000000L;
        reset();
    }
}
