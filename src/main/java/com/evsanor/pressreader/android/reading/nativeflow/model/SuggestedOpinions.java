/*
 * Parses the answer of an opinion suggestion request into two lists of Opinion, the user's own and
 * the others. Both lists are filled once in the constructor and never change afterwards; the has
 * methods report whether a list is non-empty.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.opinion.Opinion;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of Opinions/suggested: the user's own opinions ("MyOpinions") and the other matching
 * opinions ("Opinions"). Either key may be absent or null, which gives an empty list.
 */
public class SuggestedOpinions {

    private final List<Opinion> mMyOpinions;
    private final List<Opinion> mAllOpinions;

    public SuggestedOpinions(JsonObject json) {
        mMyOpinions = parseOpinions(json, "MyOpinions");
        mAllOpinions = parseOpinions(json, "Opinions");
    }

    /**
     * A key that is missing, or whose value is not an array, gives a new empty list. Each array
     * element must be a JSON object, since getAsJsonObject throws otherwise.
     */
    private static List<Opinion> parseOpinions(JsonObject json, String key) {
        List<Opinion> opinions = new ArrayList<>();
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                opinions.add(new Opinion(array.get(i).getAsJsonObject()));
            }
        }
        return opinions;
    }

    /**
     * False when "MyOpinions" was missing, null, not an array or an empty array.
     */
    public boolean hasMyOpinions() {
        return !mMyOpinions.isEmpty();
    }

    public List<Opinion> getMyOpinions() {
        return mMyOpinions;
    }

    public boolean hasAllOpinions() {
        return !mAllOpinions.isEmpty();
    }

    public List<Opinion> getAllOpinions() {
        return mAllOpinions;
    }
}
