package za.co.uweassist.client.packshed;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.graders.MonitorsList;
import za.co.uweassist.client.graders.Server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A packing shed of a farm: its grader servers (each hosting graders), scanners, dashboard monitors
 * and configs. The grader lookups search the servers' grader lists. Two sheds are equal when their
 * ids are.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@SuppressWarnings("unchecked")
public class PackingShed<J extends PackingShed<J>>
{
	/**
	 * Equality and hash code use the id alone, so the id must not change while the shed sits in a
	 * hash set or map. Two sheds with a null id compare equal.
	 */
	@EqualsAndHashCode.Include
	private UUID id;
	private String name;
	/**
	 * The active shed of the system farm.
	 */
	private boolean system;
	/**
	 * Id of the shed's stored season report.
	 */
	private UUID seasonDataId;
	private List<Server> servers = new ArrayList<>();
	private ArrayList<UWEGraderScannerDefinition> scanners = new ArrayList<>();
	private MonitorsList monitors = new MonitorsList();
	private DashboardConfig defaultConfig = new DashboardConfig();
	private BarcodeConfig barcodeConfig;

	/**
	 * Returns this cast to J so calls can be chained on a subclass. The cast is unchecked, so J
	 * has to be the concrete class itself.
	 */
	public J setId(UUID id)
	{
		this.id = id;
		return (J) this;
	}

	public J setName(String name)
	{
		this.name = name;
		return (J) this;
	}

	public J setSystem(boolean system)
	{
		this.system = system;
		return (J) this;
	}

	/**
	 * Grader number to the number of the server hosting that grader.
	 */
	@JsonIgnore
	public Map<Integer, Integer> getGradersServerLocation()
	{
		// A TreeMap keeps grader numbers ascending. If one grader number appears on two servers,
		// the later server in list order wins.
		Map<Integer, Integer> location = new TreeMap<>();
		for (Server server : servers)
		{
			for (Grader grader : server.getGraders())
			{
				if (grader != null && grader.getGraderNumber() != null)
				{
					location.put(grader.getGraderNumber(), server.getServerNumber());
				}
			}
		}
		return location;
	}

	/**
	 * Every grader of every server of the shed, in server order.
	 */
	@JsonIgnore
	public Collection<Grader> getAllGraders()
	{
		// A new list is built on every call, so changing it does not change the servers.
		List<Grader> graders = new ArrayList<>();
		for (Server server : servers)
		{
			for (Grader grader : server.getGraders())
			{
				if (grader != null)
				{
					graders.add(grader);
				}
			}
		}
		return graders;
	}

	/**
	 * Scans servers in list order and returns the first match. A null id returns null without
	 * scanning.
	 */
	public Grader getGrader(UUID graderId)
	{
		return graderId == null ? null : getAllGraders().stream()
		                                                .filter(g -> graderId.equals(g.getId()))
		                                                .findFirst()
		                                                .orElse(null);
	}

	public Grader getGrader(Integer graderNumber)
	{
		return graderNumber == null ? null : getAllGraders().stream()
		                                                    .filter(g -> graderNumber.equals(g.getGraderNumber()))
		                                                    .findFirst()
		                                                    .orElse(null);
	}

	public Server getServer(Integer serverNumber)
	{
		return serverNumber == null ? null : servers.stream()
		                                            .filter(s -> serverNumber.equals(s.getServerNumber()))
		                                            .findFirst()
		                                            .orElse(null);
	}

	public Server getServer(UUID serverId)
	{
		return serverId == null ? null : servers.stream()
		                                        .filter(s -> serverId.equals(s.getId()))
		                                        .findFirst()
		                                        .orElse(null);
	}

	/**
	 * The server whose connection uses the given COM port when byComPort is true, otherwise the
	 * server with that number.
	 */
	public Server getServer(int comPort, boolean byComPort)
	{
		if (!byComPort)
		{
			// The port value is boxed and matched against server numbers, not ports.
			return getServer(Integer.valueOf(comPort));
		}
		// Servers without a connection are skipped. The first match in list order wins.
		return servers.stream()
		              .filter(s -> s.getConnection() != null && Objects.equals(s.getConnection().getComPort(), comPort))
		              .findFirst()
		              .orElse(null);
	}

	/**
	 * One more than the highest server number in use, 1 for a shed without servers.
	 */
	@JsonIgnore
	public Integer getNextServerID()
	{
		// Servers without a number are ignored and gaps are not reused. For example, servers 1, 2
		// and 5 give 6.
		return servers.stream()
		              .map(Server::getServerNumber)
		              .filter(Objects::nonNull)
		              .max(Integer::compare)
		              .orElse(0) + 1;
	}

	/**
	 * The barcode setup the barcode service is given: the shed's barcode configuration.
	 */
	@JsonIgnore
	public BarcodeConfig getBarcodeSetup()
	{
		return barcodeConfig;
	}

	public Monitor getMonitor(Integer monitorNumber)
	{
		// A missing monitors list, a missing inner list or a null number all give null rather than
		// a search.
		if (monitors == null || monitors.getMonitors() == null || monitorNumber == null)
		{
			return null;
		}
		return monitors.getMonitors()
		               .stream()
		               .filter(m -> monitorNumber.equals(m.getMonitorNumber()))
		               .findFirst()
		               .orElse(null);
	}
}
