/*
 * Collects a host activity, listener, library item, service, issue and config, then build picks
 * one of two popup implementations: the one in the nativeflow package by default on non-tablets,
 * the one in the smartflow package otherwise.
 */
package com.evsanor.pressreader.android.reading;

import android.app.Activity;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class SmartPopupBuilder {

	private final Activity activity;
	private SmartPopupListener listener;
	private boolean useNative;
	private MyLibraryItem libraryItem;
	private Service service;
	private Issue issue;
	private SmartPopupActionsConfig config;

	public SmartPopupBuilder(Activity activity) {
		this.activity = activity;
		useNative = !GlobalConfiguration.isTablet();
		// The service starts as the primary service and is then overwritten by setMylibraryItem
		// with a non-null item or by setService, whichever is called last.
		service = ServiceManager.getPrimaryService();
	}

	public SmartPopupBuilder setListener(SmartPopupListener listener) {
		this.listener = listener;
		return this;
	}

	public SmartPopupBuilder setMylibraryItem(MyLibraryItem libraryItem) {
		this.libraryItem = libraryItem;
		if (libraryItem != null) {
			service = ServiceManager.getByNameOrDefault(libraryItem.getServiceName());
		}
		return this;
	}

	public SmartPopupBuilder setService(Service service) {
		this.service = service;
		return this;
	}

	public SmartPopupBuilder useNative(boolean useNative) {
		this.useNative = useNative;
		return this;
	}

	public SmartPopupBuilder useHtml(boolean useHtml) {
		this.useNative = !useHtml;
		return this;
	}

	public SmartPopup build() {
		SmartPopup popup;
		if (useNative) {
			// With no item and no explicit config, an item attached to the issue is adopted
			// together with its own service.
			if (libraryItem == null && config == null && issue != null && issue.getMyLibraryItem() != null) {
				libraryItem = issue.getMyLibraryItem();
				service = ServiceManager.getByNameOrDefault(libraryItem.getServiceName());
			}

			if (libraryItem != null) {
				popup = new com.evsanor.pressreader.android.reading.nativeflow.SmartPopupWindow(activity, libraryItem, service);
			} else {
				// This issue-and-config constructor is used only when no library item is known;
				// the html branch below ignores issue and config altogether.
				popup = new com.evsanor.pressreader.android.reading.nativeflow.SmartPopupWindow(activity, issue, service, config);
			}
		} else {
			popup = new com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow(activity, libraryItem, service);
		}

		// The listener is attached after construction and stays null if setListener was never
		// called.
		popup.setArticlePopupListener(listener);
		return popup;
	}

	public SmartPopupBuilder setIssue(Issue issue) {
		this.issue = issue;
		return this;
	}

	public SmartPopupBuilder setConfig(SmartPopupActionsConfig config) {
		this.config = config;
		return this;
	}
}
