package com.evsanor.pressreader.android.library;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.newspaperview.BasePageDisplay;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.HighlightItem;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;

/** What a reader does on NewspaperView's page view: taps, double taps, the page slider; and what it shows. */
final class Reader {
    private Reader() {
    }

    static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    static BaseRenderView render(Activity view) throws ReflectiveOperationException {
        return (BaseRenderView) field(view, "mNewspaperView");
    }

    /** The page display of the left (or only) page shown. */
    static BasePageDisplay display(Activity view) throws ReflectiveOperationException {
        return render(view).getDisplayBox().getPageDisplay()[0];
    }

    /** The number of the left (or only) page shown; 0 for none. */
    static int page(Activity view) throws ReflectiveOperationException {
        BasePageDisplay d = display(view);
        return d.mPage == null ? 0 : d.mPage.getNumber();
    }

    static float scale(Activity view) throws ReflectiveOperationException {
        return (float) field(render(view), "mCurrentScale");
    }

    /** A finger's tap on a point of the shown single page (page units), mapped as the render view maps its touches. */
    static void tap(Activity activity, float pageX, float pageY) throws ReflectiveOperationException {
        BaseRenderView render = render(activity);
        float scale = scale(activity);
        Method extra = BaseRenderView.class.getDeclaredMethod("getExtraPaddingTop", Page.class, float.class);
        extra.setAccessible(true);
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float x = (float) field(render, "mX") + pageX * scale;
        float y = frame.top + render.getPaddingTop() + (float) field(render, "mY")
                + (float) extra.invoke(render, display(activity).mPage, scale) + pageY * scale;
        touch(render, x, y, 0);
        AppHost.run(Duration.ofMillis(600));
    }

    /** Two taps in a row on a point of the page. */
    static void doubleTap(Activity activity, float pageX, float pageY) throws ReflectiveOperationException {
        BaseRenderView render = render(activity);
        float x = (float) field(render, "mX") + pageX * scale(activity);
        float y = render.getPaddingTop() + (float) field(render, "mY") + pageY * scale(activity);
        touch(render, x, y, 0);
        touch(render, x, y, 100);
        AppHost.run(Duration.ofMillis(900));
    }

    private static void touch(View v, float x, float y, long after) {
        long t = SystemClock.uptimeMillis() + after;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of the shown page's link of this type. */
    static void tapLink(Activity activity, String type) throws ReflectiveOperationException {
        for (HighlightItem h : display(activity).mHighlightItems) {
            if (h.getActiveObject() instanceof Link && ((Link) h.getActiveObject()).getType().equals(type)) {
                tap(activity, h.getRect().centerX(), h.getRect().centerY());
                return;
            }
        }
        throw new AssertionError("no " + type + " link on page " + page(activity));
    }

    /** The shown page's active region of this type (HighlightItem.TYPE_*). */
    static HighlightItem region(Activity activity, int type) throws ReflectiveOperationException {
        for (HighlightItem h : display(activity).mHighlightItems) {
            if (h.getType() == type) {
                return h;
            }
        }
        throw new AssertionError("no region of type " + type + " on page " + page(activity));
    }

    /** A frame of the screen: the render view draws (Robolectric draws no frames of its own). */
    static void frame(Activity activity) throws ReflectiveOperationException {
        BaseRenderView render = render(activity);
        render.draw(new Canvas(Bitmap.createBitmap(Math.max(1, render.getWidth()), Math.max(1, render.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /**
     * Opens the page slider from the toolbar and picks a page: the slider item at the position
     * (page 1 alone, then spreads), its left (R.id.pageView) or right (R.id.pageViewRight) page.
     */
    static void slide(Activity activity, int position, int side) {
        activity.findViewById(R.id.pageViewToolbar).findViewById(R.id.pageSliderIcon).performClick();
        AppHost.run(Duration.ofMillis(500));
        PageSliderView slider = activity.findViewById(R.id.pageSlider);
        assertTrue(slider.isShowing());
        RecyclerView pages = slider.findViewById(R.id.pageView);
        pages.findViewHolderForAdapterPosition(position).itemView.findViewById(side).performClick();
        AppHost.run(Duration.ofMillis(800));
    }

    /** The calendar's button for the day. */
    static View day(View v, Date day) {
        return AppHost.views(v).stream().filter(view -> view instanceof TextView && day.equals(view.getTag())).findFirst().orElse(null);
    }
}
