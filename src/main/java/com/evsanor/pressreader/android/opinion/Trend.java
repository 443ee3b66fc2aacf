package com.evsanor.pressreader.android.opinion;

import com.google.gson.JsonObject;

/**
 * A trending opinion tag.
 */
public class Trend {
    public String text;

    /**
     * A missing Text key leaves text null. A key present with a JSON null value makes
     * getAsJsonPrimitive throw.
     */
    public Trend(JsonObject json) {
        if (json.has("Text")) {
            this.text = json.getAsJsonPrimitive("Text").getAsString();
        }
    }
}
