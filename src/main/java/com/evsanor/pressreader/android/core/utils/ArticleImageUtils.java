/*
 * Produces cached JPEG files of article images for an issue by rendering a region of a PDF page,
 * by downloading the image's source URL, or by cropping it out of a page bitmap kept in the
 * issue's archives. createImageBySize tries a PDF render at an exact pixel size, then a download,
 * then createImage at scale 400. createImage renders at 4x from the PDF or decodes the zoom or
 * pages archive and crops the image rectangle. loadImage parses a query string, such as the one
 * formatUrl builds or a page/width pair, and dispatches to a page thumbnail or to createImage.
 * Results go to cache directories, and an existing file there is returned without redoing the
 * work.
 */
package com.evsanor.pressreader.android.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.IssueLayout;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import ep.odyssey.PdfDocument;
import ep.odyssey.PdfDocumentController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArticleImageUtils {
	/**
	 * Delegates with scale set to true, so any download fallback asks the server for a scaled
	 * image.
	 */
	public static File createImageBySize(PdfDocumentController pdfDocumentController, Image image, int width, int height) {
		return createImageBySize(pdfDocumentController, image, width, height, true);
	}

	/**
	 * Returns null when the image or its rectangle is missing. Images without an article skip
	 * rendering and go straight to a download.
	 */
	public static File createImageBySize(PdfDocumentController pdfDocumentController, Image image, int width, int height, boolean scale) {
		if (image == null || image.getRect() == null) {
			return null;
		}
		if (image.getArticle() != null) {
			Article article = image.getArticle();
			Page page = article.getPage();
			File cacheDir = article.getIssue().getMyLibraryItem().getCacheDir("article_html_image/");
			// Width and height are part of the cache name, so each requested size of one region
			// gets its own file.
			File targetImageFile = new File(cacheDir, String.format(Locale.US, "%s_%s_%s_w%sh%s", article.getIssue().getId(), article.getLongArticleId(), image.getRegionGuid(), width, height));
			if (targetImageFile.exists() && targetImageFile.length() != 0) {
				return targetImageFile;
			}
			try {
				if (GApp.sInstance.isPDFSupported() && (pdfDocumentController.getDocument(page.getNumber()) != null)) {
					// Render the image region without its 2px border
					float scaleFactor = 1.0f * width / (image.getRect().width - 4);
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					PdfDocument pdfDocument = pdfDocumentController.getDocument(page.getNumber());
					// The slice origin is in scaled pixels and clamped at 0, while the slice size
					// is passed in unscaled page units.
					boolean isBitmapDrawed = pdfDocument.renderPageSliceToBitmap(bmp, page.getNumber(), Math.max(0, (int) ((image.getRect().x + 2) * scaleFactor)),
					        Math.max(0, (int) ((image.getRect().y + 2) * scaleFactor)), (int) (image.getRect().width - 4), (int) (image.getRect().height - 4), scaleFactor, scaleFactor);
					if (isBitmapDrawed) {
						FileOutputStream fos = new FileOutputStream(targetImageFile);
						try {
							bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							bmp.recycle();
						} finally {
							fos.close();
						}
						// An empty or missing file after compression falls through to the download
						// attempt.
						if (targetImageFile.exists() && targetImageFile.length() > 0)
							return targetImageFile;
					}
				}
				// Fallback order: download first, then a 4x crop through createImage.
				File file = downloadImageFromOnline(image, width, scale);
				if (file != null) { return file; }
				return createImage(pdfDocumentController, image, 400);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return downloadImageFromOnline(image, width, scale);
	}

	/**
	 * Returns null when the image has no source URL or the network is unavailable, and also on an
	 * IOException during the transfer.
	 */
	public static File downloadImageFromOnline(Image image, int width, boolean scale) {
		if (TextUtils.isEmpty(image.getSrcUrl()) || !NetworkConnectionManager.isNetworkAvailable())
			return null;
		try {
			String imageUrl = image.getSrcUrl();
			if (scale) {
				// The scale parameter is a percentage capped at 400 and uses integer division.
				// Example: width 300 and rect width 600 give 50, while width 1000 and rect width
				// 200 give 500, capped to 400.
				imageUrl += (imageUrl.contains("?") ? "&" : "?") + "scale=" + Math.min(400, width * 100 / image.getRect().width);
			}
			// Protocol-relative URLs get an explicit http scheme.
			if (imageUrl.startsWith("//")) {
				imageUrl = "http:" + imageUrl;
			}
			if (!imageUrl.startsWith("http")) {
				// Paths without a scheme are resolved against the primary service's online view
				// URL.
				imageUrl = ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(ServiceManager.getPrimaryService()) + imageUrl;
			}
			URL url = new URL(imageUrl);
			// The cache key comes from the full URL, including the scale parameter, so each scale
			// is stored separately. An existing file is reused without a size check.
			File targetImageFile = new File(DataStorageHelper.getCacheDir("common"), ImageLoaderManager.getCachekey(url.toString()));
			if (!targetImageFile.exists()) {
				URLConnection urlConnection = url.openConnection();
				InputStream is = null;
				OutputStream os = null;
				// The flag stays false if the copy throws, so the finally block deletes a partial
				// file and a later call does not reuse it.
				boolean complete = false;
				try {
					is = urlConnection.getInputStream();
					os = new FileOutputStream(targetImageFile);
					byte[] data = new byte[2048];
					int count;
					// read returns -1 at end of stream, which ends the loop.
					while ((count = is.read(data)) > 0) {
						os.write(data, 0, count);
					}
					complete = true;
				} finally {
					FileUtil.closeStream(os);
					FileUtil.closeStream(is);
					if (!complete) {
						targetImageFile.delete();
					}
				}
			}
			return targetImageFile;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Only scale 400 gives a 4x render. Any other value uses the page bitmap at its stored
	 * resolution, and the file is named with 100.
	 */
	public static File createImage(PdfDocumentController pdfDocumentController, Image image, int scale) {
		Bitmap bitmap = null;
		if (image == null || image.getRect() == null) {
			return null;
		}
		Article article = image.getArticle();
		Page page = article.getPage();
		int number = page.getNumber();
		File cacheDir = article.getIssue().getMyLibraryItem().getCacheDir("article_html_image/");
		File targetImageFile = new File(cacheDir, String.format(Locale.US, "%s_%s_%s_%s", article.getIssue().getId(), article.getLongArticleId(), image.getRegionGuid(), (scale == 400) ? 400 : 100));
		if (targetImageFile.exists() && targetImageFile.length() != 0) {
			return targetImageFile;
		}
		try {
			float scaleFactor = 1;
			if (scale == 400) {
				scaleFactor = 4;
				// The PDF path needs a controller, PDF support, a PDF for the library item and a
				// document for this page. Otherwise the zoom archive background is tried instead.
				if ((pdfDocumentController != null) && GApp.sInstance.isPDFSupported() && article.getIssue().getMyLibraryItem().hasPdf()
				        && (pdfDocumentController.getDocument(number) != null)) {
					// The bitmap is the rect size times 4. Example: a 150x100 region gives a
					// 600x400 bitmap.
					bitmap = Bitmap.createBitmap((int) (image.getRect().width * scaleFactor), (int) (image.getRect().height * scaleFactor), Bitmap.Config.RGB_565);
					PdfDocument pdfDocument = pdfDocumentController.getDocument(number);
					boolean isBitmapDrawed = pdfDocument.renderPageSliceToBitmap(bitmap, number, Math.max(0, (int) (image.getRect().x * scaleFactor)),
					        Math.max(0, (int) (image.getRect().y * scaleFactor)), image.getRect().width, image.getRect().height, scaleFactor, scaleFactor);
					// A failed render returns null here without falling back to the pages archive.
					if (!isBitmapDrawed) {
						bitmap.recycle();
						return null;
					}
					FileOutputStream fos = new FileOutputStream(targetImageFile);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						bitmap.recycle();
					} finally {
						fos.close();
					}
					if (targetImageFile.exists() && targetImageFile.length() > 0)
						return targetImageFile;
				} else {
					if (article.getIssue().getMyLibraryItem().getZoomsFile().exists()) {
						bitmap = PageBitmapLoader.loadBitmap(article.getIssue().getMyLibraryItem().getZoomsFile(), "p" + number + "_bg.jpg");
					}
				}
			}
			// The bitmap is still null when scale is not 400 or when no zoom background was
			// loaded.
			if (bitmap == null) {
				ZipFile zip = new ZipFile(article.getIssue().getMyLibraryItem().getPagesFile());
				ZipEntry e = zip.getEntry("p" + number + ".jpg");
				// The chained assignments try p<n>.jpg, then p<n>.png, then p<n>_bg.jpg, and leave
				// e at the first entry found.
				if (e == null && (e = zip.getEntry("p" + number + ".png")) == null && (e = zip.getEntry("p" + number + "_bg.jpg")) == null)
					;
				BufferedInputStream bufferedInputStream = null;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A mutable decode lets the foreground layer be drawn onto the bitmap without
					// copying it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						options.inMutable = true;
					}
					bufferedInputStream = new BufferedInputStream(zip.getInputStream(e));
					bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
					e = zip.getEntry("p" + number + "_fg.png");
					if (e != null) {
						// Canvas needs a mutable bitmap, so an immutable decode is replaced by a
						// mutable RGB_565 copy and the original is recycled.
						if (!bitmap.isMutable()) {
							Bitmap bitmapNew = bitmap.copy(Bitmap.Config.RGB_565, true);
							bitmap.recycle();
							bitmap = bitmapNew;
						}
						BufferedInputStream bufferedInputStream2 = null;
						try {
							// Draw the foreground layer over the page background
							bufferedInputStream2 = new BufferedInputStream(zip.getInputStream(e));
							Bitmap bitmapSmall = BitmapFactory.decodeStream(bufferedInputStream2);
							new Canvas(bitmap).drawBitmap(bitmapSmall, 0, 0, null);
						} catch (Exception x) {
							x.printStackTrace();
						} catch (OutOfMemoryError eBitmapOutOfMemory) {
							eBitmapOutOfMemory.printStackTrace();
						} finally {
							if (bufferedInputStream2 != null) {
								try {
									bufferedInputStream2.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
						}

					}
				} finally {
					if (bufferedInputStream != null) {
						try {
							bufferedInputStream.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					try {
						zip.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			// The factor maps page coordinates to bitmap pixels. Example: a 4000 px zoom
			// background for a page 1000 wide gives 4, while a 1000 px page image gives 1.
			scaleFactor = bitmap.getWidth() / (float) page.getRect().width;
			RectF imageRect = image.getRect().getRectF(scaleFactor);
			// The rectangle is clamped to the bitmap bounds because Bitmap.createBitmap rejects a
			// region that extends past the source.
			if (imageRect.right > bitmap.getWidth()) {
				imageRect = new RectF(imageRect.left, imageRect.top, bitmap.getWidth(), imageRect.bottom);
			}
			if (imageRect.bottom > bitmap.getHeight()) {
				imageRect = new RectF(imageRect.left, imageRect.top, imageRect.right, bitmap.getHeight());
			}
			if (imageRect.left < 0) {
				imageRect.left = 0;
			}
			if (imageRect.top < 0) {
				imageRect.top = 0;
			}
			Bitmap smallBitmap = Bitmap.createBitmap(bitmap, (int) imageRect.left, (int) imageRect.top, (int) imageRect.width(), (int) imageRect.height());
			// Only the crop is kept, and the full page bitmap is released before encoding.
			bitmap.recycle();
			FileOutputStream fos = new FileOutputStream(targetImageFile);
			try {
				smallBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				smallBitmap.recycle();
			} finally {
				fos.close();
			}
			return targetImageFile;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the artId/regid query that loadImage's second branch reads. It carries no scale, so
	 * that branch defaults to 100.
	 */
	public static String formatUrl(Image image) {
		return String.format("artId=%s&regid=%s", image.getArticle().getLongArticleId(), image.getRegionGuid());
	}

	public static File loadImage(PdfDocumentController pdfDocumentController, IssueLayout layout, String query) {
		Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(query);
		// A page/width pair takes precedence over artId/regid when both are present.
		if (params.containsKey("page") && params.containsKey("width")) {
			int width = Integer.parseInt(params.get("width"));
			int pageNumber = Integer.parseInt(params.get("page"));
			// The thumbnail is keyed by page and width, and a non-empty cached file is returned
			// directly.
			File cacheFile = layout.getMyLibraryItem().getCacheThumbnail(true, pageNumber, width, 0);
			if (cacheFile.exists() && cacheFile.length() > 0) {
				return cacheFile;
			}
			PageBitmapLoader.ThumbnailParams thumbnailParams = new PageBitmapLoader.ThumbnailParams();
			thumbnailParams.load = false;
			thumbnailParams.useHighQualityScale = true;
			thumbnailParams.options = new BitmapFactory.Options();
			thumbnailParams.options.inPreferredConfig = Bitmap.Config.RGB_565;
			if (pdfDocumentController != null) {
				// The PDF document may stay null, and the thumbnail loader then receives no PDF.
				thumbnailParams.pdfDocument = pdfDocumentController.getDocument(pageNumber);
			}
			try {
				ZipFile zip = new ZipFile(layout.getMyLibraryItem().getPagesFile());
				try {
					PageBitmapLoader.loadThumbnailBitmap(cacheFile, layout.getMyLibraryItem(), pageNumber, zip, width, 0, thumbnailParams);
				} finally {
					zip.close();
				}

				return cacheFile;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		} else if (params.containsKey("regid") && params.containsKey("artId")) {
			String artId = params.get("artId");
			String regid = params.get("regid");
			// Only an explicit scale=400 makes createImage render at 4x.
			int scale = (params.containsKey("scale")) ? Integer.parseInt(params.get("scale")) : 100;
			return ArticleImageUtils.createImage(pdfDocumentController, layout.getArticle(artId).getImageByRegionId(regid), scale);
		}
		// Returns null when the query has neither a page/width pair nor an artId/regid pair.
		return null;
	}
}
