/*
 * Packs a client's version into one int and turns version numbers into text. Fixed constants, one
 * set for Android and one shared by the desktop platforms, are combined with the platform code and
 * build type into bit fields: major in bits 28 and up, minor in 24–27, micro in 20–23, build in
 * 8–19, platform in 4–7 and build type in 0–3. The two static getVersion methods convert between
 * such ints and "a.b.c.d" strings. Each instance, chosen by platform and branding, gives the
 * packed number, display strings and application ID. Windows CE and iOS have no case, so they get
 * 0, an empty string or null.
 */
package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.IntracomDefines;

import java.io.Serializable;

public class Version implements Serializable {
	
	/* Global Constants */
	private static final long serialVersionUID = -4804959552412157298L;

	/* Constants */
	public static final int MIN_SERVER_VERSION_JAVA = Version.getVersion("3.3.0.9");
	public static final int MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS = Version.getVersion("4.0.6.0");
	
	/**
	 * Each field runs from its shift up to the next field's shift: 4 bits for minor and micro, 12
	 * for build, and 4 each for platform and build type, with major in the top 4 bits. These are
	 * compile-time constants, so the parsing initializers above can use them.
	 */
	private static final int MAJOR_VERSION_BIT_POSITION = 28;					// Major version bit shift position
	private static final int MINOR_VERSION_BIT_POSITION = 24;					// Minor version bit shift position
	private static final int MICRO_VERSION_BIT_POSITION = 20;					// Micro version bit shift position
	private static final int BUILD_NUMBER_BIT_POSITION = 8;						// Build version bit shift position
	private static final int PLATFORM_BIT_POSITION = 4;							// Platform bit shift position
	private static final int BUILD_TYPE_BIT_POSITION = 0;						// Build type bit shift position

	private static final int MAJOR_VERSION_ANDROID = 4;							// Major version android
	private static final int MINOR_VERSION_ANDROID = 2;							// Minor version android
	private static final int MICRO_VERSION_ANDROID = 0;							// Micro version android
	private static final int BUILD_NUMBER_ANDROID = 2;							// Build version android

	private static final int MAJOR_VERSION_JAVA = 4;							// Major version java
	private static final int MINOR_VERSION_JAVA = 2;							// Minor version java
	private static final int MICRO_VERSION_JAVA = 0;							// Micro version java
	private static final int BUILD_NUMBER_JAVA = 2;								// Build version java
	
	/**
	 * Shared by all instances and placed in the low 4 bits of every packed number.
	 */
	private static final BuildType buildType = BuildType.BUILD_TYPE_RELEASE;	// Build type
	
	public void setServerVersion( int serverVersion ) { this.serverVersion = serverVersion; }
	public int getServerVersion() { return this.serverVersion; }
	public Platform getPlatform() { return this.platform; }
	
	/* Class Types */
	public enum Platform {
		/**
		 * These codes go into bits 4–7 of the packed number, where values up to 15 fit.
		 */
		PLATFORM_WINDOWS_NT( 0x00000000 ),
		PLATFORM_WINDOWS_CE( 0x00000001 ),
		PLATFORM_IOS( 0x00000002 ),
		PLATFORM_DROID( 0x00000003 ),
		PLATFORM_MACINTOSH( 0x00000004 ),
		PLATFORM_LINUX( 0x00000005 );
		
		private final int value;
		private Platform( int value ) { this.value = value; }
	    public int getValue() { return this.value; }
	}
	
	public enum BuildType {
		/**
		 * These values occupy the lowest 4 bits of the packed number.
		 */
		BUILD_TYPE_RELEASE( 0x00000000 ),
		BUILD_TYPE_DEBUG( 0x00000001 ),
		BUILD_TYPE_PRERELEASE( 0x00000002 ),
		BUILD_TYPE_DEVELOPMENT( 0x00000003 ),
		BUILD_TYPE_CUSTOM( 0x00000004 ),
		BUILD_TYPE_NON_LICENSED( 0x00000005 );
		
		private final int value;
		private BuildType( int value ) { this.value = value; }
	    public int getValue() { return this.value; }
	}
	
	/* Functions */
	public Version(Platform platform, Common.Branding branding) {
		
		this.platform = platform;
		this.branding = branding;
	}
	
