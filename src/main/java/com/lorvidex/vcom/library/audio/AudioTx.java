package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.common.BufferQueue;
import com.lorvidex.vcom.library.common.CRC16;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.ClientStatistics;
import com.lorvidex.vcom.library.common.ElapsedTime;
import com.lorvidex.vcom.library.common.VCOMLogger;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.network.AudioSocket;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.network.ConnectionThread;
import com.lorvidex.vcom.library.types.AudioPacket;
import com.lorvidex.vcom.library.types.EncryptionMethod;
import com.lorvidex.vcom.library.types.IntracomDefines;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AudioTx class runs in a separate thread spawned from the ConnectionThread thread. It does the
 * audio encoding and manages the state of audio (transmitting, notransmitting) vs codec operating
 * state (opened, closed).
 */
public class AudioTx implements Runnable {
    private Object  speexLoaderInstance = null;
    private Method  methodInitEncoder;
    private Method  methodEncode;
    private Method  methodFinalizeEncoder;

    private Object  cryptoInstance      = null;
    private Method  methodEncrypt;

    private static final int MAX_IDLE_TIME_IN_MS = 1000;

    // Intracom connection parameters
    protected AudioSocket audioSocket;

    // Information from ConnectionThread
    private volatile boolean stopThread;
    private Client  client;

    // Audio recording/buffering variables
    private AbstractAudioRecorder audioRecorder     = null;
    private Thread audioRecordThread = null;
    protected BufferQueue sharedBuffer = null;

    private CodecHandler  mCodecHandler     = null;

    // Common broadcasting data
    private boolean     sendAudioStoppedMessage;
    private short       clientId;
    private ClientStatistics clientStatistics;
    private byte[]      dataStopMessage;

    private short       sequentialPacketId;
    private VCOMLogger logger;

    // Codec mode
    private AtomicBoolean encoderFinalized = new AtomicBoolean(true);

    // Voice activity (VA) data
    private boolean     m_bVoiceActivityDetected;
    private boolean     sendClosingVoiceActivity;

    // Encryption variables
    private EncryptionMethod encryptionMethod;

    public short getSequentialPacketId()
    {
        return sequentialPacketId;
    }

    /***
     * Stops the thread.
     */
    public void stopThread()
    {
        stopThread = true;
    }

    /***
	 * Method constructor - class constructor and initializer.
	 * @param audioSocket  Audio socket
	 * @param clientId  Client id for this client
	 * @param codecHandler  Codec handler
	 * @param client  Client
	 * @param clientStatistics  Client statistics structure
	 * @param speexLoaderInstance  Speex library loader
	 * @param methodInitEncoder  Initialize encoder function
	 * @param methodEncode  Audio encode function
	 * @param methodFinalizeEncoder  Finalize encoder function
	 * @param cryptoInstance  Cryptography library
	 * @param methodEncrypt  Encrypt function
	 * @param abstractAudioRecorder abstract audio recorder
	 * @param logger  Logger
	 * @param sharedBuffer  Shared buffer
	 */
    public AudioTx(AudioSocket audioSocket, short clientId, CodecHandler codecHandler,
            Client client, ClientStatistics clientStatistics, Object speexLoaderInstance,
            Method methodInitEncoder, Method methodEncode, Method methodFinalizeEncoder,
            Object cryptoInstance, Method methodEncrypt, AbstractAudioRecorder abstractAudioRecorder, VCOMLogger logger, BufferQueue sharedBuffer)
    {
        // Objects
        this.audioSocket = audioSocket;
        this.mCodecHandler = codecHandler;

        // Data
        this.clientId = clientId;

        // Information from ConnectionThread
        this.client = client;
        this.clientStatistics = clientStatistics;

        // JNI methods and Library instances
        this.speexLoaderInstance = speexLoaderInstance;
        this.methodInitEncoder = methodInitEncoder;
        this.methodEncode = methodEncode;
        this.methodFinalizeEncoder = methodFinalizeEncoder;
        this.cryptoInstance = cryptoInstance;
        this.methodEncrypt = methodEncrypt;

        // Debugging
        this.logger = logger;

        // Audio recording/buffering variables
        this.audioRecorder = abstractAudioRecorder;
        this.sharedBuffer = sharedBuffer;

        // Initialization of initial values
        this.sequentialPacketId = 1;

        init();

    }

