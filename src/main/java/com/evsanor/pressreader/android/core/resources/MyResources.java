/*
 * Serves app strings from downloaded XML string tables, falling back to the packaged resources.
 * The constructor finds a locale-specific table and a default table inside a zip archive. It
 * unpacks each one into a cache folder and parses it into name-keyed tables. getString, getText
 * and getStringArray turn an id into its entry name and check the locale table, then the default
 * table, then the packaged value. prepareResources installs an inflater factory that re-reads
 * widget text from layout XML through the application's Resources.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class MyResources extends Resources {

	private static final String TAG = "MyResources";

	/**
	 * Strings from the locale-specific file, consulted first.
	 */
	private final MyResourceItems items;

	/**
	 * Strings from string.xml in the archive, used when the locale table lacks a key.
	 */
	private final MyResourceItems itemsDefault;

	/**
	 * The default table is read unless both files resolve to the same path, which would only
	 * duplicate the entries. readData returns at once for a null file, so a missing table just
	 * stays empty.
	 */
	public MyResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);

		items = new MyResourceItems();
		items.file = getLanguageFile(false);
		readData(items);
		itemsDefault = new MyResourceItems();
		itemsDefault.file = getLanguageFile(true);
		if (items.file == null || itemsDefault.file == null || !items.file.getAbsolutePath().equals(itemsDefault.file.getAbsolutePath())) {
			readData(itemsDefault);
		}
		debugCheckValues();
	}

	/**
	 * Parses the file with SAX listeners into hash and hashArrays. The shared item holder carries
	 * the name from each start tag to the text callback. A repeated string name overwrites the
	 * earlier value, while a repeated array name appends to the same list. A string with no name
	 * attribute makes Hashtable.put throw on the null key; the error is printed, and entries
	 * parsed before it are kept.
	 */
	private static void readData(final MyResourceItems localItems) {
		if (localItems.file == null) {
			return;
		}
		final MyResourceItem item = new MyResourceItem();
		RootElement root = new RootElement("resources");
		Element string = root.getChild("string");
		string.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				item.tag = attributes.getValue("name");
			}
		});
		string.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				localItems.hash.put(item.tag, getConvertedString(body));
			}
		});
		Element array = root.getChild("string-array");
		array.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				item.tag = attributes.getValue("name");
			}
		});
		Element itemEl = array.getChild("item");
		itemEl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				List<String> keyArr = localItems.hashArrays.get(item.tag);
				if (keyArr == null) {
					keyArr = new ArrayList<>();
					localItems.hashArrays.put(item.tag, keyArr);
				}
				keyArr.add(getConvertedString(body));
			}
		});
		// Open and parse failures are only printed; closeStream runs in finally either way.
		FileInputStream is = null;
		try {
			is = new FileInputStream(localItems.file);
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			FileUtil.closeStream(is);
		}
	}

	// Turns "\n" and "\t" into their characters; a backslash before any other character is dropped.
	private static String getConvertedString(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(i + 1);
				if (next == 'n') {
					c = '\n';
					i++;
				} else if (next == 't') {
					c = '\t';
					i++;
				} else {
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns the unpacked table for the default or current locale, or null when the archive is
	 * missing or empty or has no matching entry. getZipRootFiles maps the archive's root entry
	 * names, and the default table is string.xml.
	 */
	private File getLanguageFile(boolean isDefault) {
		ResourceUrl.StringResourceUrl ru = new ResourceUrl.StringResourceUrl();
		File file = new File(ru.getDirectory(), ru.documentName);
		if (!file.exists() || file.length() == 0 || !file.isFile()) {
			return null;
		}

		Hashtable<String, File> tbl = FileUtil.getZipRootFiles(file.getAbsolutePath());
		File cache = DataStorageHelper.getCacheDir("strings");

		// If we need default resources
		if (isDefault) {
			File def = tbl.get("string.xml");
			if (def == null) {
				Timber.e(TAG, "Unable to find default resource string.xml in file " + file.getAbsolutePath());
				return null;
			}
			return unpackStringResource(ru, cache, def.getName());
		}

		Configuration config = getConfiguration();
		Locale locale = config.locale;
		if (locale != null) {
			String lang = locale.getLanguage();
			if (lang != null && lang.length() != 0) {
				// Candidate names take the form string-<part>.xml in lower case, and any candidate
				// absent from the archive is skipped. For language fr, the single candidate is
				// string-fr.xml. The first candidate that unpacks to a non-empty file is returned.
				String[] langArr = lang.split("-");
				for (int i = langArr.length - 1; i >= 0; i--) {
					StringBuilder builder = new StringBuilder();
					for (int j = 0; j <= i; j++) {
						if (builder.length() != 0) {
							builder.append("-");
						}
						builder.append(langArr[i]);
					}
					String name = "string-" + builder.toString() + ".xml";
					name = name.toLowerCase();
					if (tbl.get(name) == null) {
						continue;
					}
					File newLang = unpackStringResource(ru, cache, name);
					if (newLang != null) {
						return newLang;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Extracts from the archive folder into the cache and returns the cached file, or null if
	 * unzip throws or the file ends up missing or empty.
	 */
	private File unpackStringResource(ResourceUrl.StringResourceUrl ru, File cache, String fileName) {
		List<String> ignoreZipEntries = new ArrayList<>();
		ignoreZipEntries.add(fileName);
		File newLang = new File(cache, fileName);
		// Deleting any cached copy first makes the existence check below reflect this unzip, not a
		// file left from an earlier run.
		newLang.delete();
		try {
			FileUtil.unzip(ru.getDirectory().getAbsolutePath(), cache.getAbsolutePath(), ignoreZipEntries);
		} catch (Throwable t) {
			t.printStackTrace();
			newLang = null;
		}

		newLang = newLang != null && newLang.exists() && newLang.isFile() && newLang.length() != 0 ? newLang : null;
		return newLang;
	}

	/**
	 * Logs each locale key that has no matching string resource, and each key whose value differs
	 * from the packaged one; super.getString bypasses this class's override, so the packaged value
	 * is compared.
	 */
	private void debugCheckValues() {
		for (String k : items.hash.keySet()) {
			int id = getIdentifier(k, "string", GApp.sInstance.getPackageName());
			if (id == 0 || id == -1) {
				Timber.e(TAG, "Unknown translation for " + k);
			} else if (!items.hash.get(k).equals(super.getString(id))) {
				Timber.e(TAG, "Key=" + k + " Value: " + items.hash.get(k)
						+ " Expected: " + super.getString(id));
			}
		}
	}

	/**
	 * Maps an id to its entry name, so the id of R.string.ok gives ok; 0, -1 or a lookup that
	 * throws give null, and the caller then falls back to super.
	 */
	private String getResourceIdentification(int resId) {
		if (resId == 0 || resId == -1) {
			return null;
		}
		String key = null;
		try {
			key = super.getResourceEntryName(resId);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return key;
	}

	@Override
	public String getString(int id) throws NotFoundException {
		String key = getResourceIdentification(id);
		if (key != null && key.length() > 0) {
			if (items.hash.containsKey(key)) {
				return items.hash.get(key);
			}
			if (itemsDefault.hash.containsKey(key)) {
				return itemsDefault.hash.get(key);
			}
		}
		return super.getString(id);
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		String key = getResourceIdentification(id);
		if (key != null && key.length() > 0) {
			if (items.hash.containsKey(key)) {
				return items.hash.get(key);
			}
			if (itemsDefault.hash.containsKey(key)) {
				return itemsDefault.hash.get(key);

			}
		}
		return super.getText(id);
	}

	@Override
	public String[] getStringArray(int id) throws NotFoundException {
		String key = getResourceIdentification(id);
		if (key != null && key.length() > 0) {
			List<String> arr = items.hashArrays.get(key);
			if (arr == null) {
				arr = itemsDefault.hashArrays.get(key);
			}
			if (arr != null) {
				return arr.toArray(new String[arr.size()]);
			}
		}
		return super.getStringArray(id);
	}

	/**
	 * Linear search by exact name, giving -1 when the set has no such attribute.
	 */
	private static int getAttributeIndex(AttributeSet set, String name) {
		for (int i = 0; i < set.getAttributeCount(); i++) {
			if (set.getAttributeName(i).equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gives -1 when the attribute is absent or, through the default passed in, when it holds a
	 * literal instead of a resource reference, so literal layout text stays as inflated.
	 */
	private static int getAttributeResourceValue(AttributeSet set, String name) {
		int id = getAttributeIndex(set, name);
		if (id != -1) {
			return set.getAttributeResourceValue(id, -1);
		}

		return -1;
	}

	/**
	 * Call this once per inflater before inflating, since LayoutInflater.setFactory throws if a
	 * factory is already set. For each handled widget, the factory builds the view from attrs and
	 * then overwrites its text, hint, prompt or entries; returning null lets the inflater create
	 * other views itself.
	 */
	public static void prepareResources(Context context) {
		LayoutInflater.from(context).setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name.equalsIgnoreCase("TextView")
						|| name.equalsIgnoreCase("TitleView")) {
					if (name.equalsIgnoreCase("TextView")) {
						TextView v = new TextView(context, attrs);
						// set text
						int resId = MyResources.getAttributeResourceValue(attrs,  "text");
						if (resId != -1) {
							v.setText(GApp.sInstance.getResources()
									.getString(resId));
						}

						return v;
					}
				}

				else if (name.equalsIgnoreCase("CheckBox")) {
					CheckBox cb = new CheckBox(context, attrs);
					int resId = MyResources.getAttributeResourceValue(attrs, "text");
					if (resId != -1) {
						cb.setText(GApp.sInstance.getResources().getString(
								resId));
					}

					return cb;
				}

				else if (name.equalsIgnoreCase("Button")) {
					Button b = new Button(context, attrs);
					int id = MyResources.getAttributeResourceValue(attrs, "text");
					if (id != -1) {
						b.setText(GApp.sInstance.getResources().getString(id));
					}

					return b;
				}

				else if (name.equalsIgnoreCase("EditText")) {
					EditText et = new EditText(context, attrs);
					int resId = MyResources.getAttributeResourceValue(attrs, "text");
					if (resId != -1) {
						et.setText(GApp.sInstance.getResources().getString(
								resId));
					}
					resId = MyResources.getAttributeResourceValue(attrs, "hint");
					if (resId != -1) {
						et.setHint(GApp.sInstance.getResources()
								.getString(resId));
					}

					return et;
				}

				else if (name.equalsIgnoreCase("Spinner")) {
					Spinner spinner = new Spinner(context, attrs);
					int resId = MyResources.getAttributeResourceValue(attrs, "prompt");
					if (resId != -1) {
						spinner.setPrompt(GApp.sInstance.getResources()
								.getString(resId));
					}
					resId = MyResources.getAttributeResourceValue(attrs, "entries");
					if (resId != -1) {
						String[] array = GApp.sInstance.getResources()
								.getStringArray(resId);
						if (array != null) {
							// The entries array replaces the adapter from attrs with one that uses
							// the platform's simple spinner layouts.
							ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
									context, android.R.layout.simple_spinner_item,
									array);
							spinnerArrayAdapter
									.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(spinnerArrayAdapter);
						}
					}

					return spinner;
				}

				return null;
			}
		});
	}

	/**
	 * file is null when no table was found, which leaves both tables empty.
	 */
	private static class MyResourceItems {
		public File file;

		public final Hashtable<String, String> hash = new Hashtable<>();
		public final Hashtable<String, List<String>> hashArrays = new Hashtable<>();
	}

	/**
	 * Mutable holder so the anonymous listeners can share the current element's name.
	 */
	private static class MyResourceItem {
		public String tag;
	}
}