	public int getVersion() {
		switch ( platform ) {
		case PLATFORM_DROID:
			return (
				((MAJOR_VERSION_ANDROID) << MAJOR_VERSION_BIT_POSITION) +
				((MINOR_VERSION_ANDROID) << MINOR_VERSION_BIT_POSITION) +
				((MICRO_VERSION_ANDROID) << MICRO_VERSION_BIT_POSITION) +
				((BUILD_NUMBER_ANDROID) << BUILD_NUMBER_BIT_POSITION) +
				((platform.getValue()) << PLATFORM_BIT_POSITION) +
				((buildType.getValue()) << BUILD_TYPE_BIT_POSITION)
			);
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			return (
				((MAJOR_VERSION_JAVA) << MAJOR_VERSION_BIT_POSITION) +
				((MINOR_VERSION_JAVA) << MINOR_VERSION_BIT_POSITION) +
				((MICRO_VERSION_JAVA) << MICRO_VERSION_BIT_POSITION) +
				((BUILD_NUMBER_JAVA) << BUILD_NUMBER_BIT_POSITION) +
				((platform.getValue()) << PLATFORM_BIT_POSITION) +
				((buildType.getValue()) << BUILD_TYPE_BIT_POSITION)
			);
		}
		// Reached for PLATFORM_WINDOWS_CE and PLATFORM_IOS.
		return 0;
	}
	
	public String getVersionString() {
		switch ( platform ) {
		case PLATFORM_DROID:
			return String.format(
				"%d.%d.%d.%d",
				MAJOR_VERSION_ANDROID,
				MINOR_VERSION_ANDROID,
				MICRO_VERSION_ANDROID,
				BUILD_NUMBER_ANDROID
			);
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			return String.format(
				"%d.%d.%d.%d",
				MAJOR_VERSION_JAVA,
				MINOR_VERSION_JAVA,
				MICRO_VERSION_JAVA,
				BUILD_NUMBER_JAVA
			);
		}
		return "";
	}
	
	/**
	 * Works like getVersionString without the build number, e.g. "4.2.0"; the About dialog shows
	 * this form.
	 */
	public String getVersionStringToMicro() {
		switch ( platform ) {
		case PLATFORM_DROID:
			return String.format(
				"%d.%d.%d",
				MAJOR_VERSION_ANDROID,
				MINOR_VERSION_ANDROID,
				MICRO_VERSION_ANDROID
			);
		case PLATFORM_WINDOWS_NT:
		case PLATFORM_MACINTOSH:
		case PLATFORM_LINUX:
			return String.format(
				"%d.%d.%d",
				MAJOR_VERSION_JAVA,
				MINOR_VERSION_JAVA,
				MICRO_VERSION_JAVA
			);
		}
		return "";
	}
	
	public IntracomDefines.ApplicationID getApplicationID() {
		// Branding selects the ID family and platform selects the Android or desktop ID; a
		// branding or platform with no case here falls through to null.
		switch ( branding ) {
		case INTRACOM: 
			switch ( platform ) {
			case PLATFORM_DROID:
				return IntracomDefines.ApplicationID.INTRACOM_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
			case PLATFORM_WINDOWS_NT:
			case PLATFORM_MACINTOSH:
			case PLATFORM_LINUX:
				return IntracomDefines.ApplicationID.INTRACOM_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
			}
			break;
		case RTS:
			switch ( platform ) {
			case PLATFORM_DROID:
				return IntracomDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
			case PLATFORM_WINDOWS_NT:
			case PLATFORM_MACINTOSH:
			case PLATFORM_LINUX:
				return IntracomDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
			}
			break;
		}
		return null;
	}
	
	public static String getVersion(
		int versionNumber
	) {
		StringBuilder sb = new StringBuilder();
		
		sb.
		append( versionNumber >> MAJOR_VERSION_BIT_POSITION ). // Software major version number
		append( "." ).
		append( versionNumber >> MINOR_VERSION_BIT_POSITION & 0x0F ). // Software minor version number
		append( "." ).
		append( versionNumber >> MICRO_VERSION_BIT_POSITION & 0x0F ). // Software micro version number
		append( "." ).
		append( versionNumber >> BUILD_NUMBER_BIT_POSITION & 0xFFF ); // Software build number
		
		return sb.toString();
	}
	
	/**
	 * Expects exactly four dot-separated decimal parts. The assert checks this only when
	 * assertions are enabled; otherwise fewer parts throw ArrayIndexOutOfBoundsException, extra
	 * parts are ignored, and non-numeric parts throw NumberFormatException. Parts are not masked,
	 * so a value wider than its field spills into the next one, e.g. a minor of 16 adds 1 to
	 * major.
	 */
	public static int getVersion(
		String versionString
	) {
		// split takes a regular expression, so the dot must be escaped.
		String[] version = versionString.split("\\.");
		assert( version.length == 4 );
		
		return (
			(Integer.valueOf(version[0]) << MAJOR_VERSION_BIT_POSITION) +
			(Integer.valueOf(version[1]) << MINOR_VERSION_BIT_POSITION) +
			(Integer.valueOf(version[2]) << MICRO_VERSION_BIT_POSITION) +
			(Integer.valueOf(version[3]) << BUILD_NUMBER_BIT_POSITION)
		);
	}
	
	/* Class Members */
	private Platform platform = null;
	/**
	 * Chooses the application ID family in getApplicationID.
	 */
	private Common.Branding branding = null;
	private int serverVersion = 0;
}