    /***
     * Init - Value initialization.
     */
    private void init()
    {
        // Initialization of initial values
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(clientId);
        dataStopMessage = byteBuffer.array();

        m_bVoiceActivityDetected = false;
        sendClosingVoiceActivity = false;

    }

    /***
     * RestartAudio - Restart audio with an existing instance of the audio tx thread. All
     * handling is within this class
     * 
     * @param resetSequentialPacketId  Resets the sequential packet id
     */
    public void restartAudio(boolean resetSequentialPacketId)
    {
        restartAudio(resetSequentialPacketId, null);
    }

    // Synchronized with encode, so no frame is encoded while the encoder is finalized and set up again.
    public synchronized void restartAudio(boolean resetSequentialPacketId, CodecHandler codecHandler)
    {
        logger.debug("Restarting audioTx...");

        audioRecorder.setStopped(true);
        try {
            audioRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        finalizeEncoder();

        // flush the shared buffer
        logger.debug("Clearing shared buffer");
        sharedBuffer.clear();

        if (resetSequentialPacketId)
            this.sequentialPacketId = 1;

        if (codecHandler != null)
            this.mCodecHandler = codecHandler;

        if (mCodecHandler instanceof SpeexHandler) {
            ((SpeexHandler) mCodecHandler).updateEncoderSettings(client.getConfigurationData()
                    .getAudioOptions().getwAudioEncodeSampleRateInHz(), client
                    .getConfigurationData().getAudioOptions().getcEncodingQuality() + 8);
        }
        else {
            mCodecHandler.updateEncoderSettings(client.getConfigurationData().getAudioOptions()
                    .getwAudioEncodeSampleRateInHz());
        }
        
        
        audioRecorder.setCodecHandler(mCodecHandler);

        initEncoder();

        // Set data encryption if enabled
        setEncryption(client.getConfigurationData().getAudioOptions().getEncryptionMethod(), null,
                0);

        audioRecorder.setStopped(false);
        audioRecordThread = new Thread(audioRecorder, "AudioRecord");
        audioRecordThread.setPriority(Thread.MAX_PRIORITY);
        audioRecordThread.start();
    }

    public boolean isRecording()
    {
        return audioRecorder.isRecording();
    }

    public void setRecording(boolean recording)
    {
        if (recording && !audioRecorder.isRecording()) {
            logger.debug("Starting audio recording");
            audioRecorder.setRecording(true);
        }
        else if (!recording && audioRecorder.isRecording()) {
            logger.debug("Stopping audio recording");
            audioRecorder.setRecording(false);

            // Send audio stop message
            sendAudioStoppedMessage = true;
        }
    }

    /***
     * SendVoiceActivity - Send voice activity message for this client.
     * @param client  Client
     */
    private void sendVoiceActivity(Client client)
    {
        // Set state of voice activity
        HashMap<String, Object> parameterMap = new HashMap<String, Object>(1);
        parameterMap.put("isOn", m_bVoiceActivityDetected);

        client.doClientAction(ClientMessageType.ACTION_SEND_VOICE_ACTIVITY, parameterMap);
    }

    public void resetVAD()
    {
        ConfigurationData configurationData = client.getConfigurationData();
        int wVoiceActivityDetectionTimeInMs = configurationData.getClientOptions()
                .getVoiceActivityDetectionTimeInMs();

        if ((wVoiceActivityDetectionTimeInMs == 0) && (m_bVoiceActivityDetected)) {
            m_bVoiceActivityDetected = false;
            sendVoiceActivity(client);
        }
    }

    /***
     * Overridden methods.
     */
    @Override
    public void run()
    {
        logger.debug("Starting audio Tx thread");

        // Initialize encoder
        initEncoder();

        ConfigurationData configurationData = client.getConfigurationData();

        // Set data encryption if enabled
        setEncryption(configurationData.getAudioOptions().getEncryptionMethod(), null, 0);

        // Initialize keep alive timer for when no audio is being transmitted
        ElapsedTime keepAliveMessageTime = new ElapsedTime(MAX_IDLE_TIME_IN_MS);

        audioRecordThread = new Thread(audioRecorder, "AudioRecord");
        audioRecordThread.start();

        // Voice activity
        boolean bVoiceActivity = false;
        boolean bSilenceSuppression = false;

        // Voice activity detection timer
        ElapsedTime voiceActivityDetectionTime = new ElapsedTime();

        // Voice activity detection off delay timer
        ElapsedTime voiceActivityDetectionOffDelayTime = new ElapsedTime();

        // Silence detection timer
        ElapsedTime silenceDetectionTime = new ElapsedTime();

        // Main loop: do as long as the audio Thread is not stopped
        while (!stopThread && !ConnectionThread.getKillAllConnectionThreads()) {
            // Send audio stop message
            if (sendAudioStoppedMessage) {
                try {
                    audioSocket.send(dataStopMessage);
                    logger.trace("Sent audio stop message");
                }
                catch (Exception e) {
                    logger.error("Failed to send audio stop message: " + e.getMessage());

                    stopThread = true;

                    continue;
                }

                // Reset keep alive timer
                keepAliveMessageTime.reset();

                sendAudioStoppedMessage = false;
            }

            // Is audio recording for transmission idle
            else if (!audioRecorder.isRecording()) {
                if (sharedBuffer.getCount() > 0) {
                    byte[] rawData = new byte[mCodecHandler.getFrameSizeEncoder()];
                    sharedBuffer.read(rawData);
                    clientStatistics.addUiCumulativeSendBytesBeforeResampling(rawData.length);
                } 

                // If enabled send voice inactive
                if (m_bVoiceActivityDetected)
                {
                    m_bVoiceActivityDetected = false;

                    sendVoiceActivity(client);
                }

                // Send audio stream idle message if the audio system is not transmitting data for
                // a period of time
                try {
                    // Send keep alive message if time is elapsed
                    if (keepAliveMessageTime.isElapsed()) {
                        byte[] keepAliveMessage = new byte[1];
                        keepAliveMessage[0] = 0;

                        try {
                            audioSocket.send(keepAliveMessage);
                        }
                        catch (Exception e) {
                            logger.error("Failed to transmit keep alive message: " + e.getMessage());

                            stopThread = true;
                        }

                        keepAliveMessageTime.reset();
                    }

                    Thread.sleep(1);
                }
                catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }

            // Is there any buffered audio to be transmitted?
            else if (sharedBuffer.getCount() > 0) {
                // Reload silence suppression setting
                int wSilenceSuppressionTimeInMs = configurationData.getAudioOptions()
                        .getwSilenceSuppressionTimeInMs();

                // Reload voice activity detection setting
                int wVoiceActivityDetectionTimeInMs = configurationData.getClientOptions()
                        .getVoiceActivityDetectionTimeInMs();

                int wVoiceActivityDetectionOffDelayTimeInMs = 100;

                // Get operational values
                byte[] rawData = new byte[mCodecHandler.getFrameSizeEncoder()];
                sharedBuffer.read(rawData);
                clientStatistics.addUiCumulativeSendBytesBeforeResampling(rawData.length);

                // Encode audio data
                IntracomDefines.AudioCodec codec = mCodecHandler.getAudioCodec();

                byte[] encodedData = null;

                if (codec.equals(IntracomDefines.AudioCodec.SPEEX_AUDIO_CODEC) && configurationData.getAudioOptions().isbVariableBitRate()) {
                    encodedData = new byte[1024];
                }
                else {
                    encodedData = new byte[mCodecHandler.getEncodedSize()];
                }

                clientStatistics.addUiCumulativeSendBytesBeforeEncoding(rawData.length);

                byte[] dataToSend = null;
                boolean bVoiceActivityInSample = false;
                int iEncodedAudioPayloadSize = 0;

                if (codec.equals(IntracomDefines.AudioCodec.SPEEX_AUDIO_CODEC)) {
                    // Encoding process; encodedData is passed in and then filled
                    int[] result = encode(rawData, rawData.length, encodedData);
                    if (result == null) {
                        continue; // the encoder failed (printed by encode); the frame is dropped
                    }
                    iEncodedAudioPayloadSize = result[0];
                    bVoiceActivityInSample = (result[1] > 0);

                }
                else if (codec.equals(IntracomDefines.AudioCodec.PCM_20MS_CODEC)
                        || codec.equals(IntracomDefines.AudioCodec.PCM_5MS_CODEC)) {
                    encodedData = rawData;
                    int iCount, iSample;
                    int threshold = 130;
                    int norm = 0;

                    // Energy of the 16-bit samples, compared against the threshold
                    for (iCount = 0; iCount < encodedData.length; iCount += 2) {
                        iSample = (encodedData[iCount] & 0xff) + (encodedData[iCount + 1] << 8);
                        norm += (iSample * iSample >> 8);
                    }

                    if (norm >= (threshold * (encodedData.length / 2)))
                        bVoiceActivityInSample = true;

                    // Update packet size after encoding (packet size for voice activity)
                    iEncodedAudioPayloadSize = rawData.length;
                }
                else {
                    logger.error("Audio error: " + codec + " is not supported");

                    continue;
                }

                // If encryption enabled => Encrypt
                if (this.encryptionMethod != EncryptionMethod.NO_ENCRYPTION)
                    encodedData = encrypt(encodedData, key);

                if (bVoiceActivityInSample) {
                    if (bVoiceActivity == false) {
                        bVoiceActivity = true;

                        voiceActivityDetectionTime.set(wVoiceActivityDetectionTimeInMs);

                        if (bSilenceSuppression) {
                            bSilenceSuppression = false;
                        }
                    }
                    else // bVoiceActivity == true
                    {
                        // Check if voice activation delay timer has elapsed
                        if (!m_bVoiceActivityDetected && wVoiceActivityDetectionTimeInMs > 0
                                && voiceActivityDetectionTime.isElapsed()) {
                            m_bVoiceActivityDetected = true;

                            sendVoiceActivity(client); // send true
                        }
                    }
                }
                // No voice activity in this sample: end the voice activity or start silence
                // suppression
                else // bVoiceActivityInSample == false
                {
                    if (bVoiceActivity) {
                        bVoiceActivity = false;

                        voiceActivityDetectionOffDelayTime.set(wVoiceActivityDetectionOffDelayTimeInMs);

                        if (iEncodedAudioPayloadSize == 0) {
                            sendAudioStoppedMessage = true;
                            bSilenceSuppression = true;
                        }
                        else {
                            // Set silence detection timer
                            silenceDetectionTime.set(wSilenceSuppressionTimeInMs);
                        }
                     }
                    else // bVoiceActivity == false
                    {
                        // Stop transmitting if silence suppression is enabled
                        if (wSilenceSuppressionTimeInMs > 0 && !bSilenceSuppression
                                && silenceDetectionTime.isElapsed()) {
                            logger.debug("Silence detected ... stopping transmission");

                            sendAudioStoppedMessage = true;
                            bSilenceSuppression = true;
                        }

                        // Voice activity turn off with optional delay
                        if (m_bVoiceActivityDetected
                                && wVoiceActivityDetectionOffDelayTimeInMs > 0
                                && voiceActivityDetectionOffDelayTime.isElapsed()) {
                            m_bVoiceActivityDetected = false;

                            sendVoiceActivity(client);
                        }
                    }
                }

                // Process encoded packet
                if (!bSilenceSuppression && iEncodedAudioPayloadSize > 0) {
                    dataToSend = new byte[iEncodedAudioPayloadSize];
                    ByteBuffer byteBuffer = ByteBuffer.allocate(iEncodedAudioPayloadSize);
                    byteBuffer.put(encodedData, 0, iEncodedAudioPayloadSize);
                    dataToSend = byteBuffer.array();

                    clientStatistics.addUiCumulativeSendBytesAfterEncoding(iEncodedAudioPayloadSize);
                }

                // Did we build a packet?
                if (dataToSend != null) {
                    // Add Intracom audio packet structure
                    AudioPacket audioPacket = null;
                    try {
                        audioPacket = new AudioPacket(this.clientId, (byte) 0,
                                this.sequentialPacketId++, dataToSend);
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        continue;
                    }
                    // Compute and add CRC to audio message
                    byte[] data = audioPacket.toByteArray();
                    short crc = CRC16.computeCRC16(CRC16.w_CRC_SEED_VALUE, data);
                    audioPacket.setCRC(crc);

                    // Send instance of the audio packet
                    try {
                        audioSocket.send(audioPacket.toByteArray());
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage());
                        stopThread = true;

                        continue;
                    }

                    // Reset keep alive time
                    keepAliveMessageTime.reset();
                }
            }
            else { // Keep alive and wait loop

                // Is transmitting is idle?
                // Send keep alive message if time elapsed
                if (keepAliveMessageTime.isElapsed()) {
                    byte[] keepAliveMessage = new byte[1];
                    keepAliveMessage[0] = 0;

                    try {
                        audioSocket.send(keepAliveMessage);
                    }
                    catch (Exception e) {
                        logger.error("Failed to transmit keep alive message: " + e.getMessage());

                        stopThread = true;
                    }

                    keepAliveMessageTime.reset();

                    continue;
                }

                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e2) {
                    logger.error(e2.getMessage());
                }
            }
        }

