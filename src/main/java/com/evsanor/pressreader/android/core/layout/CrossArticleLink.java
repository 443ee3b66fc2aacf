package com.evsanor.pressreader.android.core.layout;

import java.util.UUID;

/**
 * A "continued from" or "continued on" mark of an article: the area on the owner's page and the
 * AID of the article it leads to.
 */
public class CrossArticleLink {

    private final Article mOwner;
    private final UUID mArticleUid;
    private LayoutRect mRect;

    public CrossArticleLink(Article owner, UUID articleUid) {
        mOwner = owner;
        mArticleUid = articleUid;
    }

    /**
     * The linked article, looked up by AID in the owner's issue layout. Null when the owner has
     * no layout or the layout holds no such article.
     */
    public Article getArticle() {
        IssueLayout layout = mOwner.getLayout();
        return layout == null ? null : layout.getArticle(mArticleUid);
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public void setRect(LayoutRect rect) {
        mRect = rect;
    }
}
