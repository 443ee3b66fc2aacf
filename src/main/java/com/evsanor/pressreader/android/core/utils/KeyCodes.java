/*
 * Remaps raw key codes from a layout file: loadKeys parses the file into a shared table keyed by
 * raw code, and getKeyCode translates each event through that table. Both methods lock the same
 * table, so a lookup never sees a half-loaded map.
 */
package com.evsanor.pressreader.android.core.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class KeyCodes {
	private static final SparseIntArray sMapKeys = new SparseIntArray();
	
	public static int getKeyCode(KeyEvent event) {
		synchronized (sMapKeys) {
			final int res = sMapKeys.get(event.getKeyCode());
			// The table returns 0 for an absent entry, so unmapped codes pass through unchanged.
			return res == 0 ? event.getKeyCode() : res;
		}
	}
	
	@TargetApi(12)
	public static void loadKeys(File keyLayout) {
		if (Build.VERSION.SDK_INT < 12) {
			return;
		}
		
		if (!keyLayout.exists() || keyLayout.length() <= 0) {
			return;
		}
		
		BufferedReader source = null;
		String line;
		try {
			source = new BufferedReader(new FileReader(keyLayout));
			synchronized (sMapKeys) {
				sMapKeys.clear();
				while ((line = source.readLine()) != null) {
					line = line.replace(";", "").trim();
					final String [] kv = line.split("=");
					if (kv != null && kv.length == 2) {
						final int key = KeyEvent.keyCodeFromString(kv[0].trim());
						if (key != 0) {
							// For a line such as NAME = 96; raw code 96 maps to the code named
							// NAME, and unknown names give 0 and are skipped.
							sMapKeys.put(Integer.parseInt(kv[1].trim()), key);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			FileUtil.closeStream(source);
		}
	}
}
