package za.co.seltavia.web.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortStatus;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.GraderStatus;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.materials.MaterialImage;
import za.co.uweassist.client.packinstruction.InstructionMissingGraderDetails;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.packshed.BarcodeConfig;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.constants.enumerations.GraderFirmwareVersions;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.web.dto.AdjustmentDTO;
import za.co.uweassist.web.dto.BarcodeBatchSummaryDTO;
import za.co.uweassist.web.dto.BarcodeConfigDTO;
import za.co.uweassist.web.dto.BarcodeSetupDTO;
import za.co.uweassist.web.dto.DashboardConfigDTO;
import za.co.uweassist.web.dto.FarmDTO;
import za.co.uweassist.web.dto.FarmListDTO;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.InstructionMissingGraderDetailsDTO;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.MonitorDTO;
import za.co.uweassist.web.dto.PackInstructionDTO;
import za.co.uweassist.web.dto.PackInstructionListDTO;
import za.co.uweassist.web.dto.PackingShedDTO;
import za.co.uweassist.web.dto.ScannerDTO;
import za.co.uweassist.web.dto.ServerConnectionDTO;
import za.co.uweassist.web.dto.ServerDTO;
import za.co.uweassist.web.dto.ServerPropertiesDTO;
import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;

/**
 * The serial conversion helpers (toBaudRate, fromBaudRate and the rest), toPreciseDouble,
 * toPreciseDoublePrimitive and toMonitorsList are not declared in this class. Because they are
 * called unqualified and the class extends nothing, they come from TypeMappings.
 */
public class TypeMappingsImpl implements TypeMappings
{
	
	/**
	 * The same PackInstructionMappings.INSTANCE is reused on every call. It maps a farm's pack
	 * instructions and turns group DTO slots back into PackInstruction objects. The forward group
	 * mapping uses this class's own packInstructionToPackInstructionDTO instead.
	 */
	private final PackInstructionMappings packInstructionMappings = PackInstructionMappings.INSTANCE;
	
	@Override
	public FarmListDTO toFarmList(Farm<?> farm)
	{
		if ( farm == null )
		{
			return null;
		}
		FarmListDTO farmListDTO = new FarmListDTO();
		
		farmListDTO.setSystem( farm.isSystem() );
		farmListDTO.setId( farm.getId() );
		farmListDTO.setName( farm.getName() );
		if ( farm.getShedCount() != null )
		{
			farmListDTO.setShedCount( farm.getShedCount() );
		}
		if ( farm.getInstructionsCount() != null )
		{
			farmListDTO.setInstructionsCount( farm.getInstructionsCount() );
		}
		if ( farm.getMaterialsCount() != null )
		{
			farmListDTO.setMaterialsCount( farm.getMaterialsCount() );
		}
		if ( farm.getStaffCount() != null )
		{
			farmListDTO.setStaffCount( farm.getStaffCount() );
		}
		
		return farmListDTO;
	}
	
	@Override
	public List<FarmListDTO> toFarmsList(List<Farm<?>> farms)
	{
		if ( farms == null )
		{
			return null;
		}
		List<FarmListDTO> list = new ArrayList<FarmListDTO>( farms.size() );
		for ( Farm<?> farm : farms )
		{
			list.add( toFarmList( farm ) );
		}
		
		return list;
	}
	
	@Override
	public PackingShedDTO toPackingShed(PackingShed<?> packingShed)
	{
		if ( packingShed == null )
		{
			return null;
		}
		
		PackingShedDTO packingShedDTO = new PackingShedDTO();
		
		packingShedDTO.setDashboardConfig( toConfigDTO( packingShed.getDefaultConfig() ) );
		packingShedDTO.setBarcodeConfig( barcodeConfigToBarcodeConfigDTO( packingShed.getBarcodeConfig() ) );
		// The id is turned into text only when present. Without this check, calling toString on a
		// null id would throw.
		if ( packingShed.getId() != null )
		{
			packingShedDTO.setId( packingShed.getId().toString() );
		}
		packingShedDTO.setName( packingShed.getName() );
		packingShedDTO.setServers( toServerListDTO( packingShed.getServers() ) );
		// The scanners come as an ArrayList, which is the parameter type of the helper used here.
		// Each scanner definition becomes a ScannerDTO through toScannerDTO.
		packingShedDTO.setScanners( uWEGraderScannerDefinitionArrayListToScannerDTOList( packingShed.getScanners() ) );
		packingShedDTO.setMonitors( toMonitorsList( packingShed.getMonitors() ) );
		
		return packingShedDTO;
	}
	
	@Override
	public FarmDTO toFarmDTO(Farm farm)
	{
		if ( farm == null )
		{
			return null;
		}
		
		FarmDTO farmDTO = new FarmDTO();
		
		farmDTO.setMaterials( toMaterialDTOs( farm.getAllMaterials() ) );
		farmDTO.setId( farm.getId() );
		farmDTO.setName( farm.getName() );
		
		// With a collection argument this resolves to the Collection overload of toPackingShed.
		// That overload then calls the single-shed version once per element.
		farmDTO.setPackingSheds( toPackingShed( farm.getPackingSheds() ) );
		farmDTO.setPackInstructions( packInstructionMappings.toPackInstructionsDTO( farm.getPackInstructions() ) );
		
		return farmDTO;
	}
	
	@Override
	public List<MaterialDTO> toMaterialDTOs(List<Material> materials)
	{
		if ( materials == null )
		{
			return null;
		}
		
		List<MaterialDTO> list = new ArrayList<MaterialDTO>( materials.size() );
		for ( Material material : materials )
		{
			list.add( toMaterialDTO( material ) );
		}
		
		return list;
	}
	
