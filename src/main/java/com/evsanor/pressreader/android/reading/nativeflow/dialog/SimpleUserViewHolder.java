/*
 * Binds one user JSON object into a list row: the nickname, a placeholder made from the nickname,
 * an avatar loaded through Glide when a photo URL is present, and a tap handler that passes the
 * profile name to an OnUserListener. clean stops the Glide load on the avatar before the base
 * cleanup runs.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;

public class SimpleUserViewHolder extends RecyclerViewAdapter.ViewHolderEx {

	private final TextView avatar_placeholder;
	private final TextView username;
	private final ImageView avatar;
	/**
	 * Prefix for relative avatar paths, read from resources once per holder.
	 */
	private final String mBaseImageUrl;
	
	public SimpleUserViewHolder(View v) {
		super(v);
		
		avatar_placeholder = (TextView) v.findViewById(R.id.avatar_placeholder);
		avatar = (ImageView) v.findViewById(R.id.avatar);
		username = (TextView) v.findViewById(R.id.username);
		mBaseImageUrl = GApp.sInstance.getResources().getString(R.string.base_image_url);
	}
	
	@Override 
	public void clean() {
        Glide.clear(avatar);
		super.clean();
	}
 
	public void bind(JsonElement element, final OnUserListener listener) {
		// Nickname and PhotoUrl must be present and convertible to strings or this throws;
		// ProfileName may be JSON null.
		JsonObject object = element.getAsJsonObject();
		final String nickname = object.get("Nickname").getAsString();
		String avatarUrl = object.get("PhotoUrl").getAsString();
		final JsonElement profileId = object.get("ProfileName");

		username.setText(nickname);
		avatar_placeholder.setText(Comment.getAuthorShortNickName(nickname));
		if (!TextUtils.isEmpty(avatarUrl)) {
			if (avatarUrl.startsWith("//")) {
				avatarUrl = "http:" + avatarUrl;
			}
			if(!avatarUrl.startsWith("http")) {
				avatarUrl = mBaseImageUrl+avatarUrl;
			}
			avatar.setVisibility(View.VISIBLE);
			
			int size;
			// The request uses a square of the avatar's measured width; before the first layout
			// that width is 0, so GlobalConfiguration supplies a fallback for 24.
			if (avatar.getWidth() != 0) {
				size = avatar.getWidth();
			} else {
				size = GlobalConfiguration.getDimensionSize(24);
			}

			// The size is appended as query parameters after '&', so a size of 48 adds
			// "&width=48&height=48" to the URL.
			Glide.with(GApp.sInstance).load(String.format("%s&width=%s&height=%s", avatarUrl, size, size)).crossFade().into(avatar);
		} else {
			// Clearing cancels any earlier load into this reused view before hiding it.
			Glide.clear(avatar);
			avatar.setVisibility(View.GONE);
		}
		
		// A null ProfileName disables the row; the else branch enables it again, which matters
		// because holders are reused across rows.
		if (profileId.isJsonNull()) {
			itemView.setEnabled(false);
		} else {
			itemView.setEnabled(true);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, taps do nothing.
					if (listener != null) {
						listener.showUser(profileId.getAsString());
					}
				}
			});
		}
	}

	public interface OnUserListener {
		void showUser(String profile);
	}

}
