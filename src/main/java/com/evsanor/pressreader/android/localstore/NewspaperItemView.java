/*
 * Draws a newspaper issue card straight onto a Canvas: the cover bitmap or a faint placeholder
 * logo, shadows, a paper-stack edge for supplements, the title and date block, ribbons, lock and
 * favorite icons. It supports list, grid, small grid, horizontal grid and newsstand layouts.
 * buildItemInternal has to run before drawing. It stores the view mode, sizes and thumbnail
 * params, sizes the layout params, and builds the title StaticLayout and the date/info fragments.
 * It then starts image loading and places the progress and info views that init looked up. onDraw
 * sends the work to drawListMode or drawView, both of which read that state. Subclasses choose the
 * decorations through the needDraw hooks and supply loadImage. Most paints and drawables are
 * static and shared by every instance, and bitmaps go through an optional LruCache keyed by the
 * thumbnail URL params.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;

import androidx.collection.LruCache;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader;
import com.evsanor.pressreader.android.core.downloading.AdvertisementBagsDownloader.AdvertisementLoadedListener;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager.NewspapersThumbnailParams;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress.StateEnum;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter.ViewMode;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Abstract base for issue cards. Subclasses must implement loadImage(loader, params) and may
 * override the boolean hooks and the empty draw methods to add decorations.
 */
public abstract class NewspaperItemView  extends View implements ViewBitmapInterface, NewspaperItemViewDownloadInterface {
	
	/**
	 * In non-list modes, buildItemInternal uses this to pick the regular rather than the bold
	 * title paint.
	 */
	private boolean mIsCarousel;

	/**
	 * Holds single-line layouts that drawListMode paints side by side, moving right by each
	 * layout's width. The order matters: index 0 is the date, and later entries are info
	 * fragments.
	 */
	protected static class StaticLayoutList extends ArrayList<StaticLayout>
	{
		/**
		 * Scratch rectangle reused by every measurement, so adding text allocates no Rect.
		 */
		private Rect mTempRect = new Rect();
		
		public void addText(String text, TextPaint paint)
		{
			// Appends at the end by inserting at the current size.
			addTextAt(size(), text, paint);
		}		
		
		public void addTextAt(int pos, String text, TextPaint paint)
		{
			// getTextBounds returns the tight ink bounds. These can be narrower than the width
			// StaticLayout needs to keep the text on one line, so they are only the starting
			// guess.
			paint.getTextBounds(text, 0, text.length(), mTempRect);
			int textWidth = mTempRect.width();
			StaticLayout newLayout;
			// widen the layout until the text fits on a single line
			do {
				// Each pass builds a layout at the current width and then increments the width, so
				// the layout that is kept uses the smallest tested width that fits on one line.
				// For example, bounds of 40 px with text needing 42 px gives tries at 40, 41 and
				// 42, and the stored layout is 42 px wide.
				newLayout = new StaticLayout(text, paint, textWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
				textWidth++;
			}while(newLayout.getLineCount() > 1);
			// Inserting at pos lets setImageBitmapInternal replace the date entry at index 0
			// without changing the order of later fragments.
			add(pos, newLayout);
		}
	}
	
	/**
	 * Starts from the drawable's own padding and raises left and right to at least
	 * PADDING_HORIZONTAL and top to at least PADDING_VERTICAL. The bottom stays as the drawable
	 * reports it. With drawable padding left 4 and PADDING_HORIZONTAL 15, the result's left is 15.
	 */
	public static Rect getContentPadding(Drawable backgroundDrawable) {
        Rect rect = new Rect();
        backgroundDrawable.getPadding(rect);
        rect.left = Math.max(NewspaperItemView.PADDING_HORIZONTAL, rect.left);
        rect.right = Math.max(NewspaperItemView.PADDING_HORIZONTAL, rect.right);
        rect.top = Math.max(NewspaperItemView.PADDING_VERTICAL, rect.top);    
        return rect;
    }	
	
	/**
	 * Extra details appended after the date in list mode, in the fixed order supplementCount,
	 * country, language, pages, size. On phones buildItemInternal blanks country, language and
	 * pages on the object passed in.
	 */
	public static class AdditionalInfo
	{
		public String country;
		public String language;
		public String pages;
		public String size;
		public String supplementCount;
	}
	

    /**
     * Scale applied to the paddings on phones and to the top ribbons in horizontal grid mode on
     * phones.
     */
    private static final float PHONE_TOP_INDICATOR_SCALE = 0.75f; 
	/**
	 * Extra width reserved for the supplement paper stack. drawSupplementLines splits it into 6
	 * strips of PAPER_STACK_WIDTH / 6 using integer division. With DPI 2 this is 12 px and 2 px
	 * strips; with DPI 1.5 it is 9 px and 1 px strips, so only 6 px get painted.
	 */
	public static final int PAPER_STACK_WIDTH = (int) (6*GlobalConfiguration.DPI);   
    protected static final int TEXT_PADDING_LEFT = (int) (8*GlobalConfiguration.DPI);
    protected static final float TITLE_PADDING_TOP_TIME = 3*GlobalConfiguration.DPI;
    protected static final Rect sBoundSupplementCountPadding = new Rect();
    protected static final int LOCK_PADDING_RIGHT = (int) (10*GlobalConfiguration.DPI);
    protected  static final float PROGRESS_HEIGHT = 8*GlobalConfiguration.DPI;
    protected static final float CHECKED_MARGIN = 5*GlobalConfiguration.DPI;
    /**
     * Space kept under the cover in newsstand mode when isTitleOnBottomNewstandMode returns false.
     */
    protected static final float NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP = 20*GlobalConfiguration.DPI;
    
    private static final int SUPPLEMENT_COUNT_PADDING_LEFT = (int)(6 * GlobalConfiguration.DPI);    
    /**
     * The two newsstand separator heights. getTotalSeparatorHeight adds them together with 1 px.
     */
    private static final int LARGE_TITLE_SEPARATOR_1 = (int)(1 * GlobalConfiguration.DPI); 
    private static final int LARGE_TITLE_SEPARATOR_2 = (int)(7 * GlobalConfiguration.DPI);

    private static final MyLibraryGroup sDummyMyLibraryGroup = new MyLibraryGroup(new MyLibraryItem());

    /**
     * With DPI 2 this is 10*2*0.75 = 15 on a phone and 20 on a tablet. PADDING_HORIZONTAL below
     * uses the same formula.
     */
    protected static final int PADDING_VERTICAL = (int) (10 * GlobalConfiguration.DPI * (GlobalConfiguration.isTablet() ? 1 : PHONE_TOP_INDICATOR_SCALE));
    protected static final int PADDING_HORIZONTAL = (int) (10 * GlobalConfiguration.DPI * (!GlobalConfiguration.isTablet() ? PHONE_TOP_INDICATOR_SCALE : 1));

    /**
     * mutate() gives this drawable its own state, so the black color filter set below does not
     * tint other drawables loaded from the same resource. Being static, it is shared by all cards,
     * and each draw sets its bounds first.
     */
    protected static final Drawable sDrawableLock = GApp.sInstance.getResources().getDrawable(R.drawable.i_e_lock).mutate();
    static
    {
        // SRC_ATOP paints black only where the lock image already has pixels.
        sDrawableLock.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
    }
    
    /**
     * The three shadow drawables that setShadow can pick from. Each card only points at one of
     * them and sets its bounds before drawing.
     */
    protected static final Drawable sBackgroundDrawable = GApp.sInstance.getResources().getDrawable(R.drawable.issue_shadow).mutate();    
    protected static final Drawable sBackgroundDrawableCarousel = GApp.sInstance.getResources().getDrawable(R.drawable.carousel_shadow).mutate();    
    protected static final Drawable sBackgroundDrawableSmall = GApp.sInstance.getResources().getDrawable(R.drawable.shadow2).mutate();
    /**
     * Newsstand base strip, cover gradient and right-hand shadow, used only when the view mode is
     * Newsstand.
     */
    protected static final Drawable sNewsstandBase = GApp.sInstance.getResources().getDrawable(R.drawable.newsstand_base).mutate(); 
    protected static final Drawable sNewsstandGradient = GApp.sInstance.getResources().getDrawable(R.drawable.newsstand_gradient).mutate();
    protected static final Drawable sNewsstandShadowRight = GApp.sInstance.getResources().getDrawable(R.drawable.newsstand_shadow).mutate();
    
    /**
     * Base height of the title strip. getTitleHeight adds the height of extra title lines and
     * swaps in TITLE_HEIGHT_LARGE for newsstand.
     */
    protected static final float TITLE_HEIGHT = ((GlobalConfiguration.isTablet() ? 52 : 38) * GlobalConfiguration.DPI);
    protected static final float TITLE_HEIGHT_LARGE= (64 * GlobalConfiguration.DPI);
    protected static final float BOTTOM_SHADOW_HEIGHT =  (40 * GlobalConfiguration.DPI);
    
    /**
     * Padding of the current shadow drawable, filled by setShadow. drawListMode overwrites it with
     * the small shadow's padding on every list-mode draw.
     */
    protected final Rect sBackgroundShadowPadding = new Rect();
    /**
     * Bounds of the last title line, filled at the end of buildItemInternal.
     */
    protected final Rect mBoundTitle = new Rect();    
    /**
     * Ink bounds of the upper-cased "new" and "free" ribbon texts, measured in buildItemInternal
     * with PAINT_LABEL_TITLE.
     */
    protected final Rect mBoundsNewLabel = new Rect();    
    protected final Rect mBoundsFreeLabel = new Rect();    
    protected final Rect mBoundSupplementCount = new Rect();    
    
    /**
     * Current cover. When it is null, drawView and drawListMode paint the placeholder logo
     * instead.
     */
    protected Bitmap mBitmap;    
    protected Drawable mShadowDrawable;
    /**
     * Whatever was last passed to setBackgroundDrawable. drawView draws it itself around the
     * cover, using bounds it computes.
     */
    protected Drawable mBackgroundDrawable;        
    /**
     * Size of the cover area without the content padding, as passed to buildItemInternal.
     */
    protected int mImageWidth;
    protected int mImageHeight;
    protected NewspapersBaseAdapter.ViewMode mViewMode;
    protected String mTitle;
    protected StaticLayout mStaticLayoutText;
    /**
     * Date text currently held at index 0 of mDateList. setImageBitmapInternal compares against it
     * before swapping in a newer date.
     */
    protected String mDate;
    private boolean mShowFreeIcon = true;
    private boolean mShowFavoriteIcon;
    private boolean mIsMyLibrary;
    private boolean mIsLastItemInRow;
    private boolean mInCloud;
    
    /**
     * Date layout followed by any " / "-prefixed info fragments. It is rebuilt on every
     * buildItemInternal call.
     */
    protected StaticLayoutList mDateList;
    protected boolean mNewsstand;
    protected boolean mShowSupplements;
    protected String mCid;
    /**
     * Derived by setShadow. It feeds the expected item size, getDataRect and the progress
     * placement.
     */
    protected Rect mContentPaddingRect;
    private boolean mDrawTitle = true;
    
