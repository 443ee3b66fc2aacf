/*
 * Reads three share URLs and an Article flag from one JSON object at construction and exposes them
 * read-only. Each key must be present and non-null, because Gson's get returns null for a missing
 * key and getAsString and getAsBoolean throw on JSON null.
 */
package com.evsanor.pressreader.android.reading.nativeflow.model;

import com.google.gson.JsonObject;

public class CopyLinksInfo {

    private String mArticleUrl;
    private String mIssueUrl;
    private String mPageUrl;
    private boolean mIsArticle;

    public CopyLinksInfo(JsonObject root) {
        mArticleUrl = root.get("ArticleUrl").getAsString();
        mIssueUrl = root.get("IssueUrl").getAsString();
        mPageUrl = root.get("PageUrl").getAsString();
        mIsArticle = root.get("Article").getAsBoolean();
    }

    public String getArticleUrl() {
        return mArticleUrl;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public boolean isArticle() {
        return mIsArticle;
    }
}
