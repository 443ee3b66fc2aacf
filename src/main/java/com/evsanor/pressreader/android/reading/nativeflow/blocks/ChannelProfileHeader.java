/*
 * Renders a profile header row in a RecyclerView-based reading flow from one JSON object. The row
 * shows identity and contact links, follower counts with a follow toggle, trend labels where the
 * user leads, and short previews of opinions and collections. bindViewHolder parses the JSON into
 * profileId, isMe, mOpinions and mCollections, then runs the setup methods, which read those
 * fields, as do the click handlers they install. "See all" and counter clicks open paged dialogs
 * that start from the items already loaded and fetch more from social/profiles endpoints. A follow
 * request writes the server's reply back into mData, and the followers block is then rebuilt from
 * it.
 */
package com.evsanor.pressreader.android.reading.nativeflow.blocks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.net.UserService;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.opinion.OpinionHolder;
import com.evsanor.pressreader.android.reading.nativeflow.FlowListener;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.RecyclerViewBuilder;
import com.evsanor.pressreader.android.reading.nativeflow.dialog.SimpleUserViewHolder;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.reading.nativeflow.model.Label;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticleFontSizeManager;
import com.evsanor.pressreader.android.reading.nativeflow.views.ArticlePreviewLayoutManager;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.HorizontalFlowLayout;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;
import com.evsanor.pressreader.android.view.paging.PaginationAdapter;
import com.evsanor.pressreader.android.view.paging.PaginationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * One instance backs one header row; the parsed fields are overwritten each time the row is bound
 * again.
 */
public class ChannelProfileHeader implements FlowObject {

	/**
	 * Source JSON; it is also changed in place when a follow request returns a new "UserFollowers"
	 * object.
	 */
	private final JsonObject mData;
	/**
	 * Read from SocialInfo.ProfileId on bind and used in every profile request path and listener
	 * callback.
	 */
	private String profileId;
	/**
	 * Parsed from Opinions.Items on bind; the first three are previewed, and the list seeds the
	 * all-opinions dialog.
	 */
	private ArrayList<Opinion> mOpinions;
	/**
	 * Sorted by type, then by name; only the first three are shown in the header.
	 */
	private List<Label> mCollections;
	/**
	 * True when the profile's account number equals the primary service's. Without a primary
	 * service it keeps its previous value, false on first bind.
	 */
	private boolean isMe;

	/**
	 * Looks up every subview once per inflated channel_header layout, so rebinding does not call
	 * findViewById again.
	 */
	public static class ViewHolder extends RecyclerViewAdapter.ViewHolderEx {

		private final TextView title;
		private final TextView name;
		private final TextView avatar_placeholder;
		private final ImageView avatar_image;
		private final TextView channel_address;
		private final TextView counter_following;
		private final TextView counter_followers;
		private final ViewGroup opinion_leader_container;
		private final View communicate_facebook;
		private final View communicate_email;
		private final View communicate_google;
		private final View communicate_phone;
		private final View communicate_twitter;
		private final View communicate_web;
		private final Button btn_follow;
		private final TextView opinion_count;
		private final View opinion_add;
		private final View opinion_spacer;
		private final View opinion_see_all;
		private final ViewGroup opinion_list;
		private final TextView collections_count;
		private final View collections_see_all;
		private final ViewGroup collections_list;

