/*
 * Toolbar view offering page view, share, listen, bookmark and more actions for one article. Every
 * constructor inflates the toolbar layout and looks up the buttons. After that, showArticle must
 * be called: it sets visibility from the article's actions config, enables buttons by current
 * connectivity and routes clicks to the caller's Listener. Enabled states are fixed when
 * showArticle runs, so click handlers check the network again before acting.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.reading.SmartPopupActionsConfig;

public class ArticleToolsBlock extends FrameLayout {

    private View mPageView;
    private View mShare;
    private View mListen;
    private View mBookmark;
    private View mMore;

    public ArticleToolsBlock(Context context) {
        super(context);
        init();
    }

    public ArticleToolsBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleToolsBlock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArticleToolsBlock(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating into this view as parent makes the buttons exist before the findViewById
        // lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.article_tools_block, this);

        mPageView = findViewById(R.id.tools_pageview);
        mShare = findViewById(R.id.tools_share);
        mListen = findViewById(R.id.tools_listen);
        mBookmark = findViewById(R.id.tools_bookmark);
        mMore = findViewById(R.id.tools_more);
    }

    /**
     * Each call replaces all click listeners, so the block can be reused for another article. The
     * actions config is built from the issue's library item, or from null when the article has no
     * issue.
     */
    public void showArticle(final Article article, final Service service, final Listener listener) {
        SmartPopupActionsConfig actionsConfig = SmartPopupActionsConfig.createInstance(
                article.getIssue() != null ? article.getIssue().getMyLibraryItem() : null, service);

        mPageView.setVisibility(actionsConfig.pageViewing ? View.VISIBLE : View.GONE);
        mPageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPageView();
            }
        });

        mShare.setVisibility(actionsConfig.generalSharing ? View.VISIBLE : View.GONE);
        mShare.setEnabled(NetworkConnectionManager.isNetworkAvailable());
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An offline click shows the connection toast and stops. When smart actions are
                // not enabled for the article, the page controller's authorization screen opens
                // instead of the share menu.
                if (checkInternet())
                    return;

                if (!ArticleUtils.isSmartActionEnabled(article)) {
                    Intent authIntent = GApp.sInstance.getPageController().getAuthorization();
                    getContext().startActivity(authIntent);
                    return;
                }
                listener.showShareMenu();
            }
        });

        mListen.setVisibility(actionsConfig.listening ? View.VISIBLE : View.GONE);
        // A local TTS engine lets listening work without a network.
        mListen.setEnabled(NetworkConnectionManager.isNetworkAvailable() ||
                GApp.sInstance.getUserSettings().isLocalTTsEngine());
        mListen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkInternet runs first, so when offline it shows the toast. Listening then
                // goes ahead only if the local TTS engine is set.
                if (!checkInternet() || GApp.sInstance.getUserSettings().isLocalTTsEngine())
                    listener.listen();
            }
        });

        mBookmark.setVisibility(actionsConfig.bookmarks ? View.VISIBLE : View.GONE);
        mBookmark.setEnabled(NetworkConnectionManager.isNetworkAvailable());
        mBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternet())
                    return;
                listener.showBookmarkDialog();
            }
        });

        // The more button has no visibility or network rule and passes the clicked view on, where
        // it can serve as a menu anchor.
        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showContextMenu(v);
            }
        });
    }

    /**
     * Returns true when offline, after showing a long toast, so callers treat true as stop.
     */
    private boolean checkInternet() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            Toast.makeText(getContext(), GApp.sInstance.getString(R.string.error_problem_internet_connection), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * Callbacks the host implements; each is invoked from a button click handler.
     */
    public interface Listener {
        void showPageView();
        void showShareMenu();
        void listen();
        void showBookmarkDialog();
        void showContextMenu(@NonNull View view);
    }
}
