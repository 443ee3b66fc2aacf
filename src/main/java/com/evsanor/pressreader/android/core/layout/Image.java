package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;

/**
 * An article picture: its region on the page, caption and byline. Pictures of a downloaded issue
 * are cut from the page by region; online ones are fetched from their source URL.
 */
public class Image {

    private Article mArticle;
    private UUID mRegionGuid;
    private LayoutRect mRect;
    private TextBlock mCaption;
    private TextBlock mByline;
    private String mSrcUrl;

    protected Image() {
    }

    /**
     * layout.xml: reads the {@code <image>} elements inside {@code <article>}:
     * <pre>
     * &lt;image region-id="UUID of the picture region"&gt;
     *     &lt;rect&gt;x y width height&lt;/rect&gt;                       (page units)
     *     &lt;caption&gt;&lt;text&gt;...&lt;/text&gt;&lt;rect&gt;x y w h&lt;/rect&gt;&lt;/caption&gt;   (optional)
     *     &lt;byline&gt;&lt;text&gt;...&lt;/text&gt;&lt;rect&gt;x y w h&lt;/rect&gt;&lt;/byline&gt;     (optional)
     * &lt;/image&gt;
     * </pre>
     * Article JSON (parse): an object of the "Images" array, or a featured "Image":
     * "Id" (region UUID, optional), "Url" (source URL), "Width" and "Height" (the rect is
     * "0 0 Width Height", absent without both), "Text" (caption) and "Byline", each either a
     * string or an object with a "Text" string.
     */
    public static class Loader {

        private List<Image> mImages = new ArrayList<>();
        private Image mImage;
        private Article mArticle;

        public Loader(Element imageElement) {
            final TextBlock.Loader captionLoader = new TextBlock.Loader(imageElement.getChild("caption"));
            final TextBlock.Loader bylineLoader = new TextBlock.Loader(imageElement.getChild("byline"));

            imageElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mImage = new Image();
                    mImage.mArticle = mArticle;
                    String regionId = attributes.getValue("region-id");
                    if (regionId != null) {
                        mImage.mRegionGuid = UUID.fromString(regionId);
                    }
                }
            });

            imageElement.getChild("rect").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    mImage.mRect = LayoutRect.create(body);
                }
            });

            imageElement.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    mImage.mCaption = captionLoader.getTextBlock();
                    captionLoader.reset();

                    mImage.mByline = bylineLoader.getTextBlock();
                    bylineLoader.reset();

                    mImages.add(mImage);
                }
            });
        }

        /**
         * The article that images parsed from now on belong to.
         */
        public void setArticle(Article article) {
            mArticle = article;
        }

        public List<Image> getImages() {
            return mImages;
        }

        /**
         * Starts a new list, so the list returned before stays with its article.
         */
        public void reset() {
            mImages = new ArrayList<>();
        }

        /**
         * The image has no article.
         */
        public static Image parse(JsonObject object) {
            Image image = new Image();

            JsonElement id = object.get("Id");
            if (id != null && !id.isJsonNull()) {
                image.mRegionGuid = UUID.fromString(id.getAsString());
            }

            JsonElement url = object.get("Url");
            if (url != null && !url.isJsonNull()) {
                image.mSrcUrl = url.getAsString();
            }

            JsonElement width = object.get("Width");
            JsonElement height = object.get("Height");
            if (width != null && !width.isJsonNull() && height != null && !height.isJsonNull()) {
                image.mRect = new LayoutRect(0, 0, width.getAsInt(), height.getAsInt());
            }

            image.mCaption = parseTextBlock(object.get("Text"));
            image.mByline = parseTextBlock(object.get("Byline"));
            return image;
        }

        private static TextBlock parseTextBlock(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            if (element.isJsonObject()) {
                element = element.getAsJsonObject().get("Text");
                if (element == null || element.isJsonNull()) {
                    return null;
                }
            }
            return new TextBlock(element.getAsString());
        }
    }

    /**
     * Null for images that do not come from a downloaded issue's layout.
     */
    public Article getArticle() {
        return mArticle;
    }

    public UUID getRegionGuid() {
        return mRegionGuid;
    }

    public LayoutRect getRect() {
        return mRect;
    }

    public TextBlock getCaption() {
        return mCaption;
    }

    public TextBlock getByline() {
        return mByline;
    }

    public String getSrcUrl() {
        return mSrcUrl;
    }

    /**
     * The longer side over the shorter one, so 400x100 and 100x400 both give 4. 0 without a rect
     * or with an empty side.
     */
    public float getMaxImageAspectRatio() {
        if (mRect == null || mRect.width <= 0 || mRect.height <= 0) {
            return 0;
        }
        return Math.max(1f * mRect.width / mRect.height, 1f * mRect.height / mRect.width);
    }
}
