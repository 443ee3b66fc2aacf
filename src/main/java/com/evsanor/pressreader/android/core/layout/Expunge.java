package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * An area of a page that the publisher withholds: its rects are covered with the fill colour,
 * framed by the border and labelled. Read from the licence, kept in the expunges table and drawn
 * over the page image.
 */
public class Expunge {

	public enum BorderStyle {
		None, Solid, Dashed, Dotted;

		/**
		 * An unknown or missing name gives Solid.
		 */
		static BorderStyle parse(String name) {
			for (BorderStyle style : values()) {
				if (style.name().equalsIgnoreCase(name)) {
					return style;
				}
			}
			return Solid;
		}
	}

	public enum BorderThickness {
		Thin(1), Medium(2), Thick(4);

		/** Stroke width in page units. */
		final int width;

		BorderThickness(int width) {
			this.width = width;
		}

		/**
		 * An unknown or missing name gives Thin.
		 */
		static BorderThickness parse(String name) {
			for (BorderThickness thickness : values()) {
				if (thickness.name().equalsIgnoreCase(name)) {
					return thickness;
				}
			}
			return Thin;
		}
	}

	private long mMyLibraryItemId;
	private int mPageNumber;
	private String mLabel;
	private int mOrientation;
	private String mFontName;
	private int mFontSize;
	private int mFontColor;
	private BorderStyle mBorderStyle;
	private BorderThickness mBorderThickness;
	private int mBorderColor;
	private int mFillColor;
	private final List<LayoutRect> mRects = new ArrayList<LayoutRect>();

	private Expunge() {
	}

	/**
	 * Reads the Expunge elements of the licence's DocumentInfo/Expunges (namespace path):
	 * <pre>
	 * &lt;Expunges&gt;
	 *   &lt;Expunge PageNumber="1" Label="text" LabelOrientation="0|90|180|270" FontName="sans-serif"
	 *       FontSize="12" FontColor="AARRGGBB|RRGGBB" BorderStyle="None|Solid|Dashed|Dotted"
	 *       BorderThickness="Thin|Medium|Thick" BorderColor="..." FillColor="..."&gt;
	 *     &lt;Rect X="0" Y="0" W="100" H="50"/&gt;   (page units, one or more)
	 *   &lt;/Expunge&gt;
	 * &lt;/Expunges&gt;
	 * </pre>
	 * and stores them for the item when the Expunges element ends.
	 */
	public static class LoaderFromLicenseXml {
		private List<Expunge> mExpunges;
		private Expunge mExpunge;

