package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public abstract class DataProvider {
    /**
     * A null value means original text: no language parameter is added and IssueDataProvider reads
     * local articles.
     */
    protected String mTranslationIso;

    public abstract Observable<List<FlowObject>> getData();

    public abstract boolean isAtEnd();

    protected abstract void reset();

    /**
     * articleIds is the comma-separated list that subclasses build. pages is always sent empty,
     * and language is added only while a translation is set.
     */
    protected JsonRequestHelper createBaseGetItemsRequest(String articleIds, String viewType) {
        JsonRequestHelper request = new JsonRequestHelper(ServiceManager.getPrimaryService(), "articles/GetItems")
                .appendQueryParameter("articles", articleIds)
                .appendQueryParameter("pages", "")
                .appendQueryParameter("viewType", viewType);

        if (mTranslationIso != null) {
            request.appendQueryParameter("language", mTranslationIso);
        }

        return request;
    }

    /**
     * Parsing runs on the computation scheduler. An article that throws while parsing is logged
     * and skipped, so the list can be shorter than Articles. A missing Articles array fails the
     * whole observable.
     */
    protected Observable<List<FlowObject>> convertToFlowObjectList(Observable<JsonElement> requestObservable) {
        return requestObservable.observeOn(Schedulers.computation())
                .map(new Func1<JsonElement, List<FlowObject>>() {
                    @Override
                    public List<FlowObject> call(JsonElement root) {
                        JsonArray articlesJson = root.getAsJsonObject().get("Articles").getAsJsonArray();
                        List<FlowObject> list = new ArrayList<>(articlesJson.size());

                        for (JsonElement article : articlesJson) {
                            try {
                                JsonObject articleJson = article.getAsJsonObject();

                                list.add(new FlowArticleView(Article.Loader.parse(articleJson), articleJson.getAsJsonObject("SocialInfo")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        return list;
                    }
                });
    }

    /**
     * Being final, every change of language is followed by reset, so a provider never mixes pages
     * from two languages.
     */
    public final void setTranslation(String iso) {
        mTranslationIso = iso;
        reset();
    }

    public void showOriginal() {
        setTranslation(null);
    }
}
