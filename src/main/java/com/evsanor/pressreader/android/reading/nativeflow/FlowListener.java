package com.evsanor.pressreader.android.reading.nativeflow;

import android.view.View;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.SimpleUserViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;

import java.util.List;

/**
 * Callbacks for actions requested from the native flow.
 */
public interface FlowListener extends SimpleUserViewHolder.OnUserListener {
    /**
     * Shows the given article.
     * 
     * @param article {@link Article} instance that is selected for display.
     * @param articleOwner an {@link Image} passed along with the article.
     */
    void showArticle(Article article, Image articleOwner);

    /**
     * Shows the comments of the given article.
     */
    void showArticleComments(Article article, String issueName);

    /**
     * Shows the opinion with the given identifier.
     */
    void showOpinion(String id);

    /**
     * Shows a user's feed.
     * 
     * @param authorId the user's identifier.
     */
    @Override
    void showUser(String authorId);

    /**
     * Shows the collections.
     */
    void showCollections(String id, List<Label> filters, Label selected);

    /**
     * Increases the font size.
     */
    void increaseFont();

    /**
     * Just like {@link #increaseFont()} but stepping back.
     */
    void decreaseFont();

    /**
     * Shows available translators.
     */
    void showTranslationDialog();

    /**
     * Show the radio.
     */
    void showRadio();

    /**
     * Show back one screen.
     */
    void back();

    /**
     * Shows the context actions for the given article, placed relative to the anchor view.
     */
    void showContextMenu(Article article, View anchor);
}