		public ViewHolder(View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.channel_title);
			this.name = (TextView) view.findViewById(R.id.channel_name);
			this.avatar_placeholder = (TextView) view.findViewById(R.id.avatar_placeholder);
			this.avatar_image = (ImageView) view.findViewById(R.id.avatar_image);
			this.channel_address = (TextView) view.findViewById(R.id.channel_address);
			this.counter_followers = (TextView) view.findViewById(R.id.counter_followers);
			this.counter_following = (TextView) view.findViewById(R.id.counter_following);
			this.opinion_leader_container = (ViewGroup) view.findViewById(R.id.opinion_leader_container);
			this.communicate_facebook = view.findViewById(R.id.communicate_facebook);
			this.communicate_email = view.findViewById(R.id.communicate_email);
			this.communicate_google = view.findViewById(R.id.communicate_google);
			this.communicate_phone = view.findViewById(R.id.communicate_phone);
			this.communicate_twitter = view.findViewById(R.id.communicate_twitter);
			this.communicate_web = view.findViewById(R.id.communicate_web);
			this.btn_follow = (Button) view.findViewById(R.id.btn_follow);
			this.opinion_count = (TextView) view.findViewById(R.id.opinion_count);
			this.opinion_add = view.findViewById(R.id.opinion_add);
			this.opinion_spacer = view.findViewById(R.id.opinion_spacer);
			this.opinion_see_all = view.findViewById(R.id.opinion_see_all);
			this.opinion_list = (ViewGroup) view.findViewById(R.id.opinion_list);
			this.collections_count = (TextView) view.findViewById(R.id.collections_count);
			this.collections_see_all = view.findViewById(R.id.collections_see_all);
			this.collections_list = (ViewGroup) view.findViewById(R.id.collections_list);
		}

