package za.co.uweassist.web.dto.reports;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * The stored season report of a packing shed: either the session reports inline, or (once
 * migrated) a map from packing session id to the resource item holding that session's report.
 */
@Getter
@Setter
public class SeasonReportDTO
{
	/**
	 * Season year; 0 means unset.
	 */
	private int year;
	/**
	 * setMigrated writes this same field; only this name appears in the JSON.
	 */
	private boolean migratedToResourceItems;
	/**
	 * Keys are packing session ids and values are resource item ids.
	 */
	private Map<UUID, UUID> sessionReportResourceItems;
	/**
	 * The inline form, holding the whole reports.
	 */
	private List<SessionReportDTO> sessionReports;

	/**
	 * Another name for setMigratedToResourceItems; not in the JSON.
	 */
	@JsonIgnore
	public void setMigrated(boolean migrated)
	{
		this.migratedToResourceItems = migrated;
	}
}
