/*
 * Builds one session report through ReportMappings.toSessionReportDTO in a static initializer and
 * checks it from three angles: session and per-instruction totals, the line, station and staff
 * drill-down, and the flattened season rows. report() assembles the session, line, stations and
 * timesheets from the helpers at the bottom. Every totals object uses a target of 10 and 4.5 per
 * EKW, so target kilograms always work out to 45. The first three tests only read the shared
 * REPORT. The parameterized test builds its own session to check a report whose scale or barcode
 * map is missing.
 */
package za.co.seltavia.web.server;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import za.co.uweassist.client.dashboards.DashboardConfig;
import za.co.uweassist.client.graders.Station;
import za.co.uweassist.client.packinstruction.PackInstruction;
import za.co.uweassist.client.packshed.PackingShed;
import za.co.uweassist.client.session.PackingSession;
import za.co.uweassist.client.session.SessionLine;
import za.co.uweassist.client.session.totals.BarcodeTotalsType;
import za.co.uweassist.client.session.totals.ScaleTotalsType;
import za.co.uweassist.client.session.totals.WasteTotalsType;
import za.co.uweassist.client.staff.PackingStaffTimesheet;
import za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO;
import za.co.uweassist.web.dto.reports.PackInstructionReportDTO;
import za.co.uweassist.web.dto.reports.ReportDTO;
import za.co.uweassist.web.dto.reports.ScaleOrBarcodeDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;
import za.co.uweassist.web.dto.reports.SessionStationReportDTO;
import za.co.uweassist.web.dto.reports.SessionStationStaffReportDTO;
import za.co.uweassist.web.dto.session.PackingSessionBonusStructureDTO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One session report, worked out by hand: pack instructions A and B are listed, X only has scale
 * results; line 1 has station 1 (Ann's two timesheets, an unallocated one, 3 kg station waste) and
 * station 2 (two timesheets of an unnumbered packer named " Cy" / "cy "). Targets are 10 EKW at
 * 4.5 kg per EKW.
 */
class ReportMappingsTest
{
	/**
	 * The 10:00 UTC hour, used as a per-hour key and as Ann's last weighing time.
	 */
	private static final OffsetDateTime TEN = OffsetDateTime.of(2024, 3, 5, 10, 0, 0, 0, ZoneOffset.UTC);
	/**
	 * A and B are passed as listed instructions; X only appears in the session's scale results.
	 */
	private static final UUID A = UUID.randomUUID();
	private static final UUID B = UUID.randomUUID();
	private static final UUID X = UUID.randomUUID();
	private static final UUID SESSION = UUID.randomUUID();
	/**
	 * ANN_1 is kept in a field so the row test can compare its timesheet id. It must be declared
	 * before REPORT, because static fields initialise in textual order and report() changes it.
	 */
	private static final PackingStaffTimesheet ANN_1 = timesheet(SESSION, 1, 7, "Ann", scale(8, 36, 8));
	private static final SessionReportDTO REPORT = report();

	private static SessionReportDTO report()
	{
		PackingSession<?> session = new PackingSession<>();
		session.setId(SESSION);
		session.setReportName("Day 1");
		PackingSessionBonusStructureDTO bonus = new PackingSessionBonusStructureDTO();
		bonus.setNumberOfUnitsOfTargetReachEKW(10);
		bonus.setTargetReachEKW(4.5);
		session.setBonusStructure(bonus);
		// A has 20 units, 90 kg and 20 EKW, split into 12 units at 10:00 and 8 units at 11:00.
		ScaleTotalsType a = scale(20, 90, 20);
		a.getPerHourTotals().put(TEN, scale(12, 54, 12));
		a.getPerHourTotals().put(TEN.plusHours(1), scale(8, 36, 8));
		// X has 5 units, 10 kg and 2 locks, all at 10:00, so the session hours come to 12 + 5 = 17
		// and 8.
		ScaleTotalsType x = scale(5, 10, 5);
		x.setLocks(2);
		x.getPerHourTotals().put(TEN, scale(5, 10, 5));
		session.getScaleResults().put(A, a);
		session.getScaleResults().put(X, x);
		session.getBarcodeResults().put(A, barcode(10, 45, 10));

		// Station 1 weighs 14 units (14 EKW) and scans 12 EKW for A. Station 2 weighs 6.
		Station<?> one = station(1, scale(14, 63, 14));
		one.getBarcodeResults().put(A, barcode(12, 54, 12));
		// This waste belongs to the station, not to any timesheet: 2 units and 3 kg.
		WasteTotalsType waste = new WasteTotalsType();
		waste.setUnitCount(2);
		waste.setTotalWasteWeight(3);
		one.setWasteResult(waste);
		SessionLine line = new SessionLine();
		line.setName("Line 1");
		line.getStations().addAll(List.of(one, station(2, scale(6, 27, 6))));
		session.getLines().add(line);

		// timesheet() stored the scale totals under A, so get(A) is not null. ANN_1 is the only
		// timesheet given a last weighing time, and the only one with barcode results.
		ANN_1.getScaleResults().get(A).setTimeOfLastWeighedTransaction(TEN);
		ANN_1.getBarcodeResults().put(A, barcode(5, 22.5, 5));
		// The list order decides staff order and row order. The last timesheet belongs to another
		// session; if it were not left out, its 50 units would show in Ann's totals.
		List<PackingStaffTimesheet> timesheets = List.of(ANN_1,
		                                                 timesheet(SESSION, 1, -10111, "Unallocated", scale(2, 9, 2)),
		                                                 timesheet(SESSION, 1, 7, "Ann", scale(4, 18, 4)),
		                                                 timesheet(SESSION, 2, null, " Cy", scale(4, 18, 4)),
		                                                 timesheet(SESSION, 2, null, "cy ", scale(2, 9, 2)),
		                                                 timesheet(UUID.randomUUID(), 1, 7, "Ann", scale(50, 50, 50)));

		PackingShed<?> shed = new PackingShed<>();
		DashboardConfig config = new DashboardConfig();
		config.setDashboardReportName("Main");
		shed.setDefaultConfig(config);
		// The listed instructions are A (file number 3) and then B (file number 4).
		return ReportMappings.INSTANCE.toSessionReportDTO(session, SESSION, timesheets, shed, List.of(instruction(A, "Pack A", 3), instruction(B, "Pack B", 4)));
	}

	@Test
	void sessionTotalsAndInstructions()
	{
		assertEquals("Main", REPORT.getDashboardConfig()
		                           .getDashboardReportName());
		ScaleOrBarcodeDTO scale = REPORT.getScaleOrBarcode()
		                                .get(0);
		ScaleOrBarcodeDTO barcode = REPORT.getScaleOrBarcode()
		                                  .get(1);
		assertEquals(List.of("Scale", "Barcode"), List.of(scale.getId(), barcode.getId()));
		ReportDTO totals = scale.getSessionResults();
		// 25 = 20 + 5 and 100 = 90 + 10. The 2 locks come from X. The target stays 10 EKW rather
		// than the 20 a sum over A and X would give, and 45 kg = 10 × 4.5.
		assertEquals(List.of(25.0, 100.0, 2.0, 10.0, 45.0), List.of(totals.getCount(), totals.getWeight(), totals.getLocks(), totals.getTargetEkw(), totals.getTargetKg()));
		// hours merged across the instructions, ascending
		assertEquals(List.of(17.0, 8.0), totals.getTimed()
		                                       .stream()
		                                       .map(t -> t.getTimeResult()
		                                                  .getCount())
		                                       .toList());
		assertEquals(10.0, barcode.getSessionResults()
		                          .getCount());
		// listed instructions first, even without results, then the other ids of the results
		assertEquals(List.of(A, B, X), ids(scale));
		// X has no barcode results, so the Barcode half lists only the two listed ids.
		assertEquals(List.of(A, B), ids(barcode));
		PackInstructionReportDTO a = scale.getPerInstructionResults()
		                                  .get(0);
		// The int file number 3 comes back as the string "3".
		assertEquals(List.of("Pack A", "3"), List.of(a.getName(), a.getFileNumber()));
		assertEquals(List.of(20.0, 10.0, 45.0), List.of(a.getResults()
		                                                 .getCount(), a.getResults()
		                                                               .getTargetEkw(), a.getResults()
		                                                                                 .getTargetKg()));
		// B has no results but still reports a count of 0.0.
		assertEquals(0.0, scale.getPerInstructionResults()
		                       .get(1)
		                       .getResults()
		                       .getCount());
		// X is not among the listed instructions, so it has no name and gets "".
		assertEquals("", scale.getPerInstructionResults()
		                      .get(2)
		                      .getName());
	}

	@Test
	void linesStationsAndStaff()
	{
		var line = REPORT.getScaleOrBarcode()
		                 .get(0)
		                 .getPerInstructionResults()
		                 .get(0)
		                 .getSessionLineResults()
		                 .get(0);
		ReportDTO lineTotals = line.getLineResults();
		// 20 = 14 + 6. Under target, 16 = 10 + 6, because station 2's 6 EKW lies wholly under its
		// target of 10. The 4 bonus EKW come from station 1 alone, and the 3 kg of waste is
		// station 1's.
		assertEquals(List.of(20.0, 16.0, 4.0, 3.0), List.of(lineTotals.getCount(), lineTotals.getPackedUnderTargetEkw(), lineTotals.getPackedBonusEkw(), lineTotals.getWasteKg()));
		List<SessionStationReportDTO> stations = line.getStationResults();
		// Station numbers 1 and 2 are formatted with two digits.
		assertEquals(List.of("01", "02"), stations.stream()
		                                        .map(SessionStationReportDTO::getStationName)
		                                        .toList());
		// 14 EKW against a target of 10; waste from the station's own waste result
		ReportDTO one = stations.get(0)
		                        .getStationResults();
		assertEquals(List.of(10.0, 4.0, 2.0, 3.0), List.of(one.getPackedUnderTargetEkw(), one.getPackedBonusEkw(), one.getWasteCount(), one.getWasteKg()));
		// 3 kg of waste at 4.5 kg per EKW is about 0.667 EKW.
		assertEquals(3 / 4.5, one.getWasteAsEkw(), 1e-9);
		ReportDTO scanned = REPORT.getScaleOrBarcode()
		                          .get(1)
		                          .getPerInstructionResults()
		                          .get(0)
		                          .getSessionLineResults()
		                          .get(0)
		                          .getStationResults()
		                          .get(0)
		                          .getStationResults();
		// Station 1 scanned 12 EKW, which gives 10 under target and 2 as bonus.
		assertEquals(List.of(10.0, 2.0), List.of(scanned.getPackedUnderTargetEkw(), scanned.getPackedBonusEkw()));

		// grouped by staff number (the other session's timesheet is left out), then by trimmed lower-case name
		List<SessionStationStaffReportDTO> staff = stations.get(0)
		                                                   .getSessionStaffResults();
		// Staff appear in the order of their first timesheet: Ann before the unallocated entry.
		assertEquals(List.of("7", "-10111"), staff.stream()
		                                         .map(SessionStationStaffReportDTO::getStaffNumber)
		                                         .toList());
		SessionStationStaffReportDTO ann = staff.get(0);
		// The id is a name-based UUID of "station|staff number", so it stays the same across runs
		// even though the timesheet ids are random.
		assertEquals(UUID.nameUUIDFromBytes("1|7".getBytes(StandardCharsets.UTF_8)), ann.getId());
		// 8 + 4 = 12 units and 36 + 18 = 54 kg.
		assertEquals(List.of(12.0, 54.0), List.of(ann.getTimesheets()
		                                             .getCount(), ann.getTimesheets()
		                                                             .getWeight()));
		assertEquals(2, ann.getTimesheetEntries()
		                   .size());
		List<SessionStationStaffReportDTO> two = stations.get(1)
		                                                 .getSessionStaffResults();
		assertEquals(1, two.size());
		// The name is kept as the first timesheet gave it, untrimmed; a null staff number shows as
		// "N/A".
		assertEquals(List.of(" Cy", "N/A"), List.of(two.get(0)
		                                               .getStaffName(), two.get(0)
		                                                                   .getStaffNumber()));
		// With no staff number, the id uses the trimmed lower-case name, so " Cy" and "cy " fall
		// into one group.
		assertEquals(UUID.nameUUIDFromBytes("2|cy".getBytes(StandardCharsets.UTF_8)), two.get(0)
		                                                                                .getId());
		// 4 + 2 = 6 units across the two grouped timesheets.
		assertEquals(6.0, two.get(0)
		                     .getTimesheets()
		                     .getCount());
	}

	@Test
	void seasonRowsOnePerTimesheet()
	{
		List<FlattenedSeasonRowDTO> rows = REPORT.getSeasonRows();
		// Scale: A, B, X x 5 timesheets; Barcode: A, B x 5
		assertEquals(25, rows.size());
		// Row ids are 1-based strings, so the 25th row is "25".
		assertEquals("25", rows.get(24)
		                       .getRowId());
		FlattenedSeasonRowDTO first = rows.get(0);
		FlattenedSeasonRowDTO second = rows.get(1);
		assertEquals(List.of("Day 1", "Scale", "Pack A", "Line 1", "01", ANN_1.getId()
		                                                                    .toString()),
		             List.of(first.getSessionName(), first.getType(), first.getPackInstructionName(), first.getLineName(), first.getStationNumber(), first.getTimesheetId()));
		assertEquals(8.0, first.getTotalWeighedCount());
		// the station's waste on its first row only
		assertEquals(List.of(2.0, 3.0), List.of(first.getTotalWasteCount(), first.getTotalWasteWeight()));
		// 3 kg of waste over Ann's 36 kg plus the 3 kg waste is 3 / 39, about 7.69 %, the same
		// waste / (packed + waste) formula as ResultsDTO.
		assertEquals(3 / 39.0 * 100, first.getWastePercentageScale(), 1e-9);
		// The next row at the station carries no waste weight.
		assertEquals(0.0, second.getTotalWasteWeight());
		// Ann plus the unallocated work with a count; Ann's two timesheets are the entries
		assertEquals(List.of(2, 2), List.of(first.getStaffCountAtStation(), first.getEntriesCountAtStation()));
		assertTrue(first.isUnallocatedHasValues());
		// ANN_1 is the only timesheet with a last weighing time (10:00). Its row is flagged old;
		// the next row is not.
		assertTrue(first.isLastLogOld());
		assertFalse(second.isLastLogOld());
		// Row 3 is station 2's first row: one staff member (the grouped Cy) with two entries.
		assertEquals(List.of(1, 2), List.of(rows.get(3)
		                                        .getStaffCountAtStation(), rows.get(3)
		                                                                       .getEntriesCountAtStation()));
		// Pack B: the unallocated timesheet has no count there
		FlattenedSeasonRowDTO b = rows.get(5);
		// Row 5 comes right after the five Pack A rows.
		assertEquals("Pack B", b.getPackInstructionName());
		assertEquals(1, b.getStaffCountAtStation());
		assertFalse(b.isUnallocatedHasValues());
		// Barcode rows carry no waste
		FlattenedSeasonRowDTO scanned = rows.get(15);
		// Index 15 is the first Barcode row, after the 15 Scale rows. Its count of 5 is ANN_1's
		// barcode count for A.
		assertEquals(List.of("Barcode", "16"), List.of(scanned.getType(), scanned.getRowId()));
		assertEquals(List.of(5.0, 0.0), List.of(scanned.getCount(), scanned.getTotalWasteWeight()));
	}

	/**
	 * A stored session may hold no scale or no barcode results map at all; its node then reports
	 * no results, and the listed instructions are still there.
	 */
	@ParameterizedTest
	@ValueSource(strings = {"Scale", "Barcode"})
	void aSessionWithoutAResultsMapStillGivesItsReport(String type)
	{
		PackingSession<?> session = new PackingSession<>();
		session.setId(SESSION);
		// Both maps are filled first, and then the one under test is set to null.
		session.getScaleResults()
		       .put(A, scale(20, 90, 20));
		session.getBarcodeResults()
		       .put(A, barcode(10, 45, 10));
		if ("Scale".equals(type))
		{
			session.setScaleResults(null);
		}
		else
		{
			session.setBarcodeResults(null);
		}
		SessionReportDTO report = ReportMappings.INSTANCE.toSessionReportDTO(session, SESSION, List.of(), new PackingShed<>(), List.of(instruction(A, "Pack A", 3)));
		ScaleOrBarcodeDTO node = report.getScaleOrBarcode()
		                               .stream()
		                               .filter(n -> type.equals(n.getId()))
		                               .findFirst()
		                               .orElseThrow();
		// The node that lost its map still exists and reports a count of 0.0.
		assertEquals(0.0, node.getSessionResults()
		                      .getCount());
		assertEquals(List.of(A), ids(node));
	}

	private static List<UUID> ids(ScaleOrBarcodeDTO node)
	{
		return node.getPerInstructionResults()
		           .stream()
		           .map(PackInstructionReportDTO::getId)
		           .toList();
	}

	/**
	 * The count serves as both the unit count and the weighed count. Every scale total shares a
	 * target of 10 and 4.5 per EKW.
	 */
	private static ScaleTotalsType scale(int count, double weight, double ekw)
	{
		ScaleTotalsType totals = new ScaleTotalsType();
		totals.setUnitCount(count);
		totals.setTotalWeighedCount(count);
		totals.setTotalWeighedWeight(weight);
		totals.setWeighedEkwCount(ekw);
		totals.setTarget(10);
		totals.setEkw(4.5);
		return totals;
	}

	private static BarcodeTotalsType barcode(int count, double weight, double ekw)
	{
		BarcodeTotalsType totals = new BarcodeTotalsType();
		totals.setUnitCount(count);
		totals.setTotalScannedCount(count);
		totals.setTotalScannedWeight(weight);
		totals.setScannedEkwCount(ekw);
		totals.setTarget(10);
		totals.setEkw(4.5);
		return totals;
	}

	/**
	 * Stations hold scale results for A only.
	 */
	private static Station<?> station(int number, ScaleTotalsType a)
	{
		Station<?> station = new Station<>();
		station.setId(UUID.randomUUID());
		station.setStationNumber(number);
		station.getScaleResults()
		       .put(A, a);
		return station;
	}

	/**
	 * Timesheets hold scale results for A only. That is why no timesheet has a count under Pack B,
	 * including the unallocated one.
	 */
	private static PackingStaffTimesheet timesheet(UUID session, int station, Integer staff, String name, ScaleTotalsType a)
	{
		PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
		timesheet.setId(UUID.randomUUID());
		timesheet.setPackingSessionId(session);
		timesheet.setStationNumber(station);
		timesheet.setStaffMemberNumber(staff);
		timesheet.setPackingStaffName(name);
		timesheet.getScaleResults()
		         .put(A, a);
		return timesheet;
	}

	private static PackInstruction instruction(UUID id, String name, int fileNumber)
	{
		PackInstruction instruction = new PackInstruction();
		instruction.setId(id);
		instruction.setName(name);
		instruction.setFileNumber(fileNumber);
		return instruction;
	}
}
