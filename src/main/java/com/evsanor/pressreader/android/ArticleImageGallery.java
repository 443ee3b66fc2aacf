package com.evsanor.pressreader.android;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.TouchImageView;

import java.util.ArrayList;

public class ArticleImageGallery extends BaseActivity {


	public static final int ANIMATION_DURATION = 750;
	private static final int GALLERY_PLAY_SLIDE_INTERVAL = 3000;
	private View mGallery;
	private int mItemCount;
	protected Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_image_gallery);
		mGallery = findViewById(R.id.article_gallery);
		findViewById(R.id.root_view).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener is removed first so the width is read and the adapter created only
				// on the first layout pass.
				findViewById(R.id.root_view).getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// The width must be set before initGalleryView, because instantiateItem passes it
				// to the image loader.
				mPageWidth = findViewById(R.id.article_gallery).getWidth();
				initGalleryView();
			}
		});
		mBottomPanel = findViewById(R.id.playback_control_bar);
		findViewById(R.id.playback_control_prev).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectItem(-1);
			}
		});
		findViewById(R.id.playback_control_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectItem(1);
			}
		});
		findViewById(R.id.playback_control_play).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeToolbarVisibility();
				mHandler.post(mCheckReadyRunnable);
			}
		});
	}

	private int mPageWidth;

	private void initGalleryView() {
		// The launching intent must carry a "resource_ids" string list. mItemCount keeps its size
		// for the bounds checks in selectItem.
		ArrayList<String> galleryLinks = getIntent().getExtras().getStringArrayList("resource_ids");
		mItemCount = galleryLinks.size();
		((ViewPager)mGallery).setAdapter(new GalleryPagerAdapter(galleryLinks));
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mCheckReadyRunnable);
		mHandler.removeCallbacks(mPlayGallery);
		super.onDestroy();
		// The loader manager is created only in the adapter constructor, so it stays null if no
		// layout pass happened.
		if (mImageLoaderManager != null) {
			mImageLoaderManager.shutdown();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void close(View view) {
		finish();
	}

	/**
	 * Returns false at either end of the gallery. Any dir other than 1 or -1 moves nothing and
	 * returns true.
	 */
	private boolean selectItem(int dir) {
	    ViewPager pager = (ViewPager) mGallery;
	    int position = pager.getCurrentItem();
	    if (dir == 1) {
	        if (position == mItemCount - 1) {
	            // this is last item
	            return false;
	        }
	        animatePagerTransition(pager, true);
	    } else if (dir == -1) {
	        if (position == 0) {
	            // this is first item
	            return false;
	        }
	        animatePagerTransition(pager, false);
	    }
	    return true;
	}

	private void animatePagerTransition(final ViewPager pager, final boolean forward) {
	    // The animator runs from 0 to the pager width, and each frame drags by the change since
	    // the last frame. For example, values 0, 120 and 300 give drags of 120 and then 180
	    // pixels, negated when moving forward.
	    ValueAnimator animator = ValueAnimator.ofInt(0, pager.getWidth());
	    animator.addListener(new Animator.AnimatorListener() {

	        @Override
	        public void onAnimationStart(Animator arg0) {

	        }

	        @Override
	        public void onAnimationRepeat(Animator arg0) {

	        }

	        @Override
	        public void onAnimationEnd(Animator arg0) {
	            // Ending the fake drag lets the pager settle on the nearest page.
	            pager.endFakeDrag();
	            pager.getAdapter().notifyDataSetChanged();
	        }

	        @Override
	        public void onAnimationCancel(Animator arg0) {
	            pager.endFakeDrag();
	        }
	    });
	    animator.setInterpolator(new AccelerateInterpolator());
	    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        private int oldDragPosition = 0;

	        @Override
	        public void onAnimationUpdate(ValueAnimator animator) {
	            int dragPosition = (Integer) animator.getAnimatedValue();
	            int dragOffset = dragPosition - oldDragPosition;
	            oldDragPosition = dragPosition;
	            pager.beginFakeDrag();
	            pager.fakeDragBy(dragOffset * (forward ? -1 : 1));
	        }
	    });
	    animator.setDuration(ANIMATION_DURATION);
	    pager.beginFakeDrag();
	    animator.start();
	}

	private class GalleryPagerAdapter extends PagerAdapter {
		private ArrayList<String> mGalleryLinks;
		private View mCurrentView;

		private GalleryPagerAdapter(ArrayList<String> galleryLinks) {
			mGalleryLinks = galleryLinks;
			mImageLoaderManager = new ImageLoaderManager("GalleryPagerAdapter");
		}

		@Override
		public int getCount() {
			return mGalleryLinks.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View y = LayoutInflater.from(container.getContext()).inflate(R.layout.article_image, container, false);
			TouchImageView im = (TouchImageView) y.findViewById(R.id.image);
			im.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					onSingleTap();
					return false;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
			});
			mImageLoaderManager.loadGalleryItem(im, mGalleryLinks.get(position), mPageWidth);
			container.addView(y);
			return y;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The article_image root must be a RelativeLayout, or this cast fails.
			container.removeView((RelativeLayout)object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mCurrentView = (View) object;
		}

		public View getCurrentView() {
			return mCurrentView;
		}
	}

	protected View mBottomPanel;

	private void changeToolbarVisibility() {
		// The panel counts as visible only at an alpha of exactly 1. When caught mid-fade it is
		// treated as hidden and fades in from 0.
		boolean visible = Float.compare(mBottomPanel.getAlpha(), 1f) == 0;
		ObjectAnimator.ofFloat(mBottomPanel, "alpha", new float[] {visible ? 1 : 0, visible ? 0 : 1}).setDuration(500).start();
	}

	private boolean isCurrentImageLoaded() {
		// The current view is set in setPrimaryItem, so this needs the pager to have chosen a
		// primary page first.
		View view = ((GalleryPagerAdapter)((ViewPager)mGallery).getAdapter()).getCurrentView();
		ImageView im = (ImageView) view.findViewById(R.id.image);
		return im.getDrawable() != null;
	}

	private Runnable mPlayGallery = new Runnable() {

		@Override
		public void run() {
			selectItem(1);
			// With 5 items, the next check is scheduled only while the position is at most 2.
			// Otherwise the slideshow stops.
			if (getCurrentPosition() + 1 < mItemCount - 1) {
				mHandler.removeCallbacks(mCheckReadyRunnable);
				// The 950 ms delay is the 750 ms page animation plus 200 ms.
				mHandler.postDelayed(mCheckReadyRunnable, ANIMATION_DURATION + 200);
			} else {
				mHandler.removeCallbacks(mCheckReadyRunnable);
			}
		}
	};

	/**
	 * This polls every 200 ms until the current page's drawable is set, then advances after 3000
	 * ms. The play button starts the polling.
	 */
	private Runnable mCheckReadyRunnable = new Runnable() {

		@Override
		public void run() {
			System.out.println("isCurrentImageLoaded() = " + isCurrentImageLoaded());
			if (isCurrentImageLoaded()) {
				mHandler.removeCallbacks(mPlayGallery);
				mHandler.postDelayed(mPlayGallery, GALLERY_PLAY_SLIDE_INTERVAL);
			} else {
				mHandler.postDelayed(mCheckReadyRunnable, 200);
			}
		}
	};

	private ImageLoaderManager mImageLoaderManager;
	private int getCurrentPosition() {
		return ((ViewPager)mGallery).getCurrentItem();
	}

	/**
	 * A single tap cancels both slideshow callbacks and toggles the playback bar.
	 */
	private void onSingleTap() {
		mHandler.removeCallbacks(mCheckReadyRunnable);
		mHandler.removeCallbacks(mPlayGallery);
		changeToolbarVisibility();
	}
}
