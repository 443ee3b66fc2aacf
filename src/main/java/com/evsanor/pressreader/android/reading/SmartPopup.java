/*
 * Declares the article popup that the builder returns: it shows article, bookmark, comment and
 * opinion popups and exposes its actions configuration. Its host supplies a listener, an anchor
 * view and activity results, and destroy releases it.
 */
package com.evsanor.pressreader.android.reading;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.core.layout.Article;

public interface SmartPopup {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void updateActionsConfig();

    void showArticlePopup(Article article, int X, int Y, String serviceUrl, int defaultIndex);

    void showAddOpinion(ViewGroup opinionContainer, Handler popupHandler);

    void destroy();
    void setAnchor(View anchor);

    void showBookmarksDialog(Article article, int X);

    void showComments(Article article, String baseURL);

    SmartPopupActionsConfig getActionConfig();

    void setArticlePopupListener(SmartPopupListener listener);
}
