package com.lorvidex.vcom.library.common;

import com.lorvidex.vcom.library.types.IntracomDefines;

import java.io.Serializable;

/**
 * 
 * Holds the version details of the client platform we are creating 
 * 
 * <br>
 *
 * 
 */
public class Version implements Serializable {


	/**************************************************************************
	 *                              Constants
	 **************************************************************************/

	private static final long serialVersionUID = -4804959552412157298L;

	/** minimum server version to enable java communications */
	public static final int MIN_SERVER_VERSION_JAVA = Version.getVersion( "3.3.0.9" );

	/** minimum server version to enable new user interface functionality */
	public static final int MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS = Version.getVersion( "4.0.6.0" );



	/**************************************************************************
	 *                              Typedefs
	 **************************************************************************/

	/**
	 * Intracom Communication Systems platform type:  One implementation for every type
	 */
	public enum Platform {
		/**
		 * Each value is packed into the four bits at PLATFORM_BIT_POSITION by getVersion(), so it
		 * must stay below 16 or it carries into the build number field.
		 */
		PLATFORM_WINDOWS_NT(0),		// Server through Console platform
		PLATFORM_WINDOWS_CE(1),		// Keypad and Touch Panel
		PLATFORM_IOS(2),			// Apple iOS platform
		PLATFORM_DROID(3),			// Android platform
		PLATFORM_MACINTOSH(4),
		PLATFORM_LINUX(5);		


		private final int value;

		private Platform(int value){
			this.value=value;
		}

		public int getValue(){
			return value;
		}
	}

	/**
	 * Build type used by this platform
	 */
	public enum BuildType {
		/**
		 * Each value is added into the lowest four bits of the packed version, so it must stay
		 * below 16 or it carries into the platform field.
		 */
		BUILD_TYPE_RELEASE(0),				// w/o symbols
		BUILD_TYPE_DEBUG(1),				// w/symbols
		BUILD_TYPE_PRERELEASE(2),			// w/o symbols, pre-released (still working on and/or tweaking+testing things)
		BUILD_TYPE_DEVELOPMENT(3),			// w/symbols, pre-released builds (still working on and/or tweaking+testing things)
		BUILD_TYPE_CUSTOM(4),				// May contain symbols or not....this is a special client build that is built upon an existing customer's requirements and used solely by that customer
		BUILD_TYPE_NON_LICENSED(5);			// All applications which may work without a license, and therefore not licensed

		private final int value;

		private BuildType(int value){
			this.value=value;
		}

		public int getValue(){
			return value;
		}
	}


	/**************************************************************************
	 *                              Constants
	 **************************************************************************/

	/** the bit position of the major version */
	private static final int MAJOR_VERSION_BIT_POSITION = 28;

	/** the bit position of the minor version */
	private static final int MINOR_VERSION_BIT_POSITION = 24;

	/** the bit position of the micro version */
	private static final int MICRO_VERSION_BIT_POSITION = 20;

	/** the bit position of the build number */
	private static final int BUILD_NUMBER_BIT_POSITION = 8;

	/** the bit position of the platform type */
	private static final int PLATFORM_BIT_POSITION = 4;


	/** the bit position of the build type */
	private static final int BUILD_TYPE_BIT_POSITION = 0;



	/** the major version of Android platform  */
	private static final int MAJOR_VERSION_ANDROID = 4;

	/** the minor version of Android platform  */
	private static final int MINOR_VERSION_ANDROID = 2;

	/** the micro version of Android platform  */
	private static final int MICRO_VERSION_ANDROID = 0;

	/** the build number of Android platform  */
	private static final int BUILD_NUMBER_ANDROID = 1;


	/** the major version of Java platform  */
	private static final int MAJOR_VERSION_JAVA = 4;

	/** the minor version of Java platform  */
	private static final int MINOR_VERSION_JAVA = 2;

	/** the micro version of Java platform  */
	private static final int MICRO_VERSION_JAVA = 0;

	/** the build number of Java platform  */
	private static final int BUILD_NUMBER_JAVA = 1;


	/** product's platform type  */
	private Platform platform = null;

