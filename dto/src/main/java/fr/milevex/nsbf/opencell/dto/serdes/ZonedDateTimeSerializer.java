/*
 * Writes a ZonedDateTime as a JSON string with ISO_OFFSET_DATE_TIME, keeping the value's own
 * offset rather than converting it to another zone.
 */
package fr.milevex.nsbf.opencell.dto.serdes;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * This serializer provides datetime JSON representation in ISO-8601 format.
 */
public class ZonedDateTimeSerializer implements JsonSerializer<ZonedDateTime> {

	private static final DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	@Override
	public JsonElement serialize(ZonedDateTime dateTime, Type srcType, JsonSerializationContext context) {
		// A null input yields a Java null rather than a JsonNull element.
		if (dateTime == null) {
			return null;
		}
		// Any bracketed region id is dropped; only the numeric offset, or Z for UTC, is written.
		return new JsonPrimitive(formatter.format(dateTime));
	}

}
