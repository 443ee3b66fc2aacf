/*
 * Builds a search result row by inflating search_list_item into itself and keeping direct
 * references to its title, avatar image, placeholder text and container for the code that binds
 * data. clean drops the stored url, cancels any Glide request on the image and clears its
 * drawable. It runs whenever the view is temporarily detached, so the row comes back without the
 * previous image.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsanor.pressreader.android.R;

public class SearchListItem extends RelativeLayout {

    public final TextView txtTitle;
    public final ImageView image;
    public String url;
    public View contentView;
    public final TextView avatar_placeholder;
    public final View imageParent;

    public SearchListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_list_item, this);
        imageParent = findViewById(R.id.imageParent);
        txtTitle = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.avatar);
        contentView = findViewById(R.id.contentView);
        avatar_placeholder = (TextView) findViewById(R.id.avatar_placeholder);
    }

    public void clean() {
        url = null;
        Glide.clear(image);
        image.setImageResource(0);
    }

    @Override
    public void onStartTemporaryDetach() {
        clean();
        super.onStartTemporaryDetach();
    }

}
