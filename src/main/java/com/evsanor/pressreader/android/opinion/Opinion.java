/*
 * Serializable opinion record filled from a server JSON object. Each field is read only when its
 * key is present, so missing keys leave the Java defaults of 0, null or false. Neither constructor
 * sets deleted, and the no-argument constructor leaves every field at its default.
 */
package com.evsanor.pressreader.android.opinion;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Opinion implements Serializable {
    public long id;
    public String text;
    public String webName;
    public boolean deleted;
    public int numberOfFollowers;
    public int numberOfVisibleFollowers;
    public boolean followedByCurrentUser;
    public int rating;

    public Opinion() {
    }

    public Opinion(JsonObject json) {
        // With OpinionId absent, id stays 0, which cannot be told apart from a real zero id.
        if (json.has("OpinionId")) {
            this.id = json.getAsJsonPrimitive("OpinionId").getAsLong();
        }
        if (json.has("Text")) {
            this.text = json.getAsJsonPrimitive("Text").getAsString();
        }
        if (json.has("WebName")) {
            this.webName = json.getAsJsonPrimitive("WebName").getAsString();
        }
        if (json.has("NumberOfFollowers")) {
            this.numberOfFollowers = json.getAsJsonPrimitive("NumberOfFollowers").getAsInt();
        }
        if (json.has("NumberOfVisibleFollowers")) {
            this.numberOfVisibleFollowers = json.getAsJsonPrimitive("NumberOfVisibleFollowers").getAsInt();
        }
        if (json.has("FollowedByCurrentUser")) {
            this.followedByCurrentUser = json.getAsJsonPrimitive("FollowedByCurrentUser").getAsBoolean();
        }
        if (json.has("Rating")) {
            this.rating = json.getAsJsonPrimitive("Rating").getAsInt();
        }
    }
}
