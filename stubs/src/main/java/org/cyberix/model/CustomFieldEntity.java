// Stand-in for the platform's custom-field entity base (org.cyberix.model): values kept as JSON in cf_values.
package org.cyberix.model;

import java.time.Instant;
import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lombok.Getter;
import lombok.Setter;

/**
 * cf_values holds {"CODE":[{"string":"value"}]}; the key of the first entry tells the value's kind
 * (string, long, double, boolean, date as an ISO instant).
 */
@MappedSuperclass
@Getter
@Setter
public abstract class CustomFieldEntity extends BaseEntity implements ICustomFieldEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "cf_values", columnDefinition = "text")
    private String cfValues;

    @Override
    public Object getCfValueAsNullIfBlankOrEmpty(String code) {
        JsonElement values = cfJson().get(code);
        if (values == null || !values.isJsonArray() || values.getAsJsonArray().isEmpty()
                || !values.getAsJsonArray().get(0).isJsonObject()) {
            return null;
        }
        for (Map.Entry<String, JsonElement> entry : values.getAsJsonArray().get(0).getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            switch (entry.getKey()) {
            case "string":
                return value.getAsString().isBlank() ? null : value.getAsString();
            case "long":
                return value.getAsLong();
            case "double":
                return value.getAsDouble();
            case "boolean":
                return value.getAsBoolean();
            case "date":
                return Date.from(Instant.parse(value.getAsString()));
            default:
            }
        }
        return null;
    }

    public void setCfValue(String code, Object value) {
        JsonObject json = cfJson();
        if (value == null) {
            json.remove(code);
        } else {
            JsonObject entry = new JsonObject();
            if (value instanceof Date) {
                entry.addProperty("date", Instant.ofEpochMilli(((Date) value).getTime()).toString());
            } else if (value instanceof Boolean) {
                entry.addProperty("boolean", (Boolean) value);
            } else if (value instanceof Double || value instanceof Float) {
                entry.addProperty("double", ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                entry.addProperty("long", ((Number) value).longValue());
            } else {
                entry.addProperty("string", value.toString());
            }
            JsonArray array = new JsonArray();
            array.add(entry);
            json.add(code, array);
        }
        cfValues = json.toString();
    }

    public void removeCfValue(String code) {
        setCfValue(code, null);
    }

    private JsonObject cfJson() {
        return cfValues == null || cfValues.isBlank() ? new JsonObject() : JsonParser.parseString(cfValues).getAsJsonObject();
    }
}
