// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in for the serial library's parity, numbered by its position (None is 0).
 */
public enum Parity
{
	None, Odd, Even, Mark, Space;

	public int toInt()
	{
		return ordinal();
	}

	public static Parity from(String code)
	{
		return values()[Integer.parseInt(code.trim())];
	}
}
