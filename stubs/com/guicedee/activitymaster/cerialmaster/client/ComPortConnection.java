// Stand-in for the ActivityMaster cerial client's serial port connection; it never opens a real port.
package com.guicedee.activitymaster.cerialmaster.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.ComPortStatus;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.enumerations.DataBits;
import com.guicedee.cerial.enumerations.Parity;
import com.guicedee.cerial.enumerations.StopBits;
import lombok.Getter;
import lombok.Setter;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings and state of one COM port. A new connection is Offline with 9600 baud, 8 data bits,
 * 1 stop bit, no parity and a 4096 byte buffer. The live port is not part of the JSON form.
 */
@Getter
@Setter
@SuppressWarnings("unchecked")
public class ComPortConnection<J extends ComPortConnection<J>>
{
	private static final Map<Integer, ComPortConnection<?>> connections = new ConcurrentHashMap<>();

	private UUID id = UUID.randomUUID();
	private Integer comPort;
	private ComPortType comPortType;
	private ComPortStatus comPortStatus = ComPortStatus.Offline;
	private BaudRate baudRate = BaudRate.$9600;
	private DataBits dataBits = DataBits.$8;
	private StopBits stopBits = StopBits.$1;
	private Parity parity = Parity.None;
	private Integer bufferSize = 4096;
	@JsonIgnore
	private final SerialPort connectionPort = new SerialPort();

	public ComPortConnection()
	{
	}

	public ComPortConnection(Integer comPort, ComPortType comPortType)
	{
		this.comPort = comPort;
		this.comPortType = comPortType;
	}

	/**
	 * The one cached connection for a port, created on first use with an id derived from the port number.
	 */
	public static ComPortConnection<?> getOrCreate(Integer comPort, ComPortType comPortType)
	{
		return connections.computeIfAbsent(comPort, port ->
		{
			ComPortConnection<?> connection = new ComPortConnection<>(port, comPortType);
			connection.id = UUID.nameUUIDFromBytes(("COM" + port).getBytes(StandardCharsets.UTF_8));
			return connection;
		});
	}

	/**
	 * Closes the port and marks the connection Offline.
	 */
	public void disconnect()
	{
		comPortStatus = ComPortStatus.Offline;
	}

	/**
	 * This connection's entry in the per-port cache.
	 */
	@JsonIgnore
	public CachedPort getResourceItem()
	{
		return new CachedPort();
	}

	public J setComPort(Integer comPort)
	{
		this.comPort = comPort;
		return (J) this;
	}

	public J setBaudRate(BaudRate baudRate)
	{
		this.baudRate = baudRate;
		return (J) this;
	}

	public J setBufferSize(Integer bufferSize)
	{
		this.bufferSize = bufferSize;
		return (J) this;
	}

	public J setDataBits(DataBits dataBits)
	{
		this.dataBits = dataBits;
		return (J) this;
	}

	public J setStopBits(StopBits stopBits)
	{
		this.stopBits = stopBits;
		return (J) this;
	}

	public J setParity(Parity parity)
	{
		this.parity = parity;
		return (J) this;
	}

	public class CachedPort
	{
		/**
		 * Drops the port's cached connection, so the next getOrCreate makes a new one, and closes this
		 * connection.
		 */
		public void expire()
		{
			if (comPort != null)
			{
				connections.remove(comPort);
			}
			disconnect();
		}
	}

	/**
	 * The port handle behind a connection. This stand-in has no serial device, so it is never open.
	 */
	public static class SerialPort
	{
		public boolean isOpen()
		{
			return false;
		}
	}
}