        audioRecorder.setStopped(true);
        try {
            audioRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Finalize encoder and cleanup
        cleanup();

        logger.debug("AudioTx has ended");
        
    }

    /***
     * InitEncoder - Initialize the encoder.
     * @param sampleRate Sample rate
     * @param encodingQuality Encoding quality
     * @param encodingComplexity Encoding complexity
     * @param enableEchoCancellation Echo cancellation flag
     * @param enableVariableBitRate Variable bitrate flag
     * @param enableAutomaticGainControl Automatic gain control flag
     * @param agcThreshold Automatic gain control threshold
     * @param enableVoiceActivityDetection Voice activity flag
     * @param codedFrameSizeInShorts Coded frame size
     * @param echoCancellationTailLength Echo cancellation tail length
     */
    protected void initEncoder(int sampleRate, int encodingQuality, int encodingComplexity,
            boolean enableEchoCancellation, boolean enableVariableBitRate,
            boolean enableAutomaticGainControl, int agcThreshold,
            boolean enableVoiceActivityDetection, int codedFrameSizeInShorts,
            int echoCancellationTailLength)
    {
        logger.debug("Initializing encoder with sampleRate = " + sampleRate);

        try {
            methodInitEncoder.invoke(speexLoaderInstance, sampleRate, encodingQuality,
                    encodingComplexity, enableEchoCancellation, enableVariableBitRate,
                    enableAutomaticGainControl, agcThreshold, enableVoiceActivityDetection,
                    codedFrameSizeInShorts, echoCancellationTailLength);

        }
        catch (IllegalArgumentException e1) {
            e1.printStackTrace();

        }
        catch (IllegalAccessException e1) {
            e1.printStackTrace();

        }
        catch (InvocationTargetException e1) {
            e1.printStackTrace();

        }
    }

