/*
 * Models a clickable media hotspot on a page (video, YouTube, image gallery or web view) with its
 * rectangle, thumbnail, gallery links and URLs, and draws its highlight bitmap centred in a padded
 * rectangle. Items are built in one of two ways. The JSON constructor reverses getJsonString. The
 * nested Loader attaches SAX listeners that read XML entries from a zip file and then a remote
 * descriptor XML. Thumbnails are downloaded once into the app cache directory, keyed by their URL
 * path, and decoded from there. Loader keeps one item under construction in mContentItem, which
 * every nested listener fills, and collects finished items in mContent.
 */
package com.evsanor.pressreader.android.core.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;

public class MediaContent {

	/**
	 * Matched against the refType attribute by exact constant name through valueOf; any other
	 * value throws IllegalArgumentException inside the listener.
	 */
	public enum MediaPanelTypeEnum {
		Form,
		MediaContent,
		VideoUrl,
		YouTubeId
	}

	public enum MediaContentType {
		video,
		imageGallery,
		webView,
		youtube;

		/**
		 * Tries the exact constant name first, so "webView" matches directly, while "WebView"
		 * fails the case-sensitive valueOf and is caught by the switch. The codes "20" and "30"
		 * map to imageGallery and webView; every other string becomes video.
		 */
		public static MediaContentType parse(String type) {
			try {
				return MediaContentType.valueOf(type);
			} catch (Exception e) {
				switch (type) {
					case "20":
					case "ImageGallery":
						return MediaContentType.imageGallery;
					case "30":
					case "WebView":
						return MediaContentType.webView;
				}
			}
			return MediaContentType.video;
		}

		/**
		 * Inverse of the ordinal() written by getJsonString, so reordering the constants changes
		 * how stored JSON is read back; an out-of-range ordinal throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static MediaContentType fromOrdinal(int ordinal) {
			return MediaContentType.values()[ordinal];
		}
	}
	
	public static enum MediaType {
		Audio,
		Video,
		Image,
		WebView
	}
	
	protected int mPage;
	/**
	 * Path prefix of the form "<id>_<version>.xml/", prepended to thumbnail and gallery file
	 * names, which are in turn appended to Loader.MEDIASERVICE when downloaded.
	 */
	protected String mXmlPrefix;
	protected String mWebViewUrl;
	protected MediaContentType mMediaType;
	protected LayoutRect mRect;
	protected String mThumbnail;
	protected String mMediaObjectId;
	protected ArrayList<String> mGalleryLinks;
	protected String mVideoUrl;

	/**
	 * Decoded once by loadThumbnail; drawView makes scaled copies of it on every draw and never
	 * changes it.
	 */
	protected Bitmap mHighlightBitmap;
	
	/**
	 * Used by Loader, which assigns the fields directly while parsing.
	 */
	public MediaContent() {
		
	}
	
	/**
	 * Reads the keys written by getJsonString; page_number, layout_rect and media_type are read
	 * without a has() check, while the string members go through getProperty and stay null when
	 * absent. The closing loadThumbnail may download the thumbnail on the calling thread.
	 */
	public MediaContent(JsonObject jsonObject) {
		mPage = jsonObject.get("page_number").getAsInt();
		mRect = LayoutRect.create(jsonObject.get("layout_rect").getAsString());
		mMediaType = MediaContentType.fromOrdinal(jsonObject.get("media_type").getAsInt());
		mXmlPrefix = getProperty(jsonObject, "xml_prefix");
		mThumbnail = getProperty(jsonObject, "thumbnail");
		mVideoUrl = getProperty(jsonObject, "video_url");
		mWebViewUrl = getProperty(jsonObject, "web_view_url");
		if(jsonObject.has("gallery_links")) {
			mGalleryLinks = new ArrayList<String>();
			for(JsonElement jsonE : jsonObject.getAsJsonArray("gallery_links")) {
				mGalleryLinks.add(jsonE.getAsString());
			}
		}

		loadThumbnail(this);
	}