	@Override
	public MaterialDTO toMaterialDTO(Material material)
	{
		if ( material == null )
		{
			return null;
		}
		
		MaterialDTO materialDTO = new MaterialDTO();
		
		// The boxed helper results are null when there is no image. Each guard then leaves that
		// DTO field unset, and it also avoids unboxing null into an int setter.
		UUID id = materialImagesId( material );
		if ( id != null )
		{
			materialDTO.setImageId( id.toString() );
		}
		Integer checksum = materialImagesChecksum( material );
		if ( checksum != null )
		{
			materialDTO.setChecksum( checksum );
		}
		Integer originalFileChecksum = materialImagesOriginalFileChecksum( material );
		if ( originalFileChecksum != null )
		{
			materialDTO.setOriginalFileChecksum( originalFileChecksum );
		}
		Integer fileSize = materialImagesFileSize( material );
		if ( fileSize != null )
		{
			materialDTO.setSize( fileSize );
		}
		Integer imageNumber = materialImagesImageNumber( material );
		if ( imageNumber != null )
		{
			materialDTO.setFile( imageNumber );
		}
		materialDTO.setExtension( materialImagesExtension( material ) );
		// These three helpers return primitives (0 or false when there is no image), so the
		// setters always run. Both required and missingGraders are filled from the image's
		// missing-grader count.
		materialDTO.setRequired( materialImagesMissingGraders( material ) );
		materialDTO.setDeleted( materialImagesDeleted( material ) );
		materialDTO.setMissingGraders( materialImagesMissingGraders( material ) );
		// The DTO id is also taken from the image id. A material without an image therefore ends
		// up with neither id nor imageId set.
		UUID id1 = materialImagesId( material );
		if ( id1 != null )
		{
			materialDTO.setId( id1.toString() );
		}
		List missingGraderInformation = materialImagesMissingGraderInformation( material );
		if ( missingGraderInformation != null )
		{
			// The information is copied into a new ArrayList, so later changes to the image's list
			// are not seen in the DTO's list. The elements themselves are shared. The raw types
			// make this copy unchecked.
			materialDTO.setMissingGraderInformation( new ArrayList( missingGraderInformation ) );
		}
		materialDTO.setName( material.getName() );
		// The category id is turned into text only when present.
		if ( material.getMaterialCategoryId() != null )
		{
			materialDTO.setMaterialCategoryId( material.getMaterialCategoryId().toString() );
		}
		
		return materialDTO;
	}
	
	@Override
	public List<PackingShedDTO> toPackingShed(Collection<PackingShed<?>> packingSheds)
	{
		if ( packingSheds == null )
		{
			return null;
		}
		
		List<PackingShedDTO> list = new ArrayList<PackingShedDTO>( packingSheds.size() );
		for ( PackingShed<?> packingShed : packingSheds )
		{
			list.add( toPackingShed( packingShed ) );
		}
		
		return list;
	}
	
	@Override
	public ServerPropertiesDTO toServerPropertiesDTO(UWEGraderConnectionProperties properties)
	{
		if ( properties == null )
		{
			return null;
		}
		
		ServerPropertiesDTO serverPropertiesDTO = new ServerPropertiesDTO();
		
		if ( properties.getId() != null )
		{
			serverPropertiesDTO.setId( properties.getId().toString() );
		}
		if ( properties.getServerInterval() != null )
		{
			serverPropertiesDTO.setServerInterval( properties.getServerInterval() );
		}
		if ( properties.getGeneralMessageDelay() != null )
		{
			serverPropertiesDTO.setGeneralMessageDelay( properties.getGeneralMessageDelay() );
		}
		if ( properties.getGeneralMessageTimeout() != null )
		{
			serverPropertiesDTO.setGeneralMessageTimeout( properties.getGeneralMessageTimeout() );
		}
		// intValue() narrows both retry counts to int for the DTO. toServerProperties widens them
		// again through toPreciseDouble, so a round trip keeps only the integer part.
		if ( properties.getGeneralMessageRetry() != null )
		{
			serverPropertiesDTO.setGeneralMessageRetry( properties.getGeneralMessageRetry().intValue() );
		}
		if ( properties.getGetStatisticsMessageDelay() != null )
		{
			serverPropertiesDTO.setGetStatisticsMessageDelay( properties.getGetStatisticsMessageDelay() );
		}
		if ( properties.getGetStatisticsMessageTimeout() != null )
		{
			serverPropertiesDTO.setGetStatisticsMessageTimeout( properties.getGetStatisticsMessageTimeout() );
		}
		if ( properties.getGetStatisticsMessageRetry() != null )
		{
			serverPropertiesDTO.setGetStatisticsMessageRetry( properties.getGetStatisticsMessageRetry().intValue() );
		}
		// The firmware version is stored as the enum constant's exact name. toServerProperties
		// reads it back with Enum.valueOf.
		if ( properties.getFirmwareVersion() != null )
		{
			serverPropertiesDTO.setFirmwareVersion( properties.getFirmwareVersion().name() );
		}
		
		return serverPropertiesDTO;
	}
	
	@Override
	public UWEGraderConnectionProperties toServerProperties(ServerPropertiesDTO properties)
	{
		if ( properties == null )
		{
			return null;
		}
		
		UWEGraderConnectionProperties uWEGraderConnectionProperties = new UWEGraderConnectionProperties();
		
		if ( properties.getId() != null )
		{
			// UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
			// That aborts the whole mapping and no partial object is returned.
			uWEGraderConnectionProperties.setId( java.util.UUID.fromString( properties.getId() ) );
		}
		uWEGraderConnectionProperties.setServerInterval( properties.getServerInterval() );
		uWEGraderConnectionProperties.setGeneralMessageDelay( properties.getGeneralMessageDelay() );
		uWEGraderConnectionProperties.setGeneralMessageTimeout( properties.getGeneralMessageTimeout() );
		// Both retry counts come back through toPreciseDouble, which mirrors the intValue()
		// narrowing in toServerPropertiesDTO.
		uWEGraderConnectionProperties.setGeneralMessageRetry( toPreciseDouble( properties.getGeneralMessageRetry() ) );
		uWEGraderConnectionProperties.setGetStatisticsMessageDelay( properties.getGetStatisticsMessageDelay() );
		uWEGraderConnectionProperties.setGetStatisticsMessageTimeout( properties.getGetStatisticsMessageTimeout() );
		uWEGraderConnectionProperties
				.setGetStatisticsMessageRetry( toPreciseDouble( properties.getGetStatisticsMessageRetry() ) );
		if ( properties.getFirmwareVersion() != null )
		{
			// Enum.valueOf is case-sensitive and throws IllegalArgumentException for a name that
			// is not a GraderFirmwareVersions constant. The DTO must therefore carry exactly what
			// name() produced, and the guard above covers only null.
			uWEGraderConnectionProperties
					.setFirmwareVersion( Enum.valueOf( GraderFirmwareVersions.class, properties.getFirmwareVersion() ) );
		}
		
		return uWEGraderConnectionProperties;
	}
	