    /***
     * Encode - Encode rawInputBuffer into encodedData. The result holds the encoded size and
     * the voice activity flag.
     * 
     * @param rawInputBuffer  Raw audio buffer
     * @param numBytes  Number of bytes in rawInputBuffer
     * @param encodedData  Encoded data
     * @return Return object
     */
    protected synchronized int[] encode(byte[] rawInputBuffer, int numBytes, byte[] encodedData)
    {
        int[] returnObj = null;
        try {
            returnObj = (int[]) methodEncode.invoke(speexLoaderInstance, rawInputBuffer, numBytes,
                    encodedData);
        }
        catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        return returnObj;
    }

    /*****
     * Finalizes the encoder if it is initialized
     */
    protected void finalizeEncoder()
    {
        if (encoderFinalized.get()) {
            return;
        }
        logger.debug("Finalizing encoder");

        try {
            methodFinalizeEncoder.invoke(speexLoaderInstance);
        }
        catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        catch (InvocationTargetException e1) {
            e1.printStackTrace();
        }

        encoderFinalized.set(true);
    }

    /***
     * Total Cleanup
     */
    private void cleanup()
    {
        finalizeEncoder();
        this.methodInitEncoder = null;
        this.methodEncode = null;
        this.methodFinalizeEncoder = null;
        this.speexLoaderInstance = null;

    }