		public LoaderFromLicenseXml(final MyLibraryItem item, String path, Element expungesElement) {
			expungesElement.setEndElementListener(new EndElementListener() {
				@Override
				public void end() {
					if (mExpunges != null)
						ExpungeDbAdapter.insert(mExpunges);
				}
			});
			Element expungeElement = expungesElement.getChild(path, "Expunge");
			expungeElement.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					if (mExpunges == null)
						mExpunges = new ArrayList<Expunge>();
					mExpunge = new Expunge();
					mExpunge.mMyLibraryItemId = item.getId();
					mExpunge.mPageNumber = Integer.parseInt(attributes.getValue("PageNumber"));
					mExpunge.mLabel = attributes.getValue("Label") == null ? "" : attributes.getValue("Label");
					mExpunge.mOrientation = parseInt(attributes.getValue("LabelOrientation"), 0);
					mExpunge.mFontName = attributes.getValue("FontName") == null ? "" : attributes.getValue("FontName");
					mExpunge.mFontSize = parseInt(attributes.getValue("FontSize"), 12);
					mExpunge.mFontColor = parseColor(attributes.getValue("FontColor"), 0xff000000);
					mExpunge.mBorderStyle = BorderStyle.parse(attributes.getValue("BorderStyle"));
					mExpunge.mBorderThickness = BorderThickness.parse(attributes.getValue("BorderThickness"));
					mExpunge.mBorderColor = parseColor(attributes.getValue("BorderColor"), 0xff000000);
					mExpunge.mFillColor = parseColor(attributes.getValue("FillColor"), 0xffffffff);
					mExpunges.add(mExpunge);
				}
			});
			expungeElement.getChild(path, "Rect").setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					mExpunge.mRects.add(new LayoutRect(attributes.getValue("X"), attributes.getValue("Y"),
							attributes.getValue("W"), attributes.getValue("H")));
				}
			});
		}
	}

	private static int parseInt(String value, int defaultValue) {
		if (TextUtils.isEmpty(value))
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Hex ARGB; six digits are taken as opaque RGB.
	 */
	private static int parseColor(String value, int defaultValue) {
		if (TextUtils.isEmpty(value))
			return defaultValue;
		try {
			String hex = value.trim();
			int color = (int) Long.parseLong(hex, 16);
			return hex.length() <= 6 ? color | 0xff000000 : color;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The stored expunges of the layout's library item, in any page order. Empty when there are
	 * none or no database.
	 */
	public static List<Expunge> loadFromDb(IssueLayout layout) {
		List<Expunge> result = new ArrayList<Expunge>();
		Cursor c = ExpungeDbAdapter.getExpunges(layout.getMyLibraryItem());
		if (c == null)
			return result;
		try {
			int itemIdIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.MY_LIBRARY_ITEM_ID);
			int pageNumberIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.PAGE_NUMBER);
			int labelIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.LABEL);
			int orientationIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.LABEL_ORIENTATION);
			int fontNameIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.FONTNAME);
			int fontSizeIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.FONTSIZE);
			int fontColorIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.FONTCOLOR);
			int borderStyleIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.BORDER_STYLE);
			int borderThicknessIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.BORDER_THICKNESS);
			int borderColorIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.BORDER_COLOR);
			int fillColorIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.FILL_COLOR);
			int rectsIndex = c.getColumnIndex(ExpungeDbAdapter.Columns.RECTS);
			while (c.moveToNext()) {
				Expunge expunge = new Expunge();
				expunge.mMyLibraryItemId = c.getLong(itemIdIndex);
				expunge.mPageNumber = c.getInt(pageNumberIndex);
				expunge.mLabel = c.getString(labelIndex);
				expunge.mOrientation = c.getInt(orientationIndex);
				expunge.mFontName = c.getString(fontNameIndex);
				expunge.mFontSize = c.getInt(fontSizeIndex);
				expunge.mFontColor = c.getInt(fontColorIndex);
				// Style and thickness are stored as ordinals (see ExpungeDbAdapter).
				expunge.mBorderStyle = BorderStyle.values()[c.getInt(borderStyleIndex)];
				expunge.mBorderThickness = BorderThickness.values()[c.getInt(borderThicknessIndex)];
				expunge.mBorderColor = c.getInt(borderColorIndex);
				expunge.mFillColor = c.getInt(fillColorIndex);
				// The rects column is the Gson form of the list: [{"x":..,"y":..,"width":..,"height":..}]
				JsonArray rects = new JsonParser().parse(c.getString(rectsIndex)).getAsJsonArray();
				for (JsonElement element : rects) {
					JsonObject rect = element.getAsJsonObject();
					expunge.mRects.add(new LayoutRect(rect.get("x").getAsInt(), rect.get("y").getAsInt(),
							rect.get("width").getAsInt(), rect.get("height").getAsInt()));
				}
				result.add(expunge);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Draws the expunge over a page whose top-left corner is at (x, y) on the canvas, with page
	 * units multiplied by scale: each rect is filled, framed and carries the label centred,
	 * turned by the label orientation (degrees, counter-clockwise) and clipped to the rect.
	 */
	public void draw(Canvas canvas, float x, float y, float scale) {
		Paint fill = new Paint();
		fill.setStyle(Paint.Style.FILL);
		fill.setColor(mFillColor);

		Paint border = null;
		if (mBorderStyle != BorderStyle.None) {
			border = new Paint(Paint.ANTI_ALIAS_FLAG);
			border.setStyle(Paint.Style.STROKE);
			border.setColor(mBorderColor);
			float strokeWidth = Math.max(1f, mBorderThickness.width * scale);
			border.setStrokeWidth(strokeWidth);
			if (mBorderStyle == BorderStyle.Dashed) {
				border.setPathEffect(new DashPathEffect(new float[] { 4 * strokeWidth, 2 * strokeWidth }, 0));
			} else if (mBorderStyle == BorderStyle.Dotted) {
				border.setPathEffect(new DashPathEffect(new float[] { strokeWidth, strokeWidth }, 0));
			}
		}

		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(mFontColor);
		text.setTextSize(Math.max(1f, mFontSize * scale));
		text.setTextAlign(Paint.Align.CENTER);
		if (!TextUtils.isEmpty(mFontName)) {
			text.setTypeface(Typeface.create(mFontName, Typeface.NORMAL));
		}

		for (LayoutRect rect : mRects) {
			RectF area = rect.getRectF(scale);
			area.offset(x, y);
			canvas.drawRect(area, fill);
			if (border != null) {
				canvas.drawRect(area, border);
			}
			if (!TextUtils.isEmpty(mLabel)) {
				canvas.save();
				canvas.clipRect(area);
				canvas.rotate(-mOrientation, area.centerX(), area.centerY());
				canvas.drawText(mLabel, area.centerX(), area.centerY() - (text.descent() + text.ascent()) / 2, text);
				canvas.restore();
			}
		}
	}

	public long getMyLibraryItemId() {
		return mMyLibraryItemId;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public String getLabel() {
		return mLabel;
	}

	/**
	 * The label's turn in degrees.
	 */
	public int getOrientation() {
		return mOrientation;
	}

	public String getFontName() {
		return mFontName;
	}

	public int getFontSize() {
		return mFontSize;
	}

	public int getFontColor() {
		return mFontColor;
	}

	public BorderStyle getBorderStyle() {
		return mBorderStyle;
	}

	public BorderThickness getBorderThickness() {
		return mBorderThickness;
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	public int getFillColor() {
		return mFillColor;
	}

	public List<LayoutRect> getRects() {
		return mRects;
	}
}
