/*
 * Declares the operations a host screen uses to drive the flowed article view: it is first set up
 * through init with a mode, a container, a library controller and an item, then shown, hidden and
 * switched between modes. The host also feeds it lifecycle events such as back presses, activity
 * results and the start and stop of reading statistics.
 */
package com.evsanor.pressreader.android.reading;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerImages;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.search.SearchDbAdapter;

import ep.odyssey.PdfDocumentController;

import java.util.List;

import rx.Observable;

public interface SmartFlowView {
    void init(ArticleHtmlController.Mode mode, ViewGroup container, MyLibraryController myLibraryController, MyLibraryItem item);

    ArticleHtmlController.Mode getMode();

    void showArticle(Article article);

    void setListener(ArticleHtmlWebViewRoot.Listener listener);

    void setTop(int top);

    void updateDynamicArtInfo(String lang);

    Article getArticle();

    void setVisibility(int visibility);

    int getVisibility();

    void hide();

    void hideAllDialogs();

    /**
     * The search parameters travel with the target mode; showSearch and showUserProfile take the
     * same parameter type.
     */
    void switchToMode(ArticleHtmlController.Mode mode, SearchDbAdapter.SearchParams params);

    void setPdfController(PdfDocumentController controller);

    void setMyLibraryController(MyLibraryController myLibraryController);

    void resumeTimers();

    void openProfile(String userId);

    void setMyLibraryClickFinish(boolean isFinish);

    /**
     * The updated pages come back through an observable of a page list rather than as a direct
     * return value.
     */
    Observable<List<Page>> updateCommentsCountObservable(List<Page> pages);

    void readingStatStartStop(boolean isStart);

    void onBackPressed();

    void showSearch(SearchDbAdapter.SearchParams params);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Unlike the plain hide, this form lets the caller decide whether a zoomed state is ignored
     * and whether the view is being recycled.
     */
    void hide(boolean ignoreZoomed, boolean isRecycled);

    void requestActiveControlCoordinates();

    void showUserProfile(SearchDbAdapter.SearchParams p);

    void showRadio();

    void showOpinion(String articleUID);

    void showFontMenu();

    void showTranslateMenu(Article article, View anchor);

    void updateTranslationStatus(final boolean pageOverlaySupported);

	HttpLocalWebServerImages getImageServer();

	void updatePage(boolean cacheableRequest);
}
