package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EndOfStreamView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.OpinionHeader;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OpinionDataProvider extends DataProvider {
    private String webName;
    /**
     * Taken from the profile response. It is needed in the feed path, so getFeed is only valid
     * after the profile has loaded.
     */
    private long opininId;
    /**
     * Three states: 0 means the profile has not been loaded, -1 means the end was reached, and a
     * positive value is the index sent for the next page.
     */
    private long startIndex;
    /**
     * Read by getArticleItemsObservable when it runs, so every response that carries a new
     * AccessToken stores it before article ids are requested.
     */
    private String contentAccessToken;

    public OpinionDataProvider(String webName) {
        this.webName = webName;
    }

    private Observable<List<FlowObject>> getFullOpinionProfile() {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions")
                .appendQueryParameter("webname", webName)
                .sendRequestAsync()
                .retry(3)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonElement, Observable<List<FlowObject>>>() {
                    @Override
                    public Observable<List<FlowObject>> call(final JsonElement profileJson) {
                        // This observable calls onNext up to twice: first the header, then the
                        // article list or the footer.
                        return Observable.create(new Observable.OnSubscribe<List<FlowObject>>() {
                            @Override
                            public void call(Subscriber<? super List<FlowObject>> subscriber) {
                                List<FlowObject> header = new ArrayList<>();

                                final JsonObject profile = profileJson.getAsJsonObject();
                                opininId = profile.get("OpinionId").getAsLong();

                                Opinion opinion = new Opinion(profile);
                                final JsonArray tags = profile.getAsJsonArray("Tags");
                                // FeaturedComment must be present but may be JSON null, in which
                                // case the header gets no comment.
                                final JsonElement featuredCommentJson = profile.get("FeaturedComment");
                                Comment featuredComment = null;
                                if (!featuredCommentJson.isJsonNull()) {
                                    featuredComment = new Comment(featuredCommentJson.getAsJsonObject());
                                }

                                OpinionHeader opinionHeader = new OpinionHeader(opinion, tags, featuredComment, profile);
                                header.add(opinionHeader);

                                // The header is emitted before the article request, so subscribers
                                // can show it while articles are still loading.
                                subscriber.onNext(header);

                                // Stored before the article request below, because that request
                                // reads the field.
                                if (profile.has("AccessToken")) {
                                    contentAccessToken = profile.get("AccessToken").getAsString();
                                }

                                JsonArray articlesIds = profile.get("Articles").getAsJsonArray();
                                if (articlesIds.size() > 0) {
                                    // Example: five ids in the profile set startIndex to 6 for the
                                    // first feed request.
                                    startIndex = articlesIds.size() + 1;

                                    StringBuilder sb = new StringBuilder();
                                    for (JsonElement item : articlesIds) {
                                        String id = item.getAsString();
                                        // Ids equal to "0" are left out of the request but still
                                        // count toward startIndex.
                                        if ("0".equals(id)) {
                                            continue;
                                        }

                                        sb.append(id).append(",");
                                    }

                                    // Blocks this computation thread until the GetItems response
                                    // arrives, so the article list is emitted only after the
                                    // header.
                                    subscriber.onNext(getArticleItemsObservable(sb).toBlocking().first());
                                } else {
                                    // With no articles, the provider goes straight to the end
                                    // state and emits only the footer.
                                    startIndex = -1;

                                    List<FlowObject> footer = new ArrayList<>();
                                    footer.add(new EndOfStreamView());
                                    subscriber.onNext(footer);
                                }

                                subscriber.onCompleted();
                            }
                        });
                    }
                });
    }

    @Override
    public Observable<List<FlowObject>> getData() {
        // startIndex 0 is the state after construction or reset; any other value, -1 included,
        // goes to the feed path.
        if (startIndex == 0) {
            return getFullOpinionProfile();
        } else {
            return getFeed();
        }
    }

    private Observable<List<FlowObject>> getFeed() {
        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "Opinions/" + URLEncoder.encode(String.valueOf(opininId)) + "/articles")
                .appendQueryParameter("useContentProxy", "true")
                .appendQueryParameter("startIndex", String.valueOf(startIndex))
                .appendQueryParameter("pageSize", "20")
                .sendRequestAsync()
                .retry(3)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonElement, Observable<List<FlowObject>>>() {
                    @Override
                    public Observable<List<FlowObject>> call(JsonElement result) {
                        JsonObject resultObject = result.getAsJsonObject();
                        if (resultObject.has("ArticleIds")) {
                            StringBuilder articleIds = new StringBuilder();

                            if (resultObject.has("AccessToken")) {
                                contentAccessToken = resultObject.getAsJsonPrimitive("AccessToken").getAsString();
                            }

                            JsonElement tempObject = resultObject.get("ArticleIds");
                            if (tempObject.isJsonArray()) {
                                JsonArray feedItems = tempObject.getAsJsonArray();
                                // An empty page ends the stream: startIndex becomes -1 and only
                                // the footer is returned.
                                if (feedItems.size() == 0) {
                                    List<FlowObject> footer = new ArrayList<>();
                                    footer.add(new EndOfStreamView());

                                    startIndex = -1;

                                    return Observable.just(footer);
                                }

                                // Advances by the number of ids received, "0" entries included.
                                // Example: startIndex 6 and 20 ids give 26.
                                startIndex += feedItems.size();

                                for (JsonElement item : feedItems) {
                                    String id = item.getAsString();
                                    if ("0".equals(id)) {
                                        continue;
                                    }

                                    articleIds.append(id).append(",");
                                }

                                return getArticleItemsObservable(articleIds);
                            }
                        }

                        // Missing or non-array ArticleIds fails the page with an IOException.
                        return Observable.error(new IOException("Something went wrong"));
                    }
                });
    }

    private Observable<List<FlowObject>> getArticleItemsObservable(StringBuilder articleIds) {
        // Adds the opinion web name and the current access token to the shared GetItems request.
        final JsonRequestHelper articleRequest = createBaseGetItemsRequest(articleIds.toString(), "opinion")
                .appendQueryParameter("opinion", webName)
                .appendQueryParameter("contentAccessToken", contentAccessToken);

        return convertToFlowObjectList(articleRequest.sendRequestAsync());
    }

    @Override
    public boolean isAtEnd() {
        return startIndex == -1;
    }

    @Override
    protected void reset() {
        // Only the position is rewound; opininId and contentAccessToken keep their values until
        // the profile is fetched again.
        startIndex = 0;
    }
}
