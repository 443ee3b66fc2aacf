/*
 * A RecyclerView adapter base that calls clean() on each recycled holder of type ViewHolderEx
 * before the framework's own recycling; clean is empty by default, so holders override it for any
 * per-item teardown.
 */
package com.evsanor.pressreader.android.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	@Override
	public void onViewRecycled(@NonNull VH holder) {
		if (holder instanceof ViewHolderEx) {
			((ViewHolderEx)holder).clean();
		}
		super.onViewRecycled(holder);
	}

	public static class ViewHolderEx extends RecyclerView.ViewHolder {

		public ViewHolderEx(View itemView) {
			super(itemView);
		}

		public void clean() {

		}
	}
}
