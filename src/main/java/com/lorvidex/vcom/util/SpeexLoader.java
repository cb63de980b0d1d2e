package com.lorvidex.vcom.util;

import com.lorvidex.vcom.gui.LoginFrame;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SpeexLoader
{
	//declare native codec functions

	public native void initDecoder(int sampleRate);
	public native void finalizeDecoder();
	public native void decode(byte[] encoded, int dataSize, short[] lin);

	public native void initEncoder(int sampleRate, int encodingQuality, int encodingComplexity, boolean enableEchoCancellation, boolean enableVariableBitRate, boolean enableAutomaticGainControl, int agcThreshold, boolean enableVoiceActivityDetection, int codedFrameSizeInShorts, int echoCancellationTailLength);
	public native void finalizeEncoder();
	public native int[] encode(byte[] lin, int linSize, byte[] encoded);

	/**
	 * Runs once when the class loads. The native methods below work only if a library was loaded
	 * here; otherwise calling them throws UnsatisfiedLinkError.
	 */
	static
	{
		Logger log = Logger.getLogger("com.lorvidex.vcom");
		
		String fileName = null;
		
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		String arc_bits = System.getProperty("sun.arch.data.model");
		
		log.debug("OS detected as " + os);
		log.debug("CPU type detected as " + arch);
		log.debug("Architecture: " + arc_bits);
		
		if (os.startsWith("Windows"))
		{
			if (arc_bits.equals("64"))
			{
				log.debug("64 bit architecture detected.");
				fileName = "speex64.dll";
			}
			else
			{
				log.debug("32 bit architecture detected.");
				fileName = "speex32.dll";
			}
		}
		else if (os.equals("Linux"))
		{
			if (arc_bits.equals("64"))
			{
				// 64-bit ARM reports itself as aarch64.
				if (arch.equals("arm") || arch.equals("aarch64"))
					log.error("FATAL ERROR: ARM 64-bit is not supported.");
				else
				{
					log.debug("Using x86 64 bit library...");
					fileName = "linux_x86_64.so";
				}
			}
			else
			{
				// On 32-bit Linux only i386 gets a library. Any other arch leaves fileName null
				// and falls through to the warning.
				if (!arch.equals("arm"))
				{
					if (arch.equals("i386"))
					{
						log.debug("Using 32-bit i386 library...");
						fileName = "linux_i386.so";
					}
				}
			}
		}
		else if (os.startsWith("Mac"))
		{
			fileName = "libspeex.jnilib";
		}


		if (fileName != null)
		{
			try
			{
				// Each run gets its own copy in a new directory that only this user can open, e.g.
				// "<tmpdir>/vcom1234/123_speex64.dll", so no other user can swap it before it loads.
				File codecLibDir = Files.createTempDirectory("vcom").toFile();
				codecLibDir.deleteOnExit();
				File codecLibFile = new File(codecLibDir, String.format("%d_%s", System.currentTimeMillis(), fileName));
				codecLibFile.deleteOnExit();

				// The library ships inside the jar, but System.load needs a real file, so it is
				// copied out first. Both streams are closed even when the copy fails.
				try (InputStream in = LoginFrame.class.getResourceAsStream("/lib/" + fileName);
						OutputStream out = FileUtils.openOutputStream(codecLibFile))
				{
					IOUtils.copy(in, out);
				}
				
				log.debug("Loading library: " + codecLibFile.toString());
				System.load(codecLibFile.toString());
			}
			catch (Exception e)
			{
				// Failures are only printed. The class still loads, and the native calls fail
				// later.
				e.printStackTrace();
			}
		}
		else
			log.warn("No compatible speex libraries were found. Audio will be disabled.");
	}
}
