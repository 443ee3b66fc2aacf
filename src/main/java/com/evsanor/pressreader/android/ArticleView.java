package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.reading.simple.ArticleLayout;

import java.util.List;

import ep.odyssey.PdfDocumentController;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Text view of one article of a downloaded issue, with the previous and next articles of the issue
 * a step away. It closes with RESULT_CANCELED and the page number and long id of the article last
 * shown, so the page view can move to it; an issue missing from the library closes it with
 * NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED.
 */
public class ArticleView extends BaseActivity {

    public static final String EXTRA_ISSUE_ID = "com.evsanor.pressreader.android.ISSUE_ID";
    public static final String EXTRA_ARTICLE_ID = "com.evsanor.pressreader.android.ArticleId";
    private static final String EXTRA_PAGE_NUMBER = "page_number";

    private MyLibraryItem mItem;
    private PdfDocumentController mPdfController;
    private ArticleLayout mArticleLayout;
    private View mProgress;
    private List<Article> mArticles;
    private Article mArticle;
    private Subscription mLayoutSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mArticleLayout = (ArticleLayout) findViewById(R.id.article_layout);
        mProgress = findViewById(R.id.progress);

        mItem = GApp.sInstance.getMyLibraryCatalog().findItem(getIntent().getStringExtra(EXTRA_ISSUE_ID));
        if (mItem == null) {
            setResult(NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
            finish();
            return;
        }
        setTitle(mItem.getTitle());

        if (GApp.sInstance.isPDFSupported()) {
            mPdfController = new PdfDocumentController(mItem, GApp.sInstance.getGeneralInfo().getClientNumber(),
                    GApp.sInstance.getGeneralInfo().getDeviceId(), mItem.ActivationPassword);
            mArticleLayout.setPdfController(mPdfController);
        }

        final String articleId = savedInstanceState != null ? savedInstanceState.getString(EXTRA_ARTICLE_ID)
                : getIntent().getStringExtra(EXTRA_ARTICLE_ID);
        mLayoutSubscription = mItem.loadLayout(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object layout) {
                        mProgress.setVisibility(View.GONE);
                        onLayoutLoaded((IssueLayout) layout, articleId);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        finish();
                    }
                });
    }

    private void onLayoutLoaded(IssueLayout layout, String articleId) {
        if (isFinishing()) {
            return;
        }
        mArticles = layout != null ? layout.getFlatArticles() : null;
        if (mArticles == null || mArticles.isEmpty()) {
            finish();
            return;
        }
        // An unknown id opens the first article of the issue.
        Article article = layout.getArticle(articleId);
        showArticle(article != null ? article : mArticles.get(0));
    }

    private void showArticle(Article article) {
        mArticle = article;
        mArticleLayout.showArticle(article, ServiceManager.getByNameOrDefault(mItem.getServiceName()), null, article.getTopImage());
        mArticleLayout.scrollToTop();
        setResult(RESULT_CANCELED, new Intent()
                .putExtra(EXTRA_PAGE_NUMBER, article.getPage().getNumber())
                .putExtra(EXTRA_ARTICLE_ID, article.getLongArticleId()));
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int index = mArticles != null && mArticle != null ? mArticles.indexOf(mArticle) : -1;
        menu.findItem(R.id.menu_previous_article).setEnabled(index > 0);
        menu.findItem(R.id.menu_next_article).setEnabled(index >= 0 && index < mArticles.size() - 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_previous_article || id == R.id.menu_next_article) {
            if (mArticle != null) {
                int index = mArticles.indexOf(mArticle) + (id == R.id.menu_next_article ? 1 : -1);
                if (index >= 0 && index < mArticles.size()) {
                    showArticle(mArticles.get(index));
                }
            }
            return true;
        } else if (id == R.id.menu_font_increase) {
            if (mArticleLayout.increaseFontSize()) {
                mArticleLayout.updateFontSize();
            }
            return true;
        } else if (id == R.id.menu_font_decrease) {
            if (mArticleLayout.decreaseFontSize()) {
                mArticleLayout.updateFontSize();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mArticle != null) {
            outState.putString(EXTRA_ARTICLE_ID, mArticle.getLongArticleId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLayoutSubscription != null) {
            mLayoutSubscription.unsubscribe();
        }
        if (mPdfController != null) {
            mPdfController.release();
        }
    }
}
