package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.CollectionsService;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.ChannelProfileHeader;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EndOfStreamView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class ProfileDataProvider extends DataProvider {
    private static final int PAGE_SIZE = 20;
    /**
     * Empty means the current user: getProfileId fills it in on first use, while
     * mOriginalProfileId keeps the constructor value for isTheSameProfile.
     */
    private String profileId;
    private String mOriginalProfileId;

    private String contentAccessToken;
    /**
     * "0" is the token for the first feed page; each non-empty page replaces it with the
     * response's Token.
     */
    private String tailToken = "0";
    private boolean atEnd;
    /**
     * Decides whether getData returns the header or the next feed page.
     */
    private boolean headerLoaded;

    public ProfileDataProvider(String profileId) {
        this.profileId = profileId;
        this.mOriginalProfileId = profileId;
    }

    private Observable<String> getProfileId() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // A null or empty id triggers a blocking request on the io thread. Once filled in,
                // the field is reused, so the lookup runs at most once until it is replaced.
                if (TextUtils.isEmpty(profileId)) {
                    JsonElement currentProfile = new JsonRequestHelper(ServiceManager.getPrimaryService(), "social/profiles/current").sendRequest();

                    profileId = currentProfile.getAsJsonObject().get("ProfileId").getAsString();
                }

                subscriber.onNext(profileId);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public boolean isTheSameProfile(String profileId) {
        // Compares with the constructor value, not the resolved one: a provider made with a null
        // id matches only null, even after the current profile's id is known.
        return mOriginalProfileId == null ? profileId == null : mOriginalProfileId.equals(profileId);
    }

    public Observable<FlowObject> getFullProfile() {
        return getProfileId().observeOn(Schedulers.computation())
                .flatMap(new Func1<String, Observable<FlowObject>>() {
                    @Override
                    public Observable<FlowObject> call(final String profileId) {
                        // getProfileId sets the field before emitting, so it holds the same id as
                        // the parameter here.
                        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "social/profiles/" + URLEncoder.encode(ProfileDataProvider.this.profileId) + "/full")
                                .sendRequestAsync()
                                .observeOn(Schedulers.computation())
                                .zipWith(CollectionsService.getCollections(ProfileDataProvider.this.profileId), new Func2<JsonElement, JsonElement, JsonElement>() {
                                    @Override
                                    public JsonElement call(JsonElement profile, JsonElement collections) {
                                        JsonObject profileObj = profile.getAsJsonObject();
                                        profileObj.add("Collections", collections);
                                        return profile;
                                    }
                                })
                                .map(new Func1<JsonElement, FlowObject>() {
                                    @Override
                                    public FlowObject call(JsonElement profileJson) {
                                        // Set only after the header is built, so if the profile or
                                        // collections request fails, the next getData tries the
                                        // header again.
                                        headerLoaded = true;
                                        return new ChannelProfileHeader(profileJson);
                                    }
                                });
                    }
                });
    }

    @Override
    public Observable<List<FlowObject>> getData() {
        if (headerLoaded) {
            return getFeed();
        }

        // toList wraps the single header in a one-element list so both paths of getData return the
        // same type.
        return getFullProfile().toList();
    }

    private Observable<List<FlowObject>> getFeed() {
        return getProfileId().observeOn(Schedulers.computation())
                .flatMap(new Func1<String, Observable<List<FlowObject>>>() {
                    @Override
                    public Observable<List<FlowObject>> call(final String profileId) {
                        // token carries tailToken, and pageSize is PAGE_SIZE.
                        return new JsonRequestHelper(ServiceManager.getPrimaryService(), "social/profiles/" + URLEncoder.encode(profileId) + "/feed")
                                .appendQueryParameter("direction", "1")
                                .appendQueryParameter("token", tailToken)
                                .appendQueryParameter("pageSize", String.valueOf(PAGE_SIZE))
                                .sendRequestAsync()
                                .retry(3)
                                .observeOn(Schedulers.computation())
                                .flatMap(new Func1<JsonElement, Observable<List<FlowObject>>>() {
                                    @Override
                                    public Observable<List<FlowObject>> call(JsonElement result) {
                                        JsonObject resultObject = result.getAsJsonObject();
                                        if (resultObject.has("FeedItems")) {
                                            StringBuilder articleIds = new StringBuilder();
                                            JsonElement tempObject = resultObject.get("FeedItems");
                                            if (tempObject.isJsonArray()) {
                                                JsonArray feedItems = tempObject.getAsJsonArray();
                                                // An empty page marks the end and returns only the
                                                // footer.
                                                if (feedItems.size() == 0) {
                                                    atEnd = true;
                                                    List<FlowObject> footer = new ArrayList<>();
                                                    footer.add(new EndOfStreamView());
                                                    return Observable.just(footer);
                                                }

                                                // The access token is replaced only when the
                                                // response carries one; otherwise the last stored
                                                // value is sent.
                                                if (resultObject.has("AccessToken")) {
                                                    contentAccessToken = resultObject.get("AccessToken").getAsString();
                                                }

                                                // Token is read without a presence check for every
                                                // non-empty page and becomes the start of the next
                                                // one.
                                                tailToken = resultObject.get("Token").getAsString();

                                                for (JsonElement item : feedItems) {
                                                    String id = item.getAsJsonObject().get("Id").getAsString();

                                                    int type = item.getAsJsonObject().get("Type").getAsInt();
                                                    // Only type 1 entries become article ids, each
                                                    // followed by a comma, as in CollectionDataProvider.
                                                    if (type == 1) {
                                                        articleIds.append(id).append(",");
                                                    }
                                                }

                                                // Also sends the resolved profile id as
                                                // socialProfileId, along with the current access
                                                // token.
                                                final JsonRequestHelper helper = createBaseGetItemsRequest(articleIds.toString(), "profile")
                                                        .appendQueryParameter("contentAccessToken", contentAccessToken)
                                                        .appendQueryParameter("socialProfileId", profileId);

                                                return convertToFlowObjectList(helper.sendRequestAsync());
                                            }
                                        }

                                        // Missing or non-array FeedItems fails the page with an
                                        // IOException.
                                        return Observable.error(new IOException("Something went wrong"));
                                    }
                                });
                    }
                });

    }

    @Override
    public boolean isAtEnd() {
        return atEnd;
    }

    @Override
    protected void reset() {
        // The resolved profileId and contentAccessToken are kept, so the header and feed reload
        // for the same profile.
        tailToken = "0";
        atEnd = false;
        headerLoaded = false;
    }
}