    /***
     * Private methods.
     */
    private void initEncoder()
    {
        if (encoderFinalized.get() == false) {
            return;
        }
        ConfigurationData configurationData = client.getConfigurationData();

        logger.debug("Initializing encoder");

        initEncoder(mCodecHandler.getSampleRateEncoder(), configurationData.getAudioOptions()
                .getcEncodingQuality(), configurationData.getAudioOptions()
                .getcEncodingComplexity(), configurationData.getAudioOptions()
                .isbEchoCancellation(), configurationData.getAudioOptions().isbVariableBitRate(),
                configurationData.getAudioOptions().isbAgcEnable(), configurationData
                        .getAudioOptions().getSiAgcThreshold(),
                configurationData.getClientOptions().isShowVoiceActivityIndication(),
                mCodecHandler.getCodedFrameSizeInShorts(), configurationData.getAudioOptions()
                        .getwEchoCancellationTailLength());

        encoderFinalized.set(false);

    }

    /***
     * Encrypt plain buffer packet using the specified encryption key.
     * 
     * @param plainPacket - Packet of plain text data to be encrypted.
     * @param encryptionKey - Encryption key used to encrypt data.
     * 
     * @return Encrypted data that will be sent over the network instead of plain text.
     */
    private byte[] encrypt(byte[] plainPacket, byte[] encryptionKey)
    {
        assert (encryptionKey != null);

        byte[] encryptedPacket = null;

        if (methodEncrypt == null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");
                SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey, "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(this.counter));
                encryptedPacket = cipher.doFinal(plainPacket);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
            catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }
            catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                encryptedPacket = (byte[]) methodEncrypt.invoke(cryptoInstance, plainPacket,
                        encryptionKey);
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return encryptedPacket;
    }

