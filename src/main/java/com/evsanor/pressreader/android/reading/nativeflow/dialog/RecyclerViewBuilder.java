/*
 * Wraps AlertDialog.Builder to show a list dialog. Callers chain setTitle and setAdapter, then
 * call show. show builds a vertical RecyclerView with that adapter and a
 * PaginationOnScrollListener, adds an OK button that dismisses, and keeps the shown dialog so
 * dismisDialog can close it later.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.paging.PaginationOnScrollListener;

public class RecyclerViewBuilder {

	private AlertDialog mDialog;
	protected final Context mContext;
	protected final AlertDialog.Builder builder;
	private RecyclerView.Adapter mAdapter;

	public RecyclerViewBuilder(Context context) {
		mContext = context;
		builder = new AlertDialog.Builder(mContext);
	}

	public RecyclerViewBuilder setTitle(String title) {
		builder.setTitle(title);
		return this;
	}

	public RecyclerViewBuilder setTitle(@StringRes int titleId) {
		builder.setTitle(titleId);
		return this;
	}

	public RecyclerViewBuilder setAdapter(RecyclerView.Adapter adapter) {
		mAdapter = adapter;
		return this;
	}


	/**
	 * Each call builds a new RecyclerView, shows a new dialog and replaces the reference in
	 * mDialog; the adapter stays null if setAdapter was never called.
	 */
	public AlertDialog show() {

		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int id) {
				d.dismiss();
			}
		});

		RecyclerView rv = new RecyclerView(mContext);
		rv.setLayoutManager(new LinearLayoutManager(mContext));
		rv.setAdapter(mAdapter);
		rv.addOnScrollListener(new PaginationOnScrollListener());

		builder.setView(rv);
		mDialog = builder.show();

		return mDialog;
	}

	/**
	 * Does nothing if show has not been called yet.
	 */
	public void dismisDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
