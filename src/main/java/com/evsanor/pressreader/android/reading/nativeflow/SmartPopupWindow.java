/*
 * Shows an article's popup, either as a list of actions or as a comments thread, and passes what
 * the user picks on to a SmartPopupListener. The constructor fixes the actions config, falling
 * back to a default one. The caller then sets the listener and, if it wants, an anchor view.
 * showArticlePopup builds one row per enabled action, and each row's click dismisses the popup
 * before it calls the listener or a local helper such as the bookmark or copy flow. showComments
 * swaps the content for a CommentsThreadView, and onActivityResult later hands that view a picked
 * photo. Every dismissal notifies the listener unless mIntermediateState is set or destroy has
 * cleared the listener.
 */
package com.evsanor.pressreader.android.reading.nativeflow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.BookmarksService;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.opinion.CreateOpinionView;
import com.evsanor.pressreader.android.reading.SmartPopup;
import com.evsanor.pressreader.android.reading.SmartPopupActionsConfig;
import com.evsanor.pressreader.android.reading.SmartPopupListener;
import com.evsanor.pressreader.android.reading.nativeflow.comments.CommentsThreadView;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.BookmarkCollectionsDialog;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.CopyArticleDialog;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleVoteController;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.PopupWindowEx;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SmartPopupWindow extends PopupWindowEx implements SmartPopup, ServiceReachability.Listener {
    /**
     * Request code that onActivityResult must see before it passes a picked image to the comments
     * view.
     */
    public static final int PICK_PHOTO = 10001;
    
    /**
     * Themed context used for every view and dialog this popup creates; the one given to the
     * superclass is a separate wrapper with the same theme.
     */
    private final ContextThemeWrapper mContext;
    /**
     * Set by setArticlePopupListener and cleared by destroy. The row click handlers and comment
     * callbacks call it without a null check, so it must be set before anything is shown.
     */
    private SmartPopupListener mListener;
    // While set, dismissing the popup does not notify the listener.
    public boolean mIntermediateState;
    /**
     * When non-null, list popups are laid over this view instead of at the given coordinates, and
     * it is passed on to the translation dialog.
     */
    private View mAnchor;
    /**
     * When created with an {@link Issue} instance, we can present some of the
     * more global actions such as bookmarking with a context in this issue.
     */
    @Nullable
    private Issue mIssue;

    /**
     * Passed to bookmark creation, sharing and the collections dialog.
     */
    private final Service mService;



    /**
     * List row that uses the vote-control layout instead of an icon and title; each time the row
     * is bound, its view and the article are handed to ArticleVoteController.
     */
    private class VoteListItem extends CommonListItem {
        public VoteListItem(Article article) {
            mType = 0;
            setCustomLayoutId(R.layout.article_vote_control);
            setOnBind(new CommonListItem.OnItemBind() {
                @Override
                public void bind(View view) {
                    ArticleVoteController.takeContorOf(article, view);
                }
            });
        }
    }    
    
    /**
     * Flags that decide which rows showArticlePopup adds; the constructor makes sure it is never
     * null.
     */
    private SmartPopupActionsConfig mActionsConfig;

    /**
     * A null item gives a null issue; the config is built from the item and service, and the other
     * constructor swaps in the default config if that result is null.
     */
    public SmartPopupWindow(Context context, MyLibraryItem item, Service service) {
        this(context, (item != null)? item.getIssue(): null, service, SmartPopupActionsConfig.createInstance(item, service));
    }
    
    public SmartPopupWindow(Context context, Issue issue, Service service, SmartPopupActionsConfig actionConfig) {
        super(new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light));
        
        if (actionConfig == null) {
            actionConfig = SmartPopupActionsConfig.createDefaultInstance(service);
        }
        
        mActionsConfig = actionConfig;
        this.mService = service;
        mContext = new ContextThemeWrapper(context, R.style.Theme_Pressreader_Light);
        mIssue = issue;
        // Lets the popup take touches, including those outside it, and take focus.
        setOutsideTouchable(true);
        setTouchable(true);
        setFocusable(true);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Skips the callback while in the intermediate state or when no listener is set.
                if (mListener != null && !mIntermediateState) {
                    mListener.onDismiss();
                }
            }
        });
    }

    @Override
    public void setAnchor(View anchor) {
        mAnchor = anchor;
    }

    @Override
    public SmartPopupActionsConfig getActionConfig() {
        return mActionsConfig;
    }
    
    /**
     * Passes a picked photo on to the comments view, if it is shown.
     * 
     * @see SmartPopup#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a PICK_PHOTO result with a non-null URI is used, and only while the comments thread
        // is the current content; any other result is ignored.
        if(requestCode == PICK_PHOTO) {
            if (data != null && data.getData() != null) {
                if (getContentView() instanceof CommentsThreadView) {
                    ((CommentsThreadView) getContentView()).uploadImage(data.getData());
                }
            }                
        }
    }    

    @Override
    public void showAddOpinion(ViewGroup anchor, Handler handler) {
        // Adds the opinion view to the given anchor group rather than to this popup, so the popup
        // itself is neither shown nor changed.
        CreateOpinionView opinionView = new CreateOpinionView(anchor.getContext());
        opinionView.init(anchor, handler);
        anchor.addView(opinionView);
    }



    @Override
    public void showComments(Article article, String issueId) {
        // Replaces whatever content the popup held, so a list popup shown earlier is gone.
        final CommentsThreadView threadView = new CommentsThreadView(mContext, null);
        setContentView(threadView);

        threadView.setListener(new CommentsThreadView.Listener() {

            @Override
            public void dismiss() {
                SmartPopupWindow.this.dismiss();
            }

            @Override
            public void requestPickPhoto() {
                mListener.onGalleryPickerRequested();
            }           

            @Override
            public void updateCommentsCount(Article article) {
                mListener.onUpdateArticleCommentsCount(article.getBaseLongArticleId(),
                        article.getCommentsCount());
            }



            @Override
            public void openUserChannel(String userId) {
                // This dismiss() is the thread listener's own method above, so it closes the whole
                // popup before the profile opens.
                dismiss();
                mListener.showUserProfile(SearchDbAdapter.SearchParams.createForUserProfile(userId));
            }

            @Override
            public void openOpinion(String id) {
                dismiss();
                mListener.showOpinion(id);
            }
        });

        // On tablets the popup is a scaled 700 units wide and as tall as its content; on phones it
        // fills the screen.
        if (GlobalConfiguration.isTablet()) {
            setWidth(GlobalConfiguration.getDimensionSize(700));
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Centred over the activity's root content view.
        final View parent = GApp.getActivity(mContext).findViewById(android.R.id.content);
        showAtLocation(parent, Gravity.CENTER, 0, 0);

        threadView.showArticle(article, issueId);
    }



    @Override
    public void setArticlePopupListener(SmartPopupListener listener) {
        mListener = listener;
    }

    @Override
    public void updateActionsConfig() {

    }

    @Override
    public void showArticlePopup(final Article article, int left, int top, String pid, int sharePageNumber) {
        final Resources res = GApp.sInstance.getResources();
        List<CommonListItem> list = new ArrayList<CommonListItem>();

        // Each row is added only when its config flag is set, and in this fixed order. The page,
        // text, translate, comments, copy and vote rows also need a non-null article, while
        // bookmark, listen and share do not. For example, with only pageViewing and bookmarks on
        // and a null article, the list holds just the bookmark row.
        if (mActionsConfig.pageViewing && article != null) {
            list.add(new CommonListItem(0, R.drawable.ic_pageview, res.getString(R.string.page_view), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            // Every row closes the popup first, then acts.
                            SmartPopupWindow.this.dismiss();
                            mListener.onPageViewClicked(article);
                        }
                    }));
        }
        
        if (mActionsConfig.textViewing && article != null) {
            list.add(new CommonListItem(0, R.drawable.ic_textview, res.getString(R.string.text_view), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            mListener.onTextViewClicked(article);
                        }
                    }));
        }        
        if (mActionsConfig.translate && article != null) {
            CommonListItem translateButton = new CommonListItem(0, R.drawable.am_translate, 
                    GApp.sInstance.getString(R.string.translate), null, new CommonListItem.ItemOnClickListener() {
                        
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            mListener.showTranslationDialog(article, mAnchor);
                        }
                    });
            // Network-dependent rows are added but disabled while offline, so they stay visible.
            translateButton.setEnabled(NetworkConnectionManager.isNetworkAvailable());
            list.add(translateButton);
        }
        
        if (mActionsConfig.commenting && article != null) {
            CommonListItem comments = new CommonListItem(0, R.drawable.ic_comment, res.getString(R.string.comments), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            mListener.showCommentView(article);
                        }
                    });
            comments.setEnabled(NetworkConnectionManager.isNetworkAvailable());
            list.add(comments);
        }
        
        if (mActionsConfig.bookmarks) {
            CommonListItem bookmarkButton = new CommonListItem(0, R.drawable.ic_bookmark, res.getString(R.string.save_to_collection), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            showBookmarksDialog(article, sharePageNumber);
                        }
                    });
            bookmarkButton.setEnabled(NetworkConnectionManager.isNetworkAvailable());
            list.add(bookmarkButton);
        }        
        
        if (mActionsConfig.listening) {
            CommonListItem listen = new CommonListItem(0, R.drawable.i_radio_light, res.getString(R.string.btn_listen), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            mListener.onListenClicked();
                        }
                    });
            // Listening also stays enabled offline when the user has a local text-to-speech
            // engine.
            listen.setEnabled(NetworkConnectionManager.isNetworkAvailable() || GApp.sInstance.getUserSettings().isLocalTTsEngine());
            list.add(listen);
        }
        
        if (mActionsConfig.generalSharing) {
            CommonListItem shareButton = new CommonListItem(0, R.drawable.am_share, res.getString(R.string.btn_share), null,
                    new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem clickedItem, int postition) {
                            SmartPopupWindow.this.dismiss();
                            // When smart actions are allowed, it shares using the article's issue,
                            // or mIssue if the article is null; otherwise it opens the
                            // authorization screen.
                            if(ArticleUtils.isSmartActionEnabled(article)) {
                                final Issue issue = (article != null)? article.getIssue(): mIssue;
                                
                                SharingNative.share(GApp.getActivity(mContext),mService, 
                                        Sharing.ShareService.Unspecified, article, issue, sharePageNumber);
                            } else {
                                mContext.startActivity(GApp.sInstance.getPageController().getAuthorization());
                            }
                        }
                    });
            shareButton.setEnabled(NetworkConnectionManager.isNetworkAvailable());
            list.add(shareButton);
        }
        
        if(mActionsConfig.copying && article != null) {
            list.add(new CommonListItem(0, R.drawable.ic_copy, res.getString(R.string.menu_copy), null,
                    new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem clickedItem, int postition) {
                        SmartPopupWindow.this.dismiss();
                        showCopy(article);
                    }
                }));
        }
        
        // The vote row is shown unless voting is disabled, and it needs an article.
        if (!mActionsConfig.vote_disabled && article != null) {
            VoteListItem voteListItem = new VoteListItem(article);
            voteListItem.setEnabled(NetworkConnectionManager.isNetworkAvailable());
            list.add(voteListItem);
        }
        
        showListPopup(list, left, top);
    }

    @Override
    public void showBookmarksDialog(final Article article, final int sharePageNumber) {

        // The progress dialog stays up until onNext or onError closes it.
        final ProgressDialog progressDialog = GApp.sInstance.getUserNotification().showProgressDialog(mContext, GApp.sInstance.getResources().getString(R.string.creating_bookmark));
        progressDialog.show();

        // The bookmark is created in the context of mIssue's id when one is known, else null;
        // results are delivered on the main thread so the dialogs below can be touched.
        BookmarksService.createBookmark(mService, article, (mIssue != null)? mIssue.getId(): null, sharePageNumber)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                // Does not close the progress dialog; onNext or onError does that.
                unsubscribe();
            }

            @Override
            public void onError(Throwable e) {
                // Any error closes the progress dialog and shows an alert with the per-issue
                // bookmark-limit message.
                progressDialog.dismiss();
                GApp.sInstance.getUserNotification().createAlertDialog(mContext, null, mContext.getString(R.string.error_bookmark_limit_per_issue_exceeded)).show();
            }

            @Override
            public void onNext(String bookmarkId) {
                // Closes the progress dialog and the popup, then opens the collections dialog for
                // the new bookmark id.
                progressDialog.dismiss();
                unsubscribe();
                dismiss();

                BookmarkCollectionsDialog collectionsDialog = new BookmarkCollectionsDialog(mContext, mService, bookmarkId);
                collectionsDialog.setListener(new BookmarkCollectionsDialog.Listener() {
                    @Override
                    public void onBookmarkDeleted(String bookmarkId) {
                        // If the user deletes the bookmark this article holds from inside the
                        // dialog, the article's bookmark id is cleared so it no longer shows as
                        // bookmarked.
                        if (article != null && bookmarkId.equals(article.getBookmarkId())) {
                            article.setBookmarkId(null);
                        }
                    }
                });
                collectionsDialog.show();
            }

        });
    }   
    
    /**
     * Shows the given rows in a fixed-width list popup, placed at the anchor if one is set, else
     * at the given point.
     */
    private void showListPopup(List<CommonListItem> popupList, int left, int top) {
        ListView listPopup = new ListView(mContext);

        listPopup.setAdapter(new CommonListItem.RoundedListItemBaseAdapter(mContext, popupList));
        setContentView(listPopup);
        
        // Width is a scaled 270 units, and the half width is used below to centre the popup.
        int width = GlobalConfiguration.getDimensionSize(270);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mAnchor != null) {
            // A drop-down sits below the anchor; shifting it up by the anchor's height lines its
            // top up with the anchor's top, so it covers the anchor.
            showAsDropDown(mAnchor, 0, -mAnchor.getHeight());
        } else {
            // Without an anchor it uses the content_frame view, or the activity's root content
            // view when that frame is not found.
            View parent = GApp.getActivity(mContext).findViewById(R.id.content_frame);
            if (parent == null) {
                parent = GApp.getActivity(mContext).findViewById(android.R.id.content);
            }

            // The popup is centred horizontally on left: with left 400 and width 270, x is 400 -
            // 135 = 265, so it spans 265 to 535, with its top at top.
            showAtLocation(parent, 0, left - width/2, top);
        }
    }    
    
    private void showCopy(Article article) {
        // Closes the popup before the copy dialog opens.
        dismiss();

        final CopyArticleDialog copyDlg = new CopyArticleDialog(mContext, article);
        copyDlg.show();
    }

    @Override
    public void onReachableChanged() {
    }
    
    @Override
    public void destroy() {
        // After this, dismissing no longer notifies anyone.
        mListener = null;
    }
    
    private Observable<String> getBookmarklink(Article article, int pageNumber) {
        return null;
    }


}
