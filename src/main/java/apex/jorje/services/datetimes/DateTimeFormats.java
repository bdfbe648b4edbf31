package apex.jorje.services.datetimes;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

/**
 * Parses the text of date, time and date-time literals, in ISO-8601 form. Invalid text throws
 * {@link java.time.DateTimeException}.
 */
public final class DateTimeFormats {
    private DateTimeFormats() {}

    /**
     * A date such as 2024-02-29.
     */
    public static LocalDate fromDate(String text) {
        // ISO_LOCAL_DATE resolves strictly, so 2023-02-29 throws rather than rolling over.
        return LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * A time such as 10:15:30, 10:15:30.250Z or 10:15:30+01:00; with an offset it gives an
     * {@link OffsetTime}, without one a {@link LocalTime}.
     */
    public static Temporal fromTime(String text) {
        // OffsetTime is tried first, so an offset is never dropped. The cast holds because both
        // results are Temporal.
        return (Temporal) DateTimeFormatter.ISO_TIME.parseBest(text, OffsetTime::from, LocalTime::from);
    }

    /**
     * A date and time with an offset, such as 2024-02-29T10:15:30Z or 2024-02-29T10:15:30-08:00.
     */
    public static OffsetDateTime fromDateTime(String text) {
        // Text without an offset, such as 2024-02-29T10:15:30, throws.
        return OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