	@Override
	public ServerDTO toServerDTO(Server server)
	{
		if ( server == null )
		{
			return null;
		}
		
		ServerDTO serverDTO = new ServerDTO();
		
		if ( server.getStatus() != null )
		{
			serverDTO.setStatus( server.getStatus().name() );
		}
		serverDTO.setProperties( toServerPropertiesDTO( server.getProperties() ) );
		// The connection is mapped by objectComPortConnectionToServerConnectionDTO. That method
		// turns the typed serial settings into DTO values through the from* helpers.
		serverDTO.setConnection( objectComPortConnectionToServerConnectionDTO( server.getConnection() ) );
		serverDTO.setGraders( toGradersList( server.getGraders() ) );
		if ( server.getFirstStation() != null )
		{
			serverDTO.setFirstStation( server.getFirstStation() );
		}
		if ( server.getLastStation() != null )
		{
			serverDTO.setLastStation( server.getLastStation() );
		}
		if ( server.getId() != null )
		{
			serverDTO.setId( server.getId().toString() );
		}
		if ( server.getServerNumber() != null )
		{
			serverDTO.setServerNumber( server.getServerNumber() );
		}
		if ( server.getFirstGrader() != null )
		{
			serverDTO.setFirstGrader( server.getFirstGrader() );
		}
		if ( server.getLastGrader() != null )
		{
			serverDTO.setLastGrader( server.getLastGrader() );
		}
		if ( server.getGraderCount() != null )
		{
			serverDTO.setGraderCount( server.getGraderCount() );
		}
		if ( server.getGraderActiveCount() != null )
		{
			serverDTO.setGraderActiveCount( server.getGraderActiveCount() );
		}
		// Enabled is a primitive, so it is always copied.
		serverDTO.setEnabled( server.isEnabled() );
		// This flag is true only when the grader collection exists and at least one grader is
		// selected. For example, three graders with one selected give true, while a null or empty
		// collection, or none selected, gives false. The null check must come first because the
		// stream call would throw on null.
		serverDTO.setHasGradersInCurrentSession( server.getGraders() != null
				&& !server.getGraders().isEmpty()
				&& server.getGraders().stream().anyMatch( Grader::isSelected ) );
		
		return serverDTO;
	}
	
	@Override
	public List<ServerDTO> toServerListDTO(Collection<Server> servers)
	{
		if ( servers == null )
		{
			return null;
		}
		
		List<ServerDTO> list = new ArrayList<ServerDTO>( servers.size() );
		for ( Server server : servers )
		{
			list.add( toServerDTO( server ) );
		}
		
		return list;
	}
	
	@Override
	public List<UWEGraderScannerDefinition> toScannerListDTO(Collection<Server> servers)
	{
		if ( servers == null )
		{
			return null;
		}
		
		List<UWEGraderScannerDefinition> list = new ArrayList<UWEGraderScannerDefinition>( servers.size() );
		for ( Server server : servers )
		{
			list.add( serverToUWEGraderScannerDefinition( server ) );
		}
		
		return list;
	}
	
	@Override
	public Server toServer(ServerDTO dto)
	{
		if ( dto == null )
		{
			return null;
		}
		
		Server server = new Server();
		
		server.setGraderCount( dto.getGraderCount() );
		server.setConnection( toComPortConnection( dto.getConnection() ) );
		server.setProperties( toServerProperties( dto.getProperties() ) );
		if ( dto.getId() != null )
		{
			// A malformed id throws IllegalArgumentException here, so nothing is returned for that
			// DTO.
			server.setId( java.util.UUID.fromString( dto.getId() ) );
		}
		server.setServerNumber( dto.getServerNumber() );
		server.setFirstStation( dto.getFirstStation() );
		server.setLastStation( dto.getLastStation() );
		server.setEnabled( dto.isEnabled() );
		server.setFirstGrader( dto.getFirstGrader() );
		server.setLastGrader( dto.getLastGrader() );
		// Graders are copied only when the new Server already exposes a non-null grader
		// collection. If it does not, the DTO's graders are dropped. When copied, they are
		// appended with addAll after anything the collection already holds.
		if ( server.getGraders() != null )
		{
			List<Grader> list = graderDTOListToGraderList( dto.getGraders() );
			if ( list != null )
			{
				server.getGraders().addAll( list );
			}
		}
		
		return server;
	}
	
	@Override
	public AdjustmentDTO adjustmentToAdjustmentDTO(BarcodeConfig.Adjustment adjustment)
	{
		if ( adjustment == null )
		{
			return null;
		}
		
		AdjustmentDTO adjustmentDTO = new AdjustmentDTO();
		
		adjustmentDTO.setOffsetX( adjustment.offsetX );
		adjustmentDTO.setOffsetY( adjustment.offsetY );
		adjustmentDTO.setScale( toPreciseDoublePrimitive( adjustment.scale ) );
		
		return adjustmentDTO;
	}
	
	@Override
	public List<MonitorDTO> toMonitorsListDTO(Collection<Monitor> monitors)
	{
		if ( monitors == null )
		{
			return null;
		}
		
		List<MonitorDTO> list = new ArrayList<MonitorDTO>( monitors.size() );
		for ( Monitor monitor : monitors )
		{
			list.add( toMonitorDTO( monitor ) );
		}
		
		return list;
	}
	
	@Override
	public MonitorDTO toMonitorDTO(Monitor monitor)
	{
		if ( monitor == null )
		{
			return null;
		}
		
		MonitorDTO monitorDTO = new MonitorDTO();
		
		if ( monitor.getId() != null )
		{
			monitorDTO.setId( monitor.getId().toString() );
		}
		monitorDTO.setMonitorName( monitor.getMonitorName() );
		monitorDTO.setMonitorNumber( monitor.getMonitorNumber() );
		monitorDTO.setMonitorXPosition( toPreciseDoublePrimitive( monitor.getMonitorXPosition() ) );
		monitorDTO.setMonitorStartXPosition( toPreciseDoublePrimitive( monitor.getMonitorStartXPosition() ) );
		monitorDTO.setMonitorXWidth( toPreciseDoublePrimitive( monitor.getMonitorXWidth() ) );
		monitorDTO.setRemote( monitor.getRemote() );
		// The slideshow comes from a TreeSet. The resulting list follows that set's ascending
		// order, so the slide order the DTO sees is the set's sort order.
		monitorDTO.setSlideshow( dashboardConfigTreeSetToDashboardConfigDTOList( monitor.getSlideshow() ) );
		
		return monitorDTO;
	}
	