	/** product's branding  */
	private Common.Branding branding = null;	

	/** build type of this application  */
	private static final BuildType buildType = BuildType.BUILD_TYPE_RELEASE;

	/** the server version */
	private int serverVersion = 0;


	/**************************************************************************
	 *                             Getters/Setters
	 **************************************************************************/

	/**
	 * Sets the server version
	 * @param serverVersion - the server version
	 */
	public void setServerVersion( int serverVersion ){
		this.serverVersion = serverVersion;
	}


	/**
	 * Returns the server version
	 * @return the server version
	 */
	public int getServerVersion(){
		return serverVersion;
	}

	/**
	 * Returns the platform
	 * @return the platform
	 */
	public Platform getPlatform(){
		return platform;
	}


	/**************************************************************************
	 *                              Constructor
	 **************************************************************************/

	/**
	 * CONSTRUCTOR:  This object contains the version details of this application, specifically for a given platform
	 * 
	 * @param platform	A platform type (main platform you are dealing with)
	 * @param branding A Intracom branding of the UI 
	 */
	public Version( Platform platform, Common.Branding branding ){

		// Load in the platform now
		this.platform = platform;

		// Save branding
		this.branding = branding;
	}



	/**************************************************************************
	 *                         Utility Functions
	 **************************************************************************/

	/**
	 * Get's the actual version number so it may be sent to other devices
	 * 
	 * @return a combination of major, minor, micro, build, and build type versions all wrapped
	 * as a 32 bit integer
	 */
	public int getVersion(){
		// what type of platform are we?
		switch( platform ){

		case PLATFORM_DROID:
			return( 
					( MAJOR_VERSION_ANDROID << MAJOR_VERSION_BIT_POSITION ) +
					( MINOR_VERSION_ANDROID << MINOR_VERSION_BIT_POSITION ) +
					( MICRO_VERSION_ANDROID << MICRO_VERSION_BIT_POSITION ) +
					( BUILD_NUMBER_ANDROID << BUILD_NUMBER_BIT_POSITION ) +
					( platform.getValue() << PLATFORM_BIT_POSITION ) + 
					( buildType.getValue() << BUILD_TYPE_BIT_POSITION ) 
					);

		// These three share the Java numbers and differ only in the platform nibble, e.g. Linux
		// packs to 0x42000150 and Windows NT to 0x42000100.
		case PLATFORM_WINDOWS_NT:  case PLATFORM_MACINTOSH: case PLATFORM_LINUX:
			return( 
					( MAJOR_VERSION_JAVA << MAJOR_VERSION_BIT_POSITION ) +
					( MINOR_VERSION_JAVA << MINOR_VERSION_BIT_POSITION ) +
					( MICRO_VERSION_JAVA << MICRO_VERSION_BIT_POSITION ) +
					( BUILD_NUMBER_JAVA << BUILD_NUMBER_BIT_POSITION ) +
					( platform.getValue() << PLATFORM_BIT_POSITION ) + 
					( buildType.getValue() << BUILD_TYPE_BIT_POSITION ) 
					);

		// WINDOWS_CE and IOS land here, so their packed version is 0.
		default:
			return( 0 );
		}

	}


	/**
	 * Get's the actual version in a string format o it may be displayed
	 * 
	 * @return a string:   major.minor.micro.build
	 */
	public String getVersionString(){

		// what type of platform are we?
		switch( platform ){

		case PLATFORM_DROID:
			return( String.format( "%d.%d.%d.%d", MAJOR_VERSION_ANDROID, MINOR_VERSION_ANDROID,  
					MICRO_VERSION_ANDROID, BUILD_NUMBER_ANDROID ) );

		case PLATFORM_WINDOWS_NT:  case PLATFORM_MACINTOSH: case PLATFORM_LINUX:
			return( String.format( "%d.%d.%d.%d", MAJOR_VERSION_JAVA, MINOR_VERSION_JAVA,  
					MICRO_VERSION_JAVA, BUILD_NUMBER_JAVA ) );

		// WINDOWS_CE and IOS get an empty string, as in getVersionStringToMicro().
		default:
			return( "" );
		}
	}


