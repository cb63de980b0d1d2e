/*
 * Abstract source of CPU load, system load and battery readings that a subclass must supply.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.IntracomDefines;

public abstract class AbstractProcessorStatistics
{
    public abstract double getProcessorLoad();
    public abstract double getSystemLoad();
    public abstract IntracomDefines.BatteryState getBatteryState();
    public abstract byte getBatteryLevel();
}
