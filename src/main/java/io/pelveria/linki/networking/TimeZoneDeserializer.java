/*
 * Lets Gson read a JSON string holding a time-zone ID into a Joda DateTimeZone.
 */
package io.pelveria.linki.networking;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTimeZone;

public final class TimeZoneDeserializer implements JsonDeserializer<DateTimeZone> {

    @Override
    public DateTimeZone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String timeZoneStr = json.getAsJsonPrimitive().getAsString();
        // forID resolves IDs such as UTC; an unrecognised ID makes it throw
        // IllegalArgumentException.
        return DateTimeZone.forID(timeZoneStr);
    }

}