	/**
	 * Get's the actual version in a string format o it may be displayed
	 * 
	 * @return a string:   major.minor.micro
	 */
	public String getVersionStringToMicro(){

		// what type of platform are we?
		switch( platform ){

		case PLATFORM_DROID:
			return( String.format( "%d.%d.%d", MAJOR_VERSION_ANDROID, MINOR_VERSION_ANDROID,  
					MICRO_VERSION_ANDROID ) );


		case PLATFORM_MACINTOSH: case PLATFORM_WINDOWS_NT: case PLATFORM_LINUX:
			return( String.format( "%d.%d.%d", MAJOR_VERSION_JAVA, MINOR_VERSION_JAVA,  
					MICRO_VERSION_JAVA ) );

		default:
			return( "" );
		}

	}
	/**
	 * This returns our application ID
	 * 
	 * @return the application ID based on our defines
	 */
	public IntracomDefines.ApplicationID getApplicationID() {
		
		// what branding do we have and what is our platform?
		switch ( branding ) {
		
			//	Intracom branding
			case INTRACOM:		

				// Which platform
				switch( platform ){
				
					case PLATFORM_DROID:
						return IntracomDefines.ApplicationID.INTRACOM_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;
		
					case PLATFORM_LINUX: case PLATFORM_MACINTOSH: case PLATFORM_WINDOWS_NT:
						return IntracomDefines.ApplicationID.INTRACOM_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
		
					// Every inner case returns, so the INTRACOM case never falls through into RTS;
					// WINDOWS_CE and IOS get null.
					default:
						return null;
				
				}
		
				//	RTS Systems branding
			case RTS:
		
				// Which platform
				switch( platform ){
				
					case PLATFORM_DROID:
						return IntracomDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_DROID_APPLICATION_ID;

					case PLATFORM_LINUX: case PLATFORM_MACINTOSH: case PLATFORM_WINDOWS_NT:
						return IntracomDefines.ApplicationID.RTS_CONTROL_PANEL_FOR_JAVA_APPLICATION_ID;
		
					default:
						return null;
				
				}

			//	Branding doesn't match
			default:
				// Brandings other than INTRACOM and RTS get null; a null branding or platform
				// throws NullPointerException at its switch instead.
				return null;
		
			}
		
	}



	/**
	 * Print's a string'sized version number 
	 * 
	 * @param version the version that will be converted to a
	 * 		  string format
	 * @return a string:   major.minor.micro.extra
	 */
	public static String getVersion( int version ){

		// Create a string builder
		StringBuilder sb = new StringBuilder();

		// Add on the portions
		sb.append( version >> MAJOR_VERSION_BIT_POSITION );
		sb.append( "." );
		sb.append( ( version >> MINOR_VERSION_BIT_POSITION ) & 0xf );
		sb.append( "." );
		sb.append( ( version >> MICRO_VERSION_BIT_POSITION ) & 0xf );
		sb.append( "." );
		sb.append( ( version >> BUILD_NUMBER_BIT_POSITION ) & 0xfff );

		// return the finalized string
		return( sb.toString() );
	}

	/**
	 * Compute the integer version of the string
	 * 
	 * @param version a binary-NIBBLED version string to be converted 
	 * 		  into an integer
	 * @return the integer version:   major, minor, micro and build packed into bit positions
	 */
	public static int getVersion( String version ){
		
		int result = 0;		
		String[] split = version.split( "\\." );		
		// The assert runs only with assertions enabled; otherwise fewer than four parts throw
		// ArrayIndexOutOfBoundsException below, and extra parts are ignored.
		assert( split.length == 4 );
		result += ( Integer.valueOf( split[ 0 ] ) << MAJOR_VERSION_BIT_POSITION );
		result += ( Integer.valueOf( split[ 1 ] ) << MINOR_VERSION_BIT_POSITION );
		result += ( Integer.valueOf( split[ 2 ] ) << MICRO_VERSION_BIT_POSITION );
		result += ( Integer.valueOf( split[ 3 ] ) << BUILD_NUMBER_BIT_POSITION );
		
		// return the integer representation of the string
		return( result );
		
	}

}
