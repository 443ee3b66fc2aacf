/*
 * Lets the user type an opinion, shows how many of 120 characters remain, fetches matching
 * suggested opinions as they type, and creates a new opinion on request. Keystrokes flow from the
 * EditText watcher into a query listener, then through an Rx stream debounced by 500 ms that
 * triggers initOpinionView, which reads the current text and refreshes the suggestion list. The
 * owning view must call init with its Handler. After that, post-enable, progress and opinion-added
 * messages are posted to that Handler, and createOpinion relies on it being set.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.net.CommentsService;
import com.evsanor.pressreader.android.core.net.OpinionService;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.SuggestedOpinions;
import com.evsanor.pressreader.android.reading.nativeflow.views.adapters.SuggestedOpinionsAdapter;
import com.evsanor.pressreader.android.search.SearchView;
import com.evsanor.pressreader.android.view.rx.RxSearchViewOnQueryTextListener;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class AddOpinionView extends FrameLayout
{
    /**
     * Created on the first suggestion result and reused afterwards, so the RecyclerView keeps a
     * single adapter.
     */
    private SuggestedOpinionsAdapter mAdapter;
    private View mProgress;
    private RecyclerView mOpinions;
    /**
     * Its text serves both as the suggestion query and as the text of the opinion to create.
     */
    private EditText mSearchView;
    /**
     * Set only by init and null until then; while it is null the text watcher sends no messages.
     */
    private Handler mHandler;
    private TextView mSymbolsLeft;
    private SearchView.OnQueryTextListener mQueryTextListener;
    /**
     * The suggestions request in flight, kept so that a newer request can cancel it.
     */
    private Subscription mSuggestionsSubscription;
    /**
     * Budget for the remaining-characters counter; for example, 7 typed characters display 113.
     */
    private int OPINION_SYMBOLS_COUNT = 120;

    @SuppressLint("SetTextI18n")
    public AddOpinionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.opinion_add_view, this);
        mSearchView = (EditText) findViewById(R.id.opinion_search_text);
        mProgress = findViewById(R.id.progress);
        mOpinions = (RecyclerView) findViewById(R.id.related_opinions);
        mOpinions.setLayoutManager(new LinearLayoutManager(context));
        mSymbolsLeft = (TextView) findViewById(R.id.opinion_symbols_left);

        // Bridges SearchView-style callbacks to the Rx stream below; its change listener is
        // installed only when that Observable is subscribed, which happens at the end of the same
        // chain.
        final RxSearchViewOnQueryTextListener delegatingOnQueryTextListener = new RxSearchViewOnQueryTextListener();
        // Forwards both callbacks to the delegating listener and always reports the event as
        // consumed.
        mQueryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                delegatingOnQueryTextListener.onQueryTextSubmit(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                delegatingOnQueryTextListener.onQueryTextChange(newText);
                return true;
            }
        };

        // Each text change becomes an onNext, and debounce drops any value followed by another
        // within 500 ms. Typing "abc" quickly therefore yields one emission and one fetch,
        // delivered on the main thread.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber)
            {
                delegatingOnQueryTextListener.setOnQueryTextChangedListener(new RxSearchViewOnQueryTextListener.OnQueryTextChangeListener() {
                    @Override
                    public void onQueryTextChange(String newText) {
                        subscriber.onNext(newText);
                    }
                });

                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        delegatingOnQueryTextListener.setOnQueryTextSubmitListener(null);
                    }
                }));
            }
        }).debounce(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // The emitted string is ignored; initOpinionView reads the EditText
                        // directly, which holds the latest text.
                        initOpinionView();
                    }
                });

        // Starts at the full budget before anything is typed.
        mSymbolsLeft.setText(Integer.toString(OPINION_SYMBOLS_COUNT));

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Feeds every edit into the debounced stream above.
                mQueryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed from the whole text after each edit rather than by counting changes.
                mSymbolsLeft.setText(Integer.toString(OPINION_SYMBOLS_COUNT - s.length()));
                // Lets the host enable its post action only for non-empty text; before init no
                // message is sent.
                if (mHandler != null)
                    mHandler.sendEmptyMessage(s.length() > 0 ? BaseCommentsThreadView.MSG_COMMENT_POST_ENABLED
                            : BaseCommentsThreadView.MSG_COMMENT_POST_DISABLED);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Hides any soft keyboard the EditText opened, using its window token, so the keyboard
        // does not stay up after the view leaves the screen.
        InputMethodManager imm = (InputMethodManager) GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    /**
     * Must be called before createOpinion and before the first suggestion result arrives, because
     * both use this handler.
     */
    public void init(Handler handler) {
        mHandler = handler;
    }

    /**
     * Fetches suggestions for the current text. The progress view is hidden when a result or an
     * error arrives. An error also shows a toast.
     */
    public void initOpinionView() {
        // Shown at once and hidden again only by the result or error callbacks below.
        mProgress.setVisibility(View.VISIBLE);
        // Cancels the older request so its late result cannot overwrite suggestions for newer
        // text.
        if (mSuggestionsSubscription != null)
            mSuggestionsSubscription.unsubscribe();
        mSuggestionsSubscription = CommentsService.getSuggestedOpinions(mSearchView.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SuggestedOpinions>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgress.setVisibility(View.GONE);
                        Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onNext(SuggestedOpinions materialObject) {
                        // Ends the request after its single result, so progress is hidden here
                        // rather than in onCompleted.
                        unsubscribe();

                        mProgress.setVisibility(View.GONE);
                        // The adapter keeps the handler passed at this moment, so a later init
                        // call does not reach it.
                        if (mAdapter == null) {
                            mAdapter = new SuggestedOpinionsAdapter(materialObject, mHandler);
                            mOpinions.setAdapter(mAdapter);
                            mOpinions.setVisibility(View.VISIBLE);
                        } else {
                            mAdapter.setItems(materialObject);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * The host uses this to enable its create button while the add-opinion page is showing.
     */
    public boolean isPostEnabled() {
        return !Extensions.isNullOrEmpty(mSearchView.getText().toString());
    }

    public void createOpinion(String topics) {
        // The host responds by putting up its progress dialog.
        mHandler.sendEmptyMessage(BaseCommentsThreadView.MSG_SHOW_PROGRESS);
        // Sends the typed text with the given topics; an error only hides progress, with no
        // message to the user.
        OpinionService.createOpinion(mSearchView.getText().toString(), topics)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                        mHandler.sendEmptyMessage(BaseCommentsThreadView.MSG_HIDE_PROGRESS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mHandler.sendEmptyMessage(BaseCommentsThreadView.MSG_HIDE_PROGRESS);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        // Unsubscribing after the single response means onCompleted may not run,
                        // so progress is hidden explicitly below.
                        unsubscribe();

                        mHandler.sendEmptyMessage(BaseCommentsThreadView.MSG_HIDE_PROGRESS);
                        // The host puts the created Opinion into its add-comment page and slides
                        // back to the previous page.
                        mHandler.sendMessage(mHandler.obtainMessage(BaseCommentsThreadView.MSG_OPINION_ADDED,
                            new Opinion(jsonElement.getAsJsonObject())));
                    }
                });
    }
}
