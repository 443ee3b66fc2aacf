/*
 * Dialog that lets the user put one bookmark into collections, create, edit and delete
 * collections, or remove the bookmark itself, through the bookmark and collection service calls.
 * onCreate inflates one layout that holds both a collection list and a create/edit form.
 * changeView switches between the two by visibility and clears the selected label. loadLabels
 * fetches all collections together with the bookmark's own collection ids, then gives the marked
 * list to an adapter that posts user actions back through mHandler. Each server call shows a
 * progress dialog, handles results on the main thread and reports failures in an alert.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.BookmarksService;
import com.evsanor.pressreader.android.core.net.CollectionsService;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.BookmarkLabelsAdapter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;

public class BookmarkCollectionsDialog extends BaseSmartFlowDialog {
    /**
     * The list adapters post these codes to mHandler. They share one offset, so they form a
     * consecutive block: MSG_EDIT_LABEL, for example, is 100005.
     */
    private static final int MSG_BASE = 100000;
    public static final int MSG_ADD_BOOKMARK_TO_LABEL = MSG_BASE;
    public static final int MSG_DELETE_BOOKMARK_FROM_LABEL = MSG_BASE + 1;
    public static final int MSG_DELETE_LABEL = MSG_BASE + 2;
    public static final int MSG_OPEN_CREATE_NEW_LABEL = MSG_BASE + 3;
    public static final int MSG_CREATE_NEW_LABEL = MSG_BASE + 4;
    public static final int MSG_EDIT_LABEL = MSG_BASE + 5;
    public static final int MSG_LABEL_CLICKED = MSG_BASE + 6;

    private View mLabelList;
    private View mCreateLabel;
    private TextView mCreateLabelButton;
    private TextView mDeleteLabelButton;
    private TextInputLayout mLabelName;
    private CheckBox mIsPublicLabel;
    protected RecyclerView mBookmarks;
    private View mBackButton;
    protected View mDoneButton;
    protected TextView mTitle;
    private Label mSelectedLabel;
    protected TextView mDeleteButton;
    /**
     * Routes adapter messages to actions. Add and remove carry a label id string in obj, while
     * delete and edit carry a Label. Codes without a case here, such as MSG_LABEL_CLICKED, do
     * nothing.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_ADD_BOOKMARK_TO_LABEL:
                    addBookmarkToLabel(true, (String) msg.obj);
                    break;
                case MSG_DELETE_BOOKMARK_FROM_LABEL:
                    addBookmarkToLabel(false, (String) msg.obj);
                    break;
                case MSG_DELETE_LABEL:
                    // A null action means nothing else runs after the label leaves the list.
                    deleteLabel((Label)msg.obj, null);
                    break;
                case MSG_OPEN_CREATE_NEW_LABEL:
                    openCreateLabelView();
                    break;
                case MSG_EDIT_LABEL:
                    openEditLabelView((Label)msg.obj);
                    break;
            }
        }
    };
    protected Service mService;
    /**
     * Id of the bookmark being edited. It is sent with every bookmark call and handed to the
     * listener after deletion.
     */
    protected String mBookmarkId;
    private Listener mListener;

    public BookmarkCollectionsDialog(Context context, Service service, String bookmarkId) {
        super(context);
        mService = service;
        mBookmarkId = bookmarkId;
    }

    public BookmarkCollectionsDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be turned off before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.edit_bookmark_layout, null);
        setContentView(view);
        setRootViewSize(view);
        // initView must follow setContentView because it looks up views in the inflated layout,
        // and loadLabels relies on mBookmarks being set by it.
        initView();
        loadLabels();
    }

    protected void initView() {

        mLabelList = findViewById(R.id.label_list);
        mCreateLabel = findViewById(R.id.create_label);
        mCreateLabelButton = (TextView) findViewById(R.id.create_label_button);
        mDeleteLabelButton = (TextView) findViewById(R.id.delete_label_button);
        mBackButton = findViewById(R.id.dialog_back);
        mDoneButton = findViewById(R.id.dialog_done);
        mTitle = (TextView) findViewById(R.id.title);

        mLabelName = (TextInputLayout) findViewById(R.id.label_name);
        mIsPublicLabel = (CheckBox) findViewById(R.id.label_make_public);
        mBookmarks = (RecyclerView) findViewById(R.id.bookmarks);

        mBookmarks.setLayoutManager(new LinearLayoutManager(getContext()));
        mCreateLabelButton.setText(GApp.sInstance.getString(R.string.collection_save).toUpperCase());
        mDeleteLabelButton.setText(GApp.sInstance.getString(R.string.btn_delete).toUpperCase());

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the form, back returns to the list. On the list, it goes through closeDialog,
                // which here deletes the bookmark.
                if (isCreateCollectionView()) {
                    openLabelListView();
                } else {
                    closeDialog();
                }
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done only closes the dialog. Membership changes were already sent to the server
                // as each one was toggled.
                dismiss();
            }
        });

        mDeleteButton = (TextView) findViewById(R.id.delete_bookmark_button);
        mDeleteButton.setText(GApp.sInstance.getString(R.string.remove_bookmark).toUpperCase());
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteBookmark();
            }
        });

        mCreateLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed, so a name made only of spaces counts as empty and shows the
                // error without calling the server.
                String labelName = mLabelName.getEditText().getText().toString().trim();
                if (TextUtils.isEmpty(labelName)) {
                    mLabelName.setError(getContext().getString(R.string.error_collection_name_not_empty));
                    return;
                }

                // The progress dialog stays up until onNext or onError dismisses it.
                final ProgressDialog progressDialog = GApp.sInstance.getUserNotification().showProgressDialog(getContext(), GApp.sInstance.getResources().getString(R.string.dlg_processing));
                progressDialog.show();

                // A null mSelectedLabel means the form was opened for a new collection.
                // openEditLabelView sets it, so the same button then saves an edit instead.
                Observable<JsonElement> create =  mSelectedLabel == null ? CollectionsService.createCollection(mService, labelName, mIsPublicLabel.isChecked()) :
                        CollectionsService.editCollection(mService, mSelectedLabel, labelName, mIsPublicLabel.isChecked());
                create.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                        // Unsubscribing on completion releases the subscriber once the call ends.
                        // Every service call in this class follows the same pattern.
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        String msg = e.getMessage();
                        progressDialog.dismiss();
                        // A server error with exactly this message is replaced by localized text.
                        // Any other message is shown as it is, which may be null.
                        if(msg !=null && msg.equals("BookmarkLimitPerIssueExceeded")) {
                            msg = GApp.sInstance.getResources().getString(R.string.error_bookmark_limit_per_issue_exceeded);
                        }
                        GApp.sInstance.getUserNotification()
                                .createAlertDialog(getContext(),
                                        GApp.sInstance.getResources().getString(R.string.error_dialog_title),
                                        msg).show();
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        progressDialog.dismiss();
                        // Going back to the list clears mSelectedLabel. The progress message then
                        // shows and the list hides until loadLabels sets a new adapter.
                        unsubscribe();
                        openLabelListView();
                        findViewById(R.id.progressMessage).setVisibility(View.VISIBLE);
                        mBookmarks.setVisibility(View.GONE);
                        loadLabels();
                    }
                });
            }
        });

        mDeleteLabelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button is shown only in edit mode, so mSelectedLabel is set here.
                // After the deletion the dialog returns to the list.
                deleteLabel(mSelectedLabel, new Runnable() {
                    @Override
                    public void run() {
                        openLabelListView();
                    }
                });
            }
        });
    }

    /**
     * Back from the list removes the whole bookmark rather than just closing. Subclasses can
     * override this.
     */
    protected void closeDialog() {
        deleteBookmark();
    }

    protected void loadLabels() {
        // Both requests go through asyncIo, and zip waits for one response from each before
        // combining them into a single label list.
        Observable<JsonElement> collectionsObservable = Extensions.asyncIo(
                CollectionsService.getCollections(mService));
        Observable<JsonElement> bookmarkCollectionsObservable = Extensions.asyncIo(
                BookmarksService.getBookmarkCollections(mService, mBookmarkId));
        Observable.zip(collectionsObservable, bookmarkCollectionsObservable,
                new Func2<JsonElement, JsonElement, List<Label>>() {
            @Override
            public List<Label> call(JsonElement collectionsRsp, JsonElement bookmarkCollectionsRsp) {
                final HashSet<String> activeCollectionIds = new HashSet<>();
                // A bookmark response that is not an array is treated as no memberships, so every
                // label starts unassigned.
                JsonArray bookmarkCollections = bookmarkCollectionsRsp.isJsonArray() ?
                        bookmarkCollectionsRsp.getAsJsonArray() :
                        new JsonArray();
                for (JsonElement collectionEl : bookmarkCollections) {
                    activeCollectionIds.add(collectionEl.getAsString());
                }

                JsonArray collections = collectionsRsp.getAsJsonArray();
                List<Label> filtered = new LinkedList<>();
                for (int i = 0; i < collections.size(); i++) {
                    Label label = new Label(collections.get(i).getAsJsonObject());
                    // Only labels whose type equals 2 are kept. All others are skipped before they
                    // are marked.
                    if (label.getType() != 2) {
                        continue;
                    }
                    filtered.add(label);

                    // Example: if the bookmark response is ["a","c"] and the kept labels have ids
                    // a and b, then a is marked assigned and b is not.
                    boolean bookmarkAssigned = activeCollectionIds.contains(label.getId());
                    label.setBookmarkAssigned(bookmarkAssigned);
                }
                return filtered;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<Label>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                GApp.sInstance.getUserNotification()
                        .createAlertDialog(getContext(),
                                GApp.sInstance.getResources().
                                        getString(R.string.error_connection),
                                e.getMessage())
                        .show();
            }

            @Override
            public void onNext(List<Label> labels) {
                // Unsubscribing after the single combined list stops further events.
                unsubscribe();

                findViewById(R.id.progressMessage).setVisibility(View.GONE);
                mBookmarks.setVisibility(View.VISIBLE);
                // The adapter receives mHandler, so its item actions come back to this dialog.
                mBookmarks.setAdapter(new BookmarkLabelsAdapter(mHandler, labels));
            }
        });
    }

    protected void openLabelListView() {
        hideKeyboard();
        // The arguments are list, form and done-button visibility, then the title. This call shows
        // the list and the done button and hides the form.
        changeView(View.VISIBLE, View.GONE, View.VISIBLE, R.string.bookmark);
    }

    /**
     * Uses the window token of mBookmarks, which sits in this dialog's window, to close a soft
     * keyboard left open by the name field.
     */
    protected void hideKeyboard() {
        //Hide keyboard
        ((InputMethodManager) GApp.sInstance.getSystemService( Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow( mBookmarks.getWindowToken(), 0);
    }

    /**
     * The form's visibility is the only record of which view is showing.
     */
    private boolean isCreateCollectionView() {
        return (mCreateLabel.getVisibility() == View.VISIBLE);
    }

    /**
     * Deletes the bookmark on the server. On success the dialog closes first, then the listener,
     * if one is set, gets the removed id. On failure the dialog stays open and shows an alert.
     */
    private void deleteBookmark() {
        final ProgressDialog progressDialog = GApp.sInstance.getUserNotification()
                .showProgressDialog(getContext(), GApp.sInstance.getResources().getString(R.string.dlg_processing));
        progressDialog.show();
        BookmarksService.deleteBookmark(mService, mBookmarkId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        GApp.sInstance.getUserNotification()
                                .createAlertDialog(getContext(),
                                        GApp.sInstance.getResources().
                                                getString(R.string.error_connection),
                                        e.getMessage())
                                .show();
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        progressDialog.dismiss();
                        unsubscribe();
                        // The dialog is dismissed before the listener runs, so the listener sees
                        // it already closed.
                        dismiss();
                        if (mListener != null) {
                            mListener.onBookmarkDeleted(mBookmarkId);
                        }
                    }
                });
    }

    /**
     * Adds the bookmark to the label when add is true and removes it when add is false. Success
     * only closes the progress dialog, and the adapter keeps the state the user chose.
     */
    private void addBookmarkToLabel(boolean add, String labelId) {
        final ProgressDialog progressDialog = GApp.sInstance.getUserNotification()
                .showProgressDialog(getContext(), GApp.sInstance.getResources().getString(R.string.dlg_processing));
        progressDialog.show();
        BookmarksService.switchAddBookmarkToLabel(add, mService, labelId, mBookmarkId).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        GApp.sInstance.getUserNotification()
                                .createAlertDialog(getContext(),
                                        GApp.sInstance.getResources().
                                                getString(R.string.error_connection),
                                        e.getMessage())
                                .show();
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        progressDialog.dismiss();
                        unsubscribe();
                    }
                });
    }

    private void deleteLabel(final Label label, final Runnable action) {
        deleteLabel(label, action, false);
    }

    /**
     * Works in two passes. With isShowedDeleting false it only asks for confirmation. The positive
     * button then calls back in with true to send the delete.
     */
    private void deleteLabel(final Label label, final Runnable action, boolean isShowedDeleting) {
        if (!isShowedDeleting) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());

            dlgAlert.setTitle(R.string.btn_delete)
                    .setMessage(R.string.dialogs_dlg_confirm_delete_collection)
                    .setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteLabel(label, action, true);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        final ProgressDialog progressDialog = GApp.sInstance.getUserNotification()
                .showProgressDialog(getContext(), GApp.sInstance.getResources().getString(R.string.dlg_processing));
        progressDialog.show();
        CollectionsService.deleteCollection(mService, label.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        GApp.sInstance.getUserNotification()
                                .createAlertDialog(getContext(),
                                        GApp.sInstance.getResources().
                                                getString(R.string.error_connection),
                                        e.getMessage())
                                .show();
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        progressDialog.dismiss();
                        unsubscribe();
                        ((BookmarkLabelsAdapter) mBookmarks.getAdapter()).onItemRemoved(label);
                        if (action != null) {
                            action.run();
                        }
                    }
                });
    }

    /**
     * openCreateLabelView resets the form and hides the delete button, so the edit values and that
     * button are applied after it. mSelectedLabel is set last because changeView inside that call
     * clears it.
     */
    private void openEditLabelView(Label label) {
        openCreateLabelView();
        mDeleteLabelButton.setVisibility(View.VISIBLE);
        mLabelName.getEditText().setText(label.getName());
        mLabelName.setError(null);
        mIsPublicLabel.setChecked(label.isPublic());
        mSelectedLabel = label;
    }

    private void openCreateLabelView() {
        // The done button is set INVISIBLE rather than GONE, so it is hidden on the form but still
        // takes up its space.
        changeView(View.GONE, View.VISIBLE, View.INVISIBLE, R.string.collection_options);
        mLabelName.getEditText().setText(null);
        mLabelName.setError(null);
        mIsPublicLabel.setChecked(false);
        mDeleteLabelButton.setVisibility(View.GONE);
    }

    /**
     * Every view switch clears mSelectedLabel. Leaving the form therefore ends any edit, and the
     * next save creates a new collection unless openEditLabelView sets the label again.
     */
    protected void changeView(int visibilityLabelList, int visibilityCreateLabel,
                              int visibilityDoneButton, int resIdTitleText) {
        mSelectedLabel = null;
        mLabelList.setVisibility(visibilityLabelList);
        mCreateLabel.setVisibility(visibilityCreateLabel);
        mDoneButton.setVisibility(visibilityDoneButton);
        mTitle.setText(resIdTitleText);

    }

    /**
     * Called after a successful bookmark deletion with the deleted bookmark's id.
     */
    public interface Listener {
        void onBookmarkDeleted(String bookmarkId);
    }
}
