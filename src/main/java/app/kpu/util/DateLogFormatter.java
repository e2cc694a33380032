/*
 * Formats each java.util.logging record as the current time in the given date pattern, taken when
 * format runs, followed directly by the record's message, with no separator or line break added.
 */
package app.kpu.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public final class DateLogFormatter extends Formatter 
{
    public final SimpleDateFormat dateFormat;
    
    public DateLogFormatter(final SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }
    
    @Override
    public final String format(final LogRecord record) {
        final Date eventDate = new Date();
        eventDate.setTime(System.currentTimeMillis());
        return new StringBuilder(80).append(this.dateFormat.format(eventDate)).append(record.getMessage()).toString();
    }
}
