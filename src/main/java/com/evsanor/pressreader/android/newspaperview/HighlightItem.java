/*
 * Represents one highlighted region of a page, stored in unscaled page coordinates, and draws it
 * according to one of four type codes. Links get a filled rounded rectangle. Media content
 * delegates drawing to the MediaContent object. Article and search highlights stretch a nine-patch
 * shadow outward by its padding. The highlight can be hit-tested by rectangle or by tap and
 * carries an arbitrary active object for the caller.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.MediaContent;

public class HighlightItem implements PageDisplayActiveRegion {

	private RectF mRect;
	private final int mType;

	private Object mActiveObject;

	private static final Paint mPaintLink = new Paint();
	private static final Rect mTitleDrawablePadding = new Rect();
	private static final Rect mSearchHighlightePadding = new Rect();
	private static final NinePatchDrawable mTitleDrawable;
	private static final NinePatchDrawable mSearchHighlight;
	private static final Paint sSelectedPaint;

	static {
		mPaintLink.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_link));
		mTitleDrawable = (NinePatchDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.shadow);
		mTitleDrawable.getPadding(mTitleDrawablePadding);
		mSearchHighlight = (NinePatchDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.shadow_search);
		mSearchHighlight.getPadding(mSearchHighlightePadding);
		sSelectedPaint = new Paint();
		sSelectedPaint.setColor(Color.GRAY);
		sSelectedPaint.setStyle(Paint.Style.STROKE);
		sSelectedPaint.setStrokeWidth(3.0f);
	}
	
	public static final int TYPE_ARTICLE = 0;
	public static final int TYPE_LINK = 1;
	public static final int TYPE_SEARCH = 2;
	public static final int TYPE_MEDIA_CONTENT = 3;

	public HighlightItem(RectF rect, int type, Object activeObject) {
		mRect = rect;
		mType = type;
		mActiveObject = activeObject;
	}

	/**
	 * Gets no rect and no active object.
	 */
	public HighlightItem(int type) {
		mType = type;
	}

	@Override
	public RectF getRect() {
		return mRect;
	}

	@Override
	public RectF draw(Canvas canvas, float dx, float dy, float scale, boolean isHover) {
		RectF rect = new RectF(mRect.left * scale + dx, mRect.top * scale + dy, mRect.right * scale + dx, mRect.bottom * scale + dy);
		draw(canvas, rect, scale);
		if (isHover) {
			canvas.drawRect(rect, sSelectedPaint);
		}
		return rect;
	}
	
	public void draw(Canvas canvas, RectF rect, float scale) {
		if (mType == TYPE_LINK){
			// Scale times 3 serves both as the corner radius and as how far the link box may
			// extend past the canvas edges. For example, at scale 2 a left edge of -20 is clamped
			// to -6.
			scale *= 3;

			if (rect.left < -scale) rect.left = -scale;
			if (rect.top < -scale) rect.top = -scale;
			if (rect.right > canvas.getWidth() + scale) rect.right = canvas.getWidth() + scale;
			if (rect.bottom > canvas.getHeight() + scale) rect.bottom = canvas.getHeight() + scale;

			// Clamping can collapse an offscreen rect to zero or negative size. Such rects are
			// skipped.
			if (rect.width() > 0 && rect.height() > 0)
				canvas.drawRoundRect(rect, scale, scale, mPaintLink);
		} else if(mType == TYPE_MEDIA_CONTENT) {
			((MediaContent)mActiveObject).drawHighlight(canvas, null, scale, rect, mSearchHighlightePadding);
		}else{
			NinePatchDrawable drawable;
			Rect padding;
			// Every type other than link, media or search, including TYPE_ARTICLE, uses the title
			// shadow.
			if (mType != TYPE_SEARCH){ 
				drawable = mTitleDrawable;
				padding = mTitleDrawablePadding;
			} else {
				drawable = mSearchHighlight;
				padding = mSearchHighlightePadding;
			}

			rect.left -= padding.left;
			rect.right += padding.right;
			rect.top -= padding.top;
			rect.bottom += padding.bottom;

			// After padding is added, only the padding itself may hang off the canvas. This keeps
			// the nine-patch bounds near the visible area for very large rects.
			if (rect.left < -padding.left) rect.left = -padding.left;
			if (rect.top < -padding.top) rect.top = -padding.top;
			if (rect.right > canvas.getWidth() + padding.right) rect.right = canvas.getWidth() + padding.right;
			if (rect.bottom > canvas.getHeight() + padding.bottom) rect.bottom = canvas.getHeight() + padding.bottom;

			if (rect.width() > 0 && rect.height() > 0){
				// The float bounds are truncated to ints for the drawable.
				drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
				drawable.draw(canvas);
			}
		}
	}

	@Override
	public boolean intersects(RectF rect, float scale) {
		return new RectF(mRect.left * scale, mRect.top * scale, mRect.right * scale, mRect.bottom * scale).intersect(rect);
	}

	@Override
	public boolean intersects(float tapX, float tapY, float scale) {
		// Strict comparisons, so a tap exactly on an edge is a miss.
		return tapX > mRect.left * scale && tapX < mRect.right * scale && tapY > mRect.top * scale && tapY < mRect.bottom * scale;
	}

	@Override
	public Object getActiveObject() {
		return mActiveObject;
	}

	@Override
	public boolean equals(Object o){
		if (o instanceof HighlightItem){
			return ((HighlightItem)o).mRect.equals(mRect);
		}
		return super.equals(o);
	}

	@Override
	public int hashCode(){
		return mRect.hashCode();
	}

	public int getType(){
		return mType;
	}
}
