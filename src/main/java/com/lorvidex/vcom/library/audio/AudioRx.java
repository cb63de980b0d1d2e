/*
 * Receives audio packets from the network on its own thread, puts them back in order, decodes them
 * and appends the PCM bytes to a buffer that a separate playback thread drains. run() sets up the
 * decoder, encryption and playback thread, then loops on audioSocket.receive(). A two-byte buffer
 * is a stop marker; any other buffer is parsed, CRC-checked, compared with the expected sequential
 * id, held in an AudioPacketResequencer when it arrives early, and decoded in order. Speex
 * decoding and optional decryption go through reflected methods passed to the constructor; when no
 * decrypt method is given, AES/CTR from javax.crypto is used instead. Arrival jitter sizes the
 * jitter buffer, and that size decides when paused playback resumes and when a packet is dropped
 * to hold the buffer level down.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Meant to run on its own thread. run() owns the decoder for its whole life, initialising it on
 * entry and finalising it in cleanup on exit, while other threads only set flags or call
 * restartAudio.
 */
public class AudioRx implements Runnable
{

	//speexLoader
	private Object speexLoaderInstance = null;//Object returned when we loaded the speex module in memory
	/**
	 * Invoked reflectively on speexLoaderInstance: init takes the sample rate, decode takes (frame
	 * bytes, byte count, output shorts), and finalize takes no arguments.
	 */
	private Method methodInitDecoder;
	private Method methodDecode;
	private Method methodFinalizeDecoder;

	/**
	 * When methodDecrypt is null, decrypt falls back to javax.crypto; otherwise it calls this
	 * method on cryptoInstance with (cipher text, key).
	 */
	private Object cryptoInstance = null;
	private Method methodDecrypt;

