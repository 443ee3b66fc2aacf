/*
 * Models the rows of a menu-style list and renders them through nested BaseAdapter subclasses.
 * Each CommonListItem carries display data (type, icon or drawable, title, counter, selection,
 * enabled flag, custom layout or bind callback) plus click listeners.
 * CommonListItemBaseAdapter.getView reads those fields directly to inflate or reuse a row and fill
 * it through CommonListItemHolder. RoundedListItemBaseAdapter calls that getView and then replaces
 * the background by row position, and RadioListItemBaseAdapter builds on it to show selection as a
 * checked title and to draw dividers between consecutive items. Item fields are read at bind time,
 * so a changed item shows its new values the next time its row is bound.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

public class CommonListItem {

    /**
     * When set, replaces the holder-based filling of a normal row: the callback gets the inflated
     * or reused row and must fill its children itself, while the adapter still applies background,
     * activation, row click listener and enabled state around it.
     */
    public interface OnItemBind {
        void bind(View view);
    }
	
	/**
	 * Receives the item and the adapter position captured when its row was bound.
	 */
	public interface ItemOnClickListener {
		void onClick(CommonListItem item, int position);
	}
	
	/**
	 * Only TYPE_HEADER is special-cased by the base adapter; any other mType value is rendered as
	 * a normal row.
	 */
	public static final int TYPE_ITEM = 0;
	public static final int TYPE_HEADER = 1;

    protected ItemOnClickListener mListenerRightImage;
	/**
	 * Returning 0 hides the right-hand image container; a non-zero drawable resource id shows it,
	 * so subclasses override this to add a right icon.
	 */
	public int getIconRight() {
	    return 0;
	}
	
	/**
	 * Nothing here assigns mId, so getId returns 0 unless a subclass sets it.
	 */
	protected int mId;
	protected int mType;
	private int mIcon;
	/**
	 * 0 means the adapter's mItemLayout is used for this row.
	 */
	private int mCustomLayoutId;
	/**
	 * Only whether it is non-null matters here: when set, the row image's color filter is cleared.
	 */
	private Bitmap mCustomDrawable;
	private Drawable mDrawable;
	protected String mTitle;
	private String mCounter;
	protected ItemOnClickListener mListener;
	private boolean mSelected = false;
	private boolean mEnabled = true;
	/**
	 * Applied as the row background only when greater than 0; the rounded adapters replace the
	 * background afterwards.
	 */
	private int mCustomBackground;
	/**
	 * When true on API 21 or later, the row image's tint list is cleared.
	 */
	private boolean mTintOff;
	
	private OnItemBind onBind;
	
	private Object mTag;

	
	public CommonListItem() {
		super();
	}
	
	public CommonListItem(int type, int icon, String title, String counter, ItemOnClickListener listener) {
		super();
		mType = type;
		mIcon = icon;
		mTitle = title;
		mCounter = counter;
		mListener = listener;
	}
	
	public CommonListItem(int type, int icon, String title, String counter, boolean selected, ItemOnClickListener listener) {
		this(type, icon, title, counter, listener);
		mSelected = selected;
	}
	
	public CommonListItem(int type, String title) {
		this(type, 0, title, null, null);
	}
	
	/**
	 * Builds a normal row with no icon and no click listener.
	 */
	public CommonListItem(String title, String counter, boolean selected) {
		this(TYPE_ITEM, 0, title, counter, selected, null);
	}
	
	public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public int getIcon()
	{
		return mIcon;
	}
	
	public void setIcon(int icon)
	{
		this.mIcon = icon;
	}
	
	public String getCounter()
	{
		return mCounter;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}
	
	public boolean getEnabled()
	{
		return mEnabled;
	}
	
	public void setCustomBackground(int resId) {
	    mCustomBackground = resId;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	public void setCounter(String counter)
	{
		mCounter= counter;
	}

	public void setSelected(boolean val)
	{
		mSelected = val;
	}
	
	public boolean getSelected()
	{
		return mSelected;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public int getId() {
		return mId;
	}
	
	public void setListener(ItemOnClickListener listener) {
		mListener = listener;
	}

	
	public void setListenerRightImage(ItemOnClickListener mListenerRightImage) {
        this.mListenerRightImage = mListenerRightImage;
    }

    public Object getTag()
	{
		return mTag;
	}

	public void setTag(Object tag)
	{
		mTag = tag;
	}
	
	public void setCustomLayoutId(int customLayoutId) {
		mCustomLayoutId = customLayoutId;
	}
	
	public int getCustomLayoutId() {
		return mCustomLayoutId;
	}
	
	public void setCustomDrawable(Bitmap drawable) {
		mCustomDrawable = drawable;
	}

    public void setTintOff(boolean mTintOff) {
        this.mTintOff = mTintOff;
    }

	public void setOnBind(OnItemBind onBind) {
        this.onBind = onBind;
    }

	/**
	 * Looks up the standard row children by id. Constructing it hides the counter and the
	 * right-image container, so getView must show them again explicitly when they have content.
	 */
	public static class CommonListItemHolder {
        public final View view;
        public final ImageView image;
        public final TextView txtTitle;
        public final TextView txtCount;
        public final ImageView imageRight;
        public final View imageRightParent;

        public CommonListItemHolder(View v) {
            this.view = v;

            image = v.findViewById(R.id.image);
            txtTitle = v.findViewById(R.id.title);
            txtCount = v.findViewById(R.id.count);
            if (txtCount != null) {
                txtCount.setVisibility(View.GONE);
            }
            imageRight = v.findViewById(R.id.imageRight);
            imageRightParent = v.findViewById(R.id.imageRightParent);
            if (imageRightParent != null) {
                imageRightParent.setVisibility(View.GONE);
            }
        }
    }

	public static class CommonListItemBaseAdapter extends BaseAdapter {
		protected final Context mContext;
		protected List<? extends CommonListItem> mData;
		/**
		 * Defaults used until setLayouts or a subclass constructor replaces them; getView reads
		 * them on every bind.
		 */
		protected int mHeaderLayout = R.layout.menu_list_item_header_light;
		protected int mItemLayout = R.layout.menu_list_item_light;
		
		public CommonListItemBaseAdapter(Context context, List<CommonListItem> data, int theme) {
			// Wrapping the context makes every layout inflated by this adapter resolve its theme
			// attributes from the given theme.
			this.mContext = new ContextThemeWrapper(context, theme);
			mData = data;
		}

		public CommonListItemBaseAdapter(Context context, List<CommonListItem> data) {
			this(context, data, R.style.Theme_Pressreader_Light);
		}

		public void setLayouts(int item, int header) {
			mItemLayout = item;
			mHeaderLayout = header;
		}
		
		@Override
		public int getCount()
		{
			// A null list is treated as empty.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public CommonListItem getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@TargetApi(11) 
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final CommonListItem item = mData.get(position);
			View v;
			// Header rows are always freshly inflated and never reuse convertView; the title is
			// hidden when null, and the divider is hidden on position 0 so the list does not open
			// with a line.
			if (item.mType == CommonListItem.TYPE_HEADER) {
				v = LayoutInflater.from(mContext).inflate(mHeaderLayout, parent, false);
				String title = item.mTitle;
				final TextView titleView  = v.findViewById(R.id.title);
				if (titleView != null) {
					if (title == null) {
						titleView.setVisibility(View.GONE);
					} else {
						titleView.setText(title);
						titleView.setVisibility(View.VISIBLE);
					}
				}
				
				final View divider = v.findViewById(R.id.divider);
				if (divider != null) {
					divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
				}
			} else {
				int layoutId = item.getCustomLayoutId();
				if (layoutId == 0) {
					layoutId = mItemLayout; 
				}

				// Reuse is keyed on the view id, which is set to the layout resource id right
				// after inflation. Example: a row inflated from mItemLayout is reused only if the
				// next item also has custom layout 0; a header view or another custom layout is
				// never reused here.
				if (convertView != null && convertView.getId() == layoutId) {
					v = convertView;
				} else {
					v = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
					v.setId(layoutId);
				}
                if (item.mCustomBackground > 0) {
                    v.setBackgroundResource(item.mCustomBackground);
                }

                // Activation drives state-list backgrounds for the selected item; setActivated
                // needs API 11.
                if (Build.VERSION.SDK_INT >= 11) {
                    v.setActivated(item.mSelected);
                }

                if (item.onBind != null) {
                    item.onBind.bind(v);
                } else {

                    // A new holder is built on every bind rather than cached on the view, so the
                    // lookups and the visibility resets run each time.
                    final CommonListItemHolder holder = new CommonListItemHolder(v);

                    if (holder.image != null) {
                        // A drawable set on the item takes priority over mIcon.
                        if (item.getDrawable() != null) {
                            holder.image.setImageDrawable(item.getDrawable());
                        } else {
                            holder.image.setImageResource(item.mIcon);
                        }

                        if (item.mCustomDrawable != null) {
                            holder.image.clearColorFilter();
                        }

                        if (item.mTintOff && Build.VERSION.SDK_INT >= 21) {
                            holder.image.setImageTintList(null);
                        }
                    }

                    if (holder.txtTitle != null) {
                        holder.txtTitle.setText(item.mTitle);
                    }
                    if (holder.txtCount != null) {
                        holder.txtCount.setText(item.mCounter);
                        // The counter is visible only when its text is non-empty.
                        holder.txtCount.setVisibility(TextUtils.isEmpty(item.mCounter) ? View.GONE : View.VISIBLE);
                    }

                    if (holder.imageRight != null) {
                        int iconRightId = item.getIconRight();
                        holder.imageRight.setImageResource(iconRightId);
                        // Visibility follows getIconRight: 0 hides the container, any other id
                        // shows it.
                        holder.imageRightParent.setVisibility(iconRightId != 0 ? View.VISIBLE : View.GONE);

                        if (item.mListenerRightImage != null) {
                            holder.imageRightParent.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    item.mListenerRightImage.onClick(item, position);
                                }
                            });
                        } else {
                            // Reused views may still carry a listener from an earlier item, so it
                            // is removed and the container made non-clickable.
                            holder.imageRightParent.setOnClickListener(null);
                            holder.imageRightParent.setClickable(false);
                        }
                    }
                }

				// As with the right image, the listener is reset on every bind because convertView
				// may come from another item; setting a listener makes the row clickable, so the
				// else branch turns that off again.
				if (item.mListener != null) {
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							item.mListener.onClick(item, position);	
						}
					});
				} else {
					v.setOnClickListener(null);
					v.setClickable(false);
				}
				
				// Applied for both custom-bind and holder-filled rows.
				v.setEnabled(item.getEnabled());
			}
			
			
			return v;
		}

		/**
		 * Keeps the given list by reference and redraws the list.
		 */
		public void setData(List<CommonListItem> data) {
			mData = data;
			notifyDataSetChanged();
		}
	}
			
	/**
	 * Gives a grouped list rounded corners by choosing each row's background from its position
	 * after the base adapter has built the row.
	 */
	public static class RoundedListItemBaseAdapter extends CommonListItemBaseAdapter {
		private final int mItemTop;
		private final int mItemBottom;
		private final int mItem;
		
		private final int mHeaderTop;
		private final int mHeader;
		
		public RoundedListItemBaseAdapter(Context context, List<CommonListItem> data)
		{
			super(context, data);
			
			mItemTop = R.drawable.menu_list_item_bg_light_rounded_top;
			mItemBottom = R.drawable.menu_list_item_bg_light_rounded_bottom;
			mItem = R.drawable.menu_list_item_bg_light;
			
			mHeaderTop = R.drawable.menu_list_header_bg_light_top_rounded;
			// A color resource, used directly as the background of non-first headers.
			mHeader = R.color.menu_list_bg_light;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);
			
			if (mData.get(position).mType == CommonListItem.TYPE_HEADER) {
				// Example with three normal rows: position 0 gets the rounded-top background, 1
				// the plain one, 2 the rounded-bottom one; a single row gets the top background
				// because position 0 is checked first.
				v.setBackgroundResource((position == 0) ? mHeaderTop : mHeader);
			} else {
				if (position == 0) {
					v.setBackgroundResource(mItemTop);
				} else if (position == getCount() - 1) {
					v.setBackgroundResource(mItemBottom);
				} else {
					v.setBackgroundResource(mItem);
				}
			}
			
			return v;
		}
	}
	
	/**
	 * Swaps the layouts after the super constructor; this works because getView reads mItemLayout
	 * and mHeaderLayout at bind time.
	 */
	public static class RadioListItemBaseAdapter extends RoundedListItemBaseAdapter {
		public RadioListItemBaseAdapter(Context context, List<CommonListItem> data) {
			super(context, data);
			mItemLayout = R.layout.menu_list_item_light_radio;
			mHeaderLayout = R.layout.menu_list_item_header_light_line;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			if (getItem(position).mType == CommonListItem.TYPE_ITEM) {
				// Clears the activation set by the base adapter so selection shows only through
				// the checked title.
				v.setActivated(false);
				View title = v.findViewById(R.id.title);
				if (title instanceof CheckedTextView) 
					((CheckedTextView) title).setChecked(getItem(position).mSelected);
				
				View divider = v.findViewById(R.id.divider);
				if (divider != null) {
					// Visible only when the next row exists and is a normal item; INVISIBLE keeps
					// the space. Example: items at 1 and 2, header at 3: row 1 shows its divider,
					// row 2 does not.
					divider.setVisibility(position < getCount() - 1 && mData.get(position + 1).mType == TYPE_ITEM ? View.VISIBLE : View.INVISIBLE);
				}
			}
			
			return v;
		};
	}
}
