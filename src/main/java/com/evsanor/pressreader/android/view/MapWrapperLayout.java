package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Wraps a map so that the views of a shown info window get touch events. The map draws an info
 * window as a picture; this layout places the live info window view over that picture (centred
 * above the marker, bottomOffsetPixels above its anchor) and passes each touch to it first.
 */
public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap mMap;
    private int mBottomOffsetPixels;
    private Marker mMarker;
    private View mInfoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        mMap = map;
        mBottomOffsetPixels = bottomOffsetPixels;
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        mMarker = marker;
        mInfoWindow = infoWindow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (mMarker != null && mMarker.isInfoWindowShown() && mMap != null && mInfoWindow != null) {
            Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
            MotionEvent copy = MotionEvent.obtain(ev);
            copy.offsetLocation(-point.x + mInfoWindow.getWidth() / 2f,
                    -point.y + mInfoWindow.getHeight() + mBottomOffsetPixels);
            handled = mInfoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