    /***
     * Set data encryption.
     * 
     * @param encryptionMethod Encryption method to be used
     * @param encryptionKey Encryption key
     * @param sizeOfEncryptionKey Size of encryption key
     */
    private void setEncryption(EncryptionMethod encryptionMethod, byte[] encryptionKey,
            int sizeOfEncryptionKey)
    {
        // Save the encryption method so that it can be used to determine if packets should be
        // encrypted or not.
        this.encryptionMethod = encryptionMethod;

        // If invalid or disabled encryption method is specified leave the key unchanged.
        if ((encryptionMethod == EncryptionMethod.NO_ENCRYPTION)
                || (encryptionMethod == EncryptionMethod.NUM_ENCRYPTION_METHODS)) {
            return;
        }

        // Update encrypt key.
        if (encryptionKey != null) { // Custom key.
            // WARNING: The specified encryption key is not range checked to ensure that it is
            // formatted and sized appropriately.
            key = encryptionKey;
        }
        else if (encryptionMethod == EncryptionMethod.AES_FIXED_128_BIT_KEY) { // Built-in 128-bit
            // key.
            key = fixedKey128;
        }
        else if (encryptionMethod == EncryptionMethod.AES_FIXED_256_BIT_KEY) { // Built-in 256-bit
            // key.
            key = fixedKey256;
        }

        // Reset counter.
        Arrays.fill(counter, (byte) 0);

        return;
    }

    /***
     * Private static variables.
     */
    private static byte[] fixedKey128 = new byte[16];

    private static byte[] fixedKey256 = new byte[32];

    // AES parameters.
    private final short AES_DEFAULT_KEYLENGTH = 16;
    private final short AES_MIN_KEYLENGTH = 16;
    private final short AES_BLOCKSIZE = 16;
    private final short AES_MAX_KEYLENGTH = 32;

    // AES encryption.
    private byte[] key = new byte[AES_MAX_KEYLENGTH];
    private byte[] counter = new byte[AES_BLOCKSIZE];
}
