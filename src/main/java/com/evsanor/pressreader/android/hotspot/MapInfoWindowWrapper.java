/*
 * Fills and drives a custom Google Maps info window for one hotspot at a time. Maps draws an info
 * window as a static image, so its child views get no normal clicks. Instead each tappable child
 * has an OnInfoWindowElemTouchListener that swaps in a pressed background, redraws the window
 * through the marker's showInfoWindow, and confirms the click 150 ms after release. setMarker must
 * run before each display so the views show the right hotspot and every touch wrapper knows its
 * marker. Confirmed taps go to the controller's shared listeners; "more" goes to the subclass's
 * showMoreClicked, and the description header toggles its text in place.
 */
package com.evsanor.pressreader.android.hotspot;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.model.Marker;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.hotzone.HotSpotInfo;

public abstract class MapInfoWindowWrapper {
	/**
	 * Root view returned by getInfoWindow; every child field below is looked up in it once.
	 */
	private final View instance;
	private final ImageView icon;
	private final TextView title;
	private final TextView address;
	private final TextView contact;
	private final TextView url;
	private final TextView distance;
	private final TextView description;
	private final TextView description_text;
	private final View description_text_container;
	private final View panel_1;
	private final TextView more;

    private final OnInfoWindowElemTouchListener moreListenerWrapper;
    private final OnInfoWindowElemTouchListener contactListenerWrapper;
    private final OnInfoWindowElemTouchListener urlListenerWrapper;
    private final OnInfoWindowElemTouchListener directionListenerWrapper;
    private final OnInfoWindowElemTouchListener descriptionListenerWrapper;

    private final HotSpotController mController;

