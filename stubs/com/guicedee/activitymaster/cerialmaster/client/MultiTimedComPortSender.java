// Stand-in for the ActivityMaster cerial client's multi-port timed sender; it writes to System.out, not to serial ports.
package com.guicedee.activitymaster.cerialmaster.client;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

/**
 * One sender per COM port. A queued group is written at once, on the calling thread, in list order, one
 * {@code System.out.println} per message in the fixed form {@code COM<port> [<group>] <message text>}.
 * Groups for the same port are written one after another, never interleaved; timing and retries are only kept.
 */
public class MultiTimedComPortSender
{
	private static final MultiTimedComPortSender instance = new MultiTimedComPortSender();

	private final Map<Integer, PortSender> senders = new ConcurrentSkipListMap<>();

	public static MultiTimedComPortSender getInstance()
	{
		return instance;
	}

	/**
	 * The port's sender; one that already exists keeps its config.
	 */
	public PortSender getOrCreateSender(Integer comPort, Config config)
	{
		return senders.computeIfAbsent(comPort, port -> new PortSender(port, config));
	}

	/**
	 * Writes one group named groupName per port; baseConfig applies only to ports with no sender yet.
	 * The work is done before this returns, so the Uni is already complete.
	 */
	public Uni<Void> enqueueGroupsWithName(String groupName, Map<Integer, List<MessageSpec>> specsByComPort, Config baseConfig)
	{
		specsByComPort.forEach((comPort, specs) -> getOrCreateSender(comPort, baseConfig).write(groupName, specs));
		return Uni.createFrom().voidItem();
	}

	/**
	 * One line per port sender: its config, the groups and messages written so far and the last group.
	 */
	public String status()
	{
		return senders.values().stream().map(PortSender::toString).collect(Collectors.joining(System.lineSeparator()));
	}

	public static class PortSender
	{
		private final int comPort;
		private final Config config;
		private int groups;
		private int messages;
		private String lastGroup;

		PortSender(int comPort, Config config)
		{
			this.comPort = comPort;
			this.config = config;
		}

		synchronized void write(String groupName, List<MessageSpec> specs)
		{
			for (MessageSpec spec : specs)
			{
				System.out.println("COM" + comPort + " [" + groupName + "] " + spec.getMessage());
				messages++;
			}
			groups++;
			lastGroup = groupName;
		}

		@Override
		public synchronized String toString()
		{
			return "COM" + comPort + " " + config + " groups=" + groups + " messages=" + messages + " last=" + lastGroup;
		}
	}
}
