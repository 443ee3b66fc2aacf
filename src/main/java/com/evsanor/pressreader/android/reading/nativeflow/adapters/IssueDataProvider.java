package com.evsanor.pressreader.android.reading.nativeflow.adapters;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.RetryWithDelay;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowArticleView;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowObject;
import com.evsanor.pressreader.android.reading.nativeflow.blocks.FlowSectionView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.FuncN;

public class IssueDataProvider extends DataProvider {
    private final IssueLayout mIssueLayout;
    /**
     * Doubles as the end flag, because an issue is delivered in a single batch.
     */
    private boolean mLoaded;

    public IssueDataProvider(IssueLayout issueLayout) {
        mIssueLayout = issueLayout;
    }

    @Override
    public Observable<List<FlowObject>> getData() {
        Observable<List<Article>> localObservable = mTranslationIso != null ? loadTranslation() : getLocalArticles();

        return localObservable.flatMap(new Func1<List<Article>, Observable<List<FlowObject>>>() {
            @Override
            public Observable<List<FlowObject>> call(List<Article> articles) {
                // Set as soon as the article list arrives, before the flow objects are built.
                mLoaded = true;

                final List<FlowObject> result = new LinkedList<>();

                String currentBaseLongArticleId = null;
                String currentSection = null;
                for (Article article : articles) {
                    final Page page = article.getPage();

                    // TextUtils.equals handles null, so the first article opens a section unless
                    // its own section is null.
                    if (!TextUtils.equals(currentSection, page.getSection())) {
                        currentSection = page.getSection();

                        result.add(new FlowSectionView(page.getNumber(), currentSection));
                    }

                    final String baseLongArticleId = article.getBaseLongArticleId();
                    // Only adjacent duplicates are merged, compared without case. Example: base
                    // ids A, a, B, A give three article views: A, B, A.
                    if (!baseLongArticleId.equalsIgnoreCase(currentBaseLongArticleId)) {
                        currentBaseLongArticleId = baseLongArticleId;
                        result.add(new FlowArticleView(article));
                    }
                }

                // Emits the list built above once, then completes.
                return Observable.create(new Observable.OnSubscribe<List<FlowObject>>() {
                    @Override
                    public void call(Subscriber<? super List<FlowObject>> subscriber) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                });
            }
        });
    }

    private Observable<List<Article>> getLocalArticles() {
        // The layout's display articles are read at subscription time, not when this observable is
        // created.
        return Observable.create(new Observable.OnSubscribe<List<Article>>() {
            @Override
            public void call(Subscriber<? super List<Article>> subscriber) {
                subscriber.onNext(mIssueLayout.getDisplayArticles());
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public boolean isAtEnd() {
        return mLoaded;
    }

    @Override
    protected void reset() {
        mLoaded = false;
    }

    protected Observable<List<Article>> loadTranslation() {
        List<Observable<JsonElement>> requests = new ArrayList<>();

        // One request per 40-key step: 95 long keys give starts 0, 40 and 80, which makes three
        // requests. Each request has its own retry policy.
        for (int i = 0; i < mIssueLayout.getArticleLongKeys().size(); i += 40) {
            Service service = ServiceManager.getByNameOrDefault(mIssueLayout.getMyLibraryItem().getServiceName());
            requests.add(ArticleUtils.getTranslatedArticles(service, mIssueLayout.joinKeys(mIssueLayout.getLongKeysPortion(i)), mTranslationIso).retryWhen(new RetryWithDelay(3, 2000)));
        }

        // zip waits for every chunk and hands the responses over in request order, so articles
        // keep the chunk order. A chunk that still fails after its retries fails the whole
        // translation.
        return Observable.zip(requests, new FuncN<List<Article>>() {
            @Override
            public List<Article> call(Object... args) {
                List<Article> list = new ArrayList<>();

                for (Object arg : args) {
                    JsonElement json = (JsonElement) arg;
                    JsonArray articlesJson = json.getAsJsonObject().get("Articles").getAsJsonArray();
                    for (JsonElement element : articlesJson) {
                        try {
                            list.add(Article.Loader.parse(element.getAsJsonObject()));
                        } catch (RuntimeException e) {
                            String articleId = element.getAsJsonObject().get("ArticleId").getAsString();
                            list.add(mIssueLayout.getArticle(articleId));
                        }
                    }
                }

                return list;
            }
        });
    }
}
