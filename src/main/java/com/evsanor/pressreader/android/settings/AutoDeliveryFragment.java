/*
 * Lists the user's subscriptions for one service and lets the user cancel any of them after a
 * confirm dialog. onCreateView builds a ListLayoutRecyclerView with an empty-state hint and gives
 * it a loader that builds SubscriptionsListAdapter. The adapter's constructor fetches
 * subscriptions from the server, keeps those whose service name matches the service from the
 * PARAM_SERVICE_ID argument, and sorts them by title. A row click goes through onItemClick, which
 * confirms, runs a network check, deletes the subscription on a background task and then removes
 * the row from the adapter looked up in listLayout.
 */
package com.evsanor.pressreader.android.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AutoDeliveryFragment extends Fragment {

	private ListLayoutRecyclerView listLayout;
	
	/**
	 * Argument key for the service id that the adapter reads. The fragment must be created with
	 * arguments that hold it, because getArguments() is used without a null check.
	 */
	public static final String PARAM_SERVICE_ID = "service_id";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		listLayout = new ListLayoutRecyclerView(getActivity(), null);
		listLayout.setBackgroundResource(R.color.menu_list_bg_light);
		listLayout.setEmptyHint(String.format("%s\n%s", getString(R.string.subscriptions_no_subscriptions_title), getString(R.string.subscriptions_no_subscriptions_title_summary)));
		
		initAdapter();
		
		return listLayout;
	}

	private void initAdapter(){
		listLayout.loadAdapterAsync(new ListLayoutRecyclerView.ListAdapterLoaderListener() {
			@Override
			public RecyclerView.Adapter loadAdapter() {
				return new SubscriptionsListAdapter();
			}
		});
	}
	
	private class SubscriptionsListAdapter extends RecyclerView.Adapter<SubscriptionsViewHolder> {
		
		private List<Subscription> mSubscriptions = new ArrayList<>();
		
		public SubscriptionsListAdapter(){
			// An unknown id gives a null service and leaves the list empty. Matching uses exact
			// string equality on the service name.
			Service service = ServiceManager.getById(getArguments().getLong(PARAM_SERVICE_ID));
			if(service != null) {
                List<Subscription> subscriptionList = Subscription.loadSubscriptionsFromServer();
				for (Subscription subscription : subscriptionList) {
                    if (service.getName().equals(subscription.getServiceName())) {
                        mSubscriptions.add(subscription);
                    }
                }
			}
			// Sorting uses String.compareTo, so it is case-sensitive: "Zeit" sorts before "apple"
			// because uppercase letters come first.
			Collections.sort(mSubscriptions, new Comparator<Subscription>() {
                @Override
                public int compare(Subscription o1, Subscription o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
		}
		
		public Subscription getItem(int position){
			return mSubscriptions.get(position);
		}
		
		@Override
		public SubscriptionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SubscriptionsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.preference, null));
		}
		
		/**
		 * Finds the row with Subscription.equals. An item that is not in the list (index -1) is
		 * ignored, so a repeated call does nothing. Notifying only the removed position leaves the
		 * other rows in place.
		 */
		public void onSubscriptionDeleted(Subscription subscription){
			int pos = mSubscriptions.indexOf(subscription);
			if(pos >= 0){
				mSubscriptions.remove(pos);
				this.notifyItemRemoved(pos);
			}
		}
		
		@Override
		public void onBindViewHolder(SubscriptionsViewHolder holder, int position) {
			final Subscription item = mSubscriptions.get(position);
			holder.title.setText(item.getTitle());
			// The summary shows language, a centered dot, then country, for example "en ⋅ CA".
			holder.summary.setText(item.getLanguage() + " \u22c5 " + item.getCountry());
			
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(item);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return mSubscriptions.size();
		}
	}

	/**
	 * Reuses the preference row layout and takes its title and summary text views.
	 */
	private static class SubscriptionsViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
	    public TextView summary;
		
	    public SubscriptionsViewHolder( View v) {
	      super(v);
	      title = (TextView) v.findViewById(R.id.pref_title);
	      summary = (TextView) v.findViewById(R.id.pref_summary);
	    }
	}
	
	private void onItemClick(final Subscription item){
		// Returns early while the host is finishing, so no dialog is shown on a closing activity.
		if(getActivity() != null && getActivity().isFinishing())return;
		
		if(item != null){
			new AlertDialog.Builder(getActivity())
			.setTitle(item.getTitle())
			.setMessage(R.string.btn_unsubscribe)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// The delete runs only from the checker's positive-result callback, after
					// check() is called below.
					NetworkConnectionChecker checker = new NetworkConnectionChecker(getActivity());
					checker.setPositiveResult(new BaseChecker.OnPositiveResult() {
						@Override
						public void onPositiveResult() {
							final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.dlg_processing), true);
							mProgressDialog.setCancelable(true);
							
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									return item.deleteSubscription(false, true);
								}
								
								@Override
								protected void onPostExecute(Boolean result) {
									// Dismissal is guarded and its exceptions are swallowed
									// because the dialog's window may already be gone when the
									// task ends.
									try{
										if(mProgressDialog.isShowing() && !getActivity().isFinishing())
											mProgressDialog.dismiss();
									} catch(Exception ex){ }
									
									// A detached or finishing host gets no list update; the
									// deletion result is then dropped from the UI.
									if(getActivity() == null || getActivity().isFinishing()) return;
									
									// The adapter is fetched again from listLayout instead of
									// being captured, then cast back to SubscriptionsListAdapter
									// to remove the row.
									if(result){
										((SubscriptionsListAdapter)listLayout.getCurrentList().getAdapter()).onSubscriptionDeleted(item);
									}
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					checker.check();
				}
			})
			.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				
			})
			.show();
		}
	}
}
