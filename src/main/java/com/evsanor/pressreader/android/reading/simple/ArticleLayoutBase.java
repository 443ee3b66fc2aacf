/*
 * An abstract FrameLayout base for article views. It holds the shown article, top image, PDF
 * controller and listener. The text scale is a static field read once from user settings and
 * shared by every instance. The increase and decrease methods keep it between 1 and 5, save it,
 * and return whether it changed. They do not redraw, so callers must call updateFontSize
 * afterwards.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;

import ep.odyssey.PdfDocumentController;

public abstract class ArticleLayoutBase extends FrameLayout {

    public interface Listener {
        /**
         * Receives the scroll view's new and old offsets.
         */
        void scrollChanged(int l, int t, int oldl, int oldt);
        /**
         * Receives the press position in view coordinates, as truncated floats.
         */
        void longPress(int x, int y);
    }

    protected Article mArticle;
    protected String mImageUrl;
    protected Image mTopImage;
    protected PdfDocumentController mPdfController;
    protected Listener mListener;

    /**
     * Loaded when the class is first used; after that only the two font-size methods change it and
     * save it.
     */
    static protected int mCurrentScale = GApp.sInstance.getUserSettings().getTextViewScale();

    public ArticleLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setPdfController(PdfDocumentController controller) {
        mPdfController = controller;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean increaseFontSize() {
        if (mCurrentScale < 5) {
            ++mCurrentScale;
            GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
            return true;
        }

        return false;
    }

    public boolean decreaseFontSize() {
        if (mCurrentScale > 1) {
            --mCurrentScale;
            GApp.sInstance.getUserSettings().setTextViewScale(mCurrentScale);
            return true;
        }

        return false;
    }

    public abstract void updateFontSize();

    public abstract void updateView();

    public abstract void showArticle(Article article, Service service, String pdfName, Image image);

    /**
     * Subclasses without a top image keep 0.
     */
    public int getTopImageHeight() { return 0; }

    public void scrollToTop() {}    
}
