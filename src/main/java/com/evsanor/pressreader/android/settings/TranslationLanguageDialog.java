/*
 * Edits a TranslationLanguages object in place. A checkbox turns translation on or off and shows
 * or hides the language section. A spinner sets the current language, and a list marks languages
 * as ignored. The enabled flag and current language are written as soon as they change. The ignore
 * list is written only on dismiss, collected from the mIsIgnored flags on the Translation objects,
 * and then the optional listener is told.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import java.util.ArrayList;
import java.util.List;

public class TranslationLanguageDialog extends Dialog
{
	/**
	 * Callers implement this to hear about dismissal; it is called only after the ignore list has
	 * been saved.
	 */
	public interface Listener extends OnDismissListener
	{
	}

    /**
     * May stay null; dismissal then only saves the ignore list.
     */
    public Listener listener;

	private final Context mContext;
	private final TranslationLanguages mTranslationLanguages;
	private final ListView list;
	private final ViewGroup translateLayout;

	public TranslationLanguageDialog(Context context, final TranslationLanguages languages)
	{
		super(context);
		mContext = context;
		mTranslationLanguages = languages;
		setTitle(R.string.autotranslate);

		final View translateContainer = LayoutInflater.from(context).inflate(R.layout.translate_language, null);
		CheckBox useTranslation = (CheckBox)translateContainer.findViewById(R.id.chEnabled);
		translateLayout = (ViewGroup) translateContainer.findViewById(R.id.translateLayout);
		Spinner translateLanguages = (Spinner) translateContainer.findViewById(R.id.spLanguages);
		list = (ListView) translateContainer.findViewById(R.id.list);

		ArrayAdapter<String> translationListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		// Names are added in getAll() order so spinner positions match list indexes, which the
		// selection handler relies on when it calls get(position).
		for (TranslationLanguages.Translation t :  mTranslationLanguages.getAll())
		{
			translationListAdapter.add(t.displayName);
		}
		translateLanguages.setAdapter(translationListAdapter);
		translateLanguages.setSelection(mTranslationLanguages.getAll().indexOf(mTranslationLanguages.getCurrent()));

		// A spinner also reports its initial selection after layout, which just sets the same
		// current language again.
		translateLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
			{
				TranslationLanguages.Translation language = mTranslationLanguages.getAll().get(position);
				mTranslationLanguages.setCurrent(language);
			}

			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});

		useTranslation.setChecked(mTranslationLanguages.isEnabled());
		// The language section is visible only while translation is enabled, both at start and
		// after each toggle.
		translateLayout.setVisibility(mTranslationLanguages.isEnabled()? View.VISIBLE : View.GONE);

		useTranslation.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mTranslationLanguages.setEnabled(isChecked);
				translateLayout.setVisibility(mTranslationLanguages.isEnabled()? View.VISIBLE : View.GONE);
			}
		} );

		// The adapter works on the same Translation objects returned by getAll() and marks them
		// directly.
		list.setAdapter(new IgnoreLanguageAdapter(mTranslationLanguages.getAll(), mTranslationLanguages.getIgnoreLanguageList()));

		setContentView(translateContainer);

		setOnDismissListener(new OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				List<TranslationLanguages.Translation> mIgnoreLanguages = new ArrayList<TranslationLanguages.Translation>();
				// Reads back the flags the row checkboxes changed; the ignore list is saved only
				// here, on dismiss.
				for (TranslationLanguages.Translation translation : ((IgnoreLanguageAdapter)list.getAdapter()).getAllLanguages())
				{
					if (translation.mIsIgnored)
					{
						mIgnoreLanguages.add(translation);
					}
				}
				mTranslationLanguages.setIgnoreLanguage(mIgnoreLanguages);

				if (listener != null)
				{
					listener.onDismiss(dialog);
				}
			}
		});
	}

	private class IgnoreLanguageAdapter extends BaseAdapter
	{

		private final LayoutInflater mInflater;
		private final List<TranslationLanguages.Translation> mAllLanguageList;

		/**
		 * Marks each shared Translation as ignored when its two-letter ISO code is in the saved
		 * ignore list; with a list of ["de"], only the translation whose name2ISO is "de" starts
		 * checked.
		 */
		private IgnoreLanguageAdapter(List<TranslationLanguages.Translation> allLanguages, List<String> ignoreLanguages)
		{
			mAllLanguageList = allLanguages;
			for (TranslationLanguages.Translation translation : mAllLanguageList)
			{
				translation.mIsIgnored = ignoreLanguages.contains(translation.name2ISO);
			}
			// Uses the outer dialog's context for inflation.
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public List<TranslationLanguages.Translation> getAllLanguages()
		{
			return mAllLanguageList;
		}

		@Override
		public int getCount()
		{
			return mAllLanguageList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mAllLanguageList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each row is inflated fresh and bound to the Translation at its position.
			final View view = mInflater.inflate(R.layout.text_check_box_row, null);
			final TranslationLanguages.Translation translation = mAllLanguageList.get(position);

			((TextView)view.findViewById(R.id.text)).setText(translation.displayName);

			CheckBox checkBox = (CheckBox)view.findViewById(R.id.ignored);
			checkBox.setChecked(translation.mIsIgnored);
			// The listener is attached after setChecked, so setting the initial state does not
			// fire it.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Writes straight into the shared Translation object; nothing is saved until
					// the dialog is dismissed.
					translation.mIsIgnored = isChecked;
				}
			});
			return view;
		}
	}
}
