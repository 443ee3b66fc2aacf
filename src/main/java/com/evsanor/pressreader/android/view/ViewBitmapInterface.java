package com.evsanor.pressreader.android.view;

import android.graphics.Bitmap;

/**
 * A view that is not an ImageView but takes the bitmaps loaded for it by ImageLoaderManager.
 * oldCached tells that the bitmap came from an older cache entry; tag is the load's tag.
 */
public interface ViewBitmapInterface {
    void setImageBitmap(Bitmap bitmap, boolean oldCached, Object tag);
}