	/**
	 * Without a thumbnail, picks a bundled drawable by type; video and youtube share one, and a
	 * null type leaves the bitmap unset. Otherwise it fetches prefix plus thumbnail, e.g.
	 * "42_3.xml/" + "a%20b.jpg", which is cached as "42_3.xml_a%20b.jpg".
	 */
	private static void loadThumbnail(MediaContent instance) {
		if(instance.mThumbnail == null) {
			int resId = 0;

			if (instance.mMediaType != null)
			switch (instance.mMediaType) {
				case video:
				case youtube:
					resId = R.drawable.adget_video;
					break;
				case imageGallery:
					resId = R.drawable.adget_gallery;
					break;
				case webView:
					resId = R.drawable.adget_url;
					break;
			}

			if(resId != 0) {
				BitmapDrawable bitmapDrawable = ((BitmapDrawable) GApp.sInstance.getResources()
						.getDrawable(resId));
				instance.mHighlightBitmap = bitmapDrawable.getBitmap();
			}
		} else {
			String url = instance.mXmlPrefix + instance.mThumbnail;
			instance.mHighlightBitmap = getImage(url);
		}
	}

	/**
	 * Mirror of the JSON constructor. Null strings are omitted so they reload as null, the type is
	 * stored as its ordinal, and gallery_links is written only when the list exists.
	 */
	public String getJsonString() {
		JsonObject mediaObject = new JsonObject();
		mediaObject.addProperty("page_number", this.mPage);
		mediaObject.addProperty("layout_rect", this.mRect.serilealize());
		putProperty(mediaObject, "xml_prefix", this.mXmlPrefix);
		putProperty(mediaObject, "thumbnail", this.mThumbnail);
		putProperty(mediaObject, "video_url", this.mVideoUrl);
		putProperty(mediaObject, "web_view_url", this.mWebViewUrl);
		mediaObject.addProperty("media_type", this.mMediaType.ordinal());
		if(this.mGalleryLinks != null) {
			JsonArray jsonArray = new JsonArray();
			for(String s : this.mGalleryLinks) {
				jsonArray.add(s);
			}
			mediaObject.add("gallery_links", jsonArray);
		}

		return mediaObject.toString();
	}

	public void setPageNumber(int pageNumber) {
		mPage = pageNumber;
	}

	public int getPageNumber() {
		return mPage;
	}
	
	private void putProperty(JsonObject jsonObject, String preffix, String value) {
		if(value != null)
			jsonObject.addProperty(preffix, value);
	}
	
	/**
	 * Returns null both when the member is absent and when getAsString throws, for example on an
	 * object or array value; the exception is only logged.
	 */
	private String getProperty(JsonObject jsonObject, String memberName) {
		if(jsonObject.has(memberName))
			try {
				return jsonObject.get(memberName).getAsString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return null;
	}
	
	/**
	 * Grows the caller's objectRect in place by the paddings, so the caller sees the padded rect
	 * afterwards; empty or inverted results draw nothing.
	 */
	public void drawHighlight(Canvas canvas, Paint paint, float scaleRate, RectF objectRect, Rect paddings) {
		objectRect.left -= paddings.left;
		objectRect.right += paddings.right;
		objectRect.top -= paddings.top;
		objectRect.bottom += paddings.bottom;

		if(objectRect.width() <= 0 || objectRect.height() <= 0)
			return;
		
		drawView(canvas, paint, scaleRate, objectRect);

	}

	/**
	 * Scales the bitmap by scaleRate and centres it. Example: a 64x64 bitmap at 1.5 becomes 96x96;
	 * in a 200x100 rect the offsets are 52 and 2. In a 50x40 rect both sizes exceed the rect, so
	 * the original is stretched to 50x40 with offsets 0. If only one side exceeds, that side keeps
	 * offset 0 and extends past the rect.
	 */
	protected void drawView(Canvas canvas, Paint paint, float scaleRate, RectF objectRect) {
		if (mHighlightBitmap == null)
			return;
		Bitmap hightLightBmp = adjustHighlightSize(mHighlightBitmap, scaleRate);
		
		//Stretch the bitmap to the rect when it is larger than the rect in both dimensions
		if(objectRect.width() < hightLightBmp.getWidth() && objectRect.height() < hightLightBmp.getHeight()) {
			hightLightBmp = adjustHighlightSize(mHighlightBitmap, objectRect);
		}
		
		int diff_x = (objectRect.width() > hightLightBmp.getWidth()) ? (int) (objectRect.width() - hightLightBmp.getWidth()) / 2 : 0;
		int diff_y = (objectRect.height() > hightLightBmp.getHeight()) ? (int) (objectRect.height() - hightLightBmp.getHeight()) / 2 : 0;

		canvas.drawBitmap(hightLightBmp, objectRect.left + diff_x, objectRect.top + diff_y, paint);
	}

	/**
	 * Sizes are truncated to int, so scaleRate must leave both at least one pixel, since
	 * createScaledBitmap rejects zero sizes; each call allocates a new unfiltered bitmap.
	 */
	public Bitmap adjustHighlightSize(Bitmap source, float scaleRate) {
		return Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scaleRate), (int) (source.getHeight() * scaleRate), false);
	}
	
