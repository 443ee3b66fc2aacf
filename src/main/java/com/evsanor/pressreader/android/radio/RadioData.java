/*
 * Pairs a radio item with its library item so both travel as one message object to the radio
 * service, which reads them when an issue is loaded.
 */
package com.evsanor.pressreader.android.radio;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

public class RadioData {

	private RadioItem mRadioItem;
	private MyLibraryItem mMyLibraryItem;

	public RadioData(RadioItem radioItem, MyLibraryItem myLibraryItem) {
		mRadioItem = radioItem;
		mMyLibraryItem = myLibraryItem;
	}

	public RadioItem getRadioItem() {
		return mRadioItem;
	}

	public MyLibraryItem getMyLibraryItem() {
		return mMyLibraryItem;
	}
}
