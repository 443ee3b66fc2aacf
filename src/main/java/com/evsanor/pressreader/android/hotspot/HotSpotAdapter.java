/*
 * Supplies hotspot rows to a RecyclerView by filling each row from the held list of
 * HotSpotInfoMarker items through an inner view holder. Phone, link and distance taps go to the
 * shared HotSpotController listeners, which read the hotspot back from the tapped view's tag. A
 * tap on the whole row goes to the controller's showHotSpotMarker. The controller's last hotspot
 * decides which row is drawn highlighted. setItems does not call any notify method, so callers
 * must refresh the RecyclerView themselves after replacing the list.
 */
package com.evsanor.pressreader.android.hotspot;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.List;

public class HotSpotAdapter extends RecyclerView.Adapter {

    private final HotSpotController mController;
    private Context mContext;

    /**
     * Backs every count and position lookup; it is never null, since it starts empty and setItems
     * turns null into an empty list.
     */
    private List<HotSpotInfoMarker> mHotSpotListView = new ArrayList<HotSpotInfoMarker>();

    public HotSpotAdapter(Context context, HotSpotController controller) {
        mContext = context;
        mController = controller;
    }

    /**
     * Keeps the caller's list reference as given, so later edits to that list show up here; null
     * becomes an empty list so getItemCount returns zero instead of failing.
     */
    public void setItems(List<HotSpotInfoMarker> items) {
        mHotSpotListView = items != null ? items : new ArrayList<HotSpotInfoMarker>();
    }

    public List<HotSpotInfoMarker> getItems() {
        return mHotSpotListView;
    }

    /**
     * Reads the list directly, so a position outside 0..getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public HotSpotInfoMarker getItem(int position) {
        return mHotSpotListView.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        View v = LayoutInflater.from(mContext)
    				.inflate(R.layout.hotspotmap_listview_item, null);

        return new HotspotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HotspotViewHolder)holder).bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mHotSpotListView.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Looks up the row's child views once per inflated row, so bind, which RecyclerView calls
     * again each time the row is reused, only has to set values.
     */
    private class HotspotViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mAddress;
        private TextView mContact;
        private TextView mUrl;
        private TextView mDistance;
        private ImageView mIcon;
        private TextView mDescription;
        private TextView mDescriptionText;
        private View mDescriptionTextContainer;
        private View mPanel_1;
        private View mRootView;

        public HotspotViewHolder(View itemView) {
            super(itemView);
            mRootView = itemView;

            mIcon = (ImageView) itemView.findViewById(R.id.status_icon);
        	mTitle = (TextView) itemView.findViewById(R.id.title);
        	mAddress = (TextView) itemView.findViewById(R.id.address);
        	mContact = (TextView) itemView.findViewById(R.id.contact);
            mUrl = (TextView) itemView.findViewById(R.id.url);
            mDistance = (TextView) itemView.findViewById(R.id.distance);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mDescriptionText = (TextView) itemView.findViewById(R.id.description_text);
            mDescriptionTextContainer = itemView.findViewById(R.id.description_text_container);
            mPanel_1 = itemView.findViewById(R.id.panel_1);
        }

        /**
         * Sets every text, visibility, tag and listener on each call, because a recycled row still
         * holds whatever the previous hotspot left in it.
         */
        public void bind(HotSpotInfoMarker hotSpot) {
            final HotSpotInfoMarker hs = hotSpot;
            // Tint picks one of three colors: a disabled hotspot gets inactive, an enabled and
            // restricted one gets restricted, and an enabled unrestricted one gets active.
            mIcon.setColorFilter(mContext.getResources().getColor(hs.enabled ? (hs.restricted ?
                            R.color.hotspot_restricted : R.color.hotspot_active) : R.color.hotspot_inactive),
                    PorterDuff.Mode.SRC_ATOP);
            mTitle.setText(hs.title);
            mAddress.setText(hs.address);
            mAddress.setVisibility(TextUtils.isEmpty(hs.address) ? View.GONE : View.VISIBLE);

            mContact.setText(hs.phone);
            mContact.setVisibility(TextUtils.isEmpty(hs.phone) ? View.GONE : View.VISIBLE);
            // The tag carries the hotspot, so the controller's single shared listener can tell
            // which entry was tapped.
            mContact.setTag(hs);
            mContact.setOnClickListener(mController.phoneClickListener);

            mUrl.setText(hs.url);
            // The link view gets its text, tag and listener, but in list rows it is set to GONE
            // whatever the url is.
            mUrl.setVisibility(View.GONE);
            mUrl.setTag(hs);
            mUrl.setOnClickListener(mController.urlClickListener);

            mDistance.setText(mContext.getString(R.string.hotspotmap_distance, hs.distance));
            // Distance shows only when it is positive; a distance of 0 hides it.
            mDistance.setVisibility(hs.distance > 0 ? View.VISIBLE : View.GONE);
            mDistance.setTag(hs);
            mDistance.setOnClickListener(mController.directionClickListener);

            mDescriptionText.setText(hs.description);
            // Each bind starts with the description text collapsed, so a reused row does not carry
            // over the previous row's open state; the header tap below toggles it.
            mDescriptionTextContainer.setVisibility(View.GONE);
            mDescription.setVisibility(TextUtils.isEmpty(hs.description) ? View.GONE : View.VISIBLE);
            mDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDescriptionTextContainer.setVisibility(mDescriptionTextContainer.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
                }
            });
            // Hides the panel when both distance and description are hidden; this reads their
            // visibility, so it must stay after both are set above.
            mPanel_1.setVisibility(mDistance.getVisibility() == View.VISIBLE || mDescription.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.showHotSpotMarker(hs);
                }
            });
            // Only the hotspot equal to the controller's last hotspot gets the grey background;
            // every other row has its background cleared so a reused row loses an old highlight.
            if (hs.equals(mController.getLastHotSpot())) {
                mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.grey_2));
            } else {
                mRootView.setBackgroundDrawable(null);
            }
        }
    }
}
