/*
 * Lists translation languages by display name for an AdapterView and reports a tap on a row to an
 * OnItemSelectedListener. The listener is called with a null parent and view and receives the
 * position as both position and id.
 */
package com.evsanor.pressreader.android.reading.nativeflow.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import java.util.List;

public class TranslationsAdapter extends BaseAdapter {

    private Context mContext;
    private List<TranslationLanguages.Translation> mTranslations;
    private AdapterView.OnItemSelectedListener mListener;

    public TranslationsAdapter(Context context, List<TranslationLanguages.Translation> translations, AdapterView.OnItemSelectedListener listener) {
        mContext = context;
        mTranslations = translations;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mTranslations.size();
    }

    @Override
    public Object getItem(int position) {
        return mTranslations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart; the click handler passes the
        // position in the id slot instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.translation_item, parent, false);
        }
        final TextView translationView = convertView.findViewById(R.id.translation_item);
        translationView.setText(mTranslations.get(position).displayName);
        // The click listener is set again on every call, so a recycled row reports its current
        // position rather than the one it was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemSelected(null, null, position, position);
            }
        });
        return convertView;
    }
}
