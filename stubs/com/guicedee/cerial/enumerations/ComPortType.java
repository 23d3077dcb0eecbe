package com.guicedee.cerial.enumerations;

/**
 * Stand-in: the kind of device behind a serial port.
 */
public enum ComPortType
{
	Device
}
