package com.lorvidex.vcom.util;

import com.lorvidex.vcom.library.common.VCOMLogger;

import org.apache.log4j.Logger;

/**
 * VCOMLogger for the audio threads, forwarding to the application's log4j logger, so switching
 * that logger off silences this one too.
 */
public class CustomLogger implements VCOMLogger
{
    private static final CustomLogger instance = new CustomLogger();
    private final Logger logger = Logger.getLogger("com.lorvidex.vcom");

    private CustomLogger() {}

    public static CustomLogger getInstance()
    {
        return instance;
    }

    @Override
    public void trace(String message)
    {
        logger.trace(message);
    }

    @Override
    public void debug(String message)
    {
        logger.debug(message);
    }

    @Override
    public void warn(String message)
    {
        logger.warn(message);
    }

    @Override
    public void error(String message)
    {
        logger.error(message);
    }
}
