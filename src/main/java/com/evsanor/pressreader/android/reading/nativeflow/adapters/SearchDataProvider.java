/*
 * Loads article search results page by page for the native reading flow. Each getData call builds
 * a query from the search parameters, using lastPage to compute the row offset. Region ids from
 * the returned items go into a second request, built by the inherited createBaseGetItemsRequest
 * and converted with convertToFlowObjectList. An empty page sets isAtEnd and yields a single
 * EmptyResultView or EndOfStreamView item. reset clears the paging state before a search starts
 * over.
 */
package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EmptyResultView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.EndOfStreamView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.search.SearchDbAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchDataProvider extends DataProvider {

    /**
     * Used both as the PageSize parameter and as the multiplier for the RowNumber offset.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Set once a response carries no items; only reset clears it.
     */
    private boolean isAtEnd;
    private final SearchDbAdapter.SearchParams mParams;
    /**
     * Counts the requests built so far, not the responses received. It is incremented while the
     * query is built, so it already reads 1 while the first response is handled.
     */
    public long lastPage;

    public SearchDataProvider(SearchDbAdapter.SearchParams params) {
        mParams = params;
    }

    @Override
    protected void reset() {
        isAtEnd = false;
        lastPage = 0;
    }

    @Override
    public boolean isAtEnd() {
        return isAtEnd;
    }

    @Override
    public Observable<List<FlowObject>> getData() {
        // SearchIn falls back to "ALL" when no "in" parameter is set.
        JsonRequestHelper rh = new JsonRequestHelper(ServiceManager.getPrimaryService(), "search/GetArticles")
                .appendQueryParameter("SearchText", mParams.getText())
                .appendQueryParameter("SearchIn", mParams.getDataParameter("in", "ALL"));

        if (!TextUtils.isEmpty(mParams.getDataParameter("author"))) {
            rh.appendQueryParameter("searchAuthor", mParams.getDataParameter("author"));
        }

        String langs = mParams.getDataParameter("languages");
        // The literal text "null" is treated like an absent value, so no Languages filter is sent.
        if (!TextUtils.isEmpty(langs) && !langs.equals("null")) {
            rh.appendQueryParameter("Languages", langs);
        }

        if (!TextUtils.isEmpty(mParams.getDataParameter("newspapers"))) {
            rh.appendQueryParameter("Newspapers", mParams.getDataParameter("newspapers"));
        }

        if (!TextUtils.isEmpty(mParams.getDataParameter("countries"))) {
            rh.appendQueryParameter("Countries", mParams.getDataParameter("countries"));
        }

        // If either start or stop is given, both date parameters are sent and Range is left out.
        // Otherwise Range is sent, defaulting to "Last3Days".
        if (!TextUtils.isEmpty(mParams.getDataParameter("start")) || !TextUtils.isEmpty(mParams.getDataParameter("stop"))) {
            rh.appendQueryParameter("StartDate", mParams.getDataParameter("start"));
            rh.appendQueryParameter("StopDate", mParams.getDataParameter("stop"));
        } else {
            rh.appendQueryParameter("Range", mParams.getDataParameter("date", "Last3Days"));
        }

        if (!TextUtils.isEmpty(mParams.getDataParameter("hideSimilar"))) {
            rh.appendQueryParameter("HideSame", mParams.getDataParameter("hideSimilar"));
        }

        if (!TextUtils.isEmpty(mParams.getDataParameter("hideSnippets"))) {
            rh.appendQueryParameter("HideSnippets", mParams.getDataParameter("hideSnippets"));
        }

        // The post-increment makes the offsets 0, 20, 40 on successive calls, and it advances
        // lastPage before the request is even sent.
        rh.appendQueryParameter("OrderBy", "Relevance")
                .appendQueryParameter("RowNumber", String.valueOf(lastPage++ * PAGE_SIZE))
                .appendQueryParameter("PageSize", String.valueOf(PAGE_SIZE));

        // retry(3) resubscribes up to three times only on request errors, because the flatMap
        // below comes after it. observeOn moves the parsing onto the computation scheduler.
        return rh
                .sendRequestAsync()
                .retry(3)
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<JsonElement, Observable<List<FlowObject>>>() {
                    @Override
                    public Observable<List<FlowObject>> call(JsonElement je) {
                        JsonObject response = je.getAsJsonObject();
                        // A response without "Items" becomes an error; since this happens after
                        // retry, it is not retried.
                        if (response.has("Items")) {
                            StringBuilder regionIds = new StringBuilder();

                            JsonElement jeItems = response.get("Items");
                            // A non-array or empty Items marks the end of results.
                            if (jeItems.isJsonArray() && jeItems.getAsJsonArray().size() > 0) {
                                for (JsonElement item : jeItems.getAsJsonArray()) {
                                    // Each item must carry a RegionId, because getAsString is
                                    // called on the result of get without a null check.
                                    String regionId = item.getAsJsonObject().get("RegionId").getAsString();
                                    // Ids are joined with a trailing comma, e.g. "12,34,". If
                                    // every id is "0", an empty string is passed on.
                                    if (!"0".equals(regionId)) {    // skip region id 0
                                        regionIds.append(regionId);
                                        regionIds.append(",");
                                    }
                                }

                                return convertToFlowObjectList(
                                        createBaseGetItemsRequest(regionIds.toString(), "search")
                                                .appendQueryParameter("socialInfoArticles", "")
                                                .appendQueryParameter("comment", "LatestByAll")
                                                .sendRequestAsync());
                            } else {
                                isAtEnd = true;
                                List<FlowObject> list = new ArrayList<>();

                                // lastPage equals 1 only when the first page came back empty, so
                                // that case shows "no results". Any later empty page shows the
                                // end-of-stream marker instead.
                                if (lastPage == 1) {
                                    list.add(new EmptyResultView());
                                } else {
                                    list.add(new EndOfStreamView());
                                }

                                return Observable.just(list);
                            }
                        } else {
                            return Observable.error(new IOException("Something went wrong"));
                        }
                    }
                });
    }

}
