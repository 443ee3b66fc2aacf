/*
 * Pages through the items of one collection that belongs to a user profile, 20 per request, and
 * turns the article entries into flow objects. Each getData call asks for the page that starts at
 * tailToken. It stores the next token and the content access token found in the response Meta,
 * then passes the collected article ids to the GetItems request shared through DataProvider. An
 * empty Items array sets atEnd and emits a single EndOfStreamView. reset clears the token and the
 * end flag, so the next getData starts again from the first page.
 */
package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EndOfStreamView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CollectionDataProvider extends DataProvider {
    private final Label collection;
    private String profileId;
    /**
     * Sent as contentAccessToken on every GetItems request; it changes only when a page's Meta
     * carries an AccessToken.
     */
    private String contentAccessToken = "";
    /**
     * Sent as startToken; the empty value asks for the first page, and each non-empty page
     * replaces it with Meta.LastToken.
     */
    private String tailToken = "";
    /**
     * Set only by an empty Items array; reset is the only place that clears it.
     */
    private boolean atEnd;

    public CollectionDataProvider(String profileId, Label collection) {
        this.profileId = profileId;
        this.collection = collection;
    }

    @Override
    public Observable<List<FlowObject>> getData() {
        return getFeed();
    }

    private Observable<List<FlowObject>> getFeed() {
        // retry(3) sits before flatMap, so it resubscribes only to failed page requests; parse
        // errors raised inside flatMap are not retried.
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "users/" + URLEncoder.encode(String.valueOf(profileId))
                + "/collections/" + URLEncoder.encode(collection.getId()) + "/items")
                .appendQueryParameter("useContentProxy", "true")
                .appendQueryParameter("startToken", tailToken)
                .appendQueryParameter("limit", "20")
                .sendRequestAsync()
                .retry(3)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonElement, Observable<List<FlowObject>>>() {
                    @Override
                    public Observable<List<FlowObject>> call(JsonElement result) {
                        JsonObject resultObject = result.getAsJsonObject();
                        if (resultObject.has("Items")) {
                            StringBuilder articleIds = new StringBuilder();
                            JsonElement tempObject = resultObject.get("Items");
                            if (tempObject.isJsonArray()) {
                                JsonArray feedItems = tempObject.getAsJsonArray();
                                // An empty page is read as the end of the collection: the caller
                                // gets a one-element list holding only the end-of-stream footer.
                                if (feedItems.size() == 0) {
                                    atEnd = true;
                                    List<FlowObject> footer = new ArrayList<>();
                                    footer.add(new EndOfStreamView());
                                    return Observable.just(footer);
                                }

                                // For a non-empty page, Meta and its LastToken are read without a
                                // presence check. Both tokens are updated before the article
                                // request is built, so that request carries the newest access
                                // token.
                                JsonObject metaObject = resultObject.getAsJsonObject("Meta");
                                if (metaObject.has("AccessToken")) {
                                    contentAccessToken = metaObject.getAsJsonPrimitive("AccessToken").getAsString();
                                }

                                tailToken = metaObject.get("LastToken").getAsString();

                                for (JsonElement item : feedItems) {
                                    String id = item.getAsJsonObject().get("Id").getAsString();

                                    int type = item.getAsJsonObject().get("Type").getAsInt();
                                    // Only type 1 entries are kept, and each id is followed by a
                                    // comma. Example: ids a, b, c with types 1, 2, 1 give "a,c,".
                                    if (type == 1) {
                                        articleIds.append(id).append(",");
                                    }
                                }

                                return getArticleItemsObservable(articleIds);
                            }
                        }

                        // Reached when Items is missing or is not an array, and the feed
                        // observable then fails with an IOException.
                        return Observable.error(new IOException("Something went wrong"));
                    }
                });
    }

    /**
     * Reads contentAccessToken when called, which is why the Meta token is stored before this
     * runs.
     */
    private Observable<List<FlowObject>> getArticleItemsObservable(StringBuilder articleIds) {
        final JsonRequestHelper articleRequest = createBaseGetItemsRequest(articleIds.toString(), "bookmarks")
                .appendQueryParameter("contentAccessToken", contentAccessToken);

        return convertToFlowObjectList(articleRequest.sendRequestAsync());
    }

    @Override
    public boolean isAtEnd() {
        return atEnd;
    }

    @Override
    protected void reset() {
        // The page position and the end are rewound. contentAccessToken keeps its last value.
        tailToken = "";
        atEnd = false;
    }
}
