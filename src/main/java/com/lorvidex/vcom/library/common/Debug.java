/*
 * Prints messages to standard output only while the static debuggingEnabled flag is true, its
 * default.
 */
package com.lorvidex.vcom.library.common;

public class Debug {

	public static boolean debuggingEnabled = true;
	
	public static void outputDebugMessage( String message )
	{
		
	    if( debuggingEnabled == false )
	        return;
	    
	    
		System.out.println( message );
	}
}
