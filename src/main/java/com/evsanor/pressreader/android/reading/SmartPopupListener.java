/*
 * Receives the actions a user picks in an article popup, such as text or page view, comments,
 * profiles, opinions, sharing, listening, translation and gallery picking, plus bookmark,
 * comment-count and dismiss notices. Every method body is empty, so a subclass overrides only the
 * callbacks it needs.
 */
package com.evsanor.pressreader.android.reading;

import android.view.View;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.search.SearchDbAdapter;

/**
 * Listener for article popups.
 */
public class SmartPopupListener {

    public void showCommentView(Article article) {
        
    }

    public void searchArticle(SearchDbAdapter.SearchParams params) {
        
    }

    public void showUserProfile(SearchDbAdapter.SearchParams params) {
        
    }
    
    public void showOpinion(String id) {
        
    }

    public void onArticleBookmarked(String sessionId, String contentId) {
        
    }

    public void onUpdateArticleCommentsCount(String articleId, int commentsCount) {
        
    }

    public void onCopyClicked() {

    }

    /**
     * SmartPopupWindow calls this on each dismissal unless its mIntermediateState flag is set.
     */
    public void onDismiss() {
        
    }
    
    public void onShareClicked(Sharing.ShareService service) {
        
    }

    public void onTextViewClicked(Article article) {
        
    }

    public void onPageViewClicked(Article article) {

    }

    public void onListenClicked() {
        
    }

    public void onGalleryPickerRequested() {
        
    }

    public void showTranslationDialog(Article article, View anchor) {

    }
}
