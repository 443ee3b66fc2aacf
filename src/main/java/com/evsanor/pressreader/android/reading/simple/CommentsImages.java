/*
 * Shows thumbnails for comment attachments. Each image is downloaded from the online source at the
 * requested width, and each bitmap that is shown is stored in an optional shared LRU cache.
 * loadImages sets the play-icon flag before calling the base class, and addThumbnailView reads
 * that flag, wrapping each thumbnail in a video attachment layout when the flag is set.
 */
package com.evsanor.pressreader.android.reading.simple;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.LruCache;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentImage;
import com.evsanor.pressreader.android.reading.nativeflow.model.CommentVideoAttachment;

import ep.odyssey.PdfDocumentController;

import java.io.File;
import java.util.List;

public class CommentsImages extends ArticleImages
{
    private boolean mDrawPlayIcon;
    /**
     * Supplied from outside. Each bitmap that is shown is stored in it, keyed by the Image held in
     * the ImageView's tag.
     */
    private LruCache<Image, Bitmap> mImageCache;

    public CommentsImages(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setImageCache(LruCache<Image, Bitmap> imageCache)
    {
        this.mImageCache = imageCache;
    }

    @Override
    protected void setImageBitmap(ImageView imageView, Bitmap bitmap)
    {
        // A view that has not been measured gets no bitmap, and nothing is cached for it. Any
        // exception while setting or caching is printed and dropped.
        if (imageView == null || imageView.getWidth() == 0 || imageView.getHeight() == 0)
        {
            return;
        }

        try
        {
            super.setImageBitmap(imageView, bitmap);
            if (mImageCache != null)
            {
                mImageCache.put((Image) imageView.getTag(), bitmap);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected File getImageBySize(ImageInfo info, Image image, PdfDocumentController controller)
    {
        // Always fetches online at info.width; the PDF controller is not used.
        return ArticleImageUtils.downloadImageFromOnline(image, info.width, false);
    }

    @Override
    public void loadImages(List<Image> images, final Image topImage, final PdfDocumentController document, final int textFlowColumnWidth)
    {
        // Only the first image decides the play icon. mDrawPlayIcon is recomputed on every load.
        mDrawPlayIcon = false;
        if (images.size() > 0 && images.get(0) instanceof CommentImage)
        {
            CommentImage commentImage = (CommentImage) images.get(0);

            if (commentImage.getCommentAttachment() instanceof CommentVideoAttachment)
                mDrawPlayIcon = true;
        }

        super.loadImages(images, topImage, document, textFlowColumnWidth);
    }

    @Override
    protected boolean clearOnDetached()
    {
        return false;
    }

    @Override
    protected void addThumbnailView(ViewGroup llImages, View itemView, LinearLayout.LayoutParams params)
    {
        // When the flag is set, every thumbnail of the load is wrapped in comment_video_attachment
        // and inserted as that layout's first child.
        if (mDrawPlayIcon)
        {
            ViewGroup vgItem = (ViewGroup) LayoutInflater.from(llImages.getContext()).inflate(R.layout.comment_video_attachment, null);
            vgItem.addView(itemView, 0);

            llImages.addView(vgItem, params);
        }
        else
        {
            llImages.addView(itemView, params);
        }
    }
}
