/*
 * A tablet toolbar item that shows the current user's name and photo and, on click, opens sign-in,
 * opens the accounts screen, or drops a menu with profile, account and sign-out actions.
 * invalidateItem picks the service to show and may fetch the social profile on a pool thread,
 * posting the result back to the main thread. While attached to a window the item listens to
 * service reachability and re-runs invalidateItem on each change. Sign-out deauthorizes on a
 * background task, then either recreates a LocalStore activity or refreshes the item.
 * mSelectedService is the state all of these share.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view of profile menu item which displays user's name, photo and handles clicks on it
 */
public class ProfileMenuItem extends LinearLayout implements ServiceReachability.Listener {
    private ImageView image;
    private TextView txtTitle;
    /**
     * The open action popup, or null; it is dismissed and cleared before a new one is built, on
     * click and on configuration change.
     */
    private ListPopupWindowEx mActionWindow;
    /**
     * The service chosen by invalidateItem; null when no service exists or when the preferred
     * online service is offline.
     */
    private Service mSelectedService;

    public ProfileMenuItem(Context context) {
        super(context);
        init();
    }

    public ProfileMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Any open popup is closed and the title visibility is recomputed for the new orientation.
        super.onConfigurationChanged(newConfig);
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }
        configureVisibility();
    }

    private void configureVisibility() {
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(new DisplayMetrics());

        // Show item title only in landscape mode on tablet
        if (GlobalConfiguration.isTablet() && display.getHeight() < display.getWidth()) {
            // Height below width counts as landscape. Example: a 1280x800 tablet display shows the
            // title; 800x1280, a square display, or any phone hides it.
            txtTitle.setVisibility(View.VISIBLE);
        } else {
            txtTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the click outcome: an offline service does nothing, a registered user who is not the
     * primary activation opens accounts, the primary registered user gets the popup menu, and
     * every other case opens sign-in.
     */
    protected void handleProfileClick() {
        if (mActionWindow != null) {
            mActionWindow.dismiss();
            mActionWindow = null;
        }
        // An offline selected service ignores the click entirely, after any open popup has been
        // closed.
        if (mSelectedService != null && mSelectedService.isOffline()) {
            return;
        }
        if ((mSelectedService != null) && mSelectedService.isRegisteredUser()) {
            Service service = ServiceManager.getPrimaryService();
            // Activation IDs are compared, so a registered non-primary service, or no primary at
            // all, opens the accounts screen instead of the menu.
            if (service == null || !mSelectedService.getActivationId().equals(service.getActivationId())) {
                getContext().startActivity(GApp.sInstance.getPageController().getAccounts());
            } else {
                mActionWindow = ListPopupWindowEx.createThemed(getContext());

                List<CommonListItem> adapterListItems = new ArrayList<>();
                //My Profile
                if (GApp.sInstance.getAppConfiguration().isSmartFlowEnabled() &&
                        GApp.sInstance.getServiceReachability().getOnlineServices().contains(mSelectedService) &&
                        !mSelectedService.isOffline()) {
                    // My Profile is added only when SmartFlow is on and the selected service is in
                    // the online set and not offline; otherwise the menu has just two entries.
                    adapterListItems.add(new CommonListItem(0, 0, getContext().getString(R.string.my_profile), null, new CommonListItem.ItemOnClickListener() {
                        @Override
                        public void onClick(CommonListItem item, int position) {
                            mActionWindow.dismiss();
                            getContext().startActivity(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.Profile));
                        }
                    }));
                }
                adapterListItems.add(
                        new CommonListItem(0, 0, getContext().getString(R.string.my_account), null, new CommonListItem.ItemOnClickListener() {
                            @Override
                            public void onClick(CommonListItem item, int position) {
                                mActionWindow.dismiss();
                                getContext().startActivity(GApp.sInstance.getPageController().getAccounts());
                            }
                        }));

                adapterListItems.add(new CommonListItem(0, 0, getContext().getString(R.string.sign_out), null, new CommonListItem.ItemOnClickListener() {
                    @Override
                    public void onClick(CommonListItem item, int position) {
                        mActionWindow.dismiss();
                        // signOut receives the field's value at tap time and returns at once if it
                        // is null.
                        signOut(mSelectedService);
                    }
                }));

                CommonListItem.RoundedListItemBaseAdapter adapter = new CommonListItem.RoundedListItemBaseAdapter(getContext(), adapterListItems);
                adapter.setLayouts(R.layout.menu_list_item_light_noicon, R.layout.menu_list_item_header_light);
                // The menu is right-aligned under this view, its width 240 passed through
                // GlobalConfiguration.getDimensionSize.
                mActionWindow.setContentWidth(GlobalConfiguration.getDimensionSize(240));
                mActionWindow.setDropDownGravity(Gravity.RIGHT);
                mActionWindow.setAdapter(adapter);
                mActionWindow.setAnchorView(this);
                mActionWindow.show();
            }
        } else {
            getContext().startActivity(GApp.sInstance.getPageController().getAuthorization());
        }
    }

    private void init() {
        // The layout is inflated into this view, so the findViewById lookups must follow it;
        // invalidateItem then fills title and icon before the click handler is attached.
        LayoutInflater.from(getContext()).inflate(R.layout.profile_menu_item, this);
        image = (ImageView) findViewById(R.id.image);
        txtTitle = (TextView)findViewById(R.id.title);

        invalidateItem();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleProfileClick();
            }
        });
        
        // The item is hidden unless adding accounts is allowed and the device is a tablet;
        // invalidateItem has already run either way.
        if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount() || !GlobalConfiguration.isTablet()) {
            setVisibility(View.GONE);
        }
    }

    private void setTitle(String title) {
        // A null or empty title falls back to the upper-cased sign-in text.
        if (TextUtils.isEmpty(title)) {
            txtTitle.setText(getResources().getString(R.string.sing_in).toUpperCase());
        } else {
            txtTitle.setText(title.toUpperCase());
        }
    }

    private void setIcon(Bitmap bitmap) {
        // A null bitmap shows the default user drawable.
        if (bitmap == null) {
            image.setImageResource(R.drawable.lm_user);
        } else {
            image.setImageBitmap(bitmap);
        }
    }	
	
	public void invalidateItem() {
		// Cleared first so the early return below leaves no stale service selected, which makes a
		// click go to sign-in.
		mSelectedService = null;

		Service preferredOnlineService = GApp.sInstance.getServiceReachability().getPreferredOnlineService(null);
		// When the preferred online service is offline, the item shows only the default icon and
		// stops here, skipping configureVisibility so the title stays hidden.
		if (null != preferredOnlineService && preferredOnlineService.isOffline()) {
			txtTitle.setText("");
			txtTitle.setVisibility(View.GONE);
			setIcon(null);
			return;
		} else {
			txtTitle.setVisibility(View.VISIBLE);
		}

		// The primary service is preferred; if it is missing or anonymous, the loop below looks
		// for any registered service.
		mSelectedService = ServiceManager.getPrimaryService();

		String username = null;
		if ((mSelectedService != null)  &&  mSelectedService.isRegisteredUser()) {
			username = mSelectedService.getUserDisplayName();
		}
		
		if ((mSelectedService == null)  ||  (!mSelectedService.isRegisteredUser())) {
			// The loop keeps the last registered service it sees unless one has a display name,
			// where it stops. Example: [A registered unnamed, B anonymous, C registered named]
			// selects C with C's name; [A registered unnamed, B anonymous] selects A with no name.
			for(Service service : ServiceManager.getServices() ) {
				if (service.isRegisteredUser()) {
					mSelectedService = service;
					if (!TextUtils.isEmpty(service.getUserDisplayName())) {
						username = service.getUserDisplayName();
						break;
					}
				}
			}
		}
		
		// Ensures username is null whenever the selection is not a registered user.
		if ((mSelectedService == null)  ||  (!mSelectedService.isRegisteredUser())) {
			username = null;
		}
		
		if (mSelectedService != null) {
			// A registered user without a user display name falls back to the service's display
			// name; an anonymous selection passes null and shows the sign-in text.
			if (TextUtils.isEmpty(username) && mSelectedService.isRegisteredUser()) {
				setTitle(mSelectedService.getDisplayName());
			} else {
				setTitle(username);
			}
			setIcon(mSelectedService.getProfileBitmap());
		} else {
			setTitle(null);
			setIcon(null);				
		}
		
		// The social profile is fetched only for a registered user with no name yet, with online
		// services and network present, offline mode unavailable, and a valid primary service.
		if (	mSelectedService != null
				&& mSelectedService.isRegisteredUser()
				&& TextUtils.isEmpty(username) 
				&& (!GApp.sInstance.getServiceReachability().getOnlineServices().isEmpty() && NetworkConnectionManager.isNetworkAvailable())
				&& !GApp.sInstance.getServiceReachability().isOfflineAvailable() 
				&& ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isValid()
				) {
			
			// Held in a final local because a later invalidateItem can replace mSelectedService
			// before the fetch returns.
			final Service wrapperRegisteredService = mSelectedService; 
			GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("ProfileMenuItem - getUserSocialProfile") {
				public void run() {
					// Runs on a pool thread; a null result means nothing to show, so the item is
					// left as it is.
					Object refreshContext = PRRequests.getUserSocialProfile(wrapperRegisteredService, false);
					if (refreshContext == null) {
						return;
					}
					
					// Checked off the main thread to avoid posting for a finishing activity, then
					// again inside the posted runnable because the activity may finish in between.
					Activity activity = GApp.getActivity(ProfileMenuItem.this.getContext());					
					if (null == activity || activity.isFinishing()) {
						return;
					}
					
					HandlerHolder.getHandler().post(new Runnable() {							
						@Override
						public void run() {
							Activity activity = GApp.getActivity(ProfileMenuItem.this.getContext());					
							if (null == activity || activity.isFinishing()) {
								return;
							}
							
							// Updates run on the main thread through the shared handler, reading
							// name and bitmap from the service the fetch was made for.
							setTitle(wrapperRegisteredService.getUserDisplayName());
							setIcon(wrapperRegisteredService.getProfileBitmap());
							
							configureVisibility();
						}
					});
				}
			});
		}
		
		// Overrides the VISIBLE set above according to device type and orientation.
		configureVisibility();
	}	

	/**
	 * Stops listening to service reachability changes.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Paired with the add in onAttachedToWindow so a detached view gets no further
		// reachability callbacks.
		GApp.sInstance.getServiceReachability().removeListener(this);
	}

	/**
	 * Starts listening to service reachability changes.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		GApp.sInstance.getServiceReachability().addListener(this);
	}	
	
	/* (non-Javadoc)
	 * @see com.evsanor.pressreader.android.core.ServiceReachability.Listener#onReachableChanged()
	 */
	@Override
	public void onReachableChanged() {
		// Posted so the refresh runs on the UI thread whichever thread delivered the change.
		post(new Runnable() {
			@Override
			public void run() {
				invalidateItem();
			}
		});
	}
	
	/** 
	 * Asks for confirmation and removes service and user related data.
	 * 
	 * @param service Service to be removed
	 */
	private void signOut(final Service service) {
		if (service == null) {
			return;
		}
		
		GApp.sInstance.getUserNotification().createThemedAlertDialog(getContext())
		.setTitle(R.string.sign_out)
		.setMessage(service.getDisplayName())
		.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The progress dialog is shown before the task starts and dismissed in
				// onPostExecute.
				final ProgressDialog progress = ProgressDialog.show(getContext(), "", GApp.sInstance.getText(R.string.dlg_processing));
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {		
							// The second argument is true for a non-primary service. Errors from
							// either call are printed and the task still completes, so the item is
							// refreshed either way.
							DeviceAuthorizationManager.deauthorize(service, !service.isPrimary());

							if (ServiceManager.getPrimaryService() == null) {
								DeviceAuthorizationManager.authorize();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						Activity activity = GApp.getActivity(ProfileMenuItem.this.getContext());
						// A finishing activity skips all cleanup, including dismissing the
						// progress dialog; a null activity does not stop it.
						if (null != activity && activity.isFinishing()) {
				        	return;            	
				        }

						if (progress.isShowing()) {
							progress.dismiss();
						}
						
						
						// A LocalStore activity is recreated to rebuild its screen; any other host
						// only refreshes this item.
						if (activity instanceof LocalStore) {
							activity.recreate();
						} else {
							invalidateItem();
						}
					}

				
				};

				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		})
		.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = GApp.getActivity(ProfileMenuItem.this.getContext());
				if (null != activity && activity.isFinishing()) {
		        	return;            	
		        }
				
				dialog.dismiss();									
			}
		})				
		.show();
	}
}