    private boolean mSmartVisible;
    private boolean mSmartEnabled;
    
    /**
     * Thumbnail request of the current item. Its getUrlParams string serves as both cache key and
     * view tag, and onDraw draws nothing while it is null.
     */
    protected ImageLoaderManager.NewspapersThumbnailParams mParams;
    /**
     * When set, an item without a bitmap has its cover slot filled with the theme window
     * background before the logo is drawn.
     */
    protected boolean mClearBackgroundOnNoImage;
    
    protected static final Drawable sFavoriteDrawable = GApp.sInstance.getResources().getDrawable(R.drawable.ic_favorite_white).mutate();
    protected static final Drawable sFreeDrawable = GApp.sInstance.getResources().getDrawable(R.drawable.ribbon_free).mutate();
    private static final Drawable sDrawableLogoLoader =  GApp.sInstance.getResources().getDrawable(R.drawable.logotype_stack_transparent).mutate();
    protected static final Drawable sNewDrawable = GApp.sInstance.getResources().getDrawable(R.drawable.ribbon_new).mutate();
    protected static final Drawable sFreeDrawableListMode = GApp.sInstance.getResources().getDrawable(R.drawable.ribbon_free_cut).mutate();
    protected static final Drawable sNewDrawableListMode = GApp.sInstance.getResources().getDrawable(R.drawable.ribbon_new_cut).mutate();
    protected static final Paint PAINT_TITLE;
    protected static final Paint PAINT_TINT;
    protected static final TextPaint PAINT_TITLE_TEXT;
    protected static final TextPaint PAINT_TITLE_TEXT_REGULAR;
    protected static final TextPaint PAINT_TITLE_DATE;    
    protected static final TextPaint PAINT_TOP_INDICATOR_BASE;
    protected static final TextPaint PAINT_TITLE_DATE_LIST; 
    protected static final TextPaint PAINT_TITLE_DATE_LIST_DARK; 
    protected static final Paint PAINT_LABEL_TITLE;
    /**
     * Ribbon text paints keyed by view mode and ribbon text. Each one is shrunk to fit only the
     * first time its key is seen, and the map is static, so all cards share it.
     */
    protected static final HashMap<String, TextPaint> sPAINT_TOP_INDICATOR = new LinkedHashMap<String, TextPaint>(2);
    /**
     * Field initializers run after the View constructor, so getContext() is already available
     * here. All three formats use the default locale at construction time.
     */
    protected final SimpleDateFormat mFormatter = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
    protected final SimpleDateFormat mFormatterSmall = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
    protected final SimpleDateFormat mFormatterNoDate = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    /**
     * Fallback height that getTitleTextHeight returns for a one-line title.
     */
    protected static final float TITLE_TEXT_HEIGHT;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_1;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_2;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_3;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_1;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_2;
    protected static final TextPaint PAINT_TITLE_TEXT_LIST_DARK_3;
    private static final Paint PAINT_SEPARATOR_1;     
    private static final Paint PAINT_LARGE_TITLE_SEPARATOR;
    /**
     * Per instance because its color comes from the theme's window background, resolved in the
     * constructor.
     */
    private final Paint PAINT_IMAGE_BG;
    /**
     * Format used to render a replacement issue date in setImageBitmapInternal. While it is null,
     * the date is never swapped.
     */
    private SimpleDateFormat mFormattedDateCurrent;
    /**
     * Optional cache, supplied through setImageCache, that loadImage reads and
     * setImageBitmapInternal fills.
     */
    protected LruCache<String, Bitmap> mImageCache;
    
    /**
     * Two rows of three strip paints for the supplement stack. Each row is drawn 3*DPI lower than
     * the one before.
     */
    private static final Paint[][] sPaperStackPaint = new Paint[2][3];    
    
    static{
    	
        PAINT_TITLE = new Paint();
        PAINT_TITLE.setAntiAlias(true);  
        PAINT_TITLE.setColor(GApp.sInstance.getResources().getColor(R.color.newspaper_item_view_title_bg));
        PAINT_TITLE.setStyle(Paint.Style.FILL);
        
        PAINT_TINT = new Paint();
        PAINT_TINT.setAntiAlias(true);         
        PAINT_TINT.setStyle(Paint.Style.FILL);  
        PAINT_TINT.setColor(GApp.sInstance.getResources().getColor(R.color.newspaper_item_tint));
        
        // Sizes are in sp and are converted to pixels with the display metrics, so the user's font
        // scale affects them.
        final int defaultFontSize = GlobalConfiguration.isTablet() ? 14 : 11;
        final int defaultDateFontSize = GlobalConfiguration.isTablet() ? 13 : 10;        
        
        PAINT_TITLE_TEXT = new TextPaint();
        PAINT_TITLE_TEXT.setAntiAlias(true);         
        PAINT_TITLE_TEXT.setColor(Color.BLACK);             
        PAINT_TITLE_TEXT.setTypeface(Typeface.DEFAULT_BOLD);
        PAINT_TITLE_TEXT.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultFontSize, GApp.sInstance.getResources().getDisplayMetrics()));

        // The copy constructor carries over color, size and anti-aliasing, so only the typeface
        // differs from the bold title paint.
        PAINT_TITLE_TEXT_REGULAR = new TextPaint(PAINT_TITLE_TEXT);
        PAINT_TITLE_TEXT_REGULAR.setTypeface(Typeface.DEFAULT);
        