	@Override
	public Set<DashboardConfigDTO> toConfigDTO(Collection<DashboardConfig> config)
	{
		if ( config == null )
		{
			return null;
		}
		
		// The capacity is the input size divided by the 0.75 load factor, plus one, with a floor
		// of 16, so the set never rehashes while it is filled. For example, 30 configs give 30 /
		// 0.75 + 1 = 41, while 6 configs give 9, which is raised to 16.
		Set<DashboardConfigDTO> set = new LinkedHashSet<DashboardConfigDTO>( Math.max( (int) ( config.size() / .75f ) + 1, 16 ) );
		for ( DashboardConfig dashboardConfig : config )
		{
			set.add( toConfigDTO( dashboardConfig ) );
		}
		
		return set;
	}
	
	@Override
	public DashboardConfigDTO toConfigDTO(DashboardConfig config)
	{
		if ( config == null )
		{
			return null;
		}
		
		DashboardConfigDTO dashboardConfigDTO = new DashboardConfigDTO();
		
		dashboardConfigDTO.setId( config.getId() );
		dashboardConfigDTO.setOrder( config.getOrder() );
		dashboardConfigDTO.setDashboardReportName( config.getDashboardReportName() );
		if ( config.getDashboardName() != null )
		{
			dashboardConfigDTO.setDashboardName( config.getDashboardName().name() );
		}
		if ( config.getType() != null )
		{
			dashboardConfigDTO.setType( config.getType().name() );
		}
		dashboardConfigDTO.setStartStation( config.getStartStation() );
		dashboardConfigDTO.setEndStation( config.getEndStation() );
		dashboardConfigDTO.setInterval( config.getInterval() );
		dashboardConfigDTO.setShowLegend( config.isShowLegend() );
		dashboardConfigDTO.setShowTitle( config.isShowTitle() );
		dashboardConfigDTO.setShowGridLines( config.getShowGridLines() );
		dashboardConfigDTO.setGridBackColour( config.getGridBackColour() );
		dashboardConfigDTO.setGridLineColour( config.getGridLineColour() );
		dashboardConfigDTO.setShowWaste( config.getShowWaste() );
		dashboardConfigDTO.setWasteColour( config.getWasteColour() );
		dashboardConfigDTO.setWasteBorderColour( config.getWasteBorderColour() );
		dashboardConfigDTO.setWasteTextColour( config.getWasteTextColour() );
		dashboardConfigDTO.setShowAverageWasteLine( config.getShowAverageWasteLine() );
		dashboardConfigDTO.setWasteAverageLineColour( config.getWasteAverageLineColour() );
		dashboardConfigDTO.setPackedColour( config.getPackedColour() );
		dashboardConfigDTO.setPackedBorderColour( config.getPackedBorderColour() );
		dashboardConfigDTO.setPackedTextColour( config.getPackedTextColour() );
		dashboardConfigDTO.setBonusColour( config.getBonusColour() );
		dashboardConfigDTO.setBonusBorderColour( config.getBonusBorderColour() );
		dashboardConfigDTO.setBonusTextColour( config.getBonusTextColour() );
		dashboardConfigDTO.setShowTargetLine( config.getShowTargetLine() );
		dashboardConfigDTO.setTargetLineColour( config.getTargetLineColour() );
		dashboardConfigDTO.setTargetLineBorderColour( config.getTargetLineBorderColour() );
		dashboardConfigDTO.setMovingTargetLineColour( config.getMovingTargetLineColour() );
		dashboardConfigDTO.setMovingTargetUnderColour( config.getMovingTargetUnderColour() );
		dashboardConfigDTO.setMovingTargetUnderColourBorder( config.getMovingTargetUnderColourBorder() );
		dashboardConfigDTO.setMovingTargetUnderPositiveRateColour( config.getMovingTargetUnderPositiveRateColour() );
		dashboardConfigDTO
				.setMovingTargetUnderPositiveRateColourBorder( config.getMovingTargetUnderPositiveRateColourBorder() );
		dashboardConfigDTO.setMovingTargetBonusColour( config.getMovingTargetBonusColour() );
		dashboardConfigDTO.setMovingTargetBonusColourBorder( config.getMovingTargetBonusColourBorder() );
		
		return dashboardConfigDTO;
	}
	
	@Override
	public ComPortConnection toComPortConnection(ServerConnectionDTO dto)
	{
		if ( dto == null )
		{
			return null;
		}
		
		ComPortConnection comPortConnection = new ComPortConnection();
		
		// Serial settings are converted by the toBaudRate, toDataBits, toParity and toStopBits
		// helpers from TypeMappings. Their handling of bad or missing values comes from there.
		comPortConnection.setBaudRate( toBaudRate( dto.getBaudRate() ) );
		// The port name and buffer size are passed through unchanged.
		comPortConnection.setComPort( dto.getComPort() );
		comPortConnection.setDataBits( toDataBits( dto.getDataBits() ) );
		comPortConnection.setParity( toParity( dto.getParity() ) );
		comPortConnection.setStopBits( toStopBits( dto.getStopBits() ) );
		comPortConnection.setBufferSize( dto.getBufferSize() );
		if ( dto.getId() != null )
		{
			// Text that is not in UUID form makes UUID.fromString throw IllegalArgumentException.
			comPortConnection.setId( java.util.UUID.fromString( dto.getId() ) );
		}
		if ( dto.getComPortStatus() != null )
		{
			// The status string must match a ComPortStatus constant name exactly.
			// objectComPortConnectionToServerConnectionDTO writes it with name(), so the two
			// directions agree.
			comPortConnection.setComPortStatus( Enum.valueOf( ComPortStatus.class, dto.getComPortStatus() ) );
		}
		
		return comPortConnection;
	}
	
