/*
 * Shows one opinion in a RecyclerView row: its text, its visible followers count in grey, its
 * total followers and a follow icon. setOpinion binds the data and, when opinionController is set,
 * ties the icon tap to doChangeFollow and shows a spinner while that opinion's request is in
 * flight. The constructor checks the theme so that, on a white-primary theme, the not-followed
 * icon is tinted grey instead of white.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;

public class OpinionHolder extends RecyclerView.ViewHolder {
    /**
     * True when the theme's colorPrimary resolves to the white color resource; decides the tint of
     * the not-followed icon.
     */
    private boolean mPlusWhiteTheme;
    private static final int PlusWhiteColor = Color.parseColor("#adadad");
    public final ImageView status_icon;
    public final TextView title;
    public final TextView count;
    public final ProgressBar status_progress;
    public final View status_layout;
    public View lineBottom;
    public OpinionController opinionController;
    public Opinion item;
    private int ic_done;
    private int ic_plus_one;

    public OpinionHolder(View itemView) {
        super(itemView);
        status_icon = itemView.findViewById(R.id.status_icon);
        title = itemView.findViewById(R.id.title);
        count = itemView.findViewById(R.id.count);
        status_progress = itemView.findViewById(R.id.status_progress);
        status_layout = itemView.findViewById(R.id.status_layout);

        lineBottom =  itemView.findViewById(R.id.divider);

        // When colorPrimary does not resolve, the flag stays false and the white tint is used.
        TypedValue typedValue = new TypedValue();
        ic_done = R.drawable.ic_done;
        ic_plus_one = R.drawable.ic_plus_one;
        Resources.Theme theme = itemView.getContext().getTheme();
        if (theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            setWhiteTheme(typedValue.resourceId == R.color.white);
        }
    }

    public void setWhiteTheme(boolean whiteTheme) {
        mPlusWhiteTheme = whiteTheme;
    }

    /**
     * Called again on each rebind, so every view state here is set again rather than kept from the
     * last opinion.
     */
    public void setOpinion(Opinion opinion) {
        item = opinion;

        title.setText(opinion.text);
        // For 3 visible followers the title becomes the text followed by " (+3)" in grey; with 0
        // or fewer nothing is added.
        if (opinion.numberOfVisibleFollowers > 0) {
            Spannable spannable = new SpannableString(String.format(" (+%d)", opinion.numberOfVisibleFollowers));
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.append(spannable);
        }
        count.setText(String.valueOf(opinion.numberOfFollowers));

        status_icon.setImageResource(opinion.followedByCurrentUser ? ic_done : ic_plus_one);
        // Followed opinions get the green tint; others get grey on a white theme and white on any
        // other.
        status_icon.setColorFilter(opinion.followedByCurrentUser ? itemView.getResources().getColor(R.color.pressreader_main_green) : mPlusWhiteTheme?PlusWhiteColor:Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Replaces any click listener set earlier on status_layout, such as the one from
        // takeControfOf.
        if (opinionController != null) {
            status_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    opinionController.doChangeFollow(v.getContext(), item);
                }
            });

            boolean opinionProcessing = opinionController.isFollowingProcessing(opinion);
            status_progress.setVisibility(opinionProcessing ? View.VISIBLE : View.GONE);
            // INVISIBLE keeps the icon's space, so the row does not shift while the spinner shows.
            status_icon.setVisibility(opinionProcessing ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public Opinion getOpinion() {
        return item;
    }
}
