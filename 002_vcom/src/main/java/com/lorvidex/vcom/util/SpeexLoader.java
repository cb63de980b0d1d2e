package com.lorvidex.vcom.util;

import com.lorvidex.vcom.gui.LoginFrame;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * The native methods bind to the library loaded in the static block. If nothing matched or loading
 * failed, calling them throws UnsatisfiedLinkError.
 */
public class SpeexLoader {

    public native void initDecoder(int sampleRate);
    public native void finalizeDecoder();
    public native void decode(byte[] input, int byteLength, short[] output);
    public native void initEncoder(int sampleRate, int encodingQuality, int encodingComplexity,
                               boolean enableEchoCancellation, boolean enableVariableBitRate,
                               boolean enableAutomaticGainControl, int agcThreshold,
                               boolean enableVoiceActivityDetection, int codedFrameSizeInShorts,
                               int echoCancellationTailLength);
    public native void finalizeEncoder();
    public native int[] encode(byte[] pcmData, int inlen, byte[] groupEncodedBuffer);

    static {
        Logger logger = Logger.getLogger("com.lorvidex.vcom");

        // Lookup some info about the OS so we can make some determinations
        // about which Speex library to load.
        String osName = System.getProperty("os.name");
        String cpuArch = System.getProperty("os.arch");
        String dataModel = System.getProperty("sun.arch.data.model");

        logger.debug("OS detected as " + osName);
        logger.debug("CPU type detected as " + cpuArch);
        logger.debug("Architecture: " + dataModel);

        String sharedLib = null;

        // Match OS name up with appropriate library to load.
        if (osName.startsWith("Windows")) {
            if (dataModel.equals("64")) {
                logger.debug("64 bit architecture detected.");
                sharedLib = "speex64.dll";
            }
            else {
                logger.debug("32 bit architecture detected.");
                sharedLib = "speex32.dll";
            }
        }
        else if (osName.equals("Linux")) {
            if (dataModel.equals("64")) {
                // 64-bit ARM reports itself as aarch64.
                if (cpuArch.equals("arm") || cpuArch.equals("aarch64")) {
                    logger.error("ERROR: Speex is not supported for the Linux ARM 64-bit platform.");
                }
                else {
                    logger.debug("Using x86 64 bit library...");
                    sharedLib = "linux_x86_64.so";
                }
            }
            else {
                // Other 32-bit Linux architectures leave sharedLib null and end at the warning
                // below.
                if (cpuArch.equals("arm")) {
                    logger.error("ERROR: Speex is not supported for the Linux ARM 32-bit platform.");
                }
                else if (cpuArch.equals("i386")) {
                    logger.debug("Using 32-bit i386 library...");
                    sharedLib = "linux_i386.so";
                }
            }
        }
        else if (osName.startsWith("Mac")) {
            sharedLib = "libspeex.jnilib";
        }

        if (sharedLib != null) {
            try {
                // Each run copies the library into a new directory that only this user can open,
                // so no other user can swap the file before it is loaded.
                File dir = Files.createTempDirectory("vcom").toFile();
                dir.deleteOnExit();
                File f = new File(dir, String.format("%d_%s",
                                System.currentTimeMillis(),
                                sharedLib));

                // The extracted copy is removed when the JVM exits.
                f.deleteOnExit();

                // Resolved against LoginFrame's class loader. A missing resource gives null, so
                // the copy fails and is caught below. Both streams must be closed before
                // System.load, so the loader sees the whole file; they are closed on failure too.
                try (InputStream inputStream
                        = LoginFrame.class.getResourceAsStream("/lib/" + sharedLib);
                     OutputStream outputStream
                        = FileUtils.openOutputStream(f)) {
                    IOUtils.copy(inputStream, outputStream);
                }

                // Load the appropriate shared library.
                logger.debug("Loading library: " + f.toString());
                // System.load needs an absolute path, which comes from java.io.tmpdir.
                System.load(f.toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            logger.warn("No compatible speex libraries were found. Audio will be disabled.");
        }
    }
}
