/*
 * Holds a run of text with its layout rectangles, plus a SAX loader that builds one per element:
 * the start listener creates a fresh block, the "text" and "rect" child listeners fill it, and
 * getTextBlock hands it out unless nothing was parsed.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class TextBlock {
	public static class Loader {
		private TextBlock mTextBlock;

		public Loader(Element node) {
			node.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					mTextBlock = new TextBlock();
				}
			});
			node.getChild("text").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					mTextBlock.mText = body;
				}
			});
			node.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					// Rectangle strings for which LayoutRect.create returns null are skipped.
					LayoutRect rect = LayoutRect.create(body);
					if (rect != null)
						mTextBlock.mRects.add(rect);
				}
			});
		}

		public void reset() {
			mTextBlock = null;
		}

		public TextBlock getTextBlock() {
			// Null when no element has started since the last reset or the block has neither text
			// nor rectangles.
			if (mTextBlock == null || mTextBlock.isEmpty())
				return null;
			return mTextBlock;
		}
	}

	private String mText;
	private final List<LayoutRect> mRects = new ArrayList<LayoutRect>();

	public TextBlock() {
	}

	public TextBlock(final String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public List<LayoutRect> getRects() {
		return mRects;
	}

	public boolean isEmpty() {
		// A block with rectangles but no text, or text but no rectangles, still counts as
		// non-empty.
		return TextUtils.isEmpty(mText) && mRects.size() == 0;
	}

	@Override
	public String toString() {
		return mText;
	}
}
