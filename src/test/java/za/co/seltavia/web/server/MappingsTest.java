/*
 * Exercises the mappers that turn client-side totals, timesheets, sessions and farms into web
 * DTOs, checking exact values for defaults, first-transaction times, two-decimal flooring, date
 * cut-offs and the nested farm structure. The ResultsMappings tests build small totals objects and
 * read back a ResultsDTO. The farm test builds a full fixture through the farm() helper and then
 * walks the mapped shed, scanners, monitors, servers and graders. Mappers come either from
 * MapStruct's Mappers.getMapper or from the INSTANCE fields. Each test builds its own input, so
 * the tests share no state and can run in any order.
 */
package za.co.seltavia.web.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.mapstruct.factory.Mappers;

import za.co.uweassist.client.barcodes.BarcodeBatchSummary;
import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.dashboards.DashboardTypes;
import za.co.uweassist.client.farms.Farm;
import za.co.uweassist.client.graders.Grader;
import za.co.uweassist.client.graders.Monitor;
import za.co.uweassist.client.graders.MonitorsList;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.BarcodeConfig;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.web.dto.FarmDTO;
import za.co.uweassist.web.dto.GraderDTO;
import za.co.uweassist.web.dto.MaterialDTO;
import za.co.uweassist.web.dto.PackingShedDTO;
import za.co.uweassist.web.dto.ServerDTO;
import za.co.uweassist.web.dto.session.ResultsDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MappingsTest
{
	@Test
	void resultsFillMissingValues()
	{
		// Mappers.getMapper loads the MapStruct-generated implementation of the mapper interface.
		ResultsMappings results = Mappers.getMapper(ResultsMappings.class);
		WasteTotalsType waste = new WasteTotalsType();
		waste.setUnitCount(3);
		waste.setTotalWasteWeight(1.5);
		// Only the waste count and weight are set. The remaining assertions check the defaults the
		// mapper fills in: an empty session id, zeros for counts and doubles, LocalDateTime.MIN as
		// the first-transaction time, and an empty per-hour map rather than a null one.
		ResultsDTO dto = results.toResultsDTO(waste);
		// The waste total's unit count lands in totalWasteCount.
		assertEquals(List.of(3, 1.5), List.of(dto.getTotalWasteCount(), dto.getTotalWasteWeight()));
		assertEquals("", dto.getPackingSessionId());
		assertEquals(List.of(0, 0, 0), List.of(dto.getTotalScannedCount(), dto.getLocks(), dto.getWeighedUnits()));
		assertEquals(List.of(0.0, 0.0, 0.0), List.of(dto.getWeighedBonusCents(), dto.getScannedPallets(), dto.getWastePercentageBarcode()));
		assertEquals(LocalDateTime.MIN, dto.getTimeOfFirstWeighedTransaction());
		assertTrue(dto.getPerHourScannedTotals()
		              .isEmpty());
		// a session without id or bonus structure
		ResultsDTO session = results.toResultsDTO(new PackingSession<>());
		// A fresh session has no id, so its id also falls back to "". With no bonus structure, its
		// target maps to 0.0.
		assertEquals("", session.getPackingSessionId());
		assertEquals(0.0, session.getTarget());
	}

	/**
	 * A timesheet weighed for two instructions, 08:00-09:00 and 10:00-11:00, and scanned for one
	 * from 08:30 to 09:30, starts at its first weighing and its first scan.
	 */
	@Test
	void aTimesheetsFirstTimesAreItsEarliest()
	{
		OffsetDateTime eight = OffsetDateTime.of(2024, 3, 5, 8, 0, 0, 0, ZoneOffset.UTC);
		PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
		// Two scale entries go under random instruction ids, so the test does not control their
		// map order. The mapper must find the 08:00 start by comparing times, not by taking the
		// first entry.
		timesheet.getScaleResults()
		         .put(UUID.randomUUID(), weighed(eight, eight.plusHours(1)));
		timesheet.getScaleResults()
		         .put(UUID.randomUUID(), weighed(eight.plusHours(2), eight.plusHours(3)));
		BarcodeTotalsType scanned = new BarcodeTotalsType();
		// The barcode totals hold their first scan time in the field named
		// timeOfFirstWeighedTransaction. The DTO is expected to expose it as the scanned first
		// time, 08:30.
		scanned.setTimeOfFirstWeighedTransaction(eight.plusMinutes(30));
		scanned.setTimeOfLastWeighedTransaction(eight.plusMinutes(90));
		timesheet.getBarcodeResults()
		         .put(UUID.randomUUID(), scanned);
		ResultsDTO dto = Mappers.getMapper(ResultsMappings.class)
		                        .toResultsDTO(timesheet);
		// The expected pair is the earliest weighing start (08:00 of the two scale entries) and
		// the only scan start.
		assertEquals(List.of(eight.toLocalDateTime(), eight.plusMinutes(30)
		                                                 .toLocalDateTime()), List.of(dto.getTimeOfFirstWeighedTransaction(), dto.getTimeOfFirstScannedTransaction()));
	}

	/**
	 * Scale totals and then barcode totals applied to one results object: each side keeps its own
	 * first time.
	 */
	@Test
	void aBarcodeUpdateKeepsTheWeighedFirstTime()
	{
		OffsetDateTime eight = OffsetDateTime.of(2024, 3, 5, 8, 0, 0, 0, ZoneOffset.UTC);
		ResultsMappings results = Mappers.getMapper(ResultsMappings.class);
		ResultsDTO dto = new ResultsDTO();
		// The same DTO is updated twice. The later barcode update must fill only the scanned first
		// time and leave the weighed 08:00 from the scale update in place.
		results.updateResultsDTO(dto, weighed(eight, eight.plusHours(1)));
		BarcodeTotalsType scanned = new BarcodeTotalsType();
		scanned.setTimeOfFirstWeighedTransaction(eight.plusHours(2));
		results.updateResultsDTO(dto, scanned);
		assertEquals(List.of(eight.toLocalDateTime(), eight.plusHours(2)
		                                                 .toLocalDateTime()), List.of(dto.getTimeOfFirstWeighedTransaction(), dto.getTimeOfFirstScannedTransaction()));
	}

	/**
	 * Builds scale totals that carry only a first and last weighing time; every count keeps its
	 * default.
	 */
	private static ScaleTotalsType weighed(OffsetDateTime first, OffsetDateTime last)
	{
		ScaleTotalsType totals = new ScaleTotalsType();
		totals.setTimeOfFirstWeighedTransaction(first);
		totals.setTimeOfLastWeighedTransaction(last);
		return totals;
	}

	@Test
	void toPreciseDoubleFloorsToTwoDecimals()
	{
		// 3.149 gives 3.14, not the rounded 3.15, so values are floored to hundredths.
		assertEquals(3.14, TypeMappings.INSTANCE.toPreciseDouble(3.149));
		// -1.231 gives -1.24, so the floor goes toward negative infinity rather than truncating to
		// -1.23.
		assertEquals(-1.24, TypeMappings.INSTANCE.toPreciseDouble(-1.231));
		// 0.1 + 0.2 is slightly above 0.3 as a double, and flooring its hundredths still yields
		// exactly 0.3.
		assertEquals(0.3, TypeMappings.INSTANCE.toPreciseDouble(0.1 + 0.2));
	}

	@Test
	void toLocalDateTimeGivesNullPastTheYear2500()
	{
		DateTimeMappings dates = Mappers.getMapper(DateTimeMappings.class);
		// This value falls in the year after the cut-off, at two hours ahead of UTC. Its UTC
		// instant still lies in the cut-off year, so the expected null shows the year is not
		// judged after converting to UTC.
		assertNull(dates.toLocalDateTime(OffsetDateTime.of(2501, 1, 1, 0, 0, 0, 0, ZoneOffset.ofHours(2))));
		// The last hour of the cut-off year, given in UTC, comes back with the same fields.
		assertEquals(LocalDateTime.of(2500, 12, 31, 23, 0), dates.toLocalDateTime(OffsetDateTime.of(2500, 12, 31, 23, 0, 0, 0, ZoneOffset.UTC)));
		assertNull(dates.toLocalDateTime(null));
	}

	@Test
	void toFarmDTO()
	{
		Farm<?> farm = farm();
		FarmDTO dto = TypeMappings.INSTANCE.toFarmDTO(farm);
		assertEquals(List.of(farm.getId(), farm.getName()), List.of(dto.getId(), dto.getName()));
		// Materials and pack instructions come from the farm. The pack instruction's int file
		// number 1 is expected as the string "1".
		assertEquals(List.of("Material 01"), dto.getMaterials()
		                                        .stream()
		                                        .map(MaterialDTO::getName)
		                                        .toList());
		assertEquals(List.of("1"), dto.getPackInstructions()
		                              .stream()
		                              .map(p -> p.getFileNumber())
		                              .toList());
		PackingShedDTO shed = dto.getPackingSheds()
		                         .get(0);
		assertEquals(List.of(510), shed.getScanners()
		                               .stream()
		                               .map(s -> s.getComPort())
		                               .toList());
		// farm() sets 10.129, which comes out as 10.12, the same two-decimal flooring that
		// toPreciseDouble shows.
		assertEquals(10.12, shed.getMonitors()
		                        .get(0)
		                        .getMonitorXPosition());
		ServerDTO one = shed.getServers()
		                    .get(0);
		ServerDTO two = shed.getServers()
		                    .get(1);
		assertEquals(List.of(500, 9600), List.of(one.getConnection()
		                                            .getComPort(), one.getConnection()
		                                                              .getBaudRate()));
		assertEquals("Lora2", one.getProperties()
		                         .getFirmwareVersion());
		// The second server has no properties object, and its DTO properties stay null rather than
		// becoming an empty object.
		assertNull(two.getProperties());
		// only server 1 has a grader selected for the session
		assertEquals(List.of(true, false), List.of(one.isHasGradersInCurrentSession(), two.isHasGradersInCurrentSession()));
		assertEquals(List.of(true, false), two.getGraders()
		                                      .stream()
		                                      .map(GraderDTO::isEnabled)
		                                      .toList());
		GraderDTO grader = one.getGraders()
		                      .get(0);
		// 12.349 floors to 12.34. With 3 messages received, 2 succeeded and 1 failed, the rates
		// are 2/3 and 1/3 as percentages, floored to 66.66 and 33.33 rather than rounded to 66.67.
		assertEquals(List.of(12.34, 66.66, 33.33), List.of(grader.getStandardWeight1(), grader.getSuccessRate(), grader.getFailureRate()));
		// The last ack time is expected as ISO text without a zone or fraction, and the full
		// station name uses the two-digit station number.
		assertEquals(List.of("Online", "2024-03-05T14:07:09", "Station 01"), List.of(grader.getStatus(), grader.getLastAckTime(), grader.getStationFullName()));
	}

	/**
	 * TestData's farm with grader 1 selected and with figures, a default dashboard, a monitor, a
	 * barcode config and a pack instruction using material 1.
	 */
	private static Farm<?> farm()
	{
		Farm<?> farm = TestData.farm(false, 500);
		PackingShed<?> shed = TestData.shed(farm);
		// Grader 1 is later read as server one's first grader. Selecting it is what makes server
		// one, and not server two, report graders in the current session.
		Grader<?> grader = shed.getGrader(1);
		grader.setSelected(true);
		grader.setStandardWeight1(12.349);
		// These message counts are the inputs for the success and failure rates asserted above.
		grader.setMessagesReceived(3);
		grader.setMessagesSuccess(2);
		grader.setMessagesFailed(1);
		grader.setLastAckTime(LocalDateTime.of(2024, 3, 5, 14, 7, 9));
		// The same config object serves as the shed's default and as the monitor's only slideshow
		// entry.
		DashboardConfig config = new DashboardConfig();
		config.setId(UUID.randomUUID());
		config.setOrder(1);
		config.setType(DashboardTypes.Scales);
		shed.setDefaultConfig(config);
		Monitor monitor = new Monitor();
		monitor.setId(UUID.randomUUID());
		monitor.setMonitorNumber(1);
		monitor.setMonitorXPosition(10.129);
		monitor.setMonitorStartXPosition(0.0);
		monitor.setMonitorXWidth(1920.0);
		monitor.getSlideshow()
		       .add(config);
		// A fresh MonitorsList replaces the shed's monitors, so the monitor read back at index 0
		// is this one.
		shed.setMonitors(new MonitorsList());
		shed.getMonitors()
		    .getMonitors()
		    .add(monitor);
		// The barcode config and its logo adjustment travel with the shed, but no assertion reads
		// them.
		BarcodeConfig.Adjustment adjustment = new BarcodeConfig.Adjustment();
		adjustment.scale = 1.25;
		shed.setBarcodeConfig(new BarcodeConfig());
		shed.getBarcodeConfig()
		    .getAdjustments()
		    .put("logo", adjustment);
		PackInstruction instruction = new PackInstruction();
		instruction.setId(UUID.randomUUID());
		instruction.setName("Pack A");
		instruction.setFileNumber(1);
		// The image uses the farm's first material, the one expected as "Material 01".
		instruction.setImage1(farm.getAllMaterials()
		                          .get(0));
		// One summary object serves as both the overall summary and the single daily summary.
		BarcodeBatchSummary summary = new BarcodeBatchSummary();
		summary.setBarcodesCreated(5);
		instruction.setSummary(summary);
		instruction.getDailySummaries()
		           .put(LocalDate.of(2024, 3, 5), summary);
		// The generated checksum is recorded against grader number 1.
		instruction.addGraderChecksum(1, instruction.generateChecksum());
		farm.getPackInstructions()
		    .add(instruction);
		return farm;
	}
}