    public MapInfoWindowWrapper(View infoWindow, HotSpotController controller) {
        instance = infoWindow;
        mController = controller;

		icon = (ImageView) infoWindow.findViewById(R.id.status_icon);
        title = (TextView) infoWindow.findViewById(R.id.title);
        address = (TextView) infoWindow.findViewById(R.id.address);
        contact = (TextView) infoWindow.findViewById(R.id.contact);
        url = (TextView) infoWindow.findViewById(R.id.url);
        distance = (TextView) infoWindow.findViewById(R.id.distance);
        description = (TextView) infoWindow.findViewById(R.id.description);
        description_text = (TextView) infoWindow.findViewById(R.id.description_text);
        description_text_container = infoWindow.findViewById(R.id.description_text_container);
        panel_1 = infoWindow.findViewById(R.id.panel_1);
        more = (TextView) infoWindow.findViewById(R.id.more);

        // The pressed copy is mutated before tinting green so the tint does not spread to other
        // drawables loaded from the same resource, such as the normal background.
        Drawable normalBg = infoWindow.getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape);
        Drawable pressedBg = DrawableCompat.wrap(infoWindow.getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape).mutate());
        DrawableCompat.setTint(pressedBg, infoWindow.getResources().getColor(R.color.pressreader_main_green));

        moreListenerWrapper = new OnInfoWindowElemTouchListener(more, normalBg, pressedBg) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Maps the marker back to its hotspot through the controller; when none matches,
                // the tap is dropped.
                HotSpotInfoMarker hs = mController.findHotSpotByMarker(marker);
                if (hs != null) {
                    showMoreClicked(hs);
                }
            }
        };

        // A null normal background means that ending the press removes the background entirely.
        contactListenerWrapper = new OnInfoWindowElemTouchListener(contact, null,
            infoWindow.getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Reuses the list-row listener, which works because setMarker has stored the
                // hotspot in this view's tag.
                mController.phoneClickListener.onClick(v);
            }
        };

        urlListenerWrapper = new OnInfoWindowElemTouchListener(url, null,
            infoWindow.getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                mController.urlClickListener.onClick(v);
            }
        };

        directionListenerWrapper = new OnInfoWindowElemTouchListener(distance,
            infoWindow.getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark),
            infoWindow.getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark_pressed)) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                mController.directionClickListener.onClick(v);
            }
        };

        descriptionListenerWrapper = new OnInfoWindowElemTouchListener(description, null,
            infoWindow.getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                // Open state is remembered per hotspot: opening stores the hotspot in the
                // description view's tag, and closing clears it. showInfoWindow then redraws the
                // window so the change appears.
                if (description_text_container.getVisibility() == View.VISIBLE) {
                    description_text_container.setVisibility(View.GONE);
                    description.setTag(null);
                } else {
                    description_text_container.setVisibility(View.VISIBLE);
                    description.setTag(mController.findHotSpotByMarker(marker));
                }
                marker.showInfoWindow();
            }
        };
    }

	
	public View getInfoWindow() {
		return instance;
	}

	/**
	 * Copies the hotspot's values into the shared views and points all five touch wrappers at the
	 * marker; here the icon tint depends on enabled alone.
	 */
	public void setMarker(Marker marker, HotSpotInfo hs) {

		icon.setColorFilter(instance.getResources().getColor(hs.enabled ?
				R.color.hotspot_active:R.color.hotspot_inactive), PorterDuff.Mode.SRC_ATOP);
		title.setText(hs.title);
		address.setText(hs.address);
		address.setVisibility(TextUtils.isEmpty(hs.address) ? View.GONE : View.VISIBLE);
		contact.setText(hs.phone);
		contact.setTag(hs);
		contact.setVisibility(TextUtils.isEmpty(hs.phone) ? View.GONE : View.VISIBLE);
		url.setText(hs.url);
		url.setTag(hs);
		url.setVisibility(TextUtils.isEmpty(hs.url) ? View.GONE : View.VISIBLE);

		distance.setText(GApp.sInstance.getString(R.string.hotspotmap_distance, hs.distance));
		distance.setVisibility(hs.distance > 0 ? View.VISIBLE : View.GONE);
		distance.setTag(hs);

		description_text.setText(hs.description);
		// Stays open only if it was open and the tag names this same hotspot. For example, after
		// opening A's description, showing B finds tag A, which is not equal to B, so the text
		// collapses; redrawing A keeps it open.
		description_text_container.setVisibility(description_text_container.getVisibility() == View.VISIBLE && hs.equals(description.getTag()) ? View.VISIBLE:View.GONE);
		description.setVisibility(TextUtils.isEmpty(hs.description) ? View.GONE : View.VISIBLE);
		panel_1.setVisibility(distance.getVisibility() == View.VISIBLE || description.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		// Counts the other locations, so totalLocations 4 shows 3; the label is hidden unless
		// totalLocations is above 1.
		more.setText(GApp.sInstance.getString(R.string.hotspotmap_more_locations, hs.totalLocations - 1));
		more.setVisibility(hs.totalLocations > 1 ? View.VISIBLE : View.GONE);

        moreListenerWrapper.setMarker(marker);
        contactListenerWrapper.setMarker(marker);
        urlListenerWrapper.setMarker(marker);
        directionListenerWrapper.setMarker(marker);
        descriptionListenerWrapper.setMarker(marker);
	}

    protected abstract void showMoreClicked(HotSpotInfoMarker hs);

    /**
     * Registers itself as its view's touch listener in the constructor and turns raw touches into
     * a press state plus a delayed, confirmed click.
     */
    public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
        private final View view;
        private final Drawable bgDrawableNormal;
        private final Drawable bgDrawablePressed;
        /**
         * Created with the constructing thread's Looper, so the delayed confirmation runs on that
         * thread.
         */
        private final Handler handler = new Handler();

        private Marker marker;
        private boolean pressed = false;

        public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
            this.view = view;
            this.bgDrawableNormal = bgDrawableNormal;
            this.bgDrawablePressed = bgDrawablePressed;

            view.setOnTouchListener(this);
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Coordinates are relative to the view. Any touch outside 0..width by 0..height ends
            // the press, so dragging off cancels the click. Other actions inside the bounds, such
            // as moves, return false.
            if (0 <= motionEvent.getX() && motionEvent.getX() <= this.view.getWidth() &&
                0 <= motionEvent.getY() && motionEvent.getY() <= this.view.getHeight()) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startPress();
                        break;

                    case MotionEvent.ACTION_UP:
                        // The click does not fire right away: the pressed background stays for 150
                        // ms, then confirmClickRunnable ends the press and fires. A new
                        // ACTION_DOWN in that time removes the pending run.
                        handler.postDelayed(confirmClickRunnable, 150);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        endPress();
                        break;
                    default:
                        return false;
                }
            } else {
                // If the touch goes outside of the view's area
                // (like when moving finger out of the pressed button)
                // just release the press
                endPress();
            }
            return true;
        }

        /**
         * The pressed flag stops repeated downs from restarting the press. The window is redrawn
         * through showInfoWindow because it only picks up view changes when shown again.
         */
        private void startPress() {
            if (!pressed) {
                pressed = true;
                handler.removeCallbacks(confirmClickRunnable);
                // View.setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    view.setBackgroundDrawable(bgDrawablePressed);
                } else {
                    view.setBackground(bgDrawablePressed);
                }
                if (marker != null)
                    marker.showInfoWindow();
            }
        }

        /**
         * Returns true only when a press was actually ended. confirmClickRunnable depends on this,
         * so a press already released by moving outside or by ACTION_CANCEL never fires a click.
         */
        private boolean endPress() {
            if (pressed) {
                this.pressed = false;
                handler.removeCallbacks(confirmClickRunnable);
                if (Build.VERSION.SDK_INT < 16) {
                    view.setBackgroundDrawable(bgDrawableNormal);
                } else {
                    view.setBackground(bgDrawableNormal);
                }
                if (marker != null)
                    marker.showInfoWindow();
                return true;
            }
            return false;
        }

        protected abstract void onClickConfirmed(View v, Marker marker);

        /**
         * Runs 150 ms after ACTION_UP and passes the marker last given to setMarker, which is
         * still null if setMarker never ran.
         */
        private final Runnable confirmClickRunnable = new Runnable() {
            public void run() {
                if (endPress()) {
                    onClickConfirmed(view, marker);
                }
            }
        };
    }
}
