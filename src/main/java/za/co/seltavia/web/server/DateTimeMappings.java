package za.co.seltavia.web.server;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.mapstruct.Mapper;

/**
 * Date conversion shared by the other mappers.
 */
@Mapper
public interface DateTimeMappings {
    /**
     * Safely convert an OffsetDateTime to LocalDateTime without throwing errors.
     * 
     * @param instant the OffsetDateTime to convert
     * @return LocalDateTime representation or null if the conversion is not possible
     */
    default LocalDateTime toLocalDateTime(OffsetDateTime instant) {
        if (instant == null) {
            return null;
        }
        // Any error during conversion is swallowed and yields null, so callers must treat null as
        // "not convertible" as well as "absent".
        try {
            // Years past 2500 are treated as not convertible
            int year = instant.getYear();
            // For example, 2501-01-01T00:00+02:00 gives null, while 2500-12-31T23:00Z passes and
            // is converted.
            if (year > 2500) {
                return null;
            }
            LocalDateTime ldt = instant.toLocalDateTime();
            // Extra safety: reject the result if its year still exceeds the limit
            if (ldt == null || ldt.getYear() > 2500) {
                return null;
            }
            return ldt;
        } catch (Throwable ignored) {
            // If any unexpected error occurs during conversion, treat it as not convertible
            return null;
        }
    }
}
