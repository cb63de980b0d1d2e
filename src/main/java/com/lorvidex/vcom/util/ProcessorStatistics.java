/*
 * Reports CPU load for this process and for the whole system from the platform's operating-system
 * management bean, and returns fixed unknown values for the battery. The constructor decides once,
 * from the java.version property, whether the bean may be queried, and both load getters check
 * that flag.
 */
package com.lorvidex.vcom.util;

import com.lorvidex.vcom.library.common.AbstractProcessorStatistics;
import com.lorvidex.vcom.library.types.IntracomDefines;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class ProcessorStatistics extends AbstractProcessorStatistics {

    /**
     * Set only in the constructor.
     */
    boolean javaVersion7PLus;

    public ProcessorStatistics() {
        super();
        String version = System.getProperty("java.version");

        //Since getPlatformMXBean are only available in
        //Java 7 and above, we need to make sure we are
        //running on Java 7 before attempting to use them.
        if(version.compareTo("1.7") < 0) {
            javaVersion7PLus = false;
        } else {
            javaVersion7PLus = true;
        }
    }

    @Override
    public double getProcessorLoad() {
        if (javaVersion7PLus) {
            OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
            // The bean's value is a fraction from 0.0 to 1.0, or negative when it is not
            // available; when the flag is false, 0.0 is returned without querying.
            return osBean.getProcessCpuLoad();
        } else {
            return 0.0;
        }
    }

    @Override
    public double getSystemLoad() {
        if (javaVersion7PLus) {
            OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
            return osBean.getSystemCpuLoad();
        } else {
            return 0.0;
        }
    }

    @Override
    public IntracomDefines.BatteryState getBatteryState() {
        // No battery is read here: the state is always unknown and the level always -1.
        return IntracomDefines.BatteryState.BATTERY_STATE_UNKNOWN;
    }

    @Override
    public byte getBatteryLevel() {
        return -1;
    }
}
