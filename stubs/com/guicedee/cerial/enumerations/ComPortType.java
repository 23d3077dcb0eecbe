// Stand-in for the serial library's enumerations (com.guicedee.cerial), as the code uses them.
package com.guicedee.cerial.enumerations;

/**
 * Stand-in: the kind of device behind a serial port.
 */
public enum ComPortType
{
	Device
}
