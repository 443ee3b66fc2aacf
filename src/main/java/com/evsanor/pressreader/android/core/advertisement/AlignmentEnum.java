package com.evsanor.pressreader.android.core.advertisement;

import android.view.Gravity;

/**
 * Screen edge a popup advertisement opens from.
 */
public enum AlignmentEnum {
	LEFT,
	TOP,
	RIGHT,
	BOTTOM;

	/**
	 * Matching ignores case. Null or any other value gives null.
	 */
	public static AlignmentEnum parse(String alignment) {
		if (alignment == null)
			return null;

		switch (alignment.toLowerCase()) {
			case "left": return LEFT;
			case "top": return TOP;
			case "right": return RIGHT;
			case "bottom": return BOTTOM;
			default: return null;
		}
	}

	/**
	 * The Gravity that places a popup on the given edge.
	 *
	 * @throws IllegalArgumentException for a null alignment
	 */
	public static int parseGravity(AlignmentEnum alignment) {
		if (alignment == null)
			throw new IllegalArgumentException("No alignment");

		switch (alignment) {
			case LEFT: return Gravity.LEFT;
			case TOP: return Gravity.TOP;
			case RIGHT: return Gravity.RIGHT;
			default: return Gravity.BOTTOM;
		}
	}
}
