/*
 * Manages following and unfollowing opinions, and holds the map state that goes with opinion
 * lists. The static takeControfOf wires a list holder so a tap on its status area calls
 * OpinionService.follow or unfollow, with a spinner shown until the result comes back on the main
 * thread. The instance path, doChangeFollow, sends a JSON request and keeps the ids of requests in
 * flight in a shared set. It posts OpinionFollowChangedEvent when a request starts and again when
 * it ends, so views can redraw their progress state from isFollowingProcessing. MapInfo is a plain
 * holder that readMap fills from a GoogleMap.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.location.Location;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;
import com.evsanor.pressreader.android.core.net.OpinionService;

import java.util.HashSet;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class OpinionController {
	/**
	 * Ids of opinions whose follow request is still running; an id is added before the request is
	 * built and removed on error or completion, so at most one request per id runs through
	 * doChangeFollowObservable at a time.
	 */
	private final HashSet<Long> mOpinionProcessingHash = new HashSet<>();

	/**
	 * Callbacks a list owner supplies to takeControfOf: open is called on a row tap, and
	 * notifyDataSetChanged after a follow change has been applied to the row.
	 */
	public interface Listener {
		void open(Opinion o);

        void notifyDataSetChanged();
	}

	/**
	 * Bus event posted when a follow request starts and again when it ends; opinion is the same
	 * object that the request changes in place.
	 */
	public static class OpinionFollowChangedEvent {
		public final Opinion opinion;

		public OpinionFollowChangedEvent(Opinion opinion) {
			this.opinion = opinion;
		}
	}

	public enum SortType {Rate, Date, TopGrowing}

	/**
	 * Sets click listeners on the holder's views; the listener may be null, in which case taps
	 * still send follow requests but nothing is opened or notified.
	 */
	public static void takeControfOf(final OpinionHolder holder, final Listener listener) {
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.open(holder.getOpinion());
			}
		});

		holder.status_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.status_icon.setVisibility(View.GONE);
				holder.status_progress.setVisibility(View.VISIBLE);
				// Marks the row as having transient state while the request runs, so the list
				// keeps this view instead of recycling it; hideProgress clears the flag.
				ViewCompat.setHasTransientState(holder.itemView, true);
				// The current follow flag picks the call: a followed opinion is unfollowed, any
				// other one is followed.
				if (holder.getOpinion().followedByCurrentUser) {
					OpinionService.unfollow(holder.getOpinion()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Opinion>() {
						@Override
						public void onCompleted() {
							hideProgress();
						}

						@Override
						public void onError(Throwable e) {
							hideProgress();
						}

						@Override
						public void onNext(Opinion opinion) {
							// Unsubscribing first stops onCompleted from running after the item;
							// onItemProcessed hides the progress itself.
							unsubscribe();
							onItemProcessed(opinion);
						}
					});
				} else {
					OpinionService.follow(holder.getOpinion()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Opinion>() {
						@Override
						public void onCompleted() {
							hideProgress();
						}

						@Override
						public void onError(Throwable e) {
							hideProgress();
						}

						@Override
						public void onNext(Opinion opinion) {
							unsubscribe();
							onItemProcessed(opinion);
						}
					});
				}
			}

			private void onItemProcessed(Opinion opinion) {
				hideProgress();
				// Applies the result only if the holder still shows the opinion with the same id,
				// so a result for another opinion does not overwrite the row.
				if (holder.getOpinion().id == opinion.id) {
					holder.setOpinion(opinion);
					if (listener != null)
						listener.notifyDataSetChanged();
				}
			}

			private void hideProgress() {
				ViewCompat.setHasTransientState(holder.itemView, false);
				holder.status_icon.setVisibility(View.VISIBLE);
				holder.status_progress.setVisibility(View.GONE);
			}
		});
	}

	public void doChangeFollow(Context context, final Opinion item) {
		// A device account is sent to the authorization screen instead, and no request is made.
		if (ServiceManager.getPrimaryService().isDeviceAccount()) {
			context.startActivity(GApp.sInstance.getPageController().getAuthorization());
		} else {
			// Both callbacks are empty; the visible effect comes from the item changed in place
			// and the bus events posted by doChangeFollowObservable.
			doChangeFollowObservable(item).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Opinion>() {
				@Override
				public void call(Opinion opinion) {
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
				}
			});
		}
	}

	private Observable<Opinion> doChangeFollowObservable(final Opinion item) {
		// A second call for an id already in flight returns the item unchanged, with no request
		// and no event.
		if (isFollowingProcessing(item))
			return Observable.just(item);

		// The id is added before the event is posted, so listeners handling the event already see
		// isFollowingProcessing return true.
		mOpinionProcessingHash.add(item.id);
		GApp.sInstance.getBus().postEvent(new OpinionFollowChangedEvent(item));
		// Read once when the request is built; the map step below uses this value, not a later
		// one.
		final boolean isUserVisible = isUserVisible();
		// The endpoint follows the flag before the toggle; for id 42 the body is {OpinionId: 42}.
		return new JsonRequestHelper(ServiceManager.getPrimaryService(), item.followedByCurrentUser ? "Opinions/UnFollowOpinionAsync" : "Opinions/FollowOpinionAsync")
				.setRequestBody(String.format(Locale.US, "{OpinionId: %s}", item.id))
				.sendRequestAsync().map(new Func1<JsonElement, Opinion>() {
					@Override
					public Opinion call(JsonElement response) {
						// A null response leaves the item as it was; otherwise, for example, an
						// unfollowed item with 10 followers becomes followed with 11, and a
						// followed one with 10 drops to 9.
						if (response != null) {
							item.followedByCurrentUser = !item.followedByCurrentUser;
							item.numberOfFollowers += item.followedByCurrentUser ? +1 : -1;
							if (isUserVisible)
								item.numberOfVisibleFollowers += item.followedByCurrentUser ? +1 : -1;
						}
						return item;
					}
				}).doOnError(new Action1<Throwable>() {
					// On failure the id is freed and the event is posted again, so views stop
					// showing progress.
					@Override
					public void call(Throwable throwable) {
						mOpinionProcessingHash.remove(item.id);
						GApp.sInstance.getBus().postEvent(new OpinionFollowChangedEvent(item));
					}
				}).doOnCompleted(new Action0() {
					@Override
					public void call() {
						mOpinionProcessingHash.remove(item.id);
						GApp.sInstance.getBus().postEvent(new OpinionFollowChangedEvent(item));
					}
				});
	}

	public boolean isFollowingProcessing(Opinion item) {
		return mOpinionProcessingHash.contains(item.id);
	}

	public MapInfo mapInfo = new MapInfo();

	/**
	 * Returns false here, so numberOfVisibleFollowers changes only where a subclass overrides
	 * this.
	 */
	protected boolean isUserVisible() {
		return false;
	}

	/**
	 * Snapshot of the map camera and view area, plus filter strings and a last location that
	 * readMap does not set.
	 */
	public static class MapInfo {
		public CameraPosition cameraPosition;
		public float zoom;
		public Location lastMyLocation;
		public Projection projection;
		public VisibleRegion visibleRegion;
		public String searchFilter;
		public String trendFilter;

		public void readMap(GoogleMap map) {
			// A null map leaves all earlier values in place.
			if (map == null)
				return;

			cameraPosition = map.getCameraPosition();
			zoom = cameraPosition.zoom;
			projection = map.getProjection();
			visibleRegion = projection.getVisibleRegion();
		}
	}
}
