/*
 * Builds a leader record from a server JSON object and derives the avatar text and sized photo URL
 * shown for it. PhotoUrl and PhotoId are optional. EnAccountNumber and Nickname are read without
 * checks. Each Trends entry becomes a Trend when the value is an array.
 */
package com.evsanor.pressreader.android.opinion;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Leader {
    public String photoUrl;
    public long photoId;
    public String enAccountNumber;
    public String nickname;
    public List<Trend> trends;
    public long itemUniquId;

    public Leader(JsonObject json) {
        trends = new ArrayList<>();
        JsonElement j = json.get("PhotoUrl");
        if (j != null && !j.isJsonNull()) {
            photoUrl = j.getAsString();
        }
        j = json.get("PhotoId");
        if (j != null && !j.isJsonNull()) {
            photoId = j.getAsLong();
        }
        enAccountNumber = json.getAsJsonPrimitive("EnAccountNumber").getAsString();
        // The RecyclerView's stable item id comes from the account number's hash code.
        itemUniquId = enAccountNumber.hashCode();
        nickname = json.getAsJsonPrimitive("Nickname").getAsString();
        j = json.get("Trends");
        if (j.isJsonArray()) {
            JsonArray ja = j.getAsJsonArray();
            for (int i = 0; i < ja.size(); i++) {
                trends.add(new Trend(ja.get(i).getAsJsonObject()));
            }
        }
    }

    /**
     * Falls back to the first two characters, e.g. "alex" gives "AL".
     */
    public static String getNickNameAsAvatar(String text) {
        String result;
        if (text.length() > 2) {
            result = text.substring(0, 2);
        } else {
            result = text;
        }
        // A name with two words gives their first letters, e.g. "john smith" gives "JS". A leading
        // space makes the first split element empty, so the fallback is kept.
        try {
            String[] array = text.split("\\s+");
            if (array.length > 1 && !TextUtils.isEmpty(array[0]) && !TextUtils.isEmpty(array[1])) {
                String s1 = array[0].substring(0, 1).toUpperCase();
                String s2 = array[1].substring(0, 1);
                result = s1 + s2;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result.toUpperCase();
    }

    public String getPhotoUrlBySize(int size) {
        if (TextUtils.isEmpty(photoUrl)) {
            return null;
        }
        // Joins the parameters with '&' after the stored URL, e.g. size 84 adds
        // "&width=84&height=84".
        return String.format("%s&width=%s&height=%s", photoUrl, size, size);
    }
}
