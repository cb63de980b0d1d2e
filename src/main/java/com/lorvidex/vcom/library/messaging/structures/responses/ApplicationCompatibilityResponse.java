package com.lorvidex.vcom.library.messaging.structures.responses;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ApplicationCompatibilityResponse {
    
    /**
     * 4 identifier + 4 version + 1 + 1 flags + 2 padding. The constructor reads only the first 10
     * bytes, so unused stays zero.
     */
    public static final int LENGTH = 12;
    
    /**
     * Unique identifier of application for which compatibility data is being
     * requested.
     */
    private int applicationIdentifier;

    /**
     * Version of application running on Client or Server.
     */
    private int applicationVersion;

    /**
     * (BOOLEAN) FALSE: application versions are not compatible. TRUE:
     * application versions are compatible.
     */
    private byte compatibleVersion;

    /**
     * FALSE (No): Client is incompatible with this version of the application
     * software. TRUE (Yes): Client may be updated with this version of the
     * application software.
     */
    private byte updateAvailable;

    /**
     * Padding bytes.
     */
    private byte[] unused = new byte[2];

    /**
     * Returns application identifier.
     * 
     * @return applicationIdentifier
     */
    public int getApplicationIdentifier() {
        return applicationIdentifier;
    }

    /**
     * Sets application identifier.
     * 
     * @param applicationIdentifier
     */
    public void setApplicationIdentifier(int applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    /**
     * Returns application version.
     * 
     * @return applicationVersion
     */
    public int getApplicationVersion() {
        return applicationVersion;
    }

    /**
     * Sets application version.
     * 
     * @param applicationVersion
     */
    public void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    /**
     * True only for exactly 1. Any other nonzero byte counts as incompatible, so setters should
     * store 1 for true.
     */
    public boolean isCompatibleVersion() {
        return compatibleVersion == 1;
    }

    /**
     * Returns 1 (True) if compatible version or 0 (False) if incompatible.
     * 
     * @return compatibleVersion
     */
    public byte getCompatibleVersion() {
        return this.compatibleVersion;
    }

    /**
     * Sets compatibleVersion.
     * 
     * @param compatibleVersion
     */
    public void setCompatibleVersion(byte compatibleVersion) {
        this.compatibleVersion = compatibleVersion;
    }

    /**
     * As with compatibility, only a byte of exactly 1 counts as an available update.
     */
    public boolean isUpdateAvailable() {
        return updateAvailable == 1;
    }

    /**
     * Returns 1 (Yes) if update is available or 0 (No) if there is no update available.
     * @return updateAvailable
     */
    public byte getUpdateAvailable() {
        return this.updateAvailable;
    }

    public void setUpdateAvailable(byte updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public ApplicationCompatibilityResponse(byte[] buffer) {

        // Checked only with assertions enabled. Otherwise a buffer under 10 bytes throws
        // BufferUnderflowException, and any bytes past the tenth are ignored.
        assert buffer.length == LENGTH;

        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        this.applicationIdentifier = byteBuffer.getInt();
        this.applicationVersion = byteBuffer.getInt();
        this.compatibleVersion = byteBuffer.get();
        this.updateAvailable = byteBuffer.get();
    }
}