        PAINT_TITLE_DATE = new TextPaint();
        PAINT_TITLE_DATE.setAntiAlias(true);
        PAINT_TITLE_DATE.setColor(Color.parseColor("#808080"));
        PAINT_TITLE_DATE.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultDateFontSize, GApp.sInstance.getResources().getDisplayMetrics()));
                            
        // Despite its name, this size is applied to PAINT_TITLE_DATE_LIST below. The indicator
        // base stays at 18sp and is shrunk per ribbon in drawTopIndicator.
        final int defaultTopIndicatorFontSize = GlobalConfiguration.isTablet() ? 16 : 12;        
        PAINT_TOP_INDICATOR_BASE = new TextPaint();
        PAINT_TOP_INDICATOR_BASE.setAntiAlias(true);         
        PAINT_TOP_INDICATOR_BASE.setColor(Color.WHITE);             
        PAINT_TOP_INDICATOR_BASE.setTypeface(Typeface.DEFAULT_BOLD);
        PAINT_TOP_INDICATOR_BASE.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, GApp.sInstance.getResources().getDisplayMetrics()));           
        PAINT_TOP_INDICATOR_BASE.setTextAlign(Paint.Align.CENTER);     
        
        PAINT_TITLE_DATE_LIST = new TextPaint(PAINT_TITLE_DATE);               
        PAINT_TITLE_DATE_LIST.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, defaultTopIndicatorFontSize, GApp.sInstance.getResources().getDisplayMetrics()));    
        
        PAINT_TITLE_DATE_LIST_DARK = new TextPaint(PAINT_TITLE_DATE_LIST); 
        PAINT_TITLE_DATE_LIST_DARK.setColor(GApp.sInstance.getResources().getColor(R.color.grey_dark));       

        // Used only to measure the ribbon label bounds in buildItemInternal.
        PAINT_LABEL_TITLE = new TextPaint(PAINT_TITLE_DATE_LIST);
        
        Rect bound = new Rect();
        // The sample text mixes capitals with descending letters, so its bounds give a full line
        // height for the bold title paint.
        PAINT_TITLE_TEXT.getTextBounds("WjqLDM", 0, "WjqLDM".length(), bound);
        TITLE_TEXT_HEIGHT = bound.height();        
        bound = new Rect();
        PAINT_TITLE_DATE.getTextBounds("WjqLDM", 0, "WjqLDM".length(), bound);
        
        // Three list-mode title sizes in sp. getListModePaint picks among them as the title wraps
        // to more lines.
        float[] listTitleFonts = new float[] { 21, 17, 14};
        listTitleFonts[0] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listTitleFonts[0], GApp.sInstance.getResources().getDisplayMetrics());
        listTitleFonts[1] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listTitleFonts[1], GApp.sInstance.getResources().getDisplayMetrics());
        listTitleFonts[2] = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, listTitleFonts[2], GApp.sInstance.getResources().getDisplayMetrics());
      
        PAINT_TITLE_TEXT_LIST_1 = new TextPaint(PAINT_TITLE_TEXT);       
        PAINT_TITLE_TEXT_LIST_1.setTypeface(Typeface.DEFAULT);  
        PAINT_TITLE_TEXT_LIST_1.setTextSize(listTitleFonts[0]);  
        
        PAINT_TITLE_TEXT_LIST_2 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);        
        PAINT_TITLE_TEXT_LIST_2.setTextSize(listTitleFonts[1]);  
        PAINT_TITLE_TEXT_LIST_3 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);        
        PAINT_TITLE_TEXT_LIST_3.setTextSize(listTitleFonts[2]);  
        
        PAINT_TITLE_TEXT_LIST_DARK_1 = new TextPaint(PAINT_TITLE_TEXT_LIST_1);    
        PAINT_TITLE_TEXT_LIST_DARK_1.setColor(Color.parseColor("#CDC7C7"));  
        PAINT_TITLE_TEXT_LIST_DARK_1.setTextSize(listTitleFonts[0]);  
        
        PAINT_TITLE_TEXT_LIST_DARK_2 = new TextPaint(PAINT_TITLE_TEXT_LIST_DARK_1);        
        PAINT_TITLE_TEXT_LIST_DARK_2.setTextSize(listTitleFonts[1]);  
        PAINT_TITLE_TEXT_LIST_DARK_3 = new TextPaint(PAINT_TITLE_TEXT_LIST_DARK_1);        
        PAINT_TITLE_TEXT_LIST_DARK_3.setTextSize(listTitleFonts[2]);         
        
        PAINT_SEPARATOR_1 = new Paint();
        PAINT_SEPARATOR_1.setAntiAlias(true);
        PAINT_SEPARATOR_1.setColor(Color.parseColor("#3C3C3C"));
        PAINT_SEPARATOR_1.setStyle(Paint.Style.FILL);         
        
        
        PAINT_LARGE_TITLE_SEPARATOR = new Paint();
        PAINT_LARGE_TITLE_SEPARATOR.setAntiAlias(true);
        PAINT_LARGE_TITLE_SEPARATOR.setColor(Color.parseColor("#DDDDDD"));
        PAINT_LARGE_TITLE_SEPARATOR.setStyle(Paint.Style.FILL);   
        
        // Strip colors per row and column. The second row swaps the last two colors of the first.
        final int[][] stackBackgroundColors =
        	{
        		{Color.parseColor("#E1E1E1"), Color.parseColor("#FBFBFB"), Color.parseColor("#FAFAFA")},
        		{Color.parseColor("#E1E1E1"), Color.parseColor("#FAFAFA"), Color.parseColor("#FBFBFB")}
        	};
        // Builds one anti-aliased fill paint per cell, 6 in total.
        for (int i = 0; i < sPaperStackPaint.length; ++i) {
            for (int j = 0; j < sPaperStackPaint[i].length; ++j) {
                sPaperStackPaint[i][j] = new Paint();
                sPaperStackPaint[i][j].setAntiAlias(true);
                sPaperStackPaint[i][j].setStyle(Paint.Style.FILL);
                sPaperStackPaint[i][j].setColor(stackBackgroundColors[i][j]);
            }
        }
    }   
    
    protected static final Drawable sDrawableEditSelected = GApp.sInstance.getResources().getDrawable(R.drawable.bg_mylibitem_selected).mutate();
   
    protected static final Drawable sDrawableDownload = GApp.sInstance.getResources().getDrawable(R.drawable.i_downloadbutton).mutate(); 
    protected static final Drawable sDrawablePlasticBag = GApp.sInstance.getResources().getDrawable(R.drawable.plasticbag).mutate();        
    protected static final Drawable sDrawableSmart = GApp.sInstance.getResources().getDrawable(R.drawable.i_label_smart).mutate();
    protected static final Drawable sDrawableSmartDisabled = GApp.sInstance.getResources().getDrawable(R.drawable.i_label_smart_gray).mutate();
    
    
    protected static final Paint PAINT_PROGRESS;
    protected static final Paint PAINT_PROGRESS_PAUSED;
    protected static final Paint PAINT_PROGRESS_BG;
    protected static final Paint PAINT_DOWNLOAD_BG;
    
    static{

    	// An alpha of 25 out of 255 makes the placeholder logo a faint watermark.
    	sDrawableLogoLoader.setAlpha(25);
    	
        DrawableCompat.setTint(sFavoriteDrawable, GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));
        // drawTopIndicator and drawText position these icons only by translating the canvas or by
        // setting fresh bounds. The ribbons rely on these fixed origin bounds because
        // drawTopIndicator draws them without calling setBounds.
        sFavoriteDrawable.setBounds(0,0,sFavoriteDrawable.getIntrinsicWidth(), sFavoriteDrawable.getIntrinsicHeight());
        
        sFreeDrawable.setBounds(0,0,sFreeDrawable.getIntrinsicWidth(), sFreeDrawable.getIntrinsicHeight());
        
        
        sNewDrawable.setBounds(0,0,sNewDrawable.getIntrinsicWidth(), sNewDrawable.getIntrinsicHeight());
        
        sFreeDrawableListMode.setBounds(0,0,sFreeDrawableListMode.getIntrinsicWidth(), sFreeDrawableListMode.getIntrinsicHeight());
        
        sNewDrawableListMode.setBounds(0,0,sNewDrawableListMode.getIntrinsicWidth(), sNewDrawableListMode.getIntrinsicHeight());              
        
        sDrawableSmart.setBounds(0,0,sDrawableSmart.getIntrinsicWidth(), sDrawableSmart.getIntrinsicHeight());        
        sDrawableSmartDisabled.setBounds(0,0,sDrawableSmartDisabled.getIntrinsicWidth(), sDrawableSmartDisabled.getIntrinsicHeight());
        
        PAINT_PROGRESS = new Paint();
        PAINT_PROGRESS.setAntiAlias(true);
        PAINT_PROGRESS.setStyle(Paint.Style.FILL);    
        PAINT_PROGRESS.setColor(GApp.sInstance.getResources().getColor(R.color.pressreader_main_green));  
        
        PAINT_PROGRESS_PAUSED = new Paint();
        PAINT_PROGRESS_PAUSED.setAntiAlias(true);
        PAINT_PROGRESS_PAUSED.setStyle(Paint.Style.FILL);    
        PAINT_PROGRESS_PAUSED.setColor(Color.parseColor("#000000"));
        
        PAINT_PROGRESS_BG = new Paint();
        PAINT_PROGRESS_BG.setAntiAlias(true);
        PAINT_PROGRESS_BG.setStyle(Paint.Style.FILL);    
        // The leading byte of an eight-digit color string is alpha, so this fill and the download
        // background are partly transparent.
        PAINT_PROGRESS_BG.setColor(Color.parseColor("#AAD4D4D4"));
        
        PAINT_DOWNLOAD_BG = new Paint();
        PAINT_DOWNLOAD_BG.setAntiAlias(true);
        PAINT_DOWNLOAD_BG.setStyle(Paint.Style.FILL);    
        PAINT_DOWNLOAD_BG.setColor(Color.parseColor("#99000000"));
    }
    
    /**
     * Calls setShadow first so that mContentPaddingRect and the shadow padding exist before any
     * size is computed. It then uses the theme's selectable item background and paints empty cover
     * slots with the theme's window background color.
     */
    public NewspaperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing issue_shadow takes the branch that assigns mContentPaddingRect. The else branch
        // of setShadow only resets an existing rect.
        setShadow(R.drawable.issue_shadow);      
        
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        setBackgroundResource(typedValue.resourceId);      
        
        PAINT_IMAGE_BG = new Paint();
        PAINT_IMAGE_BG.setAntiAlias(true);  
        TypedValue tv = new TypedValue();
        theme.resolveAttribute(android.R.attr.windowBackground, tv, true);
        PAINT_IMAGE_BG.setColor(GApp.sInstance.getResources().getColor(tv.resourceId));
        PAINT_IMAGE_BG.setStyle(Paint.Style.FILL);    
    }
    
    public void setDrawTitle(boolean visible)
    {
    	mDrawTitle = visible;
    }
    
    /**
     * Looks up the download progress and item info views inside baseView. It needs to run before
     * buildItemInternal, which sizes and positions both views only when they were found.
     */
    public void init(View baseView)
    {
    	// A missing view leaves the field null, and both the progress slot width and the progress
    	// state updates are then skipped.
    	mNewspaperProgress = (NewspaperDownloadProgress) baseView.findViewById(R.id.downloadProgress);
    	if (mNewspaperProgress != null)
    	{
    		mNewspaperProgress.setVisibility(VISIBLE);
    	}
    	mItemInfo = baseView.findViewById(R.id.itemInfo);    	
    }

    protected void setIsMyLibrary(boolean isMyLibrary) {
        mIsMyLibrary = isMyLibrary;    
    }

    public void setShowFreeIcon(boolean showFreeIcon) {
        mShowFreeIcon = showFreeIcon;
    }

    public void setShowFavoriteIcon(boolean showFavoriteIcon) {
        mShowFavoriteIcon = showFavoriteIcon;
    }

    public void setCarousel(boolean isCarousel) {
        mIsCarousel = isCarousel;
    }
    
    protected boolean needDrawFreeIcon()
    {
        return mShowFreeIcon;
    }

    protected boolean needDrawFavoriteIcon()
    {
        return mShowFavoriteIcon;
    }

    
    public NewspaperDownloadProgress getDownloadProgress()
    {
    	return mNewspaperProgress ;
    }
    
    private NewspaperDownloadProgress mNewspaperProgress;

    public boolean isSmartEnabled() {
        return mSmartEnabled;
    }

    public void setSmartEnabled(boolean smartEnabled) {
        mSmartEnabled = smartEnabled;
    }

    public boolean isSmartVisible() {
        return mSmartVisible;
    }

    public void setSmartVisible(boolean smartVisible) {
        mSmartVisible = smartVisible;
    }

    public void setIsLastItemInRow(boolean isLast)
    {
        mIsLastItemInRow = isLast;
    }   
    
    /**
     * Returns a new rectangle on each call, so callers can change it freely. In list mode it
     * starts at the origin and loses getDimensionSize(14) on the right. In other modes it is the
     * cover area offset by the content padding: with padding 15/15 and a 200x300 image it is
     * (15,15,215,315).
     */
    protected Rect getDataRect() 
    {
        Rect b = new Rect();
        if (mViewMode.equals(ViewMode.List) )
        {
            b.right = mImageWidth - GlobalConfiguration.getDimensionSize(14);
            b.bottom = mImageHeight;
        } else 
        {
            b.left = mContentPaddingRect.left;
            b.top = mContentPaddingRect.top;
            b.right = b.left + mImageWidth;
            b.bottom = b.top + mImageHeight;     
        } 
        return b;
    }
           
    public void setImageCache(LruCache<String, Bitmap> cache)
    {
    	mImageCache = cache;
    }

    public View getItemInfo()
    {
    	return mItemInfo;
    }
    
	/**
	 * Needs mParams, so it works only after buildItemInternal has run.
	 */
	protected String getItemTag()
	{
		return mParams.getUrlParams();
	}

	protected void setDateFormatCurrent(SimpleDateFormat format)
	{
		mFormattedDateCurrent = format;
	}
	
	protected abstract void loadImage(ImageLoaderManager loader, NewspapersThumbnailParams params);
	
    /**
     * Full item height: the cover height plus top and bottom content padding, for example 300+15+0
     * = 315.
     */
    public int getExpectedItemHeight(int imageHeight) {
        return imageHeight +
                mContentPaddingRect.top + 
                mContentPaddingRect.bottom;
    }
    
    /**
     * Full item width before any paper stack is added, for example 200+15+15 = 230.
     */
    public int getExpectedItemWidth(int imageWidth) {
        return imageWidth +
                mContentPaddingRect.left + 
                mContentPaddingRect.right;
    }    
    
    private View mItemInfo;
    
    /**
     * Maps the known shadow resource ids to the shared drawables. Any other id, including 0,
     * leaves no shadow and zeroes both paddings.
     */
    public void setShadow(int resId) {
    	if (resId == R.drawable.issue_shadow)
    	{
    		mShadowDrawable = sBackgroundDrawable;
    	}
    	else if (resId == R.drawable.carousel_shadow)
    	{
    		mShadowDrawable = sBackgroundDrawableCarousel;
    	}    	
    	else if (resId == R.drawable.shadow2)
    	{
    		mShadowDrawable = sBackgroundDrawableSmall;
    	}    	
    	else
    	{
    		mShadowDrawable = null;
    	}
    	
        if (mShadowDrawable != null) {
            mShadowDrawable.getPadding(sBackgroundShadowPadding);
            // getContentPadding returns a new Rect, which replaces the earlier content padding
            // object.
            mContentPaddingRect = NewspaperItemView.getContentPadding(mShadowDrawable);
        } else {
            sBackgroundShadowPadding.set(0, 0, 0, 0); 
            mContentPaddingRect.set(0, 0, 0, 0); 
        }      
    }
       

    /**
     * Keeps a reference so drawView can redraw the background with its own bounds around the
     * cover.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        mBackgroundDrawable = d;
        super.setBackgroundDrawable(d);
    } 

    /**
     * Entry point for delivered images. noCache is inverted into the cache flag, and the view
     * redraws only if the bitmap object changed.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap, boolean noCache, Object tag) {
    	setImageBitmapInternal(bitmap, !noCache, true, tag);		
    }    
    
    /**
     * Stores the cover, optionally caches it under the item's URL params and may update the date
     * text. It invalidates only when asked to and when something visibly changed.
     */
    protected void setImageBitmapInternal(Bitmap bitmap, boolean cache, boolean invalidate, Object tag) {
        // Compares references before the field is overwritten. Passing the same bitmap again
        // therefore skips the redraw unless the date changes.
        boolean needInvalidate = mBitmap != bitmap;
    	mBitmap = bitmap;
    	
    	// The conditions are checked left to right, so getItemTag (which needs mParams) runs only
    	// when caching is requested. TextUtils.isEmpty also treats a null key as empty.
    	if (mBitmap != null && mImageCache != null && cache && !TextUtils.isEmpty(getItemTag())) {
    	    mImageCache.put(getItemTag(), mBitmap);
    	}
		    	
    	// When the params carry an issue date and have loadOldCachedImage set, the shown date is
    	// re-rendered from that issue date with mFormattedDateCurrent. This happens only if a
    	// date, a date list and the format are all present.
    	if (tag instanceof NewspapersThumbnailParams) { 	    
            NewspapersThumbnailParams parameters = (NewspapersThumbnailParams) tag;
            if (parameters.issueDate != null && parameters.loadOldCachedImage) {
                if (mDate != null && !TextUtils.isEmpty(mDate.trim())
                        && mDateList != null && !mDateList.isEmpty() && mFormattedDateCurrent != null) {
                    String newDate = mFormattedDateCurrent.format(parameters.issueDate);
                    if (!mDate.equals(newDate)) {
                        // The i < 1 bound means only index 0, the date layout, is checked. It is
                        // replaced only when its text still equals mDate. mDate is updated and a
                        // redraw is forced even when no entry matched.
                        for (int i = 0; i < mDateList.size() && i < 1; i++) {
                            String date = mDateList.get(i).getText().toString();
                            if (mDate.equals(date)) {
                                mDateList.remove(i);
                                // Gets the paint for the same index buildItemInternal used, so the
                                // replaced date keeps its style.
                                TextPaint titlePaint = getDateTextPaint(i);
                                mDateList.addTextAt(i, mFormattedDateCurrent.format(parameters.issueDate), titlePaint);
                                break;
                            }
                        }
                        
                        mDate = newDate;
                        needInvalidate = true;
                    }
                }
            }
    	}
    	
        if (needInvalidate && invalidate) {
            invalidate();
        }
    }
    	
   /**
    * Returns the cover's pixel width, or the view width while no cover is loaded.
    */
   public int getThumbnailWidth() {
        if (mBitmap == null) {
            return getWidth();
        }
        
        return mBitmap.getWidth();
    }

    /**
     * Clearing the view tag makes the next loadImage call request the image again instead of
     * returning early. The bitmap is dropped without a redraw.
     */
    public void cleanup() {
    	ImageLoaderManager.setViewTag(this, null);
    	mBitmap = null;
    }   
    
    /**
     * Draws a ribbon and its centered text turned 45 degrees near the top-right corner of the
     * given rectangle. It does nothing while no cover is loaded. The canvas state is saved first
     * so the translate, rotate and scale do not leak into later drawing.
     */
    protected void drawTopIndicator(Canvas canvas, Rect newsstandBound, Drawable indicator, String textIndicator) {
    	if (mBitmap == null) {
    		return;
    	}
    	int drawableWidth = indicator.getIntrinsicWidth();
    	int drawableHeight = indicator.getIntrinsicHeight();
    	final int saveCount = canvas.save();    	
    	
        Rect initBounds = new Rect();        
        indicator.getPadding(initBounds);
        
        // Text area inside the ribbon: its intrinsic size minus the ribbon drawable's padding.
        float contentWidth = drawableWidth - initBounds.left - initBounds.right;
        float contentHeight = drawableHeight - initBounds.top - initBounds.bottom;
        
        // The key combines view mode and text, so the list-mode and grid ribbons, and each label,
        // get their own fitted paint.
        String key = mViewMode+"_"+textIndicator; 
        TextPaint indicatorTextPaint;
        Rect bounds = new Rect();
        indicatorTextPaint = sPAINT_TOP_INDICATOR.get(key);
        if (indicatorTextPaint == null) { 
            indicatorTextPaint = new TextPaint(PAINT_TOP_INDICATOR_BASE);
            indicatorTextPaint.getTextBounds(textIndicator, 0, textIndicator.length(), bounds);
            
            // shrink the text until it fits into the ribbon
            while (bounds.width() > contentWidth || ((int)(bounds.height()+7 * GlobalConfiguration.DPI)) > contentHeight) {
                // Shrinks by 1 px per pass. The height test needs the text height plus 7*DPI to
                // fit the content height. Because the result is cached, the loop runs once per
                // key.
                indicatorTextPaint.setTextSize(indicatorTextPaint.getTextSize() - 1);
                indicatorTextPaint.getTextBounds(textIndicator, 0, textIndicator.length(), bounds);
            }
                        
            sPAINT_TOP_INDICATOR.put(key, indicatorTextPaint);
        } else {
            // A cached paint still needs bounds for this text to work out the baseline below.
            indicatorTextPaint.getTextBounds(textIndicator, 0, textIndicator.length(), bounds);            
        }
        
        // The paint is center-aligned, so x is the horizontal center of the content area. y is the
        // baseline that centers the text vertically: with top padding 2, content height 30 and
        // text height 10 it is 2 + 40/2 = 22.
        float indicatorLeft = initBounds.left + contentWidth / 2f;
        float indicatorTop = initBounds.top + (contentHeight + bounds.height()) / 2f;
        
        if (mViewMode.equals(ViewMode.List)) {
            indicatorLeft += 3 * GlobalConfiguration.DPI;
        }
        
        float scale = 1f;
        // Only horizontal grid on phones shrinks the ribbon, to 0.75 of its size.
        if (!GlobalConfiguration.isTablet() && mViewMode.equals(ViewMode.GridHorizontal)) {
            scale = NewspaperItemView.PHONE_TOP_INDICATOR_SCALE;
        }
        
        // Moves the origin left of the right edge and above the top edge by the ribbon size times
        // Math.cos(45.0) and the scale, raised by PADDING_VERTICAL. Math.max keeps a negative top
        // from moving the ribbon further up. The rotation and scale then apply around that origin.
        canvas.translate((float)(newsstandBound.right - drawableWidth*Math.cos(45.0)*scale), (float)(Math.max(0, newsstandBound.top) - drawableHeight*Math.cos(45.0)*scale - NewspaperItemView.PADDING_VERTICAL + GlobalConfiguration.getDimensionSize(1)));           
        canvas.rotate(45);
        canvas.scale(scale, scale);
        indicator.draw(canvas);
        canvas.drawText(textIndicator, indicatorLeft, indicatorTop, indicatorTextPaint);
        
        // Restores the saved state so the following draws use normal coordinates again.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Returns early when this view is already tagged with the same URL params and has a cover.
     * Otherwise it tags the view, then uses a cached bitmap that has not been recycled, or clears
     * the cover and asks the subclass to load it.
     */
    protected void loadImage(ImageLoaderManager loader) {
        String urlParams = mParams.getUrlParams();
        if (urlParams.equals(ImageLoaderManager.getViewTag(this)) && mBitmap != null) {
            return;
        }
        ImageLoaderManager.setViewTag(this, urlParams);
        Bitmap cached = mImageCache != null ? mImageCache.get(urlParams) : null;
        if (cached != null && !cached.isRecycled()) {
            // A cache hit is not written back to the cache. No redraw is requested here because
            // buildItemInternal invalidates once it finishes.
            setImageBitmapInternal(cached, false, false, mParams);
        } else {
            setImageBitmapInternal(null, false, false, mParams);
            loadImage(loader, mParams);
        }
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        canvas.drawColor(0);
        // Until buildItemInternal has set the params there is nothing to measure, so the card
        // stays empty.
        if (mParams == null) {
            return;
        }
        
        final int saveCount = canvas.save();
        
        if (NewspapersBaseAdapter.ViewMode.List.equals(mViewMode)) {
            drawListMode(canvas);
        } else {
            drawView(canvas);
        }
        
        
        canvas.restoreToCount(saveCount);
        
        if (mNewspaperProgress == null)
        {
            return;
        }
        
        // Works out the progress state in priority order: no item gives cloud or stopped, then
        // ready, then advice or virtual gives none, then paused gives cloud, and anything else is
        // shown as downloading with the item's progress.
        MyLibraryGroup item = getMyLibraryGroupItem();
        	
        if (item == sDummyMyLibraryGroup)
        {
        	mNewspaperProgress.setState(mInCloud ? StateEnum.Cloud : StateEnum.Stopped, 0);
        }
        else if (item.item.isReady())
        {
        	mNewspaperProgress.setState(StateEnum.Ready, 0);
        }
        else if (item.item.isAdvice() || item.item.isVirtual())
        {
        	mNewspaperProgress.setState(StateEnum.None, 0);
        }    
        else if (item.item.isPaused())
        {
        	mNewspaperProgress.setState(StateEnum.Cloud, 0);
        }    
        else
        {
        	mNewspaperProgress.setState(StateEnum.Downloading,  item.item.getProgress());
        }    
    }
    	
    /**
     * GridSmall uses a fixed 42*DPI. Grid and horizontal grid add the height of every title line
     * after the first. For example, a two-line title 34 px high whose first line ends at 17 adds
     * 17, giving 76+17 = 93 on a phone with DPI 2.
     */
    protected float getTitleHeight() {
        if(NewspapersBaseAdapter.ViewMode.GridSmall.equals(mViewMode)) {
            return 42 * GlobalConfiguration.DPI;
        }
        // getLineCount is read only for Grid and horizontal grid, but mStaticLayoutText must
        // already be built for those modes.
        float result = (mViewMode.equals(NewspapersBaseAdapter.ViewMode.Grid) || mViewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal)) && mStaticLayoutText.getLineCount() > 1 ? (mStaticLayoutText.getHeight() - mStaticLayoutText.getLineBottom(0)) : 0;            
        return result + (mNewsstand ? NewspaperItemView.TITLE_HEIGHT_LARGE : NewspaperItemView.TITLE_HEIGHT);
    }    
    
    /**
     * Empty hook for subclasses, called from both draw paths when needDrawDownloadButton returns
     * true.
     */
    protected void drawDownloadButton(Canvas canvas, Rect newsstand) {
    }
    
    /**
     * Paints a grid or newsstand card from back to front: background, shadow, paper stack, cover
     * or logo, plastic bag, title block, selection, tint, ribbons, progress, download button,
     * extra layer. Each later step covers the earlier ones.
     */
    private void drawView(Canvas canvas) {
        final Rect dataRect = getDataRect();
        // Starts as the cover slot. With supplements it loses the paper-stack width on the right.
        final Rect newsstand = new Rect(dataRect);
        if (mShowSupplements) {
            newsstand.right -= PAPER_STACK_WIDTH;
        }
        // The shadow rectangle is the data rect grown by the shadow drawable's padding on every
        // side.
        final Rect shadowBound = new Rect(dataRect.left - sBackgroundShadowPadding.left,
                dataRect.top - sBackgroundShadowPadding.top,
                dataRect.right + sBackgroundShadowPadding.right,
                dataRect.bottom + sBackgroundShadowPadding.bottom);
        // In newsstand mode the cover slot and shadow lose the title height from the bottom, or
        // the top-title margin plus separators, so the cover sits above that area.
        if (mNewsstand) {
            if (isTitleOnBottomNewstandMode()) {
                newsstand.bottom -= getTitleHeight();
                shadowBound.bottom -= getTitleHeight();
            } else {
                newsstand.bottom -= NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP + getTotalSeparatorHeight();
                shadowBound.bottom -= NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP + getTotalSeparatorHeight();
            }     
        }
        // The shadow is narrowed for the stack only when a cover exists, because the stack is
        // drawn only then.
        if (mShowSupplements && mBitmap != null) {
            shadowBound.right -= PAPER_STACK_WIDTH;
        }
        
        Rect imageSource = null;
        if (mBitmap != null) {
            imageSource = new Rect();
            imageSource.right = mBitmap.getWidth();
            imageSource.bottom = mBitmap.getHeight();
            
            // Works out the height the cover would take at the slot width. For example, a 300x400
            // bitmap in a slot 150 wide needs 200, so a slot 260 high leaves a bottomOffset of 60.
            float bmpSrcAspectRatio = imageSource.width() * 1.0f / imageSource.height();
            float bmpMaxHeight = newsstand.width() / bmpSrcAspectRatio;
            float bottomOffset = newsstand.height() - bmpMaxHeight;
            
            if (mNewsstand) {
                // Newsstand: spare room pushes the cover down so it rests on the bottom of the
                // slot. If the cover is too tall, the bottom of the source is cropped instead. A
                // 300x400 bitmap in a 150x180 slot uses source rows 0 to 360.
                if (bottomOffset >= 0) {
                    shadowBound.top += bottomOffset;
                    newsstand.top += bottomOffset;
                    dataRect.top += bottomOffset;
                } else {
                    imageSource.bottom = (int) Math.min(imageSource.height(), newsstand.height() / (newsstand.width() * 1.0f / imageSource.width()));
                }
            } else if (!ImageLoaderManager.Scale.None.equals(mParams.scale)){
                imageSource.bottom = (int) Math.min(imageSource.height(), newsstand.height() / (newsstand.width() * 1.0f / imageSource.width()));
                
                if (ImageLoaderManager.Scale.Height.equals(mParams.scale) && bottomOffset >= 0) {
                    newsstand.bottom -= bottomOffset;
                    shadowBound.bottom -= bottomOffset;
                    dataRect.bottom -= bottomOffset;
                }
            }
        }
        
        // Copied after the offsets above, so the background follows the final cover slot.
        final Rect shadowRect = new Rect(newsstand);
        
        final Drawable backgroundDrawable = mBackgroundDrawable;
        if (backgroundDrawable != null) {
            int dx = PADDING_HORIZONTAL;
            int dy = PADDING_VERTICAL;
            // Grows the background by the paddings, clamped at zero on the left and top. The
            // bottom goes down to the data rect bottom plus dy so the title area is covered too.
            shadowRect.left = Math.max(0, shadowRect.left - dx);
            shadowRect.bottom = dataRect.bottom + dy;
            shadowRect.top = Math.max(0, shadowRect.top - dy);
            shadowRect.right += dx;
            
            // With supplements, the extra right margin is dx plus the stack width, reduced when dx
            // is larger. With dx 15 and stack 12, the right edge moves by 15+12-3 = 24.
            if (mShowSupplements) {
                shadowRect.right += PAPER_STACK_WIDTH;
                if (dx > PAPER_STACK_WIDTH) {
                    shadowRect.right -= dx - PAPER_STACK_WIDTH;
                }
            }
            mBackgroundDrawable.setBounds(shadowRect);
            mBackgroundDrawable.draw(canvas);
        }
        
        // Newsstand cards draw only a right-hand shadow strip, and only with a cover and when the
        // card is not last in its row. Other modes draw the full shadow drawable.
        if (mBitmap != null || !mNewsstand) {
            if (mNewsstand) {
                if (!mIsLastItemInRow) {
                    Rect shadowRight = new Rect(newsstand);
                    shadowRight.left = shadowRight.right;
                    // The strip is as wide as the gap between the cover's right edge and the
                    // shadow bound's right edge.
                    shadowRight.right = shadowRight.left + shadowBound.right - newsstand.right;
                    sNewsstandShadowRight.setBounds(shadowRight);
                    sNewsstandShadowRight.draw(canvas);
                }
            } else if (mShadowDrawable != null){
                mShadowDrawable.setBounds(shadowBound);
                mShadowDrawable.draw(canvas);
            }
        }
        
        // The stack shadows are drawn before the bitmap, so the cover is painted over whatever
        // part of them falls inside the slot.
        drawSupplementLines(canvas, newsstand, shadowBound);
        if (imageSource != null) {
            canvas.drawBitmap(mBitmap, imageSource, newsstand, null);
            
            if (mNewsstand) {
                // Darkens the bottom BOTTOM_SHADOW_HEIGHT of a newsstand cover.
                sNewsstandGradient.setBounds(newsstand.left, (int)(newsstand.bottom - BOTTOM_SHADOW_HEIGHT), newsstand.right, newsstand.bottom);
                sNewsstandGradient.draw(canvas);
            }
        } else {
            if (mClearBackgroundOnNoImage) {
                canvas.drawRect(newsstand, PAINT_IMAGE_BG);
            }
            // The placeholder logo is half the slot width and keeps the logo's aspect ratio. It is
            // centered, then raised to clear the title strip by 5*DPI and kept at least
            // getDimensionSize(5) below the top.
            int newLogoWidth = (int) (newsstand.width() / 2f);
            int newLogoHeight = (int) (newLogoWidth * 1f * sDrawableLogoLoader.getIntrinsicHeight() / sDrawableLogoLoader.getIntrinsicWidth());
            
            Rect logoRect = new Rect(newsstand);
            // Compound assignment of a float into an int field truncates, so odd gaps lose half a
            // pixel on each side.
            logoRect.left += (newsstand.width() - newLogoWidth) / 2f;
            logoRect.right -= (newsstand.width() - newLogoWidth) / 2f;
            logoRect.bottom -= (newsstand.height() - newLogoHeight) / 2f;
            
            float titleHeight = getTitleHeight();
            // With a 300-high slot, a title height of 76 and DPI 2, the logo bottom may be at most
            // 300-76-10 = 214 below the slot top.
            if (logoRect.bottom + 5 * GlobalConfiguration.DPI > (newsstand.bottom - titleHeight)) {
                logoRect.bottom = (int) (newsstand.bottom - titleHeight - 5 * GlobalConfiguration.DPI);
            }            
            logoRect.top = logoRect.bottom - newLogoHeight;

            if (logoRect.top < newsstand.top + GlobalConfiguration.getDimensionSize(5)) {
                int heightLogo = logoRect.height();
                logoRect.top = newsstand.top + GlobalConfiguration.getDimensionSize(5);
                logoRect.bottom = logoRect.top + heightLogo;
            }
            
            sDrawableLogoLoader.setBounds(logoRect);
            sDrawableLogoLoader.draw(canvas);
        }
        
        // If the item's plastic bag data flags a custom bag whose matching asset reports it does
        // not exist, the missing bags are requested asynchronously. The check covers the advice
        // and unread bags together, the plain bag and the three newsstand bags.
        final MyLibraryItem item = getMyLibraryGroupItem().item;
        final AdvertisementPlasticBag appc = item.getAdvertisementPlasticBag();
        
        boolean bagsExists = true;
        
        if (appc != null) {
            if (appc.isCustomAdviceBag() && !item.getAdvertisementAdviceBag().exists()) {
                bagsExists = false;
            }
            
            if (appc.isCustomAdviceBag() && !item.getAdvertisementUnreadBag().exists()) {
                bagsExists = false;
            }
            
            if (appc.isCustomBag() && !item.getAdvertisementBag().exists()) {
                bagsExists = false;
            }
            
            if (appc.isCustomNewstandBag() && !item.getAdvertisementNewstandBag().exists()) {
                bagsExists = false;
            }
            
            if (appc.isCustomNewstandAdviceBag() && !item.getAdvertisementNewstandAdviceBag().exists()) {
                bagsExists = false;
            }
            
            if (appc.isCustomNewstandUnreadBag() && !item.getAdvertisementNewstandUnreadBag().exists()) {
                bagsExists = false;
            }
        }
        
        if (!bagsExists) {
            AdvertisementBagsDownloader.getInstance().downloadBagsAsync(item, new AdvertisementLoadedListener() {
                @Override
                public void advertisementLoaded() {
                    // postInvalidate can be called from any thread, so the callback needs no
                    // hand-off to the UI thread to redraw.
                    postInvalidate();
                }
            });
        }
        
        // The plastic bag needs both the new-label and bag hooks. It also needs a cover, unless
        // the mode is not Newsstand. It is inset by getDimensionSize(3) except at the bottom,
        // which in newsstand mode lines up with the cover.
        if (needDrawNewLabel() && needDrawPlasticBag() && (mBitmap != null || !mViewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand))) {
            Rect r = new Rect(shadowRect);
            int padding = GlobalConfiguration.getDimensionSize(3);
            r.left += padding;
            r.top += padding;
            r.right -= padding;
            if (mNewsstand) {
                r.bottom = newsstand.bottom;
            }
            sDrawablePlasticBag.setBounds(r);
            sDrawablePlasticBag.draw(canvas);
        }
        
        // Text area: the data rect without the paper stack. drawText draws in this rectangle's
        // coordinates.
        final Rect bound = new Rect(dataRect);
        if (mShowSupplements) {
            bound.right -= PAPER_STACK_WIDTH;
        }
        
        if (mDrawTitle) {
            drawText(canvas, shadowBound, bound);
        }
        
        
        drawSelected(canvas, newsstand);
        
        // Outside newsstand, the tint stops above the title strip, overlapping it by one DPI.
        final Rect bounds = new Rect(newsstand);
        if (!mNewsstand) {
            bounds.bottom -= (getTitleHeight() - GlobalConfiguration.DPI);
        }
        drawTint(canvas, bounds);
        
        // Ribbons are drawn after the tint so they stay untinted. A card showing both free and new
        // gets both ribbons in the same spot, with new on top.
        if(needDrawFreeIcon()) {
            drawTopIndicator(canvas, newsstand, sFreeDrawable, GApp.sInstance.getString(R.string.ribbon_free).toUpperCase());
        }
        
        if (needDrawNewLabel()) {
            drawNewLabel(canvas, newsstand);
        }
        
        if (needShowDownloadProgress()) {
            drawDownloadProgress(canvas, newsstand);
        }
        
        if (needDrawDownloadButton()) {
            drawDownloadButton(canvas, newsstand);
        }
        
        drawAdditionalLayer(canvas, bounds);
    }

    /**
     * Draws the supplement edge only when supplements are shown, a cover is loaded and a shadow
     * drawable is set: first one shadow per stack row, then the colored strips.
     */
    private void drawSupplementLines(Canvas canvas, Rect dataRect, Rect shadowBound) {
        if (mShowSupplements && mBitmap != null) {
            if (mShadowDrawable != null) {
                // 6 strips share the stack width, for example 12/6 = 2 px each.
                final int stackWidth = PAPER_STACK_WIDTH / (sPaperStackPaint.length * sPaperStackPaint[0].length);
                final int orderOffset = (int) (3 * GlobalConfiguration.DPI);
                Rect shadow = new Rect(dataRect);
                shadow.left = dataRect.right - shadowBound.left;
                // Each row widens the shadow by three strips and moves its top down by
                // orderOffset. The last row reaches the full shadow-bound bottom, and newsstand
                // mode pins left and bottom to the slot.
                for(int i = 0; i < sPaperStackPaint.length; i++) {
                    shadow.right += sPaperStackPaint[0].length * stackWidth;
                    shadow.top += orderOffset;
                    if (i == sPaperStackPaint.length - 1) {  
                        shadow.bottom = shadowBound.bottom; 
                        shadow.left = shadowBound.left;
                    }
                    if (mNewsstand) {
                        shadow.left = dataRect.left + sBackgroundShadowPadding.left;
                        shadow.bottom = dataRect.bottom; 
                    }
                    mShadowDrawable.setBounds(new Rect(shadow.left, shadow.top - sBackgroundShadowPadding.top,
                            shadow.right + sBackgroundShadowPadding.right,shadow.bottom));
                    mShadowDrawable.draw(canvas);
                }
                
                // r.right is not reset between rows, so the rows form a staircase. With 2 px
                // strips and a slot right edge R, row 0 fills R to R+6 starting 3*DPI down, and
                // row 1 fills R+6 to R+12 starting 6*DPI down.
                final Rect r = new Rect(dataRect);
                for (Paint[] pp : sPaperStackPaint) {
                    r.top += orderOffset;
                    for (Paint p : pp) {
                        r.left = r.right;
                        r.right += stackWidth;
                        canvas.drawRect(r, p); 
                    }
                }
            }   
        }
    }

    /**
     * Adds a sample ribbon when the app configuration marks mCid as a sample issue. It uses the
     * free ribbon drawable, and the different text gives it its own fitted paint.
     */
    protected void drawAdditionalLayer(Canvas canvas, Rect bounds) {
        if (GApp.sInstance.getAppConfiguration().isSampleIssue(mCid) && canDrawSampleLabel()) {
            drawTopIndicator(canvas, bounds, sFreeDrawable, GApp.sInstance.getString(R.string.ribbon_sample).toUpperCase());
        }
    }
    
    protected void drawNewLabel(Canvas canvas, Rect bounds) {
        drawTopIndicator(canvas, bounds, sNewDrawable, GApp.sInstance.getString(R.string.ribbon_new).toUpperCase());
    }  
    
    protected void drawDownloadProgress(Canvas canvas, Rect bounds) {
    }
    
    protected void drawTint(Canvas canvas, Rect rect) {       
    }
    
    protected void drawExtraGraphics(Canvas canvas, Rect dataRect, Rect bound) {
        
    }
    
    protected boolean canDrawSampleLabel() {
        return true;
    }

    @Override
    public MyLibraryGroup getMyLibraryGroupItem() {
    	return mMyLibraryGroupItem == null ? sDummyMyLibraryGroup : mMyLibraryGroupItem;
    }
    
    private MyLibraryGroup mMyLibraryGroupItem;
    
    public void setMyLibraryGroupItem(MyLibraryGroup item)
    {
    	mMyLibraryGroupItem = item;
    	if (mMyLibraryGroupItem == null || mMyLibraryGroupItem.item == null)
    	{
    		mMyLibraryGroupItem = sDummyMyLibraryGroup;
    	}
    	
    }
    
	@Override
	public void invalidateProgress() 
	{
		// Progress callbacks simply redraw the whole card.
		this.invalidate();
	}
    
    /**
     * List-mode layout: cover on the left at mParams.width, title and date fragments to its right
     * centered vertically, smart and lock marks after the dates. Ribbons, progress and selection
     * follow in view coordinates.
     */
    private void drawListMode(Canvas canvas) {
        final Rect datRect = getDataRect();
        int saveCount = canvas.save();
        
        Rect bound = new Rect(datRect);
        // Loads the small shadow on every draw and writes its padding into the instance's shadow
        // padding, replacing the value setShadow stored.
        Drawable d = getResources().getDrawable(R.drawable.shadow2);
        d.getPadding(sBackgroundShadowPadding);
        bound.left = Math.max(PADDING_HORIZONTAL, sBackgroundShadowPadding.left);
        // The cover column is exactly the requested thumbnail width, whatever the data rect width
        // is.
        bound.right = bound.left + mParams.width;
        
        if (mBitmap == null) {
        	Rect logoRect = new Rect(bound);        	
        	int newLogoWidth = logoRect.width();
        	int newLogoHeight = 0;
        	
        	// shrink the placeholder logo until it fits vertically
        	while (newLogoHeight == 0 || (newLogoHeight > (bound.height() - 30*GlobalConfiguration.DPI))) {
        		// Starts from the full column width and takes 2*DPI off per pass. Because the
        		// height starts at 0, the loop runs at least once.
        		newLogoWidth -= 2 * GlobalConfiguration.DPI;	        	
        		newLogoHeight = (int) (newLogoWidth * 1f * sDrawableLogoLoader.getIntrinsicHeight() / sDrawableLogoLoader.getIntrinsicWidth()) ;
        	}
        	
        	logoRect.left += (bound.width() - newLogoWidth) / 2f;
        	logoRect.right -= (bound.width() - newLogoWidth) / 2f;
        	logoRect.bottom -= (bound.height() - newLogoHeight) / 2f;
        	
        	logoRect.top = logoRect.bottom - newLogoHeight;
        	
            sDrawableLogoLoader.setBounds(logoRect);
            sDrawableLogoLoader.draw(canvas);
        } else {

            Rect imageSource = new Rect();
            imageSource.right = mBitmap.getWidth();
            // Crops the source to the column's aspect ratio, then caps it at bound.width() source
            // rows. A 100x150 bitmap in a 100x120 column gives min(150,120) = 120, then
            // min(120,100) = 100 rows.
            imageSource.bottom = (int) Math.min(mBitmap.getHeight(), bound.height() / (bound.width() * 1.0f / imageSource.width()));
            imageSource.bottom = Math.min(imageSource.bottom, bound.width());
            // The cover is centered vertically in the data rect. The destination height equals the
            // cropped source height in pixels.
            bound.top = (int)((datRect.height() - imageSource.height()) / 2f);
            bound.bottom = bound.top + imageSource.height();
            final Rect d2 = new Rect(bound.left - sBackgroundShadowPadding.left, bound.top - sBackgroundShadowPadding.top, bound.right + sBackgroundShadowPadding.right, bound.bottom + sBackgroundShadowPadding.bottom);
            d.setBounds(d2);
            d.draw(canvas);  
            
            // Uses the shadow's bounds so the paper stack follows the centered cover.
            drawSupplementLines(canvas, bound, d2);
            canvas.drawBitmap(mBitmap, imageSource, bound, null);
            drawTint(canvas, bound);
        }      
        
        // The text block is the title plus, when a date exists, the gap and the first fragment's
        // height. It is centered in the data rect height.
        float totalHeight = mStaticLayoutText.getHeight();
        if (!mDateList.isEmpty()) {
            totalHeight += TITLE_PADDING_TOP_TIME + mDateList.get(0).getHeight();
        }
        float top = (datRect.height() - totalHeight) / 2f; 
        
        // Moves the origin to the right of the cover so the title and dates are drawn from local
        // coordinates.
        canvas.translate(bound.right + GlobalConfiguration.getDimensionSize(14), top );
        mStaticLayoutText.draw(canvas);
        float tempPosition = 0f;
        
        if (!mDateList.isEmpty()) {
        	float dateTop = mStaticLayoutText.getHeight()+TITLE_PADDING_TOP_TIME;
            // Each fragment is drawn at the running x offset, which then grows by the layout's
            // fitted width, so the fragments read as one line.
            for (StaticLayout sl : mDateList) {
            	int dateSaveCount = canvas.save();
                canvas.translate(tempPosition, dateTop);
                sl.draw(canvas);
                canvas.restoreToCount(dateSaveCount);
                tempPosition += sl.getWidth();
            }
            if (!mDateList.isEmpty()) {
                StaticLayout sl = mDateList.get(mDateList.size() - 1);
                // offsetY is the last fragment's height minus its descent. The icons are scaled to
                // that height. markVerticalOffset works out to dateTop plus one DPI, because
                // offsetY cancels out.
                int offsetY = sl.getHeight() - sl.getLineDescent(0);
	            int markVerticalOffset = (int) (dateTop + sl.getHeight() - sl.getLineDescent(0) + GlobalConfiguration.DPI - offsetY);
	            
                if (isSmartVisible()) {
                    Drawable smartInfo = null;
                    if (isSmartEnabled()) {
                        smartInfo = sDrawableSmart;
                    } else {
                        smartInfo = sDrawableSmartDisabled;
                    }                    
                    // Keeps the icon's aspect ratio at height offsetY: an icon 40x20 shown 24 high
                    // is 48 wide.
                    int drawableWidth = (int)((smartInfo.getIntrinsicWidth() * 1f * offsetY)) / smartInfo.getIntrinsicHeight();
                    int markHorizontalOffset = (int) (tempPosition + 10*GlobalConfiguration.DPI);
                    smartInfo.setBounds(markHorizontalOffset, markVerticalOffset, markHorizontalOffset + drawableWidth,
                            markVerticalOffset + offsetY);
                    smartInfo.draw(canvas);
                    
                    // Moves the running offset past the smart icon so the lock comes after it.
                    tempPosition += drawableWidth + 10 * GlobalConfiguration.DPI;
                }
                
                if (needDrawLocked()) {
                    int drawableWidth = (int) (sDrawableLock.getIntrinsicWidth() * 1f * offsetY) / sDrawableLock.getIntrinsicHeight();              
                    int drawLockLeft = (int) (tempPosition + 10 * GlobalConfiguration.DPI);
                    sDrawableLock.setBounds(drawLockLeft, markVerticalOffset, drawLockLeft + drawableWidth, markVerticalOffset + offsetY);
                    sDrawableLock.draw(canvas);
                }
            }
        }      
        // Restores the outer save so the ribbons, progress and selection below use view
        // coordinates.
        canvas.restoreToCount(saveCount);

        if(needDrawFreeIcon()) {
            drawTopIndicator(canvas, bound, sFreeDrawableListMode, GApp.sInstance.getString(R.string.ribbon_free).toUpperCase());
        }
        
        if (needDrawNewLabel()) {
            drawTopIndicator(canvas, bound, sNewDrawableListMode, GApp.sInstance.getString(R.string.ribbon_new).toUpperCase());
        }
        
        if ((needShowDownloadProgress())) {
            drawDownloadProgress(canvas, bound);
        }

        // Selection spans the data rect shifted one DPI to the right and widened by
        // getDimensionSize(13).
        final Rect r = getDataRect();
        r.left += 1 * GlobalConfiguration.DPI;
        r.right += GlobalConfiguration.getDimensionSize(13);
        drawSelected(canvas, r);
        
        if (needDrawDownloadButton()) {
            drawDownloadButton(canvas, bound);
        }
        
    }
    
    private float getTotalSeparatorHeight() {
    	// With DPI 2 this is 2+14+1 = 17 px.
    	return LARGE_TITLE_SEPARATOR_1 + LARGE_TITLE_SEPARATOR_2 + 1;
	}

	/**
	 * Paints the selected-state background over the bound when the edit-mode hook says so.
	 */
	protected void drawSelected(Canvas canvas, Rect bound) {
        if (needDrawSelectedInEditMode())
        {
			sDrawableEditSelected.setBounds(bound);
			sDrawableEditSelected.draw(canvas);
			int count = canvas.save();
			canvas.translate(bound.right-CHECKED_MARGIN, bound.top+CHECKED_MARGIN);
			canvas.restoreToCount(count);
        }
    }

    protected float getTitleTextHeight(){
    	// A wrapped title uses the layout's full height; a single line uses the fixed sample
    	// height measured once in the static block.
    	if (mStaticLayoutText.getLineCount() > 1) {
    		return mStaticLayoutText.getHeight();
    	}
    	
    	return TITLE_TEXT_HEIGHT;
    }

	/**
	 * Default hooks that leave the plastic bag, new label, download button, edit selection, lock
	 * and progress off. Subclasses override them per screen.
	 */
	protected boolean needDrawPlasticBag()
	{
		return false;
	}
	
	protected boolean needDrawNewLabel()
	{
		return false;
	}
	
	protected boolean needDrawDownloadButton()
	{
		return false;
	}
	
	protected boolean needDrawSelectedInEditMode()
	{
		return false;
	}

	protected boolean needDrawLocked()
	{
		return false;
	}

	protected boolean needShowDownloadProgress()
	{
		return false;
	}
	
	/**
	 * By default the newsstand title sits under the cover. Returning false moves the layout to the
	 * top-title margin and separators.
	 */
	protected boolean isTitleOnBottomNewstandMode() 
	{
		return true;
	}
	
	/**
	 * Read by onDraw only when no real item is bound, to pick cloud or stopped for the progress
	 * view.
	 */
	public void setInCloud(boolean inCloud) 
	{
		this.mInCloud = inCloud;
	}

    /**
     * Draws the title strip, title and first date fragment in the bound's coordinates. After
     * restoring, it places the lock, favorite and extra graphics in view coordinates, and it sets
     * the progress view's visibility.
     */
    private void drawText(Canvas canvas, Rect shadowBound, Rect bound) {

        int saveCount = canvas.save();
        float titleTop;
        float titleLeft;
        canvas.translate(bound.left, bound.top);
    
        if (mNewsstand) {
            // Top of the newsstand separator band: either the title height above the bottom, or
            // the separators plus the top-title margin.
            final float offset = isTitleOnBottomNewstandMode() ? bound.height() - getTitleHeight() : bound.height()
                    - getTotalSeparatorHeight() - NEWSSTAND_BOTTOM_IMAGE_MARGIN_TITLE_ON_TOP;
            // The band starts 15*DPI left of the bound. It is first filled with the window
            // background color, then given a thin dark line, and the base drawable fills the rest
            // below the line.
            canvas.drawRect(-15 * GlobalConfiguration.DPI, offset, 
                    bound.width(), 
                    offset 
                    + LARGE_TITLE_SEPARATOR_1 + LARGE_TITLE_SEPARATOR_2, 
                    PAINT_IMAGE_BG);
            canvas.drawRect( -15 * GlobalConfiguration.DPI, offset, 
                    bound.width(), 
                    offset 
                    + LARGE_TITLE_SEPARATOR_1, 
                    PAINT_SEPARATOR_1);
            
            sNewsstandBase.setBounds(-(int)(15 * GlobalConfiguration.DPI), (int)(offset + LARGE_TITLE_SEPARATOR_1 + 1), bound.width(), (int) (offset+getTotalSeparatorHeight()) );
            sNewsstandBase.draw(canvas);          
        } else {  
            // Fills the bottom getTitleHeight with the title color, then draws a light line one
            // stack strip thick along its top edge.
            canvas.drawRect(0, bound.height() - getTitleHeight(), bound.width(), bound.height(), PAINT_TITLE);
            
            int stackWidth = PAPER_STACK_WIDTH / (sPaperStackPaint.length * sPaperStackPaint[0].length);          
            canvas.drawRect(0, bound.height() - getTitleHeight(), bound.width(), bound.height() - getTitleHeight() + stackWidth, PAINT_LARGE_TITLE_SEPARATOR);
        }
        
        // Height of the text block: the title, the gap, and the first date fragment when there is
        // one.
        float titleOffset = getTitleTextHeight() + TITLE_PADDING_TOP_TIME;
        StaticLayout extraLayout = null;
        if (!mDateList.isEmpty()) {
            extraLayout = mDateList.get(0);
            titleOffset += extraLayout.getHeight();
        }
        if (mNewsstand && !isTitleOnBottomNewstandMode()) {
            titleTop = shadowBound.top - getTitleHeight() + titleOffset;
        } else {
            // Centers the block in the strip. With a strip 76 high and a block of 30+6+20, the
            // title starts 10 px below the strip top.
            titleTop = bound.height()  - getTitleHeight()  + (getTitleHeight() - titleOffset)/2f;
        }

        // Small grid never draws the title. Newsstand centers it by the width of its first line;
        // other modes indent by TEXT_PADDING_LEFT.
        if (!TextUtils.isEmpty(mTitle) && !mViewMode.equals(NewspapersBaseAdapter.ViewMode.GridSmall)) {
            titleLeft = mNewsstand ? (bound.width() - mStaticLayoutText.getLineWidth(0)) / 2f : TEXT_PADDING_LEFT;
            final int titleSaveCount = canvas.save();
            canvas.translate(titleLeft, titleTop);
            mStaticLayoutText.draw(canvas);
            canvas.restoreToCount(titleSaveCount);
            titleTop += getTitleTextHeight();
        }
        	
        if (extraLayout != null) {
            if (mNewsstand) {
                titleLeft = (bound.width() - extraLayout.getWidth())/2f;
            } else {
                titleLeft = TEXT_PADDING_LEFT;
            }
            
            final int extraSaveCount = canvas.save();
            if(mViewMode.equals(ViewMode.GridSmall))
            {
                // Small grid has no title, so the date is centered vertically in the strip and
                // raised by one DPI.
                canvas.translate(titleLeft, bound.height() - (getTitleHeight() / 2) - GlobalConfiguration.DPI - (extraLayout.getHeight() / 2f));
            }
            else
            {
                canvas.translate(titleLeft, titleTop + TITLE_PADDING_TOP_TIME);
            }
            extraLayout.draw(canvas);
            canvas.restoreToCount(extraSaveCount);
        }

        canvas.restoreToCount(saveCount);

        if (mNewspaperProgress != null)
        {
        	// The visibility changes during drawing, so the lock and the progress view are never
        	// shown together.
        	mNewspaperProgress.setVisibility(needDrawLocked() ? INVISIBLE : VISIBLE);
        }
        
        if (needDrawLocked()) {  
            // The lock is 20*DPI wide in small grid and keeps its intrinsic width elsewhere; its
            // height keeps the aspect ratio. It is centered in a getDimensionSize(44) slot at the
            // bound's right edge and vertically in the title strip.
            int drawableWidth = mViewMode.equals(ViewMode.GridSmall) ? (int)(20 * GlobalConfiguration.DPI) : sDrawableLock.getIntrinsicWidth(); 
            int drawableHeight = (int)((drawableWidth * 1f * sDrawableLock.getIntrinsicHeight()))/sDrawableLock.getIntrinsicWidth();
            int  drawLockLeft = (int) (bound.right - GlobalConfiguration.getDimensionSize(44) + (GlobalConfiguration.getDimensionSize(44) - drawableWidth) / 2f);
            int drawLockTop = (int) (bound.bottom - getTitleHeight() / 2f - drawableHeight / 2f);
            sDrawableLock.setBounds(drawLockLeft, drawLockTop, drawLockLeft + drawableWidth, drawLockTop + drawableHeight);
            sDrawableLock.draw(canvas);
        } 
        if(needDrawFavoriteIcon()) {
        	// Centered vertically in the title strip and right-aligned inside LOCK_PADDING_RIGHT.
        	int favoriteHeight = (int) (bound.bottom - getTitleHeight() / 2f - sFavoriteDrawable.getIntrinsicHeight() / 2f);
        	int favoriteWidth = bound.right - sFavoriteDrawable.getIntrinsicWidth() - LOCK_PADDING_RIGHT;
        	// offset favorite icon in case when download progress is visible
        	if (mNewspaperProgress != null)
        	{
        		// Moves left by the progress view's width as last set in buildItemInternal.
        		favoriteWidth -= mNewspaperProgress.getLayoutParams().width;
        	}
            sFavoriteDrawable.setBounds(favoriteWidth, favoriteHeight, favoriteWidth + sFavoriteDrawable.getIntrinsicWidth(), favoriteHeight + sFavoriteDrawable.getIntrinsicHeight());
            sFavoriteDrawable.draw(canvas);
        }
        
        // Hook for subclasses, given both the shadow bound and the text bound.
        drawExtraGraphics(canvas, shadowBound, bound);
    }

    private int getSupplementClipWidth() {
    	return SUPPLEMENT_COUNT_PADDING_LEFT + mBoundSupplementCount.width() + PAPER_STACK_WIDTH + sBoundSupplementCountPadding.left + sBoundSupplementCountPadding.right;
    }

    public boolean isShowSupplements() {
        return mShowSupplements;
    }
    
    /**
     * Set Background to clear background color  
     * Usable if the background contains transparency
     * @param clearBackgroundOnNoImage
     */
    public void setClearBackgroundOnNoImage(boolean clearBackgroundOnNoImage) {
        this.mClearBackgroundOnNoImage = clearBackgroundOnNoImage;
    }

    /**
     * Small grid and the other grid modes use the gray date paint. In list mode index 0, the date,
     * uses the list date paint and every later fragment uses the dark variant.
     */
    protected TextPaint getDateTextPaint(int diteNumber) {
        if (NewspapersBaseAdapter.ViewMode.GridSmall.equals(mViewMode)) {
            return PAINT_TITLE_DATE;
        }
        if (NewspapersBaseAdapter.ViewMode.List.equals(mViewMode)) {
            return  diteNumber <= 0 ? PAINT_TITLE_DATE_LIST : PAINT_TITLE_DATE_LIST_DARK;
        }
        return PAINT_TITLE_DATE;
    }
    /**
     * Rebuilds all per-item state for a new bind: layout size, params, date fragments, title
     * layout, image request and positions of the progress and info views. getLayoutParams must be
     * non-null, and init must have run if a progress view is expected. It finishes by
     * invalidating.
     */
    protected void buildItemInternal(int width, int height, ImageLoaderManager loader, NewspapersThumbnailParams params, boolean showSupplements,
            ViewMode mode, String title, String date,  int supplementCount, AdditionalInfo info) {
        mDate = date;
        String labelTitleUpperCase = GApp.sInstance.getString(R.string.ribbon_new).toUpperCase();
        // Measures the upper-cased ribbon labels into the per-instance bounds.
        PAINT_LABEL_TITLE.getTextBounds(labelTitleUpperCase, 0, labelTitleUpperCase.length(), mBoundsNewLabel);        
        labelTitleUpperCase = GApp.sInstance.getString(R.string.ribbon_free).toUpperCase();
        PAINT_LABEL_TITLE.getTextBounds(labelTitleUpperCase, 0, labelTitleUpperCase.length(), mBoundsFreeLabel);                
        
        mStaticLayoutText = null;
        
        mViewMode = mode;
        mNewsstand = NewspapersBaseAdapter.ViewMode.Newsstand.equals(mViewMode);
        mShowSupplements = showSupplements;
        mImageWidth = width;
        mImageHeight = height;
     
        // For example, a 200x300 cover with padding 15/15/15/0 gives 230x315, and 242 wide once a
        // 12 px stack is added outside list mode.
        getLayoutParams().width = getExpectedItemWidth(mImageWidth);
        getLayoutParams().height = getExpectedItemHeight(mImageHeight);

    	if (showSupplements && !mViewMode.equals(ViewMode.List)) {
    		getLayoutParams().width += PAPER_STACK_WIDTH;
    	}


    	// A getDimensionSize(44) column is reserved for the progress view only when init found
    	// one.
    	int pregressWidth = (int) (mNewspaperProgress != null? GlobalConfiguration.getDimensionSize(44) : 0);
        mParams = params;
        
        mDateList = new StaticLayoutList();
        // The date goes in first so it sits at index 0, which setImageBitmapInternal and
        // getDateTextPaint depend on.
        if (!TextUtils.isEmpty(date)) {
            TextPaint datePaint = getDateTextPaint(mDateList.size());
            mDateList.addText(date, datePaint);
        }
        
        float maxWidth = 0f;
        if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            // List text width is the view width minus the cover width, 10*DPI and the progress
            // column, and 44*DPI more when supplements or the smart mark show. With 720, 200, DPI
            // 2 and an 88 px column this is 412, or 324 with supplements.
            maxWidth = ((params.widthView - params.width) - 10 * GlobalConfiguration.DPI) - pregressWidth;
            if (showSupplements || isSmartVisible()) {
                maxWidth -= 44 * GlobalConfiguration.DPI; 
            }
        } else {
            // Grid text width is the cover width minus twice the left text padding, minus the lock
            // in Grid mode and the progress column.
            maxWidth = (width - NewspaperItemView.TEXT_PADDING_LEFT * 2);
            if (needDrawLocked() && ViewMode.Grid.equals(mViewMode)) {
                maxWidth = maxWidth - sDrawableLock.getIntrinsicWidth();
            }
            
            maxWidth -= pregressWidth;
        }
        
        if (maxWidth < 0f) {
            // A negative width falls back to the cover width. Only a zero result then reaches the
            // warning below.
            maxWidth = mImageWidth;
        }
        
        
        if (info != null) {
        	if (!GlobalConfiguration.isTablet())
        	{
        		// Blanking these on phones changes the caller's AdditionalInfo object.
        		info.pages = "";
        		info.language = "";
        		info.country = "";
        	}
        	String[] strs = {info.supplementCount, info.country, info.language, info.pages, info.size};
        	
        	for (int i = 0; i < strs.length; ++i) {
        		String str = strs[i];
        		if (!TextUtils.isEmpty(str)) {
        			if (!mDateList.isEmpty()) {
        				// Adds the separator only when something is already listed. The first
        				// fragment is unprefixed only when there is no date.
        				str = " / " + str;
        			}
        			// Only list mode appends fragments. The first one that would push the total
        			// width past maxWidth is removed, and no later fragment is tried.
        			if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
        				TextPaint paint = getDateTextPaint(mDateList.size());
        				mDateList.addText(str, paint);
        				float tempPosition = 0f;
        				for (StaticLayout sl : mDateList) {
        					tempPosition += sl.getWidth();
        				}
        				if (tempPosition > maxWidth) {
        					mDateList.remove(mDateList.size() - 1);
        					break;
        				}
        			}
        		}
        	}
        } 
        
        mShowSupplements = showSupplements; 
        mTitle = title == null ? "" : title; 
        if (maxWidth <= 0) {
            Timber.w("NewspaperItemView", "Wrong title max width:" + maxWidth + " Title " + mTitle + " Image Width: " + mImageWidth + " Height: " + mImageHeight);         
            // With a zero width the title is dropped, so no layout is built at zero width with
            // real text.
            mTitle = "";
            maxWidth = 0;
        }
        int titleWidth = (int) maxWidth;

        if (NewspapersBaseAdapter.ViewMode.Newsstand.equals(mViewMode)) {
            // Newsstand titles are cut to one ellipsized line measured with the bold paint, even
            // when the carousel paint draws them.
            mTitle =  TextUtils.ellipsize(mTitle, PAINT_TITLE_TEXT, maxWidth, TruncateAt.END).toString();
        }
        
        TextPaint titleTextPaint;
        if (!NewspapersBaseAdapter.ViewMode.List.equals(mViewMode)) {
            if (mIsCarousel) {
                titleTextPaint = PAINT_TITLE_TEXT_REGULAR;
            } else {
                titleTextPaint = PAINT_TITLE_TEXT;
            }
            mStaticLayoutText = new StaticLayout(mTitle, titleTextPaint, titleWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
            // Shrinks by 1sp per pass until the title is shorter than a third of the cover height
            // and, on phones, at most four lines. With a 300 px cover it must end below 100 px.
            // Each pass copies the paint, so the shared static paints are never changed.
            while(mStaticLayoutText.getHeight() >= mImageHeight / 3f || (mStaticLayoutText.getLineCount() > 4 && !GlobalConfiguration.isTablet())) {
                titleTextPaint = new TextPaint(titleTextPaint);
                titleTextPaint.setTextSize(titleTextPaint.getTextSize() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, GApp.sInstance.getResources().getDisplayMetrics()));
                mStaticLayoutText = new StaticLayout(mTitle, titleTextPaint, titleWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
            }
        } else {        
        	// Tries the largest list font first, drops to the middle size if it wraps, and to the
        	// smallest if it still has more than two lines. The smallest is kept however many
        	// lines it takes.
        	mStaticLayoutText = new StaticLayout(mTitle, getListModePaint(1), titleWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
        	if (mStaticLayoutText.getLineCount() > 1) {
        		mStaticLayoutText = new StaticLayout(mTitle, getListModePaint(2), titleWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
        	}
        	if (mStaticLayoutText.getLineCount() > 2) {
        		mStaticLayoutText = new StaticLayout(mTitle, getListModePaint(3), titleWidth, Alignment.ALIGN_NORMAL, 1f, 1f, false);
        	}
        }

        // Stores the bounds of the last line, whatever the number of lines.
        mStaticLayoutText.getLineBounds(mStaticLayoutText.getLineCount() - 1, mBoundTitle);
        // Runs after mParams is set, because loadImage reads the URL params from it.
        loadImage(loader);
        
    	if (mNewspaperProgress != null)
    	{
    		Rect dataRect = getDataRect();
    		((LayoutParams)mNewspaperProgress.getLayoutParams()).width = pregressWidth;
    		// Right-aligns the progress column inside the right padding: 242-88-15 = 139 in the
    		// earlier example.
    		mNewspaperProgress.setTranslationX(getLayoutParams().width - pregressWidth - mContentPaddingRect.right );

        	if (mViewMode.equals(ViewMode.List) )
        	{
        		((LayoutParams)mNewspaperProgress.getLayoutParams()).height = getLayoutParams().height;
        		mNewspaperProgress.setTranslationY(0);
        	}
        	else
        	{
        		// Outside list mode the progress view is as tall as the title strip and sits on
        		// it. Newsstand shortens it and moves it down by the separator height.
        		int top = (int) getTitleHeight();
        		int y = (int) (dataRect.bottom - getTitleHeight());
        		
        		if (mViewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand)) {
        			top -= getTotalSeparatorHeight();
        			y += getTotalSeparatorHeight();
        		}
        		
        		((LayoutParams)mNewspaperProgress.getLayoutParams()).height = top;
        		mNewspaperProgress.setTranslationY(y);
        	}
        	
        	if (mItemInfo != null)
        	{
	        	LayoutParams lp =(LayoutParams) mItemInfo.getLayoutParams();
	        	lp.height = mNewspaperProgress.getLayoutParams().height;
	        	// The info view runs from the left content padding to the progress view's right
	        	// edge. In list mode it starts after the cover column.
	        	lp.width = (int) (mNewspaperProgress.getTranslationX() + mNewspaperProgress.getLayoutParams().width - mContentPaddingRect.left);
	        	
	        	float top = mContentPaddingRect.left;
	        	if (mViewMode.equals(ViewMode.List))
	        	{
	        		top += (mParams.width);
	        		lp.width -= mParams.width;
	        	}
	        	mItemInfo.setTranslationX(top);
	        	mItemInfo.setTranslationY(mNewspaperProgress.getTranslationY());
        	}
        	
    	}
        	
        
        invalidate();
    }
    
    /**
     * 1 or less gives the largest list title size, 2 the middle one, and anything higher the
     * smallest.
     */
    protected TextPaint getListModePaint(int index) {
        if (index <= 1) {
            return PAINT_TITLE_TEXT_LIST_1;
            
        }
        if (index == 2) {
            return PAINT_TITLE_TEXT_LIST_2;
        }
        return PAINT_TITLE_TEXT_LIST_3;
    }
}
