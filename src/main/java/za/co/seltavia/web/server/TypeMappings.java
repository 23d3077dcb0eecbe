/*
 * MapStruct interface whose implementation is generated at build time and reached through
 * INSTANCE; it converts farm, shed, server, grader, material, monitor, dashboard and
 * pack-instruction types to and from their web DTOs. Abstract methods are generated, and the
 * generator uses the default methods here as helpers wherever a property's source and target types
 * match their signatures, such as BaudRate to Integer or Double to double. Collection methods
 * convert each element through the matching single-item method.
 */
package za.co.seltavia.web.server;

import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.DataBits;
import com.guicedee.cerial.enumerations.Parity;
import com.guicedee.cerial.enumerations.StopBits;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.graders.MonitorsList;
import za.co.uweassist.client.graders.Server;
import za.co.uweassist.client.materials.Material;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packinstruction.PackInstructionGroup;
import za.co.uweassist.client.packshed.BarcodeConfig;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.packshed.UWEGraderScannerDefinition;
import za.co.uweassist.constants.enumerations.UWEGraderConnectionProperties;
import za.co.uweassist.web.dto.AdjustmentDTO;
import za.co.uweassist.web.dto.BarcodeSetupDTO;
import za.co.uweassist.web.dto.DashboardConfigDTO;
import za.co.uweassist.web.dto.FarmDTO;
import za.co.uweassist.web.dto.FarmListDTO;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.MonitorDTO;
import za.co.uweassist.web.dto.PackInstructionListDTO;
import za.co.uweassist.web.dto.PackingShedDTO;
import za.co.uweassist.web.dto.ScannerDTO;
import za.co.uweassist.web.dto.ServerConnectionDTO;
import za.co.uweassist.web.dto.ServerDTO;
import za.co.uweassist.web.dto.ServerPropertiesDTO;
import za.co.uweassist.web.dto.session.PackInstructionGroupDTO;

@Mapper(uses = PackInstructionMappings.class)
public interface TypeMappings
{
	/**
	 * Single shared instance, loaded by MapStruct from the generated class; the listeners call
	 * this instead of creating their own.
	 */
	TypeMappings INSTANCE = Mappers.getMapper(TypeMappings.class);

	@Mapping(target = "system", source = "system")
	FarmListDTO toFarmList(Farm<?> createdFarm);

	List<FarmListDTO> toFarmsList(List<Farm<?>> farms);

	@Mappings({
			// The DTO's dashboardConfig is filled from the shed's defaultConfig property.
			@Mapping(target = "dashboardConfig", source = "defaultConfig"),
			@Mapping(target = "barcodeConfig", source = "barcodeConfig")
	})
	PackingShedDTO toPackingShed(PackingShed<?> packingShed);

	@Mapping(target = "materials", source = "allMaterials")
	FarmDTO toFarmDTO(Farm farm);

	List<MaterialDTO> toMaterialDTOs(List<Material> materials);

	@Mappings({
			// These targets are read from the nested images property of the Material argument,
			// with fileSize renamed to size and imageNumber to file.
			@Mapping(target = "imageId", source = "images.id"),
			@Mapping(target = "checksum", source = "images.checksum"),
			@Mapping(target = "originalFileChecksum", source = "images.originalFileChecksum"),
			@Mapping(target = "size", source = "images.fileSize"),
			@Mapping(target = "file", source = "images.imageNumber"),
			@Mapping(target = "extension", source = "images.extension"),
			@Mapping(target = "required", source = "images.missingGraders"),
			@Mapping(target = "deleted", source = "images.deleted"),
			@Mapping(target = "missingGraders", source = "images.missingGraders"),
			@Mapping(target = ".", source = "images")
	})
	MaterialDTO toMaterialDTO(Material image);

	default List<MonitorDTO> toMonitorsList(MonitorsList monitors)
	{
		if (monitors == null)
		{
			return new ArrayList<>();
		}
		// A null MonitorsList gives an empty list; otherwise the result is copied into a new
		// ArrayList, so the caller can always modify it.
		return new ArrayList<>(toMonitorsListDTO(monitors.getMonitors()));
	}

	/**
	 * Cuts to two decimals toward negative infinity instead of rounding: 3.147 becomes 3.14 and
	 * -3.141 becomes -3.15. BigDecimal.valueOf starts from the double's shortest decimal text, so
	 * 0.29 stays 0.29.
	 */
	default Double toPreciseDouble(double data)
	{
		return BigDecimal
				.valueOf(data)
				.setScale(2, RoundingMode.FLOOR)
				.doubleValue();
	}

