/*
 * Mutable record pairing a millisecond timestamp with the selector press type it was created with.
 */
package com.lorvidex.vcom.util;

import com.lorvidex.vcom.gui.graphics.GraphicDefines;

public class UserMotion
{
	public long timeStampMillis;
	public GraphicDefines.SelectorPressType touchType;
	
	public UserMotion(long _timeStampMillis, GraphicDefines.SelectorPressType _touchType)
	{
		timeStampMillis = _timeStampMillis;
		touchType = _touchType;
	}
}
