/*
 * Bookmark entry view for an article's social info. It inflates its layout into itself and exposes
 * the avatar, placeholder, username, date, text and more views as public fields for the caller to
 * fill. On detach it clears any Glide request on the avatar, so a load that finishes later does
 * not target a view that is no longer shown.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsanor.pressreader.android.R;

public class SocialInfoBookmark extends LinearLayout {

    public final TextView txtAvatarPlaceholder;
    public final ImageView txtAvatar;
    public final TextView txtUsername;
    public final TextView txtPostDate;
    public final TextView txtText;
    public final TextView txtMore;

    public SocialInfoBookmark(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.article_socialinfo_bookmark, this);
        txtAvatarPlaceholder = (TextView) findViewById(R.id.avatar_placeholder);
        txtAvatar = (ImageView) findViewById(R.id.avatar);
        txtUsername = (TextView) findViewById(R.id.username);
        txtPostDate = (TextView) findViewById(R.id.post_date);
        txtText = (TextView) findViewById(R.id.text);
        txtMore = (TextView) findViewById(R.id.text_more);
    }


    @Override
    protected void onDetachedFromWindow() {
        Glide.clear(txtAvatar);
        super.onDetachedFromWindow();
    }
}