	/**
	 * Same two-decimal floor for a boxed input; data must be non-null, because unboxing null
	 * throws NullPointerException.
	 */
	default double toPreciseDoublePrimitive(Double data)
	{
		return BigDecimal
				.valueOf(data)
				.setScale(2, RoundingMode.FLOOR)
				.doubleValue();
	}

	List<PackingShedDTO> toPackingShed(Collection<PackingShed<?>> packingSheds);

	ServerPropertiesDTO toServerPropertiesDTO(UWEGraderConnectionProperties properties);

	UWEGraderConnectionProperties toServerProperties(ServerPropertiesDTO properties);

	/**
	 * hasGradersInCurrentSession is computed rather than copied: it is true only when graders is
	 * non-null and at least one grader reports isSelected.
	 */
	@Mappings({
			@Mapping(target = "status", source = "status"),
			@Mapping(target = "properties", source = "properties"),
			@Mapping(target = "connection", source = "connection"),
			@Mapping(target = "graders", source = "graders"),
			@Mapping(target = "hasGradersInCurrentSession", expression = "java( server.getGraders() != null && !server.getGraders().isEmpty() && server.getGraders().stream().anyMatch(za.co.uweassist.client.graders.Grader::isSelected) )")
	})

	ServerDTO toServerDTO(Server server);

	default Integer fromBaudRate(BaudRate br)
	{
		return br.toInt();
	}

	default BaudRate toBaudRate(Integer br)
	{
		// The number goes to BaudRate.from as decimal text, so 9600 becomes "9600"; the same
		// approach is used for StopBits and Parity.
		return BaudRate.from("" + br);
	}

	default Integer fromDataBits(DataBits dataBits)
	{
		return dataBits.toInt();
	}

	default DataBits toDataBits(Integer dataBits)
	{
		// DataBits is looked up by constant name with a dollar prefix, so 8 looks for $8;
		// Enum.valueOf throws IllegalArgumentException when no such constant exists.
		return DataBits.valueOf("$" + dataBits);
	}

	default Integer fromStopBits(StopBits stopBits)
	{
		return stopBits.toInt();
	}

	default StopBits toStopBits(Integer stopBits)
	{
		return StopBits.from("" + stopBits);
	}

	default Integer fromParity(Parity parity)
	{
		return parity.toInt();
	}

	default Parity toParity(Integer parity)
	{
		return Parity.from("" + parity);
	}

	List<ServerDTO> toServerListDTO(Collection<Server> servers);

	List<UWEGraderScannerDefinition> toScannerListDTO(Collection<Server> servers);

	@Mapping(target = "graderCount", source = "graderCount")
	Server toServer(ServerDTO serverDTO);

	@Mapping(target = "offsetX", source = "offsetX")
	AdjustmentDTO adjustmentToAdjustmentDTO(BarcodeConfig.Adjustment adjustment);

	List<MonitorDTO> toMonitorsListDTO(Collection<Monitor> monitors);

	MonitorDTO toMonitorDTO(Monitor monitor);

	Set<DashboardConfigDTO> toConfigDTO(Collection<DashboardConfig> config);

	DashboardConfigDTO toConfigDTO(DashboardConfig config);

	@Mapping(target = "baudRate", source = "baudRate")
	ComPortConnection toComPortConnection(ServerConnectionDTO connection);

	/**
	 * Joins the characters in the set's iteration order, which depends on the Set implementation;
	 * an empty set gives an empty string.
	 */
	default String toString(Set<Character> input)
	{
		StringBuilder sb = new StringBuilder();
		for (Character character : input)
		{
			sb.append(character);
		}
		return sb.toString();
	}

	GraderDTO toGraderDTO(Grader grader);

	List<GraderDTO> toGradersList(Collection<Grader> data);

	PackInstructionGroupDTO toPackingGroupDTO(PackInstructionGroup packingGroup);

	/**
	 * Reuses the toPackingGroupDTO mappings with source and target swapped.
	 */
	@InheritInverseConfiguration
	PackInstructionGroup toPackingGroup(PackInstructionGroupDTO packingGroup);

	@Mappings({
			// The id is sent as its toString text, and a null id stays null.
			@Mapping(target = "id", expression = "java(def.getId() != null ? def.getId().toString() : null)"),
			@Mapping(target = "comPort", source = "comPort"),
			@Mapping(target = "comPortStatus", source = "comPortStatus"),
			@Mapping(target = "flow", source = "flow")
	})
	ScannerDTO toScannerDTO(UWEGraderScannerDefinition def);

	BarcodeSetupDTO toBarcodeDTO(BarcodeConfig barcodeSetup);

	List<PackInstructionListDTO> toPackInstructionList(List<PackInstruction> packInstructions);
}
