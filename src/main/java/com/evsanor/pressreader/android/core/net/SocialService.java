/*
 * Searches user profiles by name through the primary service's social endpoint and binds each
 * element of the returned JSON array into a Profile. JsonRequestHelper sends the request only when
 * the Observable is subscribed.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class SocialService {

    /**
     * A null profileName is sent as an empty ProfileName; a null reply gives an empty list, and a
     * reply that is not an array fails in the mapper and reaches onError.
     */
    public static Observable<List<Profile>> searchUsersSocialInfo(String profileName, int maxQty) {
        String methodName = "social/searchUsersSocialInfo";
        JsonRequestHelper catalogRequest = new JsonRequestHelper(ServiceManager.getPrimaryService(), methodName);
        catalogRequest
                .appendQueryParameter("ProfileName", profileName)
                .appendQueryParameter("MaxQty", String.valueOf(maxQty))
        ;

        return catalogRequest.sendRequestAsync().map(new Func1<JsonElement, List<Profile>>() {
            @Override
            public List<Profile> call(JsonElement response) {
                ArrayList<Profile> profiles = new ArrayList<>();
                if (response != null) {
                    JsonArray arr = response.getAsJsonArray();

                    if (arr != null) {
                        // The list is presized to the array length before the profiles are added.
                        profiles = new ArrayList<>(arr.size());
                        for (int i = 0; i < arr.size(); i++) {
                            Profile profile = new Profile();
                            profile.bind(arr.get(i).getAsJsonObject());
                            profiles.add(profile);
                        }
                    }
                }
                return profiles;
            }
        });
    }

    /**
     * bind fills only enAccountNumber, nickname, photoUrl and trends; the other fields keep their
     * defaults.
     */
    public static class Profile {

        public boolean isCurrentUser;
        public boolean isDeviceAccount;
        public String enAccountNumber;
        public int accountNumber;
        public String nickname;
        public String email;
        public String photoUrl;
        public Object location;
        public String profileId;

        public Object publicInfo;
        public int postsCount;

        public List<String> trends = new ArrayList<>();

        /**
         * EnAccountNumber and Nickname are required, and a missing one throws. PhotoUrl and Trends
         * are optional. Each trend's Text is appended, so calling bind twice on one Profile
         * duplicates the trends.
         */
        public void bind(JsonObject source) {
            JsonElement jsonElement = source.getAsJsonPrimitive("EnAccountNumber");
            enAccountNumber = jsonElement.getAsString();

            jsonElement = source.getAsJsonPrimitive("Nickname");
            nickname = jsonElement.getAsString();

            jsonElement = source.get("PhotoUrl");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                photoUrl = jsonElement.getAsString();
            }

            jsonElement = source.get("Trends");
            if (jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonArray()) {

                JsonArray trendsJson = jsonElement.getAsJsonArray();

                for (int i = 0; i < trendsJson.size(); i++) {
                    JsonObject trdJson = trendsJson.get(i).getAsJsonObject();
                    String trdText = trdJson.get("Text").getAsString();
                    trends.add(trdText);
                }
            }
        }
    }
}