		@Override
		public void clean() {
			// Cancels the avatar load, so a recycled row cannot show the previous profile's photo
			// when a late request completes.
			Glide.clear(avatar_image);
			super.clean();
		}

	}

	public ChannelProfileHeader(JsonElement data) {
		// Throws if data is not a JSON object; all other parsing waits until bindViewHolder.
		mData = data.getAsJsonObject();
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public long getItemId() {
		// hashCode is not overridden here, so the id is the identity hash: two headers built from
		// the same JSON get different ids.
		return hashCode();
	}

	@Override
	public void bindViewHolder(final RecyclerView.ViewHolder holder,
			final FlowListener listener,
			FlowArticleView.IssueImageCacheManager imageCacheManager,
			ArticlePreviewLayoutManager previewLayoutManager,
			ArticleHtmlController.Mode mode) {
		// The holder must come from createViewHolder; any other holder type fails this cast.
		final ViewHolder viewHolder = (ViewHolder) holder;

		ArticleFontSizeManager.setFontSizeHeadline(viewHolder.name);
		ArticleFontSizeManager.setFontSizeText(viewHolder.title);
		ArticleFontSizeManager.setFontSizeText(viewHolder.channel_address);

		// Gson's get returns null for a missing key, so a profile without SocialInfo, ProfileId,
		// AccountNumber, Opinions.Items or Collections makes the bind throw.
		final JsonObject socialInfo = mData.get("SocialInfo").getAsJsonObject();
		profileId = socialInfo.get("ProfileId").getAsString();
		Service service = ServiceManager.getPrimaryService();
		if (service != null) {
			// Decides whether the viewer owns this profile; setupFollowersBlock hides the follow
			// block for the owner.
			isMe = socialInfo.get("AccountNumber").getAsLong() == service.getAccountNumber();
		}

		JsonArray labels = mData.getAsJsonObject("Opinions").get("Items").getAsJsonArray();
		// Rebuilt from scratch on every bind, presized to the number of items.
		mOpinions = new ArrayList<>(labels.size());
		for (JsonElement label_json : labels) {
			mOpinions.add(new Opinion(label_json.getAsJsonObject()));
		}

		JsonArray collections = mData.getAsJsonArray("Collections");
		mCollections = new ArrayList<>(collections.size());
		for (JsonElement label_json : collections) {
			mCollections.add(Label.parse(label_json.getAsJsonObject()));
		}
		// Sorts by numeric type first, then by name with case-sensitive String.compareTo. For
		// example, type 2 "apple", type 1 "beta" and type 1 "Alpha" sort as "Alpha", "beta",
		// "apple".
		Collections.sort(mCollections, new Comparator<Label>() {
			@Override
			public int compare(Label left, Label right) {
				if (left.getType() != right.getType()) {
					return left.getType() < right.getType() ? -1 : 1;
				} else {
					return left.getName().compareTo(right.getName());
				}
			}
		});

		// These calls must come after the parsing above, because each reads the fields it fills;
		// setupFollowersBlock and setupOpinionsBlock also depend on isMe.
		setupPublicInfo(holder, viewHolder, socialInfo);
		setupAvatar(imageCacheManager, viewHolder, socialInfo);
		setupFollowersBlock(viewHolder, listener);
		setupOpinionLeaderBlock(viewHolder);
		setupOpinionsBlock(listener, viewHolder);
		setupCollectionsBlock(listener, viewHolder);
	}

	private void setupAvatar(FlowArticleView.IssueImageCacheManager imageCacheManager,
							 final ViewHolder viewHolder,
							 final JsonObject socialInfo) {
		socialInfo.get("PublicInfo").getAsJsonObject();
		String nickname = socialInfo.get("Nickname").getAsString();

		// Initials are always set, so a profile without a photo still shows something; the image
		// loads over them only when PhotoUrl is usable.
		String initialsName = Comment.getAuthorShortNickName(nickname);
		viewHolder.avatar_placeholder.setText(initialsName);

		// A JSON-null or empty PhotoUrl skips the load and leaves only the initials.
		if (!socialInfo.get("PhotoUrl").isJsonNull() && !TextUtils.isEmpty(socialInfo.get("PhotoUrl").getAsString())) {
			// Posting defers the load until after layout, when getWidth and getHeight report real
			// sizes rather than 0. For example, a 96x96 view requests
			// "<PhotoUrl>&width=96&height=96".
			viewHolder.avatar_image.post(new Runnable() {
				@Override
				public void run() {
					// Loading with the application context keeps the request out of any activity's
					// lifecycle.
					Glide.with(GApp.sInstance)
							.load(String.format("%s&width=%s&height=%s", socialInfo.get("PhotoUrl").getAsString(), viewHolder.avatar_image.getWidth(), viewHolder.avatar_image.getHeight()))
							.into(viewHolder.avatar_image);
				}
			});
		}
	}

	/**
	 * view and viewHolder are the same holder; the first is used only for its itemView context.
	 */
	private void setupPublicInfo(final RecyclerView.ViewHolder view, final ViewHolder viewHolder, final JsonObject socialInfo) {
		final JsonObject publicInfo = socialInfo.get("PublicInfo").getAsJsonObject();
		String nickname = socialInfo.get("Nickname").getAsString();

		viewHolder.name.setText(nickname);

		JsonElement channel_title = publicInfo.get("Title");
		JsonElement channel_company = publicInfo.get("Company");

		// Three cases: with no Title the line is hidden, a Title alone is shown as is, and a Title
		// with a Company goes through channel_full_title with the title first and the company
		// second.
		if (channel_title.isJsonNull()) {
			viewHolder.title.setVisibility(View.GONE);
		} else if (channel_company.isJsonNull()) {
			viewHolder.title.setText(channel_title.getAsString());
		} else {
			viewHolder.title.setText(String.format(view.itemView.getContext().getString(R.string.channel_full_title),
					channel_title.getAsString(),
					channel_company.getAsString()));
		}

		JsonElement channel_address = socialInfo.get("Location");
		// The location is shown when present; otherwise its line is removed from layout with GONE.
		if (!channel_address.isJsonNull()) {
			viewHolder.channel_address.setText(channel_address.getAsString());
		} else {
			viewHolder.channel_address.setVisibility(View.GONE);
		}

		// Each contact icon below becomes visible and clickable only when its PublicInfo field is
		// not JSON null. The click handler reads the value again from the captured publicInfo
		// object.
		if (!publicInfo.get("Facebook").isJsonNull()) {
			viewHolder.communicate_facebook.setVisibility(View.VISIBLE);
			viewHolder.communicate_facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(String.format("https://www.facebook.com/%s", publicInfo.get("Facebook").getAsString())));
					try {
						// startActivity throws when no app can handle the intent; the exception is
						// swallowed, so the click just does nothing.
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}

		if (!publicInfo.get("Email").isJsonNull()) {
			viewHolder.communicate_email.setVisibility(View.VISIBLE);
			viewHolder.communicate_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					// SEND_MULTIPLE with the rfc822 MIME type and the address in EXTRA_EMAIL lets
					// the system offer mail apps with the recipient filled in.
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);

					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ publicInfo.get("Email").getAsString() });
					intent.setType("message/rfc822");
					try {
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}

		if (!publicInfo.get("Google").isJsonNull()) {
			viewHolder.communicate_google.setVisibility(View.VISIBLE);
			viewHolder.communicate_google.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(String.format("https://plus.google.com/%s", publicInfo.get("Google").getAsString())));
					try {
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}

		if (!publicInfo.get("Tel").isJsonNull()) {
			viewHolder.communicate_phone.setVisibility(View.VISIBLE);
			viewHolder.communicate_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ACTION_DIAL only opens the dialer with the number filled in; it places no
					// call, so no call permission is needed.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", publicInfo.get("Tel").getAsString(), null));
					try {
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}

		if (!publicInfo.get("Twitter").isJsonNull()) {
			viewHolder.communicate_twitter.setVisibility(View.VISIBLE);
			viewHolder.communicate_twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The stored value is sent as the user_id query parameter, not as a path
					// segment.
					intent.setData(Uri.parse(String.format("https://twitter.com/intent/user?user_id=%s", publicInfo.get("Twitter").getAsString())));
					try {
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}

		if (!publicInfo.get("Website").isJsonNull()) {
			viewHolder.communicate_web.setVisibility(View.VISIBLE);
			viewHolder.communicate_web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String uri = publicInfo.get("Website").getAsString();
					if (!uri.startsWith("http")) {
						uri = "http://" + uri;
					}
					intent.setData(Uri.parse(uri));

					try {
						view.itemView.getContext().startActivity(intent);
					} catch (Exception ignore) {
					}
				}
			});
		}
	}

	/**
	 * Fills one row with as many trend labels as fit the screen width and ends it with a "…" label
	 * that opens the full list.
	 */
	private void setupOpinionLeaderBlock(final ViewHolder viewHolder) {
		final JsonArray trends = mData.getAsJsonObject("TrendsWhereUserIsLeader").getAsJsonArray("Items");
		final ViewGroup opinion_leader_list = viewHolder.opinion_leader_container;
		// Cleared first because the holder can be rebound with a different profile.
		opinion_leader_list.removeAllViews();

		if (trends.size() > 0) {
			// The "…" label is built up front but added only if a label overflows the row.
			View moreLabel = LayoutInflater.from(viewHolder.itemView.getContext())
				.inflate(R.layout.opinion_trend_label, opinion_leader_list, false);
			TextView more = (TextView) moreLabel.findViewById(R.id.title);
			more.setText("…");
			more.setSingleLine();
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllTrendsDialog(viewHolder.itemView.getContext(), trends);
				}
			});
			// The limit is the full physical screen width, not the container's own width.
			int screen_width = GlobalConfiguration.getRealScreenSize(viewHolder.itemView.getContext()).x;

			for (int i = 0; i < trends.size(); i++) {
				final String label_text = trends.get(i).getAsJsonObject().getAsJsonPrimitive("Text").getAsString();

				View label = LayoutInflater.from(viewHolder.itemView.getContext())
						.inflate(R.layout.opinion_trend_label, opinion_leader_list, false);
				opinion_leader_list.addView(label);

				TextView labelView = (TextView)label.findViewById(R.id.title);
				// Row labels are shown in upper case; the full-list dialog shows the original
				// text.
				labelView.setText(label_text.toUpperCase());
				labelView.setSingleLine();
				labelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTrend(label_text);
					}
				});

				// Measuring with 0 specs (UNSPECIFIED) gives the natural width of the children
				// added so far. For example, if labels of 120, 140 and 160 px sit side by side on
				// a 400 px screen, the third brings the total to 420, so it is swapped for "…".
				opinion_leader_list.measure(0, 0);
				int list_width = opinion_leader_list.getMeasuredWidth();

				// Replace the label that no longer fits with the "more" label
				if (list_width > screen_width) {
					opinion_leader_list.removeView(label);
					opinion_leader_list.addView(moreLabel);
					// Stopping at the first overflow adds at most one "…"; when every label fits,
					// no "…" appears at all.
					break;
				}
			}
		} else {
			((ViewGroup) opinion_leader_list.getParent()).setVisibility(View.GONE);
		}
	}

	private void showTrend(String label_text) {

	}

	/**
	 * Shows up to three collections with separators between them, plus a count of all of them.
	 */
	private void setupCollectionsBlock(final FlowListener listener, final ViewHolder viewHolder) {
		viewHolder.collections_list.removeAllViews();
		// With no collections, the whole section (the parent of the see-all view) is hidden.
		if (mCollections.size() == 0) {
			((View) viewHolder.collections_see_all.getParent()).setVisibility(View.GONE);
		} else {
			// For example, 5 collections show "(5)", three rows with two separators, and keep
			// see-all. Three or fewer hide see-all because every item is already listed.
			viewHolder.collections_count.setText(String.format("(%s)", mCollections.size()));
			if (mCollections.size() < 4) {
				viewHolder.collections_see_all.setVisibility(View.GONE);
			}
			// Passes the full sorted list with null as the label; a row click below passes that
			// row's label instead.
			viewHolder.collections_see_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.showCollections(profileId, mCollections, null);
				}
			});
			Context context = viewHolder.itemView.getContext();
			for (int i = 0; i < mCollections.size() && i < 3; i++) {
				if (i > 0) {
					viewHolder.collections_list.addView(ViewUtils.createItemSeparator(context));
				}
				final Label label = mCollections.get(i);
				ViewGroup collsetion_view = (ViewGroup) LayoutInflater.from(context)
						.inflate(R.layout.collections_listview_item, viewHolder.collections_list, false);
				((TextView) collsetion_view.findViewById(R.id.title)).setText(label.getName());
				((TextView) collsetion_view.findViewById(R.id.count)).setText(label.getCount());
				collsetion_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.showCollections(profileId, mCollections, label);
					}
				});
				viewHolder.collections_list.addView(collsetion_view);
			}
			// Made visible after filling, whatever its earlier state.
			viewHolder.collections_list.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Previews up to three opinions and wires see-all to the paged dialog. The dialog also calls
	 * this again when an opinion changes, and removeAllViews below keeps repeated runs from
	 * stacking rows.
	 */
	private void setupOpinionsBlock(final FlowListener listener, final ViewHolder viewHolder) {
		final ViewGroup opinion_list = viewHolder.opinion_list;

		if (!isMe) {
			viewHolder.opinion_add.setVisibility(View.GONE);
			viewHolder.opinion_spacer.setVisibility(View.GONE);
		} else {
			viewHolder.opinion_spacer.setVisibility(View.GONE);
			viewHolder.opinion_add.setVisibility(View.GONE);
			viewHolder.opinion_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		opinion_list.removeAllViews();
		// A null or empty list hides the whole opinions section, found as the parent of the add
		// view.
		if (mOpinions == null || mOpinions.size() == 0) {
			((View)viewHolder.opinion_add.getParent()).setVisibility(View.GONE);
		} else {
			// Uses the same threshold as collections: 2 opinions show "(2)" and hide see-all and
			// the spacer, while 4 or more keep see-all.
			viewHolder.opinion_count.setText(String.format("(%s)", mOpinions.size()));
			if (mOpinions.size() < 4) {
				viewHolder.opinion_see_all.setVisibility(View.GONE);
				viewHolder.opinion_spacer.setVisibility(View.GONE);
			}
			viewHolder.opinion_see_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllOpinionsDialog(viewHolder.itemView.getContext(), listener, viewHolder);
				}
			});

			Context context = viewHolder.itemView.getContext();
			for (int i = 0; i < mOpinions.size() && i < 3; i++) {
				if (i > 0) {
					opinion_list.addView(ViewUtils.createItemSeparator(context));
				}
				final Opinion opinion = mOpinions.get(i);

				// Inflated without a parent, so the layout params in the item's root XML are not
				// applied.
				final OpinionHolder opinionViewHolder = new OpinionHolder(
						LayoutInflater.from(context).inflate(R.layout.opinion_listview_item, null));
				opinionViewHolder.setOpinion(opinion);

				// open passes the opinion's webName to the flow listener; notifyDataSetChanged
				// applies the same Opinion object to this holder again, so the row shows any
				// change made to it.
				OpinionController.takeControfOf(opinionViewHolder, new OpinionController.Listener() {

					@Override
					public void open(Opinion opinion) {
						listener.showOpinion(opinion.webName);
					}

					@Override
					public void notifyDataSetChanged() {
						opinionViewHolder.setOpinion(opinion);
					}

				});

				// Matches the reader's article text size setting.
				ArticleFontSizeManager.setFontSizeText(opinionViewHolder.title);
				opinion_list.addView(opinionViewHolder.itemView);
			}
			opinion_list.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dialog title is the number of loaded opinions, not the server total, followed by the
	 * opinions string.
	 */
	private void showAllOpinionsDialog(final Context context, final FlowListener listener, final ViewHolder viewHolder) {
		final int total_count = mOpinions.size();
		final RecyclerViewBuilder builder = new RecyclerViewBuilder(context);
		builder.setTitle(String.format("%d %s", total_count, context.getResources().getString(R.string.opinions)));

		// The request path is social/profiles/<profileId>/opinions; the provider starts from
		// mOpinions as its items and total_count as its total.
		PaginationProvider<Opinion> paginationProvider = new PaginationProvider<Opinion>("social/profiles/" + profileId + "/opinions", total_count, mOpinions) {
			@Override
			public Observable<Boolean> loadMore() {
				// Each response replaces totalItemCount with the server's Total and appends the
				// parsed opinions to mItems. The mapping runs on the computation scheduler, off
				// the main thread.
				return new JsonRequestHelper(ServiceManager.getPrimaryService(), mRequest)
						.appendQueryParameter("useContentProxy", "true")
						.appendQueryParameter("orderBy", "2")
						.sendRequestAsync()
						.observeOn(Schedulers.computation())
						.map(new Func1<JsonElement, Boolean>() {
							@Override
							public Boolean call(JsonElement json) {
								JsonObject response = json.getAsJsonObject();
								totalItemCount = response.get("Total").getAsInt();

								for (JsonElement opinion : response.getAsJsonArray("Opinions")) {
									mItems.add(new Opinion(opinion.getAsJsonObject()));
								}

								return true;
							}
						});
			}
		};

		// Shared by every dialog row: opening an opinion closes the dialog before navigating, and
		// a change inside the dialog rebuilds the header's preview block so both stay in step.
		final OpinionController.Listener localCloseDialog = new OpinionController.Listener() {
			@Override
			public void open(Opinion opinion) {
				builder.dismisDialog();
				listener.showOpinion(opinion.webName);
			}

			@Override
			public void notifyDataSetChanged() {
				setupOpinionsBlock(listener, viewHolder);
			}
		};

		builder.setAdapter(
				new PaginationAdapter<Opinion, OpinionHolder>(paginationProvider) {
					@Override
					protected OpinionHolder createViewHolderInstance(ViewGroup parent, int viewType) {
						return new OpinionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_listview_item, null));
					}

					@Override
					protected void bindViewHolderInstance(final Opinion opinion, final OpinionHolder item_holder, int viewType) {
						item_holder.setOpinion(opinion);

						// The row listener refreshes its own row first, then has localCloseDialog
						// rebuild the header previews.
						OpinionController.takeControfOf(item_holder, new OpinionController.Listener() {
							@Override
							public void open(Opinion opinion) {
								localCloseDialog.open(opinion);
							}

							@Override
							public void notifyDataSetChanged() {
								item_holder.setOpinion(opinion);
								localCloseDialog.notifyDataSetChanged();
							}
						});
					}
				}
		);

		builder.show();
	}

	/**
	 * Shows the follow counts and the follow toggle; it runs again after each successful follow
	 * request to redraw from the updated mData.
	 */
	private void setupFollowersBlock(final ViewHolder viewHolder, final FlowListener listener) {
		View followers_block = (View)viewHolder.btn_follow.getParent();
		// The block containing the follow button is hidden for the profile owner and shown for
		// everyone else.
		followers_block.setVisibility(isMe ? View.GONE : View.VISIBLE);

		JsonObject followersData = mData.getAsJsonObject("UserFollowers");
		// toString on a JsonPrimitive gives its JSON text: a number 12 shows as "12", but a string
		// value would show with quotes.
		viewHolder.counter_following.setText(followersData.getAsJsonPrimitive("FollowsTotal").toString());
		viewHolder.counter_followers.setText(followersData.getAsJsonPrimitive("FollowersTotal").toString());

		// A counter opens its user list only when its total is above 0.
		if (followersData.getAsJsonPrimitive("FollowsTotal").getAsInt() > 0) {
			((View)viewHolder.counter_following.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllFollowingDialog(viewHolder.itemView.getContext(), listener);
				}
			});
		}

		if (followersData.getAsJsonPrimitive("FollowersTotal").getAsInt() > 0) {
			((View)viewHolder.counter_followers.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllFollowersDialog(viewHolder.itemView.getContext(), listener);
				}
			});
		}

		// The owner gets counts and list links but no follow button wiring.
		if (isMe) {
			return;
		}

		if (followersData.get("IsFollowing").getAsBoolean()) {
			viewHolder.btn_follow.setText(R.string.unfollow);
		} else {
			viewHolder.btn_follow.setText(R.string.follow);
		}

		viewHolder.btn_follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until the request finishes, so repeated taps cannot
				// send overlapping follow and unfollow requests.
				viewHolder.btn_follow.setEnabled(false);
				Observable<JsonElement> req;
				// IsFollowing is read from mData at click time rather than at bind time, so after
				// a completed toggle the next click sends the opposite request.
				if (mData.get("UserFollowers").getAsJsonObject().get("IsFollowing").getAsBoolean()) {
					req = UserService.unfollow(profileId);
				} else {
					req = UserService.follow(profileId);
				}
				req.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<JsonElement>() {

							@Override
							public void onCompleted() {
								// On success the button is re-enabled and the block is rebuilt
								// from the object stored in onNext, which updates both the label
								// and the counts.
								unsubscribe();
								viewHolder.btn_follow.setEnabled(true);
								setupFollowersBlock(viewHolder, listener);
							}

							@Override
							public void onError(Throwable e) {
								// On failure only the button is re-enabled; mData and the label
								// stay as they were.
								unsubscribe();
								viewHolder.btn_follow.setEnabled(true);
							}

							@Override
							public void onNext(JsonElement json) {
								// The response replaces the whole UserFollowers object, and the
								// rebuild in onCompleted reads IsFollowing and both totals from
								// it.
								mData.add("UserFollowers", json);
							}
						});
			}
		});
	}

	private void showAllFollowersDialog(Context context, FlowListener listener) {
		// "Followers" selects the FollowersTotal count, the Followers array and the .../Followers
		// endpoint.
		showUsers(context, R.string.followers, "Followers", listener);
	}

	private void showAllFollowingDialog(Context context, FlowListener listener) {
		// "Follows" selects the FollowsTotal count, the Follows array and the .../Follows
		// endpoint.
		showUsers(context, R.string.following, "Follows", listener);
	}

	/**
	 * apiType is used three ways: with "Total" appended as the count key, alone as the array key,
	 * and as the last path segment.
	 */
	private void showUsers(Context context, @StringRes int windowTitleResId, final String apiType, FlowListener listener) {
		JsonObject followersData = mData.getAsJsonObject("UserFollowers");
		final int total_count = followersData.get(apiType + "Total").getAsInt();
		JsonArray array = followersData.getAsJsonArray(apiType);
		// Copies the embedded users into a new list that the provider starts from.
		List<JsonElement> initialUsers = new ArrayList<>(array.size());
		for (JsonElement followingUser : array) {
			initialUsers.add(followingUser);
		}

		final RecyclerViewBuilder builder = new RecyclerViewBuilder(context);
		builder.setTitle(String.format("%d %s", total_count, context.getResources().getString(windowTitleResId)));

		PaginationProvider<JsonElement> paginationProvider = new PaginationProvider<JsonElement>("social/profiles/" + profileId + "/" + apiType, total_count, initialUsers) {
			@Override
			public Observable<Boolean> loadMore() {
				// Pages by offset: skip is the number of users already held, so 20 initial users
				// request skip=20 with take=PAGE_SIZE. Each response updates totalItemCount and
				// appends its Items.
				return new JsonRequestHelper(ServiceManager.getPrimaryService(), mRequest)
						.appendQueryParameter("useContentProxy", "true")
						.appendQueryParameter("skip", String.valueOf(mItems.size()))
						.appendQueryParameter("take", String.valueOf(PAGE_SIZE))
						.appendQueryParameter("filter", "")
						.appendQueryParameter("orderBy", "0")
						.sendRequestAsync()
						.map(new Func1<JsonElement, Boolean>() {
							@Override
							public Boolean call(JsonElement json) {
								JsonObject response = json.getAsJsonObject();
								totalItemCount = response.get("Total").getAsInt();

								for (JsonElement opinion : response.getAsJsonArray("Items")) {
									mItems.add(opinion);
								}

								return true;
							}
						});
			}
		};

		// Tapping a user closes the dialog before handing the profile id to the flow listener.
		final SimpleUserViewHolder.OnUserListener localCloseDialog = new SimpleUserViewHolder.OnUserListener() {
			@Override
			public void showUser(String profileId) {
				builder.dismisDialog();
				listener.showUser(profileId);
			}
		};

		builder.setAdapter(
				new PaginationAdapter<JsonElement, SimpleUserViewHolder>(paginationProvider) {
					@Override
					protected SimpleUserViewHolder createViewHolderInstance(ViewGroup parent, int viewType) {
						return new SimpleUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_user_layout, parent, false));
					}

					@Override
					protected void bindViewHolderInstance(final JsonElement user, final SimpleUserViewHolder item_holder, int viewType) {
						item_holder.bind(user, localCloseDialog);
					}
				}
		);

		builder.show();
	}

	/**
	 * Lists every trend label, in its original case, in a scrolling layout that wraps labels onto
	 * new lines, inside a dialog with only a cancel button.
	 */
	private void showAllTrendsDialog(Context context, JsonArray trends) {
		ScrollView scrollView = new ScrollView(context);
		HorizontalFlowLayout labelList = new HorizontalFlowLayout(context);
		scrollView.addView(labelList);
		// Applies the same 16-unit padding on all four sides.
		int padding = GlobalConfiguration.getDimensionSize(16);
		labelList.setPadding(padding, padding, padding, GlobalConfiguration.getDimensionSize(16));

		for (int i = 0; i < trends.size(); i++) {
			final String label_text = trends.get(i).getAsJsonObject().getAsJsonPrimitive("Text").getAsString();

			View label = LayoutInflater.from(context)
					.inflate(R.layout.opinion_trend_label, labelList, false);
			labelList.addView(label);

			TextView labelView = (TextView)label.findViewById(R.id.title);
			labelView.setText(label_text);
			labelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrend(label_text);
				}
			});
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.opinion_leader)
				.setView(scrollView)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Inflates against the parent without attaching, so the view gets the parent's layout params
	 * and RecyclerView attaches it itself.
	 */
	public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_header, parent, false);
		return new ChannelProfileHeader.ViewHolder(view);
	}
}