	private AudioSocket audioSocket = null;
	/**
	 * Byte queue shared with the playback thread. This class appends decoded audio to it, clears
	 * it on start, restart and stop markers, and reads its byte count to measure how much time is
	 * buffered.
	 */
	protected BufferQueue sharedBuffer;
	private AbstractAudioPlayer audioPlayer;
	private Thread audioPlaybackThread;
	private CodecHandler mCodecHandler = null;
	/**
	 * Codec staged by prepareForPacketIdReset. It takes effect only when run() detects the reset
	 * and passes it to restartAudio.
	 */
	private volatile CodecHandler newCodecHandler = null;
	/**
	 * Id of the next packet expected. It is a short, so incrementing past 32767 wraps to -32768,
	 * and the differential logic in run() treats ids as a 65536-wide circle.
	 */
	private short sequentialPacketId;
	private volatile boolean stopThread;
	private ClientStatistics clientStatistics;
	private ConfigurationData configurationData;
	/**
	 * While true, run() discards packets until one arrives whose id is below the expected id,
	 * which signals that numbering has restarted.
	 */
	private volatile boolean packetIdResetIncoming;
	private AudioPacket audioPacket;
	private boolean forcePacketDrop = false;
	private VCOMLogger logger;
	/**
	 * Set only once run() has started the playback thread and decoder, just before the receive
	 * loop.
	 */
	private volatile boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}

	public AudioRx(AudioSocket audioSocket, ClientStatistics clientStatistics,
				   ConfigurationData configurationData, CodecHandler codecHandler,
				   Object speexLoaderInstance, Method methodInitDecoder, Method methodDecode,
				   Method methodFinalizeDecoder, Object cryptoInstance, Method methodDecrypt,
				   AbstractAudioPlayer abstractAudioPlayer, VCOMLogger abstractLogger, BufferQueue sharedBuffer)
	{
		this.audioSocket = audioSocket;
		this.clientStatistics = clientStatistics;
		this.configurationData = configurationData;
		mCodecHandler = codecHandler;

		this.speexLoaderInstance = speexLoaderInstance;
		this.methodInitDecoder = methodInitDecoder;
		this.methodDecode = methodDecode;
		this.methodFinalizeDecoder = methodFinalizeDecoder;
		this.cryptoInstance = cryptoInstance;
		this.methodDecrypt = methodDecrypt;

		audioPlayer = abstractAudioPlayer;
		logger = abstractLogger;
		this.sharedBuffer = sharedBuffer;
		// This configured minimum is used unchanged as the jitter buffer size when automatic
		// sizing is off.
		m_wJitterBufferInitialSizeInMs = configurationData.getAudioOptions().getwJitterBufferMinSizeInMs();
		encryptionMethod = EncryptionMethod.NO_ENCRYPTION;
		stopThread = false;
		// The first packet expected after construction has id 1.
		sequentialPacketId = 1;
	}
	
	public boolean isPlaying()
	{
		return audioPlayer.isPlaying();
	}
	
	/**
	 * Only stages the codec; it is applied later on the receive thread, when the packet id reset
	 * is seen.
	 */
	public void prepareForPacketIdReset(CodecHandler codecHandler)
	{
		newCodecHandler = codecHandler;
		prepareForPacketIdReset();
	}
	
	public void prepareForPacketIdReset()
	{
		logger.debug("Setting packetIdResetIncoming to true");
		packetIdResetIncoming = true;
	}
	
	/**
	 * Reflection failures are printed and swallowed, so callers continue as if the decoder had
	 * been initialised.
	 */
	protected void initDecoder(int sampleRate)
	{
		logger.debug("Initializing decoder with sampleRate = " + sampleRate);
		try {
			methodInitDecoder.invoke(speexLoaderInstance, sampleRate);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Output goes into the caller's decodedData array. Invocation failures are printed rather than
	 * rethrown, so the caller still appends that array.
	 */
	protected void decode(byte[] frameData, int numBytes, short[] decodedData)
	{
		try {
			methodDecode.invoke(speexLoaderInstance, frameData, numBytes, decodedData);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	
	protected void finalizeDecoder()
	{
		logger.debug("Finalizing decoder");
		try {
			methodFinalizeDecoder.invoke(speexLoaderInstance);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
	}
	
	public void restartAudio(short newPacketId)
	{
		restartAudio(newPacketId, null);
	}
	
	/**
	 * Does nothing once stopThread is set. The player is stopped and its thread joined before the
	 * decoder is finalised and the buffer cleared, so the old playback thread has finished before
	 * a new one starts on the same player. Passing -1 keeps the current expected id. When called
	 * from run(), the join happens on the receive thread.
	 */
	public void restartAudio(short newPacketId, CodecHandler codecHandler)
	{
		if (stopThread == true) return;
		logger.debug("Restarting AudioRx");
		audioPlayer.setStopped(true);
		try {
			audioPlaybackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (newPacketId != -1)
		{
			sequentialPacketId = newPacketId;
			logger.debug("Resetting packet id to " + newPacketId);
		}

		finalizeDecoder();
		if (codecHandler != null)
		{
			mCodecHandler = codecHandler;
		}
		// Decoder settings are refreshed from the configured encode rate before
		// getSampleRateDecoder is read, so the new decoder picks up any configuration change.
		mCodecHandler.updateDecoderSettings(configurationData.getAudioOptions().getwAudioEncodeSampleRateInHz());
		initDecoder(mCodecHandler.getSampleRateDecoder());
		// Reapplies encryption from configuration, which also zeroes the AES counter.
		setEncryption(configurationData.getAudioOptions().getEncryptionMethod(), null, 0);

		audioPlayer.openAndStartAudioPlayback(mCodecHandler);
		audioPlayer.setStopped(false);
		audioPlaybackThread = new Thread(audioPlayer, "AudioPlayback");
		// Cleared after playback is reopened but before the new thread starts, so bytes decoded
		// under the old settings never reach the new playback.
		sharedBuffer.clear();
		audioPlaybackThread.start();
	}
	
	public void setVolume(float gain)
	{
		if (audioPlayer != null)
		{
			audioPlayer.setVolume(gain);
		}
	}
	
	public void setPlaying(boolean playing)
	{
		if (playing == true) logger.debug("Starting audio playback");
		else if (playing == false) logger.debug("Stopping audio playback");
		if (audioPlayer != null)
		{
			audioPlayer.setPlaying(playing);
		}
	}
	
	/**
	 * getFrameSizeDecoder is halved to get a count of 16-bit samples; for example, 640 bytes gives
	 * 320 shorts. Received statistics are counted before decryption, so packets that later fail to
	 * decrypt still count. Nothing is appended when decrypt returns null or the playback thread
	 * has died.
	 */
	private void decode(AudioPacket audioPacket)
	{
		short[] rawBuffer = new short[mCodecHandler.getFrameSizeDecoder()/2];
		byte[] audioPayload = audioPacket.getAudioFrame().getAudioBuffer();
		clientStatistics.addUiCumulativePacketsReceived(1);
		clientStatistics.addUiCumulativeReceiveBytesBeforeDecoding(audioPayload.length);
		if (encryptionMethod != EncryptionMethod.NO_ENCRYPTION)
		{
			audioPayload = decrypt(audioPayload, key);
		}
		if (audioPlaybackThread.isAlive() && audioPayload != null)
		{
			IntracomDefines.AudioCodec codec = mCodecHandler.getAudioCodec();
			switch(codec)
			{
				case PCM_20MS_CODEC:
				case PCM_5MS_CODEC:
				{
					// PCM payloads are already raw samples and go straight into the buffer, while
					// Speex frames are decoded into rawBuffer first.
					if (audioPlayer.isStopped() == false)
					{
						sharedBuffer.append(audioPayload);
					}
				}
					break;
				case SPEEX_AUDIO_CODEC:
				{
					if (audioPlayer.isStopped() == false)
					{
						decode(audioPayload, audioPayload.length, rawBuffer);
						sharedBuffer.append(getByteArray(rawBuffer));
					}
				}
					break;
				default:
					logger.error("Fatal audio error - unhandled codec (" + codec + ")");
			}
			clientStatistics.addUiCumulativeReceiveBytesAfterDecoding(rawBuffer.length*2);
			clientStatistics.addUiCumulativeReceiveBytesAfterResampling(rawBuffer.length*2);
		}
	}
	
	/**
	 * Writes each sample little-endian, low byte first. For 0x1234 the output is 0x34, 0x12; for
	 * -2 (0xFFFE) it is 0xFE, 0xFF, because the mask after the arithmetic shift keeps only the
	 * high byte.
	 */
	private byte[] getByteArray(short[] buffer)
	{
		byte[] byteArray = new byte[buffer.length*2];
		int index = 0;
		for (short sample : buffer)
		{
			byteArray[index++] = (byte) (sample & 0xFF);
			byteArray[index++] = (byte) (sample >> 8 & 0xFF);
		}

		return byteArray;
	}
	
	/**
	 * Called only after the playback thread has been joined. It nulls the decoder references, so
	 * the instance is single-use: a second run() would throw a NullPointerException from
	 * initDecoder.
	 */
	private void cleanup()
	{
		audioPlayer.closeAudioPlayback();
		finalizeDecoder();
		methodInitDecoder = null;
		methodDecode = null;
		methodFinalizeDecoder = null;
		speexLoaderInstance = null;
	}

	@Override
	public void run() 
	{
		// bAudioStopped starts true so that jitter timing for the first packet does not use a
		// stale tick.
		sharedBuffer.clear();
		boolean bAudioStopped = true;
		
		initDecoder(mCodecHandler.getSampleRateDecoder());
		setEncryption(configurationData.getAudioOptions().getEncryptionMethod(), null, 0);

		audioPlayer.openAndStartAudioPlayback(mCodecHandler);
		
		m_bJitterBufferDynamicSize = configurationData.getAudioOptions().isbIsJitterBufferSizeAutomatic();
		audioPlaybackThread = new Thread(audioPlayer, "AudioPlayer");
		audioPlaybackThread.start();
		ElapsedTime capacityCheckTime = new ElapsedTime(500);
		long capacityCheckCounter = 0;
		// The depth limits how far ahead of the expected id a packet may be and still be held for
		// reordering.
		AudioPacketResequencer audioPacketResequencer = new AudioPacketResequencer(configurationData.getAudioOptions().getUcAudioPacketResequencerMaxDepth());
		ByteBuffer receiveBuffer = null;
		int wCodecFrameSizeInMs = mCodecHandler.getFrameSizeInMs();
		// Automatic sizing starts at one codec frame and grows from measurements; fixed sizing
		// uses the configured minimum.
		m_wJitterBufferSizeInMs = m_bJitterBufferDynamicSize ? wCodecFrameSizeInMs : m_wJitterBufferInitialSizeInMs;
		clientStatistics.setwJitterBufferSizeInMs(m_wJitterBufferSizeInMs);

		// Bytes of buffered audio per millisecond; for example, 16000 Hz × 2 / 1000 gives 32. The
		// result must be nonzero, because buffered byte counts are divided by it below.
		int l_wAudioMixSampleRateInBytesPerMs = mCodecHandler.getSampleRateDecoder()*mCodecHandler.getFrameSize()/1000;

		// Expected gap between packet arrivals; with one frame per packet and 20 ms frames it is
		// 20 ms.
		int wTimeSlicePerPacketInMs = m_ucFramesPerPacket * wCodecFrameSizeInMs;
		long dwTickCountInMs;
		long dwLastTickCountInMs;
		int siPacketJitterInMs;
		
		m_siJitterPacketCount = 0;
		m_wLargestRequiredJitterBufferSizeInMs = 0;
		m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;
		m_siJittersInExcessOfBufferSizeCount = 0;
		dwLastTickCountInMs = 0;
		initialized = true;
		
		// Also ends when the global ConnectionThread kill flag is set. Because receive() may
		// block, a stop request is seen only after it returns or throws.
		while (stopThread == false && ConnectionThread.getKillAllConnectionThreads() == false)
		{
			try {
				receiveBuffer = audioSocket.receive();
			}
			catch (Exception e)
			{
				// A receive failure ends the loop: the continue re-tests the loop condition with
				// stopThread now true.
				logger.debug("Receive exception (not necessarily an error):" + e.getMessage());
				stopThread = true;
				continue;
			}

			// A two-byte buffer is a stop marker. Playback pauses until the buffer refills,
			// buffered and held audio is discarded, and the next packet starts jitter timing
			// afresh. The check uses the backing array length.
			if (receiveBuffer == null) continue;
			else if (receiveBuffer.array().length == 2)//Stop condition detected
			{
				logger.trace("Audio Stop detected in receiveBuffer");
				audioPlayer.setPausedForBuffering(true);
				sharedBuffer.clear();
				audioPacketResequencer.flush();
				audioPlayer.cleanLine();
				bAudioStopped = true;
				continue;
			}

			// Buffered time is compared with the jitter buffer plus one frame. For example, with a
			// 40 ms buffer and 20 ms frames the limit is 60 ms, and 2240 bytes at 32 bytes/ms is
			// 70 ms, which is over. The sixth consecutive over-limit check requests a drop, and
			// because the counter is not reset after dropping, every further over-limit check
			// drops again.
			if (capacityCheckTime.isElapsed() == true)
			{
				//If the buffer holds more than one frame beyond the jitter buffer size for a while, drop a packet
				int bytesInBuffer = sharedBuffer.getCount();
				int iTimeInMs = bytesInBuffer / l_wAudioMixSampleRateInBytesPerMs;
				if (iTimeInMs > (m_wJitterBufferSizeInMs + wCodecFrameSizeInMs))
				{
					if (++capacityCheckCounter > 5) {
						forcePacketDrop = true;
						logger.debug("Dropping packet for rate stabilization!");

					}
				}
				else capacityCheckCounter = 0;
				// Re-armed with the shorter interval after each check; the first check used the
				// 500 interval.
				capacityCheckTime.set(200);
			}

			if (forcePacketDrop == true)
			{
				// The received buffer is discarded unparsed and the expected id moves past it, so
				// when it was the in-order packet, the next one is still treated as in sequence.
				sequentialPacketId++;
				forcePacketDrop = false;
				continue;
			}

			audioPacket = null;
			try {
				audioPacket = new AudioPacket(receiveBuffer);
			}
			catch (Exception e){
				// Unparseable buffers are skipped without touching the sequence state.
				e.printStackTrace();
				continue;
			}


			// Arrival time is taken here but feeds the jitter measurement only when this packet
			// turns out to be the expected one.
			dwTickCountInMs = System.currentTimeMillis();

			// A CRC of zero means no check is requested. The checksum covers the packet serialised
			// with its CRC field set to zero, so the field is cleared before toByteArray and stays
			// cleared afterwards.
			if (audioPacket.getCRC() != 0)//CRC check is active
			{
				short wReceivedCRC = audioPacket.getCRC();
				audioPacket.setCRC((short)0);
				byte[] data = audioPacket.toByteArray();
				short wCalculatedCRC = CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, data);

				if (wReceivedCRC != wCalculatedCRC)
				{
					logger.debug(String.format("***ERROR*** Audio packet CRC invalid ... Bytes Received: %d, Rx CRC: 0x%04x, Calc CRC: 0x%04x", data.length, wReceivedCRC, wCalculatedCRC));
					continue; //Simply ignore the corrupt packet
				}
			}

			if (bAudioStopped == true)
			{
				// The first packet after a stop marker must not measure jitter against the time
				// before the stop.
				dwLastTickCountInMs = 0;
				bAudioStopped = false;
			}

			//Change in static audio settings demand that the new scheme should be implemented only on a packet id reset
			if (packetIdResetIncoming == true && sequentialPacketId > audioPacket.getAudioFrame().getSequentialPacketId())
			{
				// The reset is recognised by an id lower than expected in signed short order; for
				// example, with 500 expected, packet 1 sets the expected id to 2. restartAudio(-1)
				// keeps that value, the new codec is applied (the current one is kept if none was
				// staged), and this packet itself is not decoded.
				logger.debug("Packet reset due previous preference change and packet id change");
				packetIdResetIncoming = false;
				sequentialPacketId = (short)(audioPacket.getAudioFrame().getSequentialPacketId() + 1);
				restartAudio((short) -1, newCodecHandler);
				continue;
			}
			else if (packetIdResetIncoming == true)
			{
				// Until the reset packet arrives, every packet is discarded, in order or not.
				continue;//Skip this packet
			}
			else if (sequentialPacketId != audioPacket.getAudioFrame().getSequentialPacketId())
			{
				//The packet received is not what was expected
				dwLastTickCountInMs = 0;
				// Resetting the last tick here means jitter is measured only between consecutive
				// in-order arrivals. Held packets are drained first, starting at the expected id
				// and advancing it for each match.
				logger.debug("Received out of sequence packet");
				AudioPacket outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket(sequentialPacketId);

				//Start from the current sequentialPacketId, if there are packets that was expected, they may be already in the queue
				while (outOfSequenceAudioPacket != null) //null means packet not found
				{
					this.decode(outOfSequenceAudioPacket);
					outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket(++sequentialPacketId);
				}

				//One of the packet missing in a row or there are no missing packet
				if (sequentialPacketId == audioPacket.getAudioFrame().getSequentialPacketId()) {
					this.decode(audioPacket);
					sequentialPacketId++;
				}
				else
				{
					// Reached when draining did not bring the expected id up to this packet, so it
					// is either stale or ahead.
					logger.debug("Received packet ID " + audioPacket.getAudioFrame().getSequentialPacketId() + " but expected packet ID " + sequentialPacketId);
					//Is this a valid packet? is this packet before or after the one we were expecting
					int iPacketIdDifferential = audioPacket.getAudioFrame().getSequentialPacketId() - sequentialPacketId;
					// Maps the difference into the range -32768..32768. For example, with 32767
					// expected and -32768 received, the raw difference of -65535 becomes 1, one
					// packet ahead across the wrap.
					if (Math.abs(iPacketIdDifferential) > 32768)
					{
						if (iPacketIdDifferential > 32768)	iPacketIdDifferential -= 65536;
						else iPacketIdDifferential += 65536;
					}

					// Zero or negative means this id is at or behind the expected one; the packet
					// is only logged and dropped.
					if (iPacketIdDifferential <= 0)
					{
						//This is an old packed ID which was already presumed to be lost
						logger.debug("ERROR: Packet ID " + audioPacket.getAudioFrame().getSequentialPacketId() + " received which was already presumed to be lost! (" + iPacketIdDifferential + ")");
					}
					else if (iPacketIdDifferential < audioPacketResequencer.getDepth())
					{
						//Packet is out of sequence, but within the scope of the packet resequencer, so accept it
						audioPacketResequencer.saveOutOfSequencePacket(audioPacket);
						logger.debug("Saving out of sequence packet ID " + audioPacket.getAudioFrame().getSequentialPacketId());
					}
					else
					{
						//Packet IDs assumed to be lost. 
						clientStatistics.addUiCumulativeReceivePacketsLost(iPacketIdDifferential);
						// The whole gap is counted as lost up front. With nothing held, decoding
						// jumps straight to this packet; otherwise it is held and sequencing
						// resumes from the closest held packet.
						logger.debug("ERROR: Packet(s) assumed lost at packet ID " + sequentialPacketId);
						if (audioPacketResequencer.getNumSavedPackets() == 0)
						{
							this.decode(audioPacket);
							sequentialPacketId = (short)(audioPacket.getAudioFrame().getSequentialPacketId() + 1);
							logger.debug("Packet resequencing restarted at packet ID " + sequentialPacketId);
						}
						else
						{
							audioPacketResequencer.saveOutOfSequencePacket(audioPacket);
							logger.debug("Saving out of sequence packet ID " + audioPacket.getAudioFrame().getSequentialPacketId());

							// start packetizing audio again at the first opportunity
							AudioPacket audioOutOfSequencePacket = audioPacketResequencer.findClosestPacket(sequentialPacketId);

							// When the resequencer offers no packet, the expected id stays where
							// it was and this packet remains held.
							if (audioOutOfSequencePacket != null)
							{
								sequentialPacketId = audioOutOfSequencePacket.getAudioFrame().getSequentialPacketId();
								logger.debug("Packet sequencing restarted at packet ID " + sequentialPacketId);
								decode(audioOutOfSequencePacket);
								sequentialPacketId++;
								outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket(sequentialPacketId);
								while (outOfSequenceAudioPacket != null)
								{
									this.decode(outOfSequenceAudioPacket);
									// Each extra held packet decoded here had been counted in the
									// lost total above, so one is taken back off.
									clientStatistics.addUiCumulativeReceivePacketsLost(-1);
									sequentialPacketId++;
									outOfSequenceAudioPacket = audioPacketResequencer.findExactPacket(sequentialPacketId);
									if (outOfSequenceAudioPacket == null)
									{
										logger.debug("Could not find packet: " + sequentialPacketId);
										logger.debug("Num Saved packets: " + audioPacketResequencer.getNumSavedPackets());
									}
								} 
								logger.debug("Currently waiting for packet: " + sequentialPacketId);
							}
						}
						
						logger.debug(String.format("Cumulative Packets Received: %d, Cumulative Packets Lost %d", clientStatistics.getUiCumulativePacketsReceived(), clientStatistics.getUiCumulativeReceivePacketsLost()));
					}
				}
			}
			else
			{
				//Expected packet found, process it
				
				//Update jitter and buffer sizes
				if (dwLastTickCountInMs != 0) //Not the first packet
				{
					//a. Calculate Packet Jitter
					siPacketJitterInMs = calculatePacketJitter(dwTickCountInMs, dwLastTickCountInMs, wTimeSlicePerPacketInMs);
					//b. Check Packet Jitter
					if (siPacketJitterInMs > m_wLargestPacketJitterInMs)
					{
						// Tracks the run-wide maximum, whereas checkJitterBufferSize works with a
						// window that is reset every 100 measurements.
						m_wLargestPacketJitterInMs = siPacketJitterInMs;
						clientStatistics.setMaxJitterInMs(m_wLargestPacketJitterInMs);
					}

					// With fixed sizing, jitter is still measured for statistics but the buffer
					// size never changes.
					if (m_bJitterBufferDynamicSize)
					{
						//c. Check Jitter Buffer Size
						m_wJitterBufferSizeInMs = checkJitterBufferSize(siPacketJitterInMs, wCodecFrameSizeInMs, m_wJitterBufferSizeInMs);
						clientStatistics.setwJitterBufferSizeInMs(m_wJitterBufferSizeInMs);
					}
				}
				dwLastTickCountInMs = dwTickCountInMs;

				//prepare the sequentialPacketId to reflect the next packet expected
				sequentialPacketId = (short)(audioPacket.getAudioFrame().getSequentialPacketId() + 1);
				// The expected id was advanced before decoding, wrapping from 32767 to -32768
				// through the short cast.
				decode(audioPacket);

			}

			// After a stop marker, playback resumes only once more than the jitter buffer is
			// buffered. For example, with a 40 ms buffer at 32 bytes/ms, 1312 bytes (41 ms after
			// integer division) is the first amount that qualifies.
			if (audioPlayer.isPausedForBuffering())
			{
				int iTimeInMs = sharedBuffer.getCount() / l_wAudioMixSampleRateInBytesPerMs;

				if (iTimeInMs > m_wJitterBufferSizeInMs)
				{
					audioPlayer.setPausedForBuffering(false);
				}
			}
					
		}
		// The playback thread is stopped and joined before cleanup closes playback and finalises
		// the decoder.
		audioPlayer.setStopped(true);
		try {
			audioPlaybackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cleanup();
		logger.debug("AudioRx thread has ended");
	}


	/**
	 * Jitter is the absolute gap between arrivals minus the expected slice, truncated to a short,
	 * and it may be negative. For example, arrivals at 1000 and 1027 with a 20 ms slice give 7; a
	 * gap of 12 gives -8. The else branch covers a clock that stepped backwards.
	 */
	private int calculatePacketJitter(long i_dwTickCountInMs, long i_dwLastTickCountInMs, int i_wTimeSlicePerPacketInMs)
	{
		int o_siPacketJitterInMs;
		if (i_dwTickCountInMs > i_dwLastTickCountInMs)	o_siPacketJitterInMs = (short)(i_dwTickCountInMs - i_dwLastTickCountInMs - i_wTimeSlicePerPacketInMs);
		else o_siPacketJitterInMs = (short)(i_dwLastTickCountInMs - i_dwTickCountInMs - i_wTimeSlicePerPacketInMs);

		if (o_siPacketJitterInMs > clientStatistics.getMaxJitterInMs()) clientStatistics.setMaxJitterInMs(o_siPacketJitterInMs);

		return o_siPacketJitterInMs;
	}
	/**
	 * The size needed for one measurement is |jitter| rounded down to whole frames, plus one
	 * frame. For example, with 20 ms frames, a jitter of 27 needs 40, and a jitter of 0 or -8
	 * needs 20. Every 100 measurements the window is judged and the largest requirement seen in it
	 * is reset. Each measurement over the current size also restarts the hold-off count for
	 * shrinking.
	 */
	private int checkJitterBufferSize(int i_siPacketJitterInMs, int i_wCodecFrameSizeInMs, int io_wJitterBufferSizeInMs)
	{
		final int  NUMBER_OF_JITTER_PACKETS_REQUIRED_FOR_ANALYSIS = 100;
		final int  NUMBER_OF_ANALYSIS_WITH_NO_EXCESS_JITTER_BEFORE_REDUCTION = 5;
		final int  JITTER_INCREASE_PRECENTAGE_THRESHOLD = 4;

		boolean bJitterBufferSizeChanged = false;

		//a. Get the required jitter buffer size
		int wRequiredJitterBufferSizeInMs = ((Math.abs(i_siPacketJitterInMs) / i_wCodecFrameSizeInMs + 1) * i_wCodecFrameSizeInMs);

		//b. Is it larger than the largest required jitter buffer ever
		if (wRequiredJitterBufferSizeInMs > m_wLargestRequiredJitterBufferSizeInMs) m_wLargestRequiredJitterBufferSizeInMs = wRequiredJitterBufferSizeInMs;

		//c. Is it larger than the current jitter buffer size, in that case increase the short/long term count
		if (wRequiredJitterBufferSizeInMs > io_wJitterBufferSizeInMs)
		{
			m_siJittersInExcessOfBufferSizeCount++;
			m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0; // reset counter
		}

		//d. Update required jitter packet count
		m_siJitterPacketCount++;

		//e. Did we receive enough jitter packets to begin analysis
		if (m_siJitterPacketCount >= NUMBER_OF_JITTER_PACKETS_REQUIRED_FOR_ANALYSIS)
		{
			//reset counter
			m_siJitterPacketCount = 0;

			//f. Jitters in excess of buffer size detected, increase buffer size if necessary
			if (m_siJittersInExcessOfBufferSizeCount != 0)
			{
				//reset counter
				m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;

				// Because the window is 100 packets, this is a plain count: four or more over-size
				// measurements in a window grow the buffer to the largest requirement seen. One to
				// three change nothing but still reset the counts.
				if (m_siJittersInExcessOfBufferSizeCount * 100 / NUMBER_OF_JITTER_PACKETS_REQUIRED_FOR_ANALYSIS >= JITTER_INCREASE_PRECENTAGE_THRESHOLD)
				{
					logger.trace(String.format("Jitter Buffer Size Increased ... Current Size: %d, New Size: %d ", io_wJitterBufferSizeInMs, m_wLargestRequiredJitterBufferSizeInMs));
					io_wJitterBufferSizeInMs = m_wLargestRequiredJitterBufferSizeInMs;
					bJitterBufferSizeChanged = true;
				}
				else
				{
					logger.trace(String.format("CheckJitterBufferSize: current jitter: %d, pending: %d, high count: %d", io_wJitterBufferSizeInMs, m_wLargestRequiredJitterBufferSizeInMs, m_siJittersInExcessOfBufferSizeCount));
				}

				//reset counter
				m_siJittersInExcessOfBufferSizeCount = 0;
			}
			//g. No jitters in excess of buffer size detected, are we done with our hold off period
			else if (++m_siAnalysisWithNoJittersInExcessOfBufferSizeCount > NUMBER_OF_ANALYSIS_WITH_NO_EXCESS_JITTER_BEFORE_REDUCTION)
			{
				//reset counter
				m_siAnalysisWithNoJittersInExcessOfBufferSizeCount = 0;

				//h. Should we reduce the buffer size and is there anything to reduce to
				if (m_wLargestRequiredJitterBufferSizeInMs < io_wJitterBufferSizeInMs)
				{
					// Reached only on the sixth consecutive window with no over-size measurement;
					// the buffer shrinks to that window's largest requirement only if it is
					// smaller.
					logger.trace(String.format("Jitter Buffer Size Decreased ... Current Size: %d, New Size: %d ", io_wJitterBufferSizeInMs, m_wLargestRequiredJitterBufferSizeInMs));
					io_wJitterBufferSizeInMs = m_wLargestRequiredJitterBufferSizeInMs;
					bJitterBufferSizeChanged = true;
				}
			}

			if (bJitterBufferSizeChanged == true)
				clientStatistics.setwJitterBufferSizeInMs(io_wJitterBufferSizeInMs);

			//i. reset the variable where the largest required jitter buffer size is being saved
			m_wLargestRequiredJitterBufferSizeInMs = 0;
		}
		// Returns the size unchanged except at window ends that grow or shrink it.
		return io_wJitterBufferSizeInMs;
	}

	public void stopThread() 
	{
		// Read by the receive loop and by restartAudio, which returns at once when it is set.
		stopThread = true;
	}
	
	private EncryptionMethod encryptionMethod;
	private boolean m_bJitterBufferDynamicSize;
	private int m_wJitterBufferInitialSizeInMs;
	private byte m_ucFramesPerPacket = 1; // AudioTx sends one codec frame per packet
	private int m_wJitterBufferSizeInMs;
	private int m_wLargestPacketJitterInMs;
	private int m_wLargestRequiredJitterBufferSizeInMs;
	private int m_siJittersInExcessOfBufferSizeCount;
	private int m_siJitterPacketCount;
	private int m_siAnalysisWithNoJittersInExcessOfBufferSizeCount;
	private static byte[] fixedKey128 = new byte[16];
	private static byte[] fixedKey256 = new byte[32];

	/**
	 * Integer.SIZE is 32 bits, so these are 4 × 32 / 8 = 16 bytes and, for the maximum, 8 × 32 / 8
	 * = 32 bytes.
	 */
	private final short AES_DEFAULT_KEYLENGTH   = 4 * Integer.SIZE / 8;
	private final short AES_MIN_KEYLENGTH       = 4 * Integer.SIZE / 8;
	private final short AES_BLOCKSIZE           = 4 * Integer.SIZE / 8;
	private final short AES_MAX_KEYLENGTH       = 8 * Integer.SIZE / 8;

	private byte[] key = new byte[AES_MAX_KEYLENGTH]; // max key size (256 bits)
	/**
	 * Used as the CTR initialisation vector for every packet. It is zeroed by setEncryption and
	 * not changed anywhere else in this class.
	 */
	private byte[] counter = new byte[AES_BLOCKSIZE];  

	/**
	 * NO_ENCRYPTION and NUM_ENCRYPTION_METHODS leave the key and counter untouched. A supplied key
	 * replaces the current one by reference. With no key, the two fixed AES methods select their
	 * shared static array, and any other method keeps the previous key. Both call sites pass null.
	 */
	private void setEncryption(EncryptionMethod encryptionMethod, byte[] encryptionKey, int sizeOfEncryptionKey)
	{
		this.encryptionMethod = encryptionMethod;

		if ((this.encryptionMethod != EncryptionMethod.NO_ENCRYPTION) && (this.encryptionMethod != EncryptionMethod.NUM_ENCRYPTION_METHODS)) //Encryption is activated
		{
			if (encryptionKey != null) //custom key supplied
			{
				this.key = encryptionKey;
			}
			else
			{
				if (encryptionMethod == EncryptionMethod.AES_FIXED_128_BIT_KEY)
				{
					this.key = fixedKey128;
				}
				else if (encryptionMethod == EncryptionMethod.AES_FIXED_256_BIT_KEY)
				{
					this.key = fixedKey256;
				}
			}
			//Reset the AES counter
			Arrays.fill(counter, (byte)0);
		}
	}

	/**
	 * Returns null on any failure, which makes decode skip the packet. The assert is checked only
	 * when assertions are enabled.
	 */
	public byte[] decrypt(byte[] cipherText, byte[] encryptionKey)
	{
		assert(encryptionKey != null);
		if(methodDecrypt == null)
		{
			try {
				logger.trace("Using Java decrypt");
				// A new Cipher is created and initialised from the counter for each packet. CTR
				// with no padding gives output the same length as the input.
				Cipher c = Cipher.getInstance("AES/CTR/NoPadding");

				SecretKeySpec key = new SecretKeySpec(encryptionKey, "AES");
				c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
				return c.doFinal(cipherText);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;
		}
		else
		{
			try {
				// The reflected method's result is cast to byte[]; any reflection failure falls
				// through to the null return.
				return (byte[])methodDecrypt.invoke(cryptoInstance, cipherText, encryptionKey);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
