// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in: the state of a serial port connection; the names are what the messaging server reports.
 */
public enum ComPortStatus
{
	Offline, Opening, Running, Silent, Exception, Missing, InUse
}
