// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in for the serial library's baud rates: constants named "$" and the rate.
 */
public enum BaudRate
{
	$300(300), $1200(1200), $2400(2400), $4800(4800), $9600(9600), $19200(19200), $38400(38400), $57600(57600), $115200(115200);

	private final int rate;

	BaudRate(int rate)
	{
		this.rate = rate;
	}

	public int toInt()
	{
		return rate;
	}

	/**
	 * @param rate the decimal text of the rate, e.g. "9600"
	 */
	public static BaudRate from(String rate)
	{
		return valueOf("$" + rate.trim());
	}
}
