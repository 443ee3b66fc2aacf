/*
 * Shows the settings sections as a single-choice list. Each row position maps through
 * Settings.MenuItems to a section id, and clicks pass that id to the host Settings activity. When
 * the view is created, a click on the default position is simulated so a section opens straight
 * away.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;

public class SettingsMenuFragment extends Fragment {

	/**
	 * A zero-based row position, not a section id.
	 */
	private int defaultSection = 0;
	
	/**
	 * @param defaultMenuItem - specify the section needs to be selected automatically after this fragment is added
	 */
	public static SettingsMenuFragment createInstance(int defaultMenuItem) {
		SettingsMenuFragment instance = new SettingsMenuFragment();
		// The argument is one-based, so createInstance(2) selects position 1, the second row,
		// whatever id MenuItems holds there.
		instance.defaultSection = defaultMenuItem - 1;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ListView listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((Settings) getActivity()).onSelected(listView,
						Settings.MenuItems[position]);

			}
		});

		BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Row count comes from an overridable method, so subclasses can show fewer or more
				// rows than MenuItems holds.
				return getItemsCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = View.inflate(getActivity(),
						R.layout.settings_menu_list_item, null);
				TextView text = (TextView) view.findViewById(R.id.title);
				setItemLabel(position, text);
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		selectDefaultItem(listView);
		
		return listView;
	}

	protected void selectDefaultItem(ListView listView) {
		// performItemClick runs the item click listener set above, so the host is told about the
		// default section exactly as if the user tapped it.
		listView.performItemClick(listView, defaultSection, 0);
	}

	protected void setItemLabel(int position, TextView textView) {
		// The label is picked by the section id stored at this position; ids 1 to 6 have labels,
		// and any other id leaves the layout's default text.
		int item = Settings.MenuItems[position];
		switch (item) {
		case 1:
			textView.setText(R.string.general);
			break;
		case 2:
			textView.setText(R.string.reading);
			break;
		case 3:
			textView.setText(R.string.hotspots);
			break;
		case 4:
			textView.setText(R.string.information);
			break;
		case 5:
			textView.setText(R.string.for_publishers);
			break;
		case 6:
			textView.setText("DEBUG MODE");
			break;
		default:
			break;
		}
	}

	protected int getItemsCount() {
		return Settings.MenuItems.length;
	}
	
	

}
