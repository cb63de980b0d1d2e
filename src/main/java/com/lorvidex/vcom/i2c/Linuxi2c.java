package com.lorvidex.vcom.i2c;

import org.apache.log4j.Logger;

/**
 * Byte-level access to one device on a Linux i2c adapter through /dev/i2c-N. Each instance holds
 * one file descriptor, and 0 means not open.
 */
public class Linuxi2c {

	// man 2 open
	static LinuxCLib clib 		= new LinuxCLib();
	static final int O_RDONLY	= 0x0000;  // open for reading only; parameter to open
	static final int O_WRONLY	= 0x0001;  // open for writing only; parameter to open
	static final int O_RDWR		= 0x0002;  // open for reading and writing; parameter to open

	// Taken from /usr/include/linux/i2c-dev.h - One or more of these is needed by virtually all i2c device drivers.
	// We can get these by running:
	// cpp -E /usr/include/linux/i2c-dev.h | grep "# define I2C_...."
	static final int I2C_SLAVE					= 0x0703;	// Use this slave address
    private int 			 fileDescriptor 	= 0;
    private byte[] 			 writeBuff 		= new byte[32];

	private Logger logger = Logger.getLogger("com.lorvidex.vcom");

	private String			 debugIdentifier;

	public boolean isValid()
	{
		return clib.isValid();
	}

	/**
	 * open Open the i2c driver and access the specified addresses.
	 * @param int adapterNum - The i2c adapter number
	 * @param int deviceAddress - The device address that the class uses for i2c communication
	 * @param int iRegister - The register written to the device before an initial read
	 * @return true if there is an error, false otherwise.
	 */
	public boolean open (int adapterNum, int deviceAddress, int iRegister)
	{
		debugIdentifier = "[/dev/i2c-" + adapterNum + " @ " + deviceAddress + "]: ";

        String deviceName = "/dev/i2c-" + adapterNum;
    	logger.debug("Opening I2C Device: " + deviceName + ", Adapter #: " + adapterNum + ", Device Address: " + deviceAddress);
		fileDescriptor = clib.open (deviceName, O_RDWR);
		if (fileDescriptor < 0) {
			clib.perror(debugIdentifier + "***ERROR*** clib.open() failed ... ");
			return true;
		}

		// I2C_SLAVE binds deviceAddress to this descriptor, so every later read and write goes to
		// that device.
		int r = clib.ioctl (fileDescriptor, I2C_SLAVE, deviceAddress);
		if ( r < 0) {
			clib.perror(debugIdentifier + "***ERROR*** clib.ioctrl() failed ... ");
			close();
			return true;
		}

		// Write the register and read one byte back; close the device on failure
		try {
			// Each call makes up to three attempts before it throws.
			writeByte(iRegister);
			readByte();
		} catch (Exception e) {
			close();
			return true;
		}

		return false; // Return success
	}


	/**
	 * readByte Read 1 byte from the device's stream.
	 * @return int - Returns the 1 byte read from the device
	 * @throws Exception - Generic exception for a problem reading from the device.
	 */
	public int readByte() throws Exception
	{
		int iReturnCode = 0;

		byte[] buff = new byte[1];
		// Up to three attempts. Any non-negative return counts as success, so a 0-byte read
		// returns 0 from the zeroed buffer.
		int iRetries = 3;

		do
		{
			// Read a byte from the peripheral.
			iReturnCode = clib.read(fileDescriptor, buff, 1);
			// Masked to 0-255. For example, byte -1 returns 255.
			if (iReturnCode >= 0) return buff[0] & 0xff;

			logger.debug(debugIdentifier + "***ERROR*** readByte() failed ... Return Code: " + iReturnCode + ", Retries: " + iRetries);
			clib.perror(debugIdentifier + "***ERROR*** readByte() failed ... ");
		} while (--iRetries != 0);

		throw new Exception(debugIdentifier + "***ERROR*** readByte() failed");
	}


	/**
	 * writeByte Write 1 byte to the device's stream.
	 * @param int - Byte value to write
	 * @return int - Returns the number of bytes written (1 on success)
	 * @throws Exception - Generic exception for a problem writing a given register, with the register written.
	 */
	public int writeByte(int byteVal) throws Exception
	{
		int iReturnCode = 0;
		byte[] buff = new byte[1];
		// Only the low 8 bits are sent. For example, 0x1FF goes out as 0xFF.
		buff[0] = (byte)byteVal;
		int iRetries = 3;

		do
		{
			iReturnCode = clib.write (fileDescriptor, buff, 1);
			if (iReturnCode >= 0) return iReturnCode;

			logger.debug(debugIdentifier + "***ERROR*** writeByte() failed ... Register: " + buff[0] + ", Return Code: " + iReturnCode + ", Retries: " + iRetries);
			clib.perror(debugIdentifier + "***ERROR*** writeByte() failed ... ");
		} while (--iRetries != 0);

		throw new Exception(debugIdentifier + "***ERROR*** writeByte() failed");
	}


	/**
	 * writeBytes Write bytes to the device's stream.
	 * @param int []byteArr - Byte array to write
	 * @param int len - Number of bytes to write
	 * @return int - Returns the number of bytes written
	 * @throws Exception - Generic exception for a problem writing a given register, with the register written.
	 */
	public int writeBytes(int []byteArr, int len) throws Exception
	{
		int iReturnCode = 0;

		// len must be at most 32 (the size of writeBuff) and at most byteArr.length. writeBuff is
		// shared by every call on this instance.
		for (int i=0; i<len; i++) writeBuff[i] = (byte)byteArr[i];
		int iRetries = 3;
		do
		{
			// A short write is returned as it is, not retried.
			iReturnCode = clib.write (fileDescriptor, writeBuff, len);
			if (iReturnCode >= 0) return iReturnCode;

			logger.debug(debugIdentifier + "***ERROR*** writeBytes() failed ... Register: " + writeBuff[0] + ", Return Code: " + iReturnCode + ", Retries: " + iRetries);
			clib.perror(debugIdentifier + "***ERROR*** writeBytes() failed ... ");
		} while (--iRetries != 0);

		throw new Exception(debugIdentifier + "***ERROR*** writeByte() failed");
	}


	/**
	 * close Close the i2c driver.
	 */
	public void close ()
    {
        // 0 marks the device as not open, so a second close() does nothing.
        if (fileDescriptor != 0)
        {
            int r = clib.close(fileDescriptor);
            if ( r < 0)
                clib.perror(debugIdentifier + "***ERROR*** close() failed");
            fileDescriptor = 0;
        }
	}
}
