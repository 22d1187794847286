/*
 * Lets Gson turn a JSON string into a Joda DateTime by parsing it with the shared ISO 8601
 * formatter from Helpers.
 */
package io.pelveria.linki.networking;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import io.pelveria.linki.Helpers;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public final class DateTimeDeserializer implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        DateTimeFormatter iso8601Formatter = Helpers.getIso8601Formatter();
        // The element must be a JSON primitive; its text goes unchanged to the formatter, and text
        // the formatter rejects makes parseDateTime throw.
        String dateTimeString = json.getAsJsonPrimitive().getAsString();
        return iso8601Formatter.parseDateTime(dateTimeString);
    }

}
