// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in for the serial library's stop bits: constants named "$" and the count.
 */
public enum StopBits
{
	$1, $2;

	public int toInt()
	{
		return Integer.parseInt(name().substring(1));
	}

	public static StopBits from(String stopBits)
	{
		return valueOf("$" + stopBits.trim());
	}
}
