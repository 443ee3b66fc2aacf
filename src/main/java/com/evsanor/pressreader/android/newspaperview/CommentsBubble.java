/*
 * Draws a rounded speech-bubble badge with the article's comment count, placed above the right end
 * of the first rectangle of the article's title. The badge is rendered once into an ARGB bitmap
 * and reused until the zoom scale changes. Its colour comes from the article's like and hate vote
 * counts. Hit testing by tap uses the cached bitmap's size, so it reports no hit until draw or
 * getBitmap has built the bitmap at least once.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.TextBlock;

public class CommentsBubble implements PageDisplayActiveRegion {
	private static final TextPaint mPaint = new TextPaint();
	private static final Paint mLikeColor = new Paint();
	private static final Paint mHateColor = new Paint();
	
	static {
		mLikeColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_like));
		mLikeColor.setAntiAlias(true);
		mHateColor.setColor(GApp.sInstance.getResources().getColor(R.color.comment_bubble_hate));
		mHateColor.setAntiAlias(true);
		
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	
	private RectF mRect;
	private final Article mArticle;
	private final int mCount;
	
	private Bitmap mCached;
	private float mCachedScale;
	private int mCachedCount;
	
	/**
	 * The count is read once here, so the badge does not follow later comment changes. When the
	 * title has no rectangles, mRect stays null and the bubble is never drawn or hit.
	 */
	public CommentsBubble(Article article){
		mArticle = article;
		mCount = article.getCommentsCount();
		
		TextBlock block = article.getTitle(false);
		if (block.getRects() != null && block.getRects().size() > 0){
			mRect = new RectF(((LayoutRect) block.getRects().get(0)).getRect());
		}
	}
	
	@Override
	public RectF draw(Canvas canvas, float dx, float dy, float scale, boolean isSelected) {
		// An article with no comments gets no badge and no bitmap.
		if (mCount == 0)
			return null;
		
		if (mCachedScale != scale || mCachedCount != mCount || mCached == null)
			createBitmap(scale);
		
		if (mCached != null && mRect != null)
			canvas.drawBitmap(mCached, dx + mRect.right * scale - mCached.getWidth() / 2, dy + mRect.top * scale - mCached.getHeight(), null);
		
		return null;
	}
	
	public Bitmap getBitmap(float scale) {
		if (mCachedScale != scale || mCachedCount != mCount || mCached == null)
			createBitmap(scale);
		
		return mCached;
	}
	
	/**
	 * Example at scale 1 and DPI 1: size is 4 and radius is sqrt(8), about 2.83. For 14x9 text
	 * bounds the bitmap is 22x21. The rounded body covers the top 17 rows, and the tail triangle
	 * runs from (0,13) to (0,21) to (4,17).
	 */
	private void createBitmap(float scale) {
		float size = 4 * scale * GlobalConfiguration.DPI;
		float radius = (float) Math.sqrt((size * size) / 2);
		
		// Text never gets smaller than 12 units times DPI, even when zoomed out below scale 1.
		float textSize = Math.max(12, 12 * scale) * GlobalConfiguration.DPI;
		
		String str = String.valueOf(mCount);
		mPaint.setTextSize(textSize);
		Rect rect = new Rect();
		mPaint.getTextBounds(str, 0, str.length(), rect);
		// Narrow text such as a single digit is widened to its height, so the bubble is at least
		// as wide as it is tall.
		if (rect.width() < rect.height())
			rect.right = rect.left + rect.height();
		
		RectF visiblePart = new RectF(0, 0, rect.width() + 2 * size, rect.height() + 2 * size + size);
		RectF totalPart = visiblePart;
		
		if (mCached != null){
			mCached.recycle();
			mCached = null;
		}
		
		try {
			mCached = Bitmap.createBitmap((int)Math.ceil(totalPart.width()), (int)Math.ceil(totalPart.height()), Bitmap.Config.ARGB_8888);
			mCachedScale = scale;
			mCachedCount = mCount;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}
		
		Canvas canvas = new Canvas(mCached);

		Path ellipse = new Path();
		ellipse.addRoundRect(new RectF(0, 0, totalPart.width(), totalPart.height() - size), radius, radius, Path.Direction.CCW);
		ellipse.moveTo(0, totalPart.height() - 2 * size);
		ellipse.lineTo(0, totalPart.height());
		ellipse.lineTo(size, totalPart.height() - size);
		ellipse.close();
		// The hate colour is used only when hates strictly exceed likes. A tie uses the like
		// colour.
		canvas.drawPath(ellipse, mArticle.getVoteHateCount() > mArticle.getVoteLikeCount() ? mHateColor : mLikeColor);
		
		// The baseline sits at size plus the text height, which puts the number just inside the
		// top padding of the body.
		canvas.drawText(str, totalPart.width() / 2, size + rect.height(), mPaint);
		
		canvas.save();
	}
	
	@Override
	public boolean intersects(RectF rect, float scale) {
		return mRect != null && new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale).intersect(rect);
	}

	@Override
	public boolean intersects(float tapX, float tapY, float scale) {
		return mCached != null && mRect != null && tapX > mRect.right * scale - mCached.getWidth() / 2 && 
				tapX < mRect.right * scale + mCached.getWidth() / 2 &&
				tapY > mRect.top * scale - mCached.getHeight() && 
				tapY < mRect.top * scale;
	}

	@Override
	public Object getActiveObject() {
		return mArticle;
	}
	
	@Override
	public RectF getRect() {
		return mRect;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof CommentsBubble) {
			return mRect == null ? ((CommentsBubble) o).mRect == null : mRect.equals(((CommentsBubble) o).mRect);
		}
		return false;
	}
}
