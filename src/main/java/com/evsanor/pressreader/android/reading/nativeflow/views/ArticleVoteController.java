/*
 * Binds the up and down vote buttons inside a given view to one article and shows its vote counts,
 * the user's own vote and a proportional bar. takeContorOf installs the click handlers and renders
 * once. A click sends the vote request for the primary service, and a true result re-renders.
 * Voting and rendering both find child views by id under the same root, so that view must contain
 * every vote id.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.net.PRRequests;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ArticleVoteController {

    public static void takeContorOf(final Article article, @NonNull final View view) {
        view.findViewById(R.id.vote_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vote value is 1 for up and -1 for down, passed unchanged to the request.
                vote(view, article, 1);
            }
        });
        view.findViewById(R.id.vote_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(view, article, -1);
            }
        });

        updateView(view, article);
    }

    private static void vote(final View view, final Article article, int vote) {
        // Offline clicks are dropped with no feedback.
        if(!NetworkConnectionManager.isNetworkAvailable()) {
            return;
        }

        // Results are observed on the main thread because onNext and onError touch views.
        PRRequests.ArticleVote(article, vote, ServiceManager.getPrimaryService())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure only shows the error's message; the view is left as it was.
                        Toast.makeText(view.getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Re-rendering reads the counts and the user's vote from the article
                        // object; a false result leaves the view unchanged.
                        if (aBoolean) {
                            updateView(view, article);
                        }
                    }
                });
    }

    private static void updateView(View view, Article article) {
        ImageView btnUp = (ImageView) view.findViewById(R.id.vote_up_image);
        ImageView btnDown = (ImageView) view.findViewById(R.id.vote_down_image);
        TextView textUp = (TextView) view.findViewById(R.id.vote_up_count);
        TextView textDown = (TextView) view.findViewById(R.id.vote_down_count);
        View barUp = view.findViewById(R.id.vote_bar_up);
        View barDown = view.findViewById(R.id.vote_bar_down);

        // A zero count shows the plain label and makes the bar INVISIBLE, which keeps its slot in
        // the layout.
        if (article.getVoteLikeCount() > 0) {
            textUp.setText(String.format(view.getContext().getString(R.string.bump_it_counter), article.getVoteLikeCount()));
            barUp.setVisibility(View.VISIBLE);
        } else {
            textUp.setText(view.getContext().getString(R.string.bump_it));
            barUp.setVisibility(View.INVISIBLE);
        }

        if (article.getVoteHateCount() > 0) {
            textDown.setText(String.format(view.getContext().getString(R.string.dump_it_counter), article.getVoteHateCount()));
            barDown.setVisibility(View.VISIBLE);
        } else {
            textDown.setText(view.getContext().getString(R.string.dump_it));
            barDown.setVisibility(View.INVISIBLE);
        }

        Resources res = GApp.sInstance.getResources();
        // The user's own vote is coloured, green for up and red for down, and the opposite button
        // and label drop to half alpha. With no vote, both stay black and fully opaque.
        btnUp.setColorFilter(res.getColor(article.getVoteUser() > 0 ? R.color.green : R.color.black));
        btnDown.setColorFilter(res.getColor(article.getVoteUser() < 0 ? R.color.red : R.color.black));
        btnUp.setAlpha(article.getVoteUser() >= 0 ? 255 : 128);
        textUp.setTextColor(textUp.getTextColors().withAlpha(article.getVoteUser() >= 0 ? 255 : 128));
        btnDown.setAlpha(article.getVoteUser() <= 0 ? 255 : 128);
        textDown.setTextColor(textDown.getTextColors().withAlpha(article.getVoteUser() > 0 ? 128 : 255));

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) barUp.getLayoutParams();
        // Bar weights equal the raw counts, so 3 likes and 1 dislike split the row 3 to 1.
        params1.weight = article.getVoteLikeCount();
        barUp.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) barDown.getLayoutParams();
        params2.weight = article.getVoteHateCount();
        barDown.setLayoutParams(params2);
    }
}