	@Override
	public GraderDTO toGraderDTO(Grader grader)
	{
		if ( grader == null )
		{
			return null;
		}
		
		GraderDTO graderDTO = new GraderDTO();
		
		if ( grader.getId() != null )
		{
			graderDTO.setId( grader.getId().toString() );
		}
		graderDTO.setGraderNumber( grader.getGraderNumber() );
		graderDTO.setStationNumber( grader.getStationNumber() );
		// Timestamps are written with ISO_LOCAL_DATE_TIME. graderDTOToGrader reads them back with
		// LocalDateTime.parse, which uses that same format by default, so the text round-trips. A
		// null timestamp leaves its DTO field unset.
		if ( grader.getLastClearedTime() != null )
		{
			graderDTO.setLastClearedTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME
					.format( grader.getLastClearedTime() ) );
		}
		if ( grader.getLastStatsTime() != null )
		{
			graderDTO.setLastStatsTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME
					.format( grader.getLastStatsTime() ) );
		}
		if ( grader.getLastAckTime() != null )
		{
			graderDTO.setLastAckTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME
					.format( grader.getLastAckTime() ) );
		}
		if ( grader.getIdleSinceTime() != null )
		{
			graderDTO.setIdleSinceTime( DateTimeFormatter.ISO_LOCAL_DATE_TIME
					.format( grader.getIdleSinceTime() ) );
		}
		graderDTO.setStandardWeight1( toPreciseDoublePrimitive( grader.getStandardWeight1() ) );
		graderDTO.setStandardWeight2( toPreciseDoublePrimitive( grader.getStandardWeight2() ) );
		graderDTO.setStandardWeight3( toPreciseDoublePrimitive( grader.getStandardWeight3() ) );
		graderDTO.setStandardWeight4( toPreciseDoublePrimitive( grader.getStandardWeight4() ) );
		graderDTO.setStandardWeight5( toPreciseDoublePrimitive( grader.getStandardWeight5() ) );
		graderDTO.setStandardWeight6( toPreciseDoublePrimitive( grader.getStandardWeight6() ) );
		graderDTO.setStandardWeight7( toPreciseDoublePrimitive( grader.getStandardWeight7() ) );
		graderDTO.setFilter( grader.getFilter() );
		graderDTO.setStatsDisplayMode( grader.getStatsDisplayMode() );
		graderDTO.setStyle( grader.getStyle() );
		graderDTO.setWasteTare( toPreciseDoublePrimitive( grader.getWasteTare() ) );
		graderDTO.setSignal( grader.getSignal() );
		graderDTO.setSerial( grader.getSerial() );
		graderDTO.setModule( grader.getModule() );
		graderDTO.setFirmware( grader.getFirmware() );
		graderDTO.setEnabled( grader.isEnabled() );
		graderDTO.setSelected( grader.isSelected() );
		// The status is sent as its enum constant name. graderDTOToGrader reads it back with
		// Enum.valueOf on GraderStatus.
		if ( grader.getStatus() != null )
		{
			graderDTO.setStatus( grader.getStatus().name() );
		}
		// Each message counter is cast to int before being stored in the DTO.
		graderDTO.setMessagesReceived( (int) grader.getMessagesReceived() );
		graderDTO.setMessagesSuccess( (int) grader.getMessagesSuccess() );
		graderDTO.setMessagesFailed( (int) grader.getMessagesFailed() );
		graderDTO.setMessagesCorrupt( (int) grader.getMessagesCorrupt() );
		graderDTO.setSuccessRate( toPreciseDoublePrimitive( grader.getSuccessRate() ) );
		graderDTO.setFailureRate( toPreciseDoublePrimitive( grader.getFailureRate() ) );
		graderDTO.setSuccessToFailRatio( toPreciseDoublePrimitive( grader.getSuccessToFailRatio() ) );
		graderDTO.setStationFullName( grader.getStationFullName() );
		
		return graderDTO;
	}
	
	@Override
	public List<GraderDTO> toGradersList(Collection<Grader> graders)
	{
		if ( graders == null )
		{
			return null;
		}
		
		List<GraderDTO> list = new ArrayList<GraderDTO>( graders.size() );
		for ( Grader grader : graders )
		{
			list.add( toGraderDTO( grader ) );
		}
		
		return list;
	}
	
	@Override
	public PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup group)
	{
		if ( group == null )
		{
			return null;
		}
		
		PackInstructionGroupDTO packInstructionGroupDTO = new PackInstructionGroupDTO();
		
		packInstructionGroupDTO.setId( group.getId() );
		packInstructionGroupDTO.setInstruction1( packInstructionToPackInstructionDTO( group.getInstruction1() ) );
		packInstructionGroupDTO.setInstruction2( packInstructionToPackInstructionDTO( group.getInstruction2() ) );
		packInstructionGroupDTO.setInstruction3( packInstructionToPackInstructionDTO( group.getInstruction3() ) );
		packInstructionGroupDTO.setInstruction4( packInstructionToPackInstructionDTO( group.getInstruction4() ) );
		packInstructionGroupDTO.setInstruction5( packInstructionToPackInstructionDTO( group.getInstruction5() ) );
		packInstructionGroupDTO.setChecksum( group.getChecksum() );
		
		return packInstructionGroupDTO;
	}
	
	@Override
	public PackInstructionGroup toPackingGroup(PackInstructionGroupDTO group)
	{
		if ( group == null )
		{
			return null;
		}
		
		PackInstructionGroup packInstructionGroup = new PackInstructionGroup();
		
		packInstructionGroup.setId( group.getId() );
		packInstructionGroup.setDescription( group.getDescription() );
		packInstructionGroup.setInstruction1( packInstructionMappings.toPackInstruction( group.getInstruction1() ) );
		packInstructionGroup.setInstruction2( packInstructionMappings.toPackInstruction( group.getInstruction2() ) );
		packInstructionGroup.setInstruction3( packInstructionMappings.toPackInstruction( group.getInstruction3() ) );
		packInstructionGroup.setInstruction4( packInstructionMappings.toPackInstruction( group.getInstruction4() ) );
		packInstructionGroup.setInstruction5( packInstructionMappings.toPackInstruction( group.getInstruction5() ) );
		
		return packInstructionGroup;
	}
	
	@Override
	public ScannerDTO toScannerDTO(UWEGraderScannerDefinition def)
	{
		if ( def == null )
		{
			return null;
		}
		
		ScannerDTO scannerDTO = new ScannerDTO();
		
		if ( def.getComPort() != null )
		{
			scannerDTO.setComPort( def.getComPort() );
		}
		scannerDTO.setComPortStatus( def.getComPortStatus() );
		scannerDTO.setFlow( def.getFlow() );
		scannerDTO.setId( def.getId() != null ? def.getId().toString() : null );
		
		return scannerDTO;
	}
	
	@Override
	public BarcodeSetupDTO toBarcodeDTO(BarcodeConfig barcodeSetup)
	{
		if ( barcodeSetup == null )
		{
			return null;
		}
		
		BarcodeSetupDTO barcodeSetupDTO = new BarcodeSetupDTO();
		
		barcodeSetupDTO.setEngine( barcodeSetup.getEngine() );
		barcodeSetupDTO.setRulesVersion( barcodeSetup.getRulesVersion() );
		barcodeSetupDTO.setLayoutId( barcodeSetup.getLayoutId() );
		barcodeSetupDTO.setSkipEmptyPlaceholders( barcodeSetup.getSkipEmptyPlaceholders() );
		barcodeSetupDTO.setTrimEmptyLines( barcodeSetup.getTrimEmptyLines() );
		barcodeSetupDTO.setPrintSaveDirectory( barcodeSetup.getPrintSaveDirectory() );
		barcodeSetupDTO.setAdjustments( stringAdjustmentMapToStringAdjustmentDTOMap( barcodeSetup.getAdjustments() ) );
		
		return barcodeSetupDTO;
	}
	
	@Override
	public List<PackInstructionListDTO> toPackInstructionList(List<PackInstruction> packInstructions)
	{
		if ( packInstructions == null )
		{
			return null;
		}
		
		List<PackInstructionListDTO> list = new ArrayList<PackInstructionListDTO>( packInstructions.size() );
		for ( PackInstruction packInstruction : packInstructions )
		{
			list.add( packInstructionToPackInstructionListDTO( packInstruction ) );
		}
		
		return list;
	}
	
	protected Map<String, AdjustmentDTO> stringAdjustmentMapToStringAdjustmentDTOMap(
			Map<String, BarcodeConfig.Adjustment> map)
	{
		if ( map == null )
		{
			return null;
		}
		
		// The capacity uses the same formula as in toConfigDTO: 4 entries give 4 / 0.75 + 1 = 6,
		// raised to the floor of 16.
		Map<String, AdjustmentDTO> map1 = new LinkedHashMap<String, AdjustmentDTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
		for ( Map.Entry<String, BarcodeConfig.Adjustment> entry : map.entrySet() )
		{
			String key = entry.getKey();
			AdjustmentDTO value = adjustmentToAdjustmentDTO( entry.getValue() );
			map1.put( key, value );
		}
		
		return map1;
	}
	
	protected BarcodeConfigDTO barcodeConfigToBarcodeConfigDTO(BarcodeConfig barcodeConfig)
	{
		if ( barcodeConfig == null )
		{
			return null;
		}
		
		BarcodeConfigDTO barcodeConfigDTO = new BarcodeConfigDTO();
		
		barcodeConfigDTO.setEngine( barcodeConfig.getEngine() );
		barcodeConfigDTO.setRulesVersion( barcodeConfig.getRulesVersion() );
		barcodeConfigDTO.setLayoutId( barcodeConfig.getLayoutId() );
		barcodeConfigDTO.setSkipEmptyPlaceholders( barcodeConfig.getSkipEmptyPlaceholders() );
		barcodeConfigDTO.setTrimEmptyLines( barcodeConfig.getTrimEmptyLines() );
		barcodeConfigDTO.setPrintSaveDirectory( barcodeConfig.getPrintSaveDirectory() );
		barcodeConfigDTO
				.setAdjustments( stringAdjustmentMapToStringAdjustmentDTOMap( barcodeConfig.getAdjustments() ) );
		
		return barcodeConfigDTO;
	}
	
	protected List<ScannerDTO> uWEGraderScannerDefinitionArrayListToScannerDTOList(
			ArrayList<UWEGraderScannerDefinition> arrayList)
	{
		if ( arrayList == null )
		{
			return null;
		}
		
		List<ScannerDTO> list = new ArrayList<ScannerDTO>( arrayList.size() );
		for ( UWEGraderScannerDefinition uWEGraderScannerDefinition : arrayList )
		{
			list.add( toScannerDTO( uWEGraderScannerDefinition ) );
		}
		
		return list;
	}
	
	/**
	 * Each material-image helper reads material.getImages() again and does not check the material
	 * itself. The caller must pass a non-null material, which toMaterialDTO ensures before calling
	 * any of them.
	 */
	private UUID materialImagesId(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getId();
	}
	
	private Integer materialImagesChecksum(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getChecksum();
	}
	
	private Integer materialImagesOriginalFileChecksum(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getOriginalFileChecksum();
	}
	
	private Integer materialImagesFileSize(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getFileSize();
	}
	
	private Integer materialImagesImageNumber(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getImageNumber();
	}
	
	private String materialImagesExtension(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getExtension();
	}
	
	/**
	 * Returns 0 when there is no image, so the DTO receives 0 instead of being left unset.
	 */
	private int materialImagesMissingGraders(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return 0;
		}
		return images.getMissingGraders();
	}
	
	/**
	 * Returns false when there is no image.
	 */
	private boolean materialImagesDeleted(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return false;
		}
		return images.isDeleted();
	}
	
	/**
	 * Returns the image's list as a raw List. toMaterialDTO copies it before storing it.
	 */
	private List materialImagesMissingGraderInformation(Material material)
	{
		MaterialImage images = material.getImages();
		if ( images == null )
		{
			return null;
		}
		return images.getMissingGraderInformation();
	}
	
	protected ServerConnectionDTO objectComPortConnectionToServerConnectionDTO(
			ComPortConnection<?> comPortConnection)
	{
		if ( comPortConnection == null )
		{
			return null;
		}
		
		ServerConnectionDTO serverConnectionDTO = new ServerConnectionDTO();
		
		if ( comPortConnection.getId() != null )
		{
			serverConnectionDTO.setId( comPortConnection.getId().toString() );
		}
		serverConnectionDTO.setBaudRate( fromBaudRate( comPortConnection.getBaudRate() ) );
		if ( comPortConnection.getBufferSize() != null )
		{
			serverConnectionDTO.setBufferSize( comPortConnection.getBufferSize() );
		}
		serverConnectionDTO.setDataBits( fromDataBits( comPortConnection.getDataBits() ) );
		serverConnectionDTO.setStopBits( fromStopBits( comPortConnection.getStopBits() ) );
		serverConnectionDTO.setParity( fromParity( comPortConnection.getParity() ) );
		if ( comPortConnection.getComPort() != null )
		{
			serverConnectionDTO.setComPort( comPortConnection.getComPort() );
		}
		// The status is written as its ComPortStatus constant name, which toComPortConnection
		// parses back with Enum.valueOf.
		if ( comPortConnection.getComPortStatus() != null )
		{
			serverConnectionDTO.setComPortStatus( comPortConnection.getComPortStatus().name() );
		}
		
		return serverConnectionDTO;
	}
	
	protected UWEGraderScannerDefinition serverToUWEGraderScannerDefinition(Server server)
	{
		if ( server == null )
		{
			return null;
		}
		
		UWEGraderScannerDefinition uWEGraderScannerDefinition = new UWEGraderScannerDefinition();
		
		uWEGraderScannerDefinition.setId( server.getId() );
		if ( server.getStatus() != null )
		{
			uWEGraderScannerDefinition.setStatus( server.getStatus().name() );
		}
		
		return uWEGraderScannerDefinition;
	}
	
	protected Grader graderDTOToGrader(GraderDTO graderDTO)
	{
		if ( graderDTO == null )
		{
			return null;
		}
		
		Grader grader = new Grader();
		
		grader.setGraderNumber( graderDTO.getGraderNumber() );
		if ( graderDTO.getId() != null )
		{
			// Text that is not in UUID form makes UUID.fromString throw IllegalArgumentException.
			grader.setId( java.util.UUID.fromString( graderDTO.getId() ) );
		}
		if ( graderDTO.getStatus() != null )
		{
			// The status string must match a GraderStatus constant name exactly. Any other value
			// throws IllegalArgumentException.
			grader.setStatus( Enum.valueOf( GraderStatus.class, graderDTO.getStatus() ) );
		}
		if ( graderDTO.getLastClearedTime() != null )
		{
			// LocalDateTime.parse expects ISO local date-time text, the form toGraderDTO writes.
			// Any other text throws DateTimeParseException and aborts the mapping.
			grader.setLastClearedTime( LocalDateTime.parse( graderDTO.getLastClearedTime() ) );
		}
		if ( graderDTO.getLastStatsTime() != null )
		{
			grader.setLastStatsTime( LocalDateTime.parse( graderDTO.getLastStatsTime() ) );
		}
		if ( graderDTO.getLastAckTime() != null )
		{
			grader.setLastAckTime( LocalDateTime.parse( graderDTO.getLastAckTime() ) );
		}
		if ( graderDTO.getIdleSinceTime() != null )
		{
			grader.setIdleSinceTime( LocalDateTime.parse( graderDTO.getIdleSinceTime() ) );
		}
		grader.setStandardWeight1( toPreciseDoublePrimitive( graderDTO.getStandardWeight1() ) );
		grader.setStandardWeight2( toPreciseDoublePrimitive( graderDTO.getStandardWeight2() ) );
		grader.setStandardWeight3( toPreciseDoublePrimitive( graderDTO.getStandardWeight3() ) );
		grader.setStandardWeight4( toPreciseDoublePrimitive( graderDTO.getStandardWeight4() ) );
		grader.setStandardWeight5( toPreciseDoublePrimitive( graderDTO.getStandardWeight5() ) );
		grader.setStandardWeight6( toPreciseDoublePrimitive( graderDTO.getStandardWeight6() ) );
		grader.setStandardWeight7( toPreciseDoublePrimitive( graderDTO.getStandardWeight7() ) );
		grader.setFilter( graderDTO.getFilter() );
		grader.setStatsDisplayMode( graderDTO.getStatsDisplayMode() );
		grader.setStyle( graderDTO.getStyle() );
		grader.setWasteTare( toPreciseDoublePrimitive( graderDTO.getWasteTare() ) );
		grader.setSignal( graderDTO.getSignal() );
		grader.setSerial( graderDTO.getSerial() );
		grader.setModule( graderDTO.getModule() );
		grader.setFirmware( graderDTO.getFirmware() );
		grader.setEnabled( graderDTO.isEnabled() );
		// The selected flag and the four counters are copied only when the DTO carries them.
		// Otherwise the Grader keeps whatever its constructor sets. The counters are narrowed with
		// intValue().
		if ( graderDTO.getSelected() != null )
		{
			grader.setSelected( graderDTO.getSelected() );
		}
		if ( graderDTO.getMessagesReceived() != null )
		{
			grader.setMessagesReceived( graderDTO.getMessagesReceived().intValue() );
		}
		if ( graderDTO.getMessagesSuccess() != null )
		{
			grader.setMessagesSuccess( graderDTO.getMessagesSuccess().intValue() );
		}
		if ( graderDTO.getMessagesFailed() != null )
		{
			grader.setMessagesFailed( graderDTO.getMessagesFailed().intValue() );
		}
		if ( graderDTO.getMessagesCorrupt() != null )
		{
			grader.setMessagesCorrupt( graderDTO.getMessagesCorrupt().intValue() );
		}
		
		return grader;
	}
	
	protected List<Grader> graderDTOListToGraderList(List<GraderDTO> list)
	{
		if ( list == null )
		{
			return null;
		}
		
		List<Grader> list1 = new ArrayList<Grader>( list.size() );
		for ( GraderDTO graderDTO : list )
		{
			list1.add( graderDTOToGrader( graderDTO ) );
		}
		
		return list1;
	}
	
	protected List<DashboardConfigDTO> dashboardConfigTreeSetToDashboardConfigDTOList(
			TreeSet<DashboardConfig> treeSet)
	{
		if ( treeSet == null )
		{
			return null;
		}
		
		List<DashboardConfigDTO> list = new ArrayList<DashboardConfigDTO>( treeSet.size() );
		for ( DashboardConfig dashboardConfig : treeSet )
		{
			list.add( toConfigDTO( dashboardConfig ) );
		}
		
		return list;
	}
	
	protected InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO(
			InstructionMissingGraderDetails instructionMissingGraderDetails)
	{
		if ( instructionMissingGraderDetails == null )
		{
			return null;
		}
		
		InstructionMissingGraderDetailsDTO instructionMissingGraderDetailsDTO = new InstructionMissingGraderDetailsDTO();
		
		instructionMissingGraderDetailsDTO.setStationNumber( instructionMissingGraderDetails.getStationNumber() );
		instructionMissingGraderDetailsDTO.setGraderId( instructionMissingGraderDetails.getGraderId() );
		instructionMissingGraderDetailsDTO.setGraderNumber( instructionMissingGraderDetails.getGraderNumber() );
		instructionMissingGraderDetailsDTO.setLineId( instructionMissingGraderDetails.getLineId() );
		instructionMissingGraderDetailsDTO.setLineName( instructionMissingGraderDetails.getLineName() );
		instructionMissingGraderDetailsDTO.setStatus( instructionMissingGraderDetails.getStatus() );
		instructionMissingGraderDetailsDTO.setNote( instructionMissingGraderDetails.getNote() );
		
		return instructionMissingGraderDetailsDTO;
	}
	
	protected List<InstructionMissingGraderDetailsDTO> instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(
			List<InstructionMissingGraderDetails> list)
	{
		if ( list == null )
		{
			return null;
		}
		
		List<InstructionMissingGraderDetailsDTO> list1 = new ArrayList<InstructionMissingGraderDetailsDTO>(
				list.size() );
		for ( InstructionMissingGraderDetails instructionMissingGraderDetails : list )
		{
			list1.add( instructionMissingGraderDetailsToInstructionMissingGraderDetailsDTO( instructionMissingGraderDetails ) );
		}
		
		return list1;
	}
	
	protected BarcodeBatchSummaryDTO barcodeBatchSummaryToBarcodeBatchSummaryDTO(
			BarcodeBatchSummary barcodeBatchSummary)
	{
		if ( barcodeBatchSummary == null )
		{
			return null;
		}
		
		BarcodeBatchSummaryDTO barcodeBatchSummaryDTO = new BarcodeBatchSummaryDTO();
		
		barcodeBatchSummaryDTO.setBarcodesCreated( barcodeBatchSummary.getBarcodesCreated() );
		barcodeBatchSummaryDTO.setBarcodesScanned( barcodeBatchSummary.getBarcodesScanned() );
		
		return barcodeBatchSummaryDTO;
	}
	
	protected Map<LocalDate, BarcodeBatchSummaryDTO> localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap(
			Map<LocalDate, BarcodeBatchSummary> map)
	{
		if ( map == null )
		{
			return null;
		}
		
		Map<LocalDate, BarcodeBatchSummaryDTO> map1 = new LinkedHashMap<LocalDate, BarcodeBatchSummaryDTO>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );
		for ( Map.Entry<LocalDate, BarcodeBatchSummary> entry : map.entrySet() )
		{
			LocalDate key = entry.getKey();
			BarcodeBatchSummaryDTO value = barcodeBatchSummaryToBarcodeBatchSummaryDTO( entry.getValue() );
			map1.put( key, value );
		}
		
		return map1;
	}
	
	protected PackInstructionDTO packInstructionToPackInstructionDTO(PackInstruction packInstruction)
	{
		if ( packInstruction == null )
		{
			return null;
		}
		
		PackInstructionDTO packInstructionDTO = new PackInstructionDTO();
		
		packInstructionDTO.setId( packInstruction.getId() );
		packInstructionDTO.setName( packInstruction.getName() );
		// The guard keeps the file number unset when it is null. Otherwise String.valueOf would
		// store the text "null" instead of leaving the field unset.
		if ( packInstruction.getFileNumber() != null )
		{
			packInstructionDTO.setFileNumber( String.valueOf( packInstruction.getFileNumber() ) );
		}
		packInstructionDTO.setDeleted( packInstruction.isDeleted() );
		packInstructionDTO.setChecksum( packInstruction.getChecksum() );
		packInstructionDTO.setDescription( packInstruction.getDescription() );
		packInstructionDTO.setBerryWeight( toPreciseDoublePrimitive( packInstruction.getBerryWeight() ) );
		packInstructionDTO.setBerrySizeLow( toPreciseDoublePrimitive( packInstruction.getBerrySizeLow() ) );
		packInstructionDTO.setBerrySizeHigh( toPreciseDoublePrimitive( packInstruction.getBerrySizeHigh() ) );
		packInstructionDTO.setLowLimit( toPreciseDoublePrimitive( packInstruction.getLowLimit() ) );
		packInstructionDTO.setHighLimit( toPreciseDoublePrimitive( packInstruction.getHighLimit() ) );
		packInstructionDTO.setUnitWeight( toPreciseDoublePrimitive( packInstruction.getUnitWeight() ) );
		packInstructionDTO.setUnitsPerPallet( packInstruction.getUnitsPerPallet() );
		packInstructionDTO.setUnitsPerBox( packInstruction.getUnitsPerBox() );
		packInstructionDTO.setCentsBonusPerStaffMember(
				toPreciseDoublePrimitive( packInstruction.getCentsBonusPerStaffMember() ) );
		packInstructionDTO.setTokenRating( toPreciseDoublePrimitive( packInstruction.getTokenRating() ) );
		packInstructionDTO.setTokenEkwRate( toPreciseDoublePrimitive( packInstruction.getTokenEkwRate() ) );
		packInstructionDTO.setTareLowLimit( toPreciseDoublePrimitive( packInstruction.getTareLowLimit() ) );
		packInstructionDTO.setTareHighLimit( toPreciseDoublePrimitive( packInstruction.getTareHighLimit() ) );
		packInstructionDTO.setLockoutLowLimit( toPreciseDoublePrimitive( packInstruction.getLockoutLowLimit() ) );
		packInstructionDTO.setLockoutDelay( toPreciseDoublePrimitive( packInstruction.getLockoutDelay() ) );
		packInstructionDTO.setMissingGraders( packInstruction.getMissingGraders() );
		// Missing-grader details, the three images, the overall summary and the per-day summaries
		// are each converted by the mappers in this class. Any of them can come back null.
		packInstructionDTO.setMissingGraderInformation(
				instructionMissingGraderDetailsListToInstructionMissingGraderDetailsDTOList(
						packInstruction.getMissingGraderInformation() ) );
		packInstructionDTO.setImage1( toMaterialDTO( packInstruction.getImage1() ) );
		packInstructionDTO.setImage2( toMaterialDTO( packInstruction.getImage2() ) );
		packInstructionDTO.setImage3( toMaterialDTO( packInstruction.getImage3() ) );
		packInstructionDTO.setSummary( barcodeBatchSummaryToBarcodeBatchSummaryDTO( packInstruction.getSummary() ) );
		packInstructionDTO.setDailySummaries(
				localDateBarcodeBatchSummaryMapToLocalDateBarcodeBatchSummaryDTOMap( packInstruction
						.getDailySummaries() ) );
		packInstructionDTO.setBoxCountWarning( packInstruction.getBoxCountWarning() );
		packInstructionDTO.setBoxCountReached( packInstruction.getBoxCountReached() );
		packInstructionDTO.setPalletCountWarning( packInstruction.getPalletCountWarning() );
		packInstructionDTO.setPalletCountReached( packInstruction.getPalletCountReached() );
		packInstructionDTO.setTotalPrinted( packInstruction.getTotalPrinted() );
		packInstructionDTO.setTotalScanned( packInstruction.getTotalScanned() );
		
		return packInstructionDTO;
	}
	
	protected PackInstructionListDTO packInstructionToPackInstructionListDTO(PackInstruction packInstruction)
	{
		if ( packInstruction == null )
		{
			return null;
		}
		
		PackInstructionListDTO packInstructionListDTO = new PackInstructionListDTO();
		
		packInstructionListDTO.setFileNumber( packInstruction.getFileNumber() );
		packInstructionListDTO.setSummary( barcodeBatchSummaryToBarcodeBatchSummaryDTO( packInstruction.getSummary() ) );
		
		return packInstructionListDTO;
	}
}
