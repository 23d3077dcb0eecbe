/*
 * Turns every report row into an ordered property map with Jackson, takes the column names from
 * those keys, and writes a header line and one CSV line per row. exportSeasonResults only wraps
 * write in a Uni run on the worker pool; writeLine does the field quoting and line endings.
 */
package za.co.uweassist.web.dto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.smallrye.mutiny.Uni;
import io.smallrye.mutiny.infrastructure.Infrastructure;
import lombok.extern.log4j.Log4j2;
import za.co.uweassist.web.dto.reports.FlattenedSeasonRowDTO;
import za.co.uweassist.web.dto.reports.SessionReportDTO;

/**
 * Exports a season's session reports as one CSV file (exports/season-YEAR-results.csv) holding
 * the flattened season rows of every report, one row per timesheet, columns named after the row
 * properties.
 */
@Log4j2
public class DataExporter
{
	/**
	 * A LinkedHashMap keeps the row properties in Jackson's order, and that order becomes the
	 * column order of the file.
	 */
	private static final TypeReference<LinkedHashMap<String, Object>> ROW = new TypeReference<>()
	{
	};

	/**
	 * Relative path, so the folder lands in the process's working directory.
	 */
	private final Path directory = Path.of("exports");
	/**
	 * JavaTimeModule lets the LocalDateTime fields convert, and with timestamps disabled they come
	 * out as ISO text rather than number arrays.
	 */
	private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

	/**
	 * Writes the file on a worker thread; completes with TRUE once written, or fails with the
	 * I/O error.
	 */
	public Uni<Boolean> exportSeasonResults(int seasonYear, List<SessionReportDTO> reports)
	{
		// The supplier runs only when the Uni is subscribed, so nothing is written before then and
		// each new subscription writes the file again.
		return Uni.createFrom()
				.item(() -> write(seasonYear, reports))
				.runSubscriptionOn(Infrastructure.getDefaultWorkerPool());
	}

	private Boolean write(int seasonYear, List<SessionReportDTO> reports)
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		for (SessionReportDTO report : reports)
		{
			// Null reports and reports without rows are skipped, so one empty report does not fail
			// the export.
			if (report == null || report.getSeasonRows() == null)
			{
				continue;
			}
			for (FlattenedSeasonRowDTO row : report.getSeasonRows())
			{
				rows.add(mapper.convertValue(row, ROW));
			}
		}
		// For example season 7 gives exports/season-7-results.csv; an existing file is
		// overwritten.
		Path file = directory.resolve("season-" + seasonYear + "-results.csv");
		try
		{
			Files.createDirectories(directory);
			try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
			{
				// Every row comes from the same class, so the first row's keys serve as the
				// header; with no rows the header is taken from an empty row, so the file still
				// has its column line.
				List<String> columns = rows.isEmpty()
						? new ArrayList<>(mapper.convertValue(new FlattenedSeasonRowDTO(), ROW).keySet())
						: new ArrayList<>(rows.get(0).keySet());
				writeLine(out, columns);
				for (Map<String, Object> row : rows)
				{
					List<Object> values = new ArrayList<>(columns.size());
					for (String column : columns)
					{
						// A key missing from a row gives null, which writeLine writes as an empty
						// field.
						values.add(row.get(column));
					}
					writeLine(out, values);
				}
			}
		}
		catch (IOException e)
		{
			// Wrapped unchecked so the supplier can throw it; the Uni then fails with this error.
			throw new UncheckedIOException("Could not export season " + seasonYear + " to " + file, e);
		}
		log.info("Exported {} season row(s) of {} session report(s) for season {} to {}", rows.size(), reports.size(), seasonYear, file);
		return Boolean.TRUE;
	}

	private static void writeLine(Writer out, List<?> values) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.size(); i++)
		{
			if (i > 0)
			{
				line.append(',');
			}
			Object value = values.get(i);
			// Null becomes an empty field; for example the value a"b is written as "a""b".
			String text = value == null ? "" : value.toString();
			// Quote fields holding a separator, quote or line break; quotes are doubled.
			if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r"))
			{
				text = "\"" + text.replace("\"", "\"\"") + "\"";
			}
			line.append(text);
		}
		// Each line ends with CR LF, as in the common CSV convention.
		out.write(line.append("\r\n").toString());
	}
}
