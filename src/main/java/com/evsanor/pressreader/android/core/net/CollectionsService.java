/*
 * Sends the collection (label) requests: listing, creating, renaming and deleting collections, and
 * adding or removing bookmarks in them. Each method returns the Observable from
 * JsonRequestHelper.sendRequestAsync. Both list methods narrow the response to its "items" element
 * and replace any error with an empty JsonArray, so their subscribers get an empty list instead of
 * a failure. Create and edit build their request body with the same JSON builder.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;

import java.net.URLEncoder;
import java.util.Locale;

import rx.Observable;
import rx.functions.Func1;

public class CollectionsService {
    /**
     * Lists another user's collections through the primary service; the user id is URL-encoded
     * because it becomes a path segment.
     */
    public static Observable<JsonElement> getCollections(String userId) {
        Service service = ServiceManager.getPrimaryService();
        return new JsonRequestHelper(service, "user/" + URLEncoder.encode(userId) + "/collections")
                .sendRequestAsync()
                .map(new Func1<JsonElement, JsonElement>() {
                    @Override
                    public JsonElement call(JsonElement jsonElement) {
                        return jsonElement.getAsJsonObject().get("items");
                    }
                }).onErrorReturn(new Func1<Throwable, JsonElement>() {
                    @Override
                    public JsonElement call(Throwable throwable) {
                        return new JsonArray();
                    }
                });
    }

    /**
     * Lists the collections of the account behind the given service, with the same items-or-empty
     * handling as the user-id variant.
     */
    public static Observable<JsonElement> getCollections(Service service) {
        return new JsonRequestHelper(service, "collections/")
                .sendRequestAsync()
                .map(jsonElement -> jsonElement.getAsJsonObject().get("items"))
                .onErrorReturn(throwable -> new JsonArray());
    }


    public static Observable<JsonElement> createCollection(Service service, String name, boolean isPublic) {
        return new JsonRequestHelper(service, "collections/")
                .setRequestBody(createCollectionInfoString(name,isPublic))
                .sendRequestAsync();
    }

    /**
     * Sends the same body as createCollection, but with PUT to the label's own path.
     */
    public static Observable<JsonElement> editCollection(Service service, Label label, String newName, boolean isPublic) {
        return new JsonRequestHelper(service, String.format("collections/%s/", label.getId()))
                .setRequestBody(createCollectionInfoString(newName, isPublic))
                .setHttpMethod("PUT")
                .sendRequestAsync();
    }

    private static String createCollectionInfoString(String name, boolean isPublic) {
        // Gson quotes and escapes the name, so a name such as My "news" with isPublic true becomes
        // {"name":"My \"news\"","isPublic":true}; a null name gives JSON null.
        return String.format(Locale.US, "{\"name\":%s,\"isPublic\":%s}", new Gson().toJson(name), isPublic);
    }

    public static Observable<JsonElement> deleteCollection(Service service, String collectionId) {
        return new JsonRequestHelper(service, String.format("collections/%s/", collectionId))
                .setHttpMethod("DELETE")
                .sendRequestAsync();
    }

    public static Observable<JsonElement> addBookmarkToCollection(Service service, String collectionId, String bookmarkId) {
        // The bookmark id is placed between quotes as it stands, without escaping.
        return new JsonRequestHelper(service, String.format("collections/%s/bookmarks/", collectionId))
                .setRequestBody(String.format(Locale.US, "{\"bookmarkId\":\"%s\"}",bookmarkId))
                .setHttpMethod("PUT")
                .sendRequestAsync();
    }

    public static Observable<JsonElement> deleteBookmarkFromCollection(Service service, String collectionId, String bookmarkId) {
        // Both ids go into the path, and no body is sent.
        return new JsonRequestHelper(service, String.format("collections/%s/bookmarks/%s",collectionId, bookmarkId))
                .setHttpMethod("DELETE")
                .sendRequestAsync();
    }
}
