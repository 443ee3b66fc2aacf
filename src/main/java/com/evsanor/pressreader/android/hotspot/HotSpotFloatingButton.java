/*
 * Floating button that mirrors the hotzone controller's status. It shows the status icon only when
 * a status is known, the status is not NotAvailable and the network is available, and hides itself
 * otherwise. It applies the current status when attached to a window, then observes changes until
 * detached. Each change is posted through HandlerHolder's handler before initResource runs. A tap
 * opens the navigation bar's hotzone popup, which requires the hosting activity to be a
 * BaseNavigationBarActivity.
 */
package com.evsanor.pressreader.android.hotspot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evsanor.pressreader.android.BaseNavigationBarActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.view.FloatingActionButton;

public class HotSpotFloatingButton extends FloatingActionButton {
    /**
     * Created once in the constructor, so the same instance is both registered and unregistered.
     */
    private final HotzoneController.HotzoneObserver mObserver;

    public HotSpotFloatingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseNavigationBarActivity) GApp.getActivity(getContext()))
                        .getNavigationBar().showHotZonePopup(GApp.sInstance.getHotzoneController().getLastStatus());
            }
        });

        mObserver = new HotzoneController.HotzoneObserver() {
            @Override
            public void onChanged(final HotzoneController.Status status, boolean networkStatus) {
                HandlerHolder.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        initResource(status);
                    }
                });
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applying the last status before registering makes the button correct at once, without
        // waiting for the next change.
        initResource(GApp.sInstance.getHotzoneController().getLastStatus());
        GApp.sInstance.getHotzoneController().registerDataSetObserver(mObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        GApp.sInstance.getHotzoneController().unregisterDataSetObserver(mObserver);
        super.onDetachedFromWindow();
    }

    private void initResource(HotzoneController.Status status) {
        if (status != null && status != HotzoneController.Status.NotAvailable && NetworkConnectionManager.isNetworkAvailable()) {
            setIconDrawable(GApp.sInstance.getHotzoneController().getHotzoneResource(status));
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }
}
