/*
 * Supplies two Swing formatter factories that turn a field's text into an Integer and an Integer
 * back into text. Each getFormatter call builds a new inner formatter. The limit variant's
 * formatters read the min and max held by their enclosing factory. Text that fails to parse yields
 * null instead of a ParseException, and a null value is shown as an empty field.
 */
package com.lorvidex.vcom.util;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

public class TextFieldFormatter
{
	public static class IntegerFormatterFactory extends javax.swing.JFormattedTextField.AbstractFormatterFactory
	{
		
		class IntegerFormatter extends javax.swing.JFormattedTextField.AbstractFormatter
		{
			@Override
			public Object stringToValue(String source) throws ParseException
			{
				Integer value = null;
				
				try
				{
					// Text that is not a whole int, such as "12a" or "", leaves value null, so the
					// field receives null.
					value = Integer.parseInt(source);
				}
				catch (NumberFormatException e)
				{
				}
				
				return value; 
			}

			@Override
			public String valueToString(Object value) throws ParseException
			{
				String result;
				
				// Don't allow this to be null
				if (value == null)
					result = "";
				else
					result = value.toString();
				
				return result;
			}
		}
		
		public IntegerFormatterFactory()
		{
		}

		@Override
		public javax.swing.JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField textField)
		{
			return new IntegerFormatter();
		}

	}
	
	public static class IntegerLimitFormattingFactory extends javax.swing.JFormattedTextField.AbstractFormatterFactory
	{
		private int min;
		private int max;
		
		
		class IntegerLimitFormatter extends javax.swing.JFormattedTextField.AbstractFormatter
		{
			@Override
			public Object stringToValue(String source) throws ParseException
			{
				Integer value = null;
				
				try
				{
					value = Integer.parseInt(source);
					// Out-of-range values are clamped rather than rejected: with min 1 and max 10,
					// "15" becomes 10 and "-3" becomes 1.
					if (value < min)
						value = min;
					else if (value > max)
						value = max;
				}
				catch (NumberFormatException e)
				{
				}
				
				return value; 
			}

			@Override
			public String valueToString(Object value) throws ParseException
			{
				String result;
				
				// Don't allow this to be null
				if (value == null)
					result = "";
				else
					result = value.toString();
				
				return result;
			}
		}
		
		public IntegerLimitFormattingFactory(int _min, int _max)
		{
			min = _min;
			max = _max;
		}

		@Override
		public javax.swing.JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField textField)
		{
			// The inner formatter reads this factory's current min and max each time it parses.
			return new IntegerLimitFormatter();
		}
	}
}
