package com.evsanor.pressreader.android.view.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.logger.Timber;

/**
 * Utility class that safely reads nullable JSON values as convenient primitives.
 *
 * Centralizes the "read element, fall back to a default" pattern so callers
 * don't need to repeat null-checks.
 */
public class JSONUtil {

    /**
     * Reads a double member or returns 0.0 if it is absent/null.
     *
     * @param element    parent JSON object (may be null)
     * @param memberName member key
     * @return double value, or 0.0 when the member is missing
     */
    public static double getAsDouble(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);
        // Only absence is defaulted; a present member of another JSON type goes to Gson's
        // conversion, which throws instead of returning 0.
        return jsonElement != null ? jsonElement.getAsDouble() : 0;
    }

    /**
     * Reads an int member or returns 0 if it is absent/null.
     */
    public static int getAsInt(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);
        return jsonElement != null ? jsonElement.getAsInt() : 0;
    }

    /**
     * Reads a string member or returns an empty string if it is absent/null.
     */
    public static String getAsString(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);

        // Absence gives "" rather than null, so a missing member and an empty one look the same to
        // callers.
        return jsonElement != null ? jsonElement.getAsString() : "";
    }

    /**
     * Reads a long member or returns 0 if it is absent/null.
     */
    public static long getAsLong(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);
        return jsonElement != null ? jsonElement.getAsLong() : 0;
    }

    /**
     * Reads a boolean member or returns false if it is absent/null.
     */
    public static boolean getAsBoolean(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);
        return jsonElement != null ? jsonElement.getAsBoolean() : false;
    }

    /**
     * Reads a nested JSON object member or returns null if it is absent/null.
     */
    public static JsonObject getAsJSonObject(JsonObject element, String memberName) {
        JsonElement jsonElement = getJsonElement(element, memberName);

        // Unlike the scalar getters, absence gives null here, so callers must check the result.
        return jsonElement != null ? jsonElement.getAsJsonObject() : null;
    }


    /**
     * Internal lookup that treats a missing member, a JSON null, and a null parent
     * uniformly: logs a warning and returns null so the typed getters can apply defaults.
     */
    private static JsonElement getJsonElement(JsonObject element, String memberName) {
        if (element != null) {
            JsonElement jsonElement = element.get(memberName);
            // A member holding JSON null counts as missing, so {"a": null} gives the same default
            // as no "a" at all.
            if (jsonElement != null && !jsonElement.isJsonNull())
                return jsonElement;
            else
                Timber.w("JSONUtil", memberName + " is NULL \n" + element.toString());
        } else
            Timber.w("JSONUtil", "JSON is NULL");


        return null;
    }
}