	public Bitmap adjustHighlightSize(Bitmap source, RectF objectRect) {
		return Bitmap.createScaledBitmap(source, (int) (objectRect.width()), (int) (objectRect.height()), false);
	}

	/**
	 * Passing -1 for both sizes tells getThumbnailBitmap to skip resizing.
	 */
	public static Bitmap getImage(String url) {
		return getImage(url, -1, -1);
	}

	/**
	 * The cache file name is the URL with every "/" replaced by "_". A cached file is never
	 * re-downloaded, and a failed download or decode yields null.
	 */
	public static Bitmap getImage(String url, int width, int height) {
		Bitmap icon = null;
	    File file = new File(GApp.sInstance.getCacheDir(),
	    		url.replace("/", "_"));
	    if (!file.exists()) {
	    	downloadIcon(url);
	    }
    	
	    icon = getThumbnailBitmap(file, width, height);
		
	    return icon;
	}

	/**
	 * Fetches Loader.MEDIASERVICE plus url into the same cache name that getImage checks. On
	 * IOException the partial file is deleted, so the next getImage attempts the download again.
	 */
	public static void downloadIcon(String url) {
		URL urlObj = null;
		try {
			urlObj = new URL(Loader.MEDIASERVICE + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		InputStream in = null;
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		FileChannel fc = null;
		File file = new File(GApp.sInstance.getCacheDir(),
				url.replace("/", "_"));
		try {
			in = urlObj.openStream();
			rbc = Channels.newChannel(in);
			fos = new FileOutputStream(file);
			fc = fos.getChannel();
			ByteBuffer b = ByteBuffer.allocate(256 * 1024);
			// flip limits each write to the bytes just read, and clear empties the 256 KiB buffer
			// for the next read, until the channel reports end of stream.
			while (rbc.read(b) != -1) {
				b.flip();
				fc.write(b);
				b.clear();
			}
			b.flip();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(rbc);
			FileUtil.closeStream(fos);
			FileUtil.closeStream(fc);
		}
	}

	/**
	 * Decodes the whole file and either returns it unchanged (both sizes -1) or returns an
	 * exact-size copy, recycling the full-size original. OutOfMemoryError and other exceptions are
	 * logged and produce null.
	 */
	private static Bitmap getThumbnailBitmap(File file, int width, int height) {

		Bitmap returnedBmp = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (width == -1 && height == -1)
				return thumbnail;

			returnedBmp = Bitmap.createScaledBitmap(thumbnail, width, height,
					false);
			thumbnail.recycle();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnedBmp;
	}

	public LayoutRect getLayout() {
		return mRect;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	/**
	 * Both video kinds count here, which decides whether Loader.addMediaItem wraps the item in
	 * VideoContent.
	 */
	public boolean isVideoContent() {
		return mMediaType == MediaContentType.video || mMediaType == MediaContentType.youtube;
	}

	public ArrayList<String> getGalleyLinks() {
		return mGalleryLinks;
	}

	public MediaContentType getType() {
		return mMediaType;
	}

	public String urlPreffix() {
		return mXmlPrefix;
	}
	
	public String getWebViewUrl() {
		return mWebViewUrl;
	}

	/**
	 * Default hooks do nothing, and onBackPressed returns false.
	 */
	public void cancel(ViewGroup rootView) {}

	public boolean onBackPressed(ViewGroup rootView) { return false; }

	public void onConfigurationChanged() {}

	/**
	 * Wires listeners onto a caller-supplied Element. On start a new item is created; the rect and
	 * mediaObjectId text fill it; on end, media_<mediaObjectId>.xml is parsed from the same zip,
	 * and each panel in it adds an item.
	 */
	public static class Loader {

		public static final String MEDIASERVICE = "http://download.media-host.example/mediaservice/";
		/**
		 * Zip entry names are these prefixes plus an id and ".xml".
		 */
		private final static String MEDIA_PREFFIX = "media_";
		private final static String MEDIA_CONTENT_PREFFIX = "mediaContent_";

		/**
		 * Stays null until the first addMediaItem and returns to null on reset.
		 */
		private List<MediaContent> mContent = null;
		private MediaContent mContentItem;
		private MediaPanelTypeEnum mRefType;
		private String mRefId;
		private String mVersion;
		private String mUrlSuffix = null;
		private String mId;
		private String mVideoUrl;

		public Loader(final File file, Element main) {

			main.setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes) {
					mContentItem = new MediaContent();
				}
			});

			main.getChild("rect").setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mContentItem.mRect = LayoutRect.create(body);
				}
			});

			main.getChild("mediaObjectId").setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					mContentItem.mMediaObjectId = body;
				}
			});

			// Builds a fresh parser for root/view/mainPanel/panel each time a main element ends,
			// so it uses the mediaObjectId read for that element.
			main.setEndElementListener(new EndElementListener() {

				@Override
				public void end() {
					RootElement layoutRoot = new RootElement("root");

					Element viewNode = layoutRoot.getChild("view");
					Element mainNode = viewNode.getChild("mainPanel");

					Element panelNode = mainNode.getChild("panel");
					panelNode.setStartElementListener(new StartElementListener() {

						@Override
						public void start(Attributes attributes) {
							mRefType = MediaPanelTypeEnum.valueOf(attributes.getValue("refType"));
							String refId = attributes.getValue("refId");

							// refId holds two values split on a literal pipe, escaped because
							// split takes a regex: "v7|clip.mp4" gives mRefId "v7" and the video
							// URL "clip.mp4". Any other part count skips the panel. No thumbnail
							// is set here, so loadThumbnail uses the bundled icon.
							if (mRefType == MediaPanelTypeEnum.VideoUrl || mRefType == MediaPanelTypeEnum.YouTubeId) {
								String[] refValues = refId.split("\\|");
								if (refValues.length == 2) {
									mRefId = refValues[0];
									mVideoUrl = refValues[1];

									mContentItem.mVideoUrl = mVideoUrl;

									mContentItem.mMediaType = mRefType == MediaPanelTypeEnum.VideoUrl ? MediaContentType.video : MediaContentType.youtube;

									loadThumbnail(mContentItem);
									addMediaItem();
								}

							} else {
								// Other panel types read mediaContent_<refId>.xml from the zip,
								// and its root attributes point at the remote descriptor.
								mRefId = refId;
								RootElement root = new RootElement("mediaContent");

								root.setStartElementListener(new StartElementListener() {

									@Override
									public void start(Attributes attributes) {
										mContentItem.mMediaType = MediaContentType.parse(attributes.getValue("type"));
										mVersion = attributes.getValue("version");
										mId = attributes.getValue("id");
										// With id "42" and version "3", the prefix is "42_3.xml/"
										// and the descriptor is MEDIASERVICE + "42_3.xml".
										mContentItem.mXmlPrefix = mId + "_" + mVersion + ".xml" + "/";

										String externalLoader = MEDIASERVICE + mId + "_" + mVersion + ".xml";
										InputStream inputStream = null;

										try {
											// The descriptor is downloaded synchronously and
											// parsed inside this SAX callback, nested within the
											// zip parse.
											inputStream = new BufferedInputStream(new URL(externalLoader).openStream());
											RootElement mediaRoot = new RootElement("root");

											Element node = mediaRoot.getChild("thumbnail");
											node.setEndTextElementListener(new EndTextElementListener() {

												@Override
												public void end(String thumbnail) {
													// Spaces become %20 so the name can be used in a
													// URL; getImage here only warms the cache.
													mContentItem.mThumbnail = thumbnail.replace(" ", "%20");
													getImage(mContentItem.mXmlPrefix + mContentItem.mThumbnail);
												}
											});

											Element linnksContainer = mediaRoot.getChild("files");

											Element fileNode = linnksContainer.getChild("file");

											fileNode.setEndTextElementListener(new EndTextElementListener() {

												@Override
												public void end(String url) {
													if (mContentItem.mGalleryLinks == null) {
														mContentItem.mGalleryLinks = new ArrayList<String>();
													}
													// Each file entry is appended in document order with
													// the prefix already applied.
													mContentItem.mGalleryLinks.add(mContentItem.mXmlPrefix + url.replace(" ", "%20"));
												}
											});

											node = mediaRoot.getChild("url");
											node.setEndTextElementListener(new EndTextElementListener() {

												@Override
												public void end(String url) {
													mContentItem.mWebViewUrl = url.replace(" ", "%20");
													if (!mContentItem.mWebViewUrl.startsWith("http")) {
														mContentItem.mWebViewUrl = "http://" + mContentItem.mWebViewUrl;
													}
												}
											});

											// The item is finished only once the whole remote
											// descriptor has been read, so the thumbnail, links
											// and URL are all set.
											mediaRoot.setEndElementListener(new EndElementListener() {

												@Override
												public void end() {
													loadThumbnail(mContentItem);
													addMediaItem();
												}
											});

											readFile(inputStream, mediaRoot);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

								String contentFileName = MEDIA_CONTENT_PREFFIX + mRefId + ".xml";
								readFile(file, contentFileName, root);
							}
						}
					});

					String mediaFileName = MEDIA_PREFFIX + mContentItem.mMediaObjectId + ".xml";

					readFile(file, mediaFileName, layoutRoot);
					// Runs after the panel parse so the item gets a highlight bitmap even when no
					// panel reached addMediaItem.
					loadThumbnail(mContentItem);
				}
			});

		}

		/**
		 * Creates the list lazily; video items are wrapped in a new VideoContent built from the
		 * item, and other items are stored as they are.
		 */
		private void addMediaItem() {
			if(mContent == null) mContent = new ArrayList<MediaContent>();
			if(mContentItem.isVideoContent()){
				mContent.add(new VideoContent(mContentItem));
			} else {
				mContent.add(mContentItem);
			}
		}

		public void reset() {
			mContent = null;
		}

		public List<MediaContent> getContent() {
			return mContent;
		}

		/**
		 * True only when at least one item was added since construction or the last reset.
		 */
		public boolean hasContent() {
			return mContent != null && mContent.size() > 0;
		}

		/**
		 * Opens the zip on every call and parses the named entry as UTF-8. Any failure, such as a
		 * missing entry or malformed XML, is logged and swallowed, so callbacks simply stop at
		 * that point. Stream and zip are closed in that order, and close errors are ignored.
		 */
		public void readFile(File file, String name, RootElement root) {

			InputStream in = null;
			ZipFile zipFile = null;

			try {

				zipFile = new ZipFile(file);

				ZipEntry entry = zipFile.getEntry(name);

				in = zipFile.getInputStream(entry);

				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
					}
				if (zipFile != null)
					try {
						zipFile.close();
					} catch (IOException e) {
					}
			}
		}

		/**
		 * Same parse-and-swallow behaviour as the zip overload; it also closes the caller's
		 * stream.
		 */
		public void readFile(InputStream inputStream, RootElement root) {
			try {

				Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
