/*
 * Shows up and down vote thumbs for an article with a bar split in proportion to the like and hate
 * counts, plus labels with both counts. updateView binds the article and its counts, and a thumb
 * tap highlights that thumb at once and sends the vote in an AsyncTask. The returned user vote and
 * counts redraw the control and are written back into the article. setCid and setDate supply the
 * request context before voting, and tapping does nothing until an article is bound.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.PRRequests;

import java.util.Date;

public class ArticleVoteControl extends LinearLayout {

	private ViewGroup mVote_bar_text_layout;
	private ViewGroup mVote_bar;
	private ImageView mBarImageUp;
	private ImageView mBarImageDown;
	private ImageView mVoteUp;
	private ImageView mVoteDown;
	private TextView mBarTextUp;
	private TextView mBarTextDown;

	/**
	 * mCid, mService and mDate are passed unchanged to the vote request.
	 */
	private RadioItem.RadioArticle mArticle;
	private String mCid;
	private Service mService;
	private Date mDate;

	/**
	 * The single vote request in flight; a new vote cancels a running one and detaching cancels
	 * it.
	 */
	private AsyncTask<Integer, Void, Integer[]> updateTask;
	
	public ArticleVoteControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.vote_control, this);

		mVote_bar_text_layout = (ViewGroup) findViewById(R.id.vote_bar_text_layout);
		mVote_bar = (ViewGroup) findViewById(R.id.vote_bar);

		mVoteUp = (ImageView) findViewById(R.id.vote_up);
		mVoteUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Immediate feedback before the server answers: the chosen thumb fully opaque
				// (255), the other dimmed to 64.
				mVoteUp.setAlpha(255); 
				mVoteDown.setAlpha(64);

				// Grows the thumb from 1.0 to 1.3 around its centre for 250 ms; without fillAfter
				// it returns to normal size.
				ScaleAnimation thumbAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				thumbAnimation.setDuration(250);
				v.startAnimation(thumbAnimation);
				vote(1);
			}
		});
		mVoteDown = (ImageView) findViewById(R.id.vote_down);
		mVoteDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoteUp.setAlpha(64);
				mVoteDown.setAlpha(255);

				ScaleAnimation thumbAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				thumbAnimation.setDuration(250);
				v.startAnimation(thumbAnimation);
				vote(-1);
			}
		});
		
		// The bar stays hidden until updateView gets a non-zero count.
		setBarVisibility(View.INVISIBLE);
		mBarTextUp = (TextView) findViewById(R.id.vote_bar_up_text);
		mBarTextDown = (TextView) findViewById(R.id.vote_bar_down_text);
		
		mBarImageUp = (ImageView) findViewById(R.id.vote_bar_up);
		mBarImageDown = (ImageView) findViewById(R.id.vote_bar_down);
	}

	private void setBarVisibility(int visibility) {
		mVote_bar.setVisibility(visibility);
		mVote_bar_text_layout.setVisibility(visibility);
	}

	public void setCid(String cid, Service service) {
		mCid = cid;
		mService = service;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	/**
	 * Redraws from the vote data stored in the article; does nothing if no article is bound yet.
	 */
	public void updateView() {
		if (mArticle != null) {
			updateView(mArticle, mArticle.getVoteUser(), mArticle.getVoteLikeCount(), mArticle.getVoteHateCount());
		}
	}

	/**
	 * user is 1 for an up vote and -1 for a down vote; any other value dims both thumbs.
	 */
	public void updateView(RadioItem.RadioArticle article, int user, int up, int down) {
		mArticle = article;

		mVoteUp.setAlpha(user == 1 ? 255 : 64);
		mVoteDown.setAlpha(user == -1 ? 255 : 64);
		
		// Both counts zero hides the bar, which also keeps the width division below from dividing
		// by zero.
		if (up == 0 && down == 0) {
			setBarVisibility(View.INVISIBLE);
		} else {
			
			setBarVisibility(View.VISIBLE);
			
			// Segment widths use the bar's last measured width, so they depend on a layout pass
			// having measured it.
			int w = mVote_bar.getMeasuredWidth();
			
			if (up != 0) {
				
				mBarImageUp.setVisibility(View.VISIBLE);
				android.view.ViewGroup.LayoutParams lp = mBarImageUp.getLayoutParams();
				// Integer split of the width. For example up 3, down 1 and width 400 give 300 and
				// 100; up 1, down 2 and width 100 give 33 and 66.
				lp.width = up * w / (up + down);
				mBarImageUp.setLayoutParams(lp);
			} else {
				mBarImageUp.setVisibility(View.GONE);	
			}
			
			if (down != 0) {
				
				mBarImageDown.setVisibility(View.VISIBLE);
				android.view.ViewGroup.LayoutParams lp = mBarImageDown.getLayoutParams();
				lp.width = down * w / (up + down);
				mBarImageDown.setLayoutParams(lp);
			} else {
				
				mBarImageDown.setVisibility(View.GONE);
			}

			mBarTextUp.setText(String.format("%s", up));
			mBarTextDown.setText(String.format("%s", down));			 
			
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (updateTask != null) {
			// cancel(false) lets a running request finish, but a cancelled AsyncTask never calls
			// onPostExecute, so a detached view is not updated.
			updateTask.cancel(false);
		}
	}
	
	private void vote(int vote) {
		if (mArticle == null) {
			return;
		}

		// A running earlier request is interrupted and replaced, so only the latest vote's result
		// is applied.
		if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
			updateTask.cancel(true);
		}

		updateTask = new AsyncTask<Integer, Void, Integer[]>() {

			@Override
			protected Integer[] doInBackground(Integer... vote) {
				// The result must hold the user vote, the up count and the down count at indexes 0
				// to 2; null leaves only the optimistic highlight.
				return PRRequests.ArticleSendVote(mCid, mService, mDate, mArticle.getId(), vote[0]);
			}

			@Override
			protected void onPostExecute(Integer[] result) {
				if (!isCancelled() && result != null) {
					updateView(mArticle, result[0], result[1], result[2]);
					// Storing the result in the article lets a later updateView() with no
					// arguments redraw the server's values.
					mArticle.updateVoteData(result[0], result[1], result[2]);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vote);
	}
	
}
