package com.evsanor.pressreader.android.core.catalog.trx;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of titles from the catalog's "groups" node, stored by NewspaperGroupDbAdapter.
 * The titles are merged into one list entry once at least minItems of them are listed.
 */
public class NewspaperGroup {
	public long serviceId;
	public int minItems;
	public String name;
	public List<String> cids = new ArrayList<String>();
}
