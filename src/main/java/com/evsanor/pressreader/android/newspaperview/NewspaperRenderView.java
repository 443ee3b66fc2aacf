/*
 * Hosts the current page render view under a pool of LogoLoaderLayout overlays that show per-page
 * loading progress. Each overlay is tagged with the page it serves, or null when free. Hiding
 * parks every overlay offscreen instead of removing it. Progress values come from the
 * PdfDocumentController, so without one the overlays are placed but not updated.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.view.LogoLoaderLayout;

import ep.odyssey.PdfDocumentController;

import java.util.ArrayList;
import java.util.List;

public class NewspaperRenderView extends RelativeLayout {

    private List<LogoLoaderLayout> progress = new ArrayList<>();
    private PdfDocumentController pdfDocumentController;
    private BaseRenderView view;

    public NewspaperRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Landscape gets the double-page view and portrait gets the single-page view.
     */
    public static NewspaperRenderView createDoubleView(Context context, AttributeSet attrs, boolean isLandscape, PdfDocumentController pdfDocumentController) {
        final NewspaperRenderView renderView = new NewspaperRenderView(context, attrs);
        renderView.setPdfDocumentController(pdfDocumentController);
        renderView.addCurrentView(isLandscape ? new DoublePageNewspaperView(context, null)
                                              : new SinglePageNewspaperView(context, null));
        return renderView;
    }

    private void setPdfDocumentController(PdfDocumentController pdfDocumentController) {
        this.pdfDocumentController = pdfDocumentController;
    }

    private void addCurrentView(BaseRenderView view) {
        this.view = view;
        // Index 0 puts the render view beneath any progress overlays, which are added later on
        // top.
        addView(this.view, 0);
    }

    void hideProgress() {
        for (final LogoLoaderLayout pi : progress) {
            // Overlays are kept in the layout for reuse. Moving them 500 px left and clearing the
            // tag frees them for showProgress.
            pi.setTranslationX(-500);
            pi.setTag(null);
        }
    }

    /**
     * x is the horizontal centre for the overlay in this layout's coordinates. The overlay is
     * reused from the first list entry that is free or already tagged with this page, so a free
     * entry earlier in the list is taken before a matching one later.
     */
    void showProgress(Integer page, float x, boolean isCover){
        LogoLoaderLayout pi = null;
        for (LogoLoaderLayout item : progress){
            if (item.getTag() == null || item.getTag().equals(page)){
                pi = item;
                break;
            }
        }

        if (pi == null){
            pi = new LogoLoaderLayout(getContext(), null);
            pi.getProgressBar().setVisibility(GONE);
            pi.getProgressBar2().setMax(100);
            pi.getProgressBar2().setVisibility(VISIBLE);
            addView(pi);
            ((LayoutParams) pi.getLayoutParams()).addRule(CENTER_VERTICAL);
            progress.add(pi);
        }

        pi.setTag(page);
        // A cover hides the logo and the percentage bar. INVISIBLE still keeps the logo's space in
        // the layout.
        pi.setLogoVisibility(isCover ? INVISIBLE : VISIBLE);
        pi.getProgressBar2().setVisibility(isCover ? GONE : VISIBLE);
        pi.setTranslationX(x - pi.getLogoWidth() / 2.0f);

        if (pdfDocumentController != null) {
            setProgress(page, pi);
        }
    }

    private void setProgress(Integer page, LogoLoaderLayout pi) {
        int progress = pdfDocumentController.getCompleteProgress(page);
        // Shows an indeterminate spinner at 0 or below and at exactly 100. For example, 45 shows a
        // 45% bar.
        pi.getProgressBar2().setIndeterminate(progress <= 0 || progress == 100);
        pi.getProgressBar2().setProgress(progress);
    }

    /**
     * Refreshes only overlays that have a page tag, so parked ones are skipped.
     */
    public void invalidateProgress() {
        if (pdfDocumentController == null) {
            return;
        }

        for (LogoLoaderLayout pi : progress) {
            Integer page = (Integer) pi.getTag();
            if (page != null) {
                setProgress(page, pi);
            }
        }
    }

    public BaseRenderView getCurrent() {
        return view;
    }
}
