/*
 * Holds the on/off switches for the actions an article popup offers and builds them from app-wide
 * settings, service reachability and the library item's own restrictions. The item-based factory
 * computes the base flags, the JSON factory overlays a settings object on that result, and the
 * file factory reads such an object from disk; toString renders the flags as a script call.
 */
package com.evsanor.pressreader.android.reading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SmartPopupActionsConfig {

	/**
	 * Field defaults matter only for flags no factory sets: googlePlus stays true and translate
	 * stays false unless JSON settings override them.
	 */
	public boolean vote_disabled = true;
	public boolean printing = true;
	public boolean copying = true;
	public boolean listening = true;
	public boolean generalSharing = true;
	public boolean pageViewing = true;
	public boolean textViewing = true;

	public boolean facebookSharing = true;
	public boolean twitterSharing = true;
	public boolean emailSharing = true;
	public boolean instapaperSharing = true;
	public boolean evernoteSharing = true;
	public boolean onenoteSharing = true;
	
	public boolean commenting = true;
	public boolean bookmarks = true;
    public boolean systemSharing = true;
    public boolean googlePlus = true;

    public boolean translate = false;

	/**
	 * Private so instances come only from the static factories.
	 */
	private SmartPopupActionsConfig() {
	}
	
	@Override
	public String toString() {
		// Only a subset of the flags is rendered; systemSharing, googlePlus and translate do not
		// appear in the string.
		return String.format("TextViewAPI.ActionsConfig( {config:{ ui:{ Bookmarks:{ enable:%s}}}, restrictions:{ vote_disabled:%s }, actionsSupported:{ printing:%s, copying:%s, listening:%s, generalSharing:%s, pageViewing:%s, textViewing:%s, facebookSharing:%s, twitterSharing:%s, emailSharing:%s, instapaperSharing:%s, evernoteSharing:%s, commenting:%s, onenoteSharing:%s }})", Boolean.valueOf(bookmarks), Boolean.valueOf(vote_disabled), Boolean.valueOf(printing), Boolean.valueOf(copying), Boolean.valueOf(listening), Boolean.valueOf(generalSharing), Boolean.valueOf(pageViewing), Boolean.valueOf(textViewing), Boolean.valueOf(facebookSharing), Boolean.valueOf(twitterSharing), Boolean.valueOf(emailSharing), Boolean.valueOf(instapaperSharing), Boolean.valueOf(evernoteSharing), Boolean.valueOf(commenting), Boolean.valueOf(onenoteSharing));
	}

	public static SmartPopupActionsConfig createInstance(MyLibraryItem myLibraryItem, Service service) {
		boolean offlineMode = GApp.sInstance.getAppConfiguration().isOfflineMode();

		// Offline means any of these: the app is configured offline, there is no service, the
		// service reports offline, or the reachability check reports offline availability.
		if (!offlineMode) {
			offlineMode = service == null || service.isOffline() || GApp.sInstance.getServiceReachability().isOfflineAvailable();
		}

		SmartPopupActionsConfig config = new SmartPopupActionsConfig();
		config.printing = false;
		config.pageViewing = false;
		config.textViewing = false;

		AppConfiguration appConfig = GApp.sInstance.getAppConfiguration();

		// With no library item every item-dependent action is off. Example: createDefaultInstance
		// passes null, giving vote_disabled true and copying, listening, sharing, commenting,
		// bookmarks and systemSharing false, which leaves pageViewing and googlePlus as the only
		// enabled actions.
		config.vote_disabled = offlineMode || myLibraryItem == null || myLibraryItem.isVoteDisabled() || !appConfig.isVoteEnabled();
		config.copying = myLibraryItem != null && !myLibraryItem.isCopyArticleDisabled();
		config.listening = myLibraryItem != null && myLibraryItem.isRadioSupported();
		config.generalSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isBookmarksRestricted() && !appConfig.isHideSharing();
		
		config.facebookSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isFacebookDisabled();
		config.twitterSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isTwitterDisabled();
		config.emailSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isArticleEmailSharingDisabled();
		config.instapaperSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isInstapaperDisabled();
		config.evernoteSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isEvernoteDisabled();
		config.onenoteSharing = !offlineMode && myLibraryItem != null && !myLibraryItem.isOneNoteDisabled();
		config.commenting = !offlineMode && myLibraryItem != null && !myLibraryItem.isCommentsDisabled() && GApp.sInstance.getAppConfiguration().isCommentsEnabled();
		
		config.printing = false;
		config.pageViewing = true;
		config.textViewing = false;
		// Bookmarks depend on general sharing, which already needs an online service and an item
		// without bookmark restrictions; systemSharing simply follows bookmarks.
		config.bookmarks = config.generalSharing && appConfig.isBookmarksEnabled();
		config.systemSharing = config.bookmarks;

		return config;
	}
	
	/**
	 * Each JSON key is a disabled switch, so true turns the action off: {"sound": true} sets
	 * listening false. These values replace the ones computed above rather than combining with
	 * them, and the single "blogging" key drives Facebook, Twitter, OneNote and Google Plus
	 * together.
	 */
	public static SmartPopupActionsConfig createInstance(JsonObject settings, MyLibraryItem myLibraryItem, Service service) {
		SmartPopupActionsConfig config = createInstance(myLibraryItem, service);
		config.emailSharing = !settings.get("emailSharing").getAsBoolean();
		config.translate = !settings.get("translation").getAsBoolean() && service.isRegisteredUser();
		config.listening = !settings.get("sound").getAsBoolean();
		config.commenting = !settings.get("comments").getAsBoolean();
		config.facebookSharing = !settings.get("blogging").getAsBoolean();
		config.twitterSharing = !settings.get("blogging").getAsBoolean();
        config.onenoteSharing = !settings.get("blogging").getAsBoolean();
        config.googlePlus = !settings.get("blogging").getAsBoolean();

		return config;
	}

	public static SmartPopupActionsConfig createDefaultInstance(Service service) {
		return createInstance(null, service);
	}
	
	/**
	 * Returns null when the file does not exist or reading it throws IOException; otherwise the
	 * file content is parsed as a JSON object and passed to the JSON factory.
	 */
	public static SmartPopupActionsConfig createInstance(File uiConfigFile, MyLibraryItem myLibraryItem, Service service) {
		try {
			if (uiConfigFile.exists()) {
				return createInstance(new JsonParser().parse(FileUtil.readStream(new FileInputStream(uiConfigFile)).toString()).getAsJsonObject(), myLibraryItem, service);
			}
		}
		catch (IOException ee) { }
		return null;
	}
}
