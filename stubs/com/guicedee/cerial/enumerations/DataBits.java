// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in for the serial library's data widths: constants named "$" and the width.
 */
public enum DataBits
{
	$5, $6, $7, $8;

	public int toInt()
	{
		return Integer.parseInt(name().substring(1));
	}
}
