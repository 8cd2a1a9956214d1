/*
 * Gson adapter that writes Date values as ISO offset date-time strings in the JVM default zone,
 * with java.sql.Date written as its calendar day at midnight.
 */
package fr.milevex.nsbf.opencell.dto.serdes;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateOnlyAdapter extends TypeAdapter<Date> {

  private static final DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
  /**
   * Read once at class load, so a later change of the default zone does not alter the output.
   */
  private static final ZoneId zoneId = ZoneId.systemDefault();

  @Override
  public void write(JsonWriter out, Date date) throws IOException {
    if (date == null) {
      out.nullValue();
      return;
    }
    ZonedDateTime zonedDateTime;

    // java.sql.Date.toInstant throws UnsupportedOperationException, so the day comes from
    // toLocalDate instead, and the time always prints as 00:00 with the zone offset.
    if (date instanceof java.sql.Date sqlDate) {
      zonedDateTime = sqlDate.toLocalDate().atStartOfDay(zoneId);
    } else {
      zonedDateTime = ZonedDateTime.ofInstant(date.toInstant(), zoneId);
    }

    out.value(formatter.format(zonedDateTime));
  }

  @Override
  public Date read(JsonReader in) {
    throw new IllegalStateException("Gson Date reader not implemented");
  }

}
