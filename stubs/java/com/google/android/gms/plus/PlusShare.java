package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for com.google.android.gms.plus.PlusShare (play-services-plus, not served by any
 * registry reachable here): only the members the project calls. The Builder makes a plain
 * ACTION_SEND intent carrying the text, with the content URL added to the text when it is not
 * already in it.
 */
public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private CharSequence mText;
        private Uri mContentUrl;

        public Builder(Context context) {
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mContentUrl = uri;
            return this;
        }

        public Intent getIntent() {
            String text = mText == null ? "" : mText.toString();
            if (mContentUrl != null && !text.contains(mContentUrl.toString())) {
                text = TextUtils.isEmpty(text) ? mContentUrl.toString() : text + " " + mContentUrl;
            }
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return mIntent;
        }
    }
}
