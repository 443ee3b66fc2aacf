/*
 * Produces page bitmaps from a layer zip archive. In the archive, the background is stored as
 * p<page>.jpg, p<page>.png or p<page>_bg.jpg, and an optional foreground as p<page>_fg.png.
 * Entries are decoded straight from the zip stream, or, when Util.retrievePassword yields bytes
 * for the archive, read through BufferedRC4InputStream into memory first. loadThumbnailBitmap
 * builds a sized thumbnail by trying a cached thumbnail file, then PDF rendering, then the layer
 * zip. It can hand scaling to ImageResize through highQualityScaleNative and caches the result as
 * JPEG. ThumbnailParams carries the per-call switches and decode options.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.layout.Expunge;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.cipher.BufferedRC4InputStream;
import com.evsanor.pressreader.android.core.utils.cipher.Util;

import ep.odyssey.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PageBitmapLoader {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Decode config for PNG layers: ARGB_4444 on API levels 11 and 12, RGB_565 on every other
     * level, chosen once at class load.
     */
    private static Config PREFFERED_CONFIG_PNG;
    static {
        if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 13) {
            PREFFERED_CONFIG_PNG = Config.ARGB_4444;
        } else {
            PREFFERED_CONFIG_PNG = Config.RGB_565;
        }
    }

    private PageBitmapLoader() {

    }

    /**
     * Returns a two-slot array with the background in [0] and the foreground in [1]. A missing
     * file gives an empty array, and a page with no background entry gives null. Because every
     * Throwable is swallowed, an error returns whatever slots were filled before it.
     */
    public static Bitmap[] loadPurgeableBitmaps(File layerFile, int pageIndex, boolean inMutable) {
    	Bitmap[] bitmaps = new Bitmap[2];
    	
        if (layerFile == null || !layerFile.exists())
            return bitmaps;

        ZipFile zipFile = null;

        try {
        	zipFile = new ZipFile(layerFile);
            
        	final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Config.RGB_565;
            options.inMutable = inMutable;
            
            // Background lookup order is .jpg, then .png, then _bg.jpg; only the .png case
            // switches to the PNG config, the others decode as RGB_565.
            ZipEntry entry = zipFile.getEntry("p" + pageIndex + ".jpg");
            if (entry == null) {
            	entry = zipFile.getEntry("p" + pageIndex + ".png");
            	if (entry != null) {
            		options.inPreferredConfig = PREFFERED_CONFIG_PNG;
            	} else {
            		entry = zipFile.getEntry("p" + pageIndex + "_bg.jpg");
	            	if (entry == null) {
	            		return null;
	            	}
            	}
            }
            
            bitmaps[0] = loadBitmap(zipFile, entry, options);

            // The same options object is reused, so the foreground keeps inMutable and gets the
            // PNG config set just before its decode.
            entry = zipFile.getEntry("p" + pageIndex + "_fg.png");
            if (entry != null) {
                options.inPreferredConfig = PREFFERED_CONFIG_PNG;
                bitmaps[1] = loadBitmap(zipFile, entry, options);	
            } else {
            	bitmaps[1] = null;
            }

        } catch (Throwable e) {
        } finally {
        	// Closing in finally also releases the zip after the early null return.
        	if (zipFile != null) {
        		try {
	        		zipFile.close();
	        	} catch (Throwable e) {
	        	}
        	}
        }

        return bitmaps;
    }

    /**
     * Decodes one named entry as RGB_565; yields null if the entry is absent, the file cannot be
     * opened as a zip, or decoding fails.
     */
    public static Bitmap loadBitmap(File layerFile, String fileName) {
    	Bitmap bitmap = null;
        ZipFile zipFile = null;
        
        try {
        	zipFile = new ZipFile(layerFile);
        	
            ZipEntry entry = zipFile.getEntry(fileName);
            
            if (entry == null) 
            	return null;
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Config.RGB_565;
            bitmap = loadBitmap(zipFile, entry, options);

        } catch (Throwable e) {
        } finally {
        	if (zipFile != null) {
        		try {
	        		zipFile.close(); 
	        	} catch (Throwable e) {
	        	}
        	}
        }

        return bitmap;
    }

    /**
     * Used by loadPurgeableBitmaps and the public loadBitmap; every Throwable, OutOfMemoryError
     * included, is swallowed and yields null.
     */
    private static Bitmap loadBitmap(
            ZipFile layerFile,
            ZipEntry entry,
            BitmapFactory.Options options) {

    	ByteArrayOutputStream os = null;
        BufferedInputStream is = null;
        Bitmap bitmap = null;
        
        try {
	        byte[] pwd = Util.retrievePassword(layerFile);

            if (pwd == null) {
	        	is = new BufferedInputStream(
		        		layerFile.getInputStream(entry), 
		        		BUFFER_SIZE);

	            bitmap = BitmapFactory.decodeStream(is, null, options);
	            
	        } else {
	        	is = new BufferedRC4InputStream(
		        		layerFile.getInputStream(entry), 
		        		BUFFER_SIZE, 
		        		pwd);
	            
	            // With a password, the whole entry is read through BufferedRC4InputStream into
	            // memory and decoded from the byte array instead of from the stream.
	            byte[] buf = new byte[8192];
	            os = new ByteArrayOutputStream(buf.length);

	            for (;;) {
	                final int length = is.read(buf);

	                // A read returning 0 ends the loop just as end of stream does.
	                if (length > 0) {
	                    os.write(buf, 0, length);
	                } else {
	                    break;
	                }
	            }
            
	            bitmap = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size(), options);
	        }

	        
        } catch (OutOfMemoryError e) {
        } catch (Throwable e) {
        } finally {
        	if (os != null) {
        		try {
	        		os.close();
	        	} catch (Throwable e) {
	        	}
        	}
        	
        	if (is != null) {
        		try {
	        		is.close();
	        	} catch (Throwable e) {
	        	}
        	}
        }

        return bitmap;
    }

    /**
     * Only computes target dimensions into outWidth and outHeight; inJustDecodeBounds is set, but
     * nothing is decoded here.
     */
    public static BitmapFactory.Options getThumbnailBitmapSize(MyLibraryItem item, int page, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        // A missing side is filled from the layout page rectangle, keeping its aspect. For a
        // 1000x1500 rect and reqWidth 200, outHeight becomes 1500*200/1000 = 300; multiplying
        // before dividing keeps integer precision.
        if ((reqWidth <= 0 || reqHeight <= 0) && item.getLayout() != null) {
            Page layoutPage = item.getLayout().getPage(page);
            if (layoutPage == null)
            	return options;
            
            options.outWidth = layoutPage.getRect().width;
            options.outHeight = layoutPage.getRect().height;

            if (reqHeight <= 0) {
                // This branch also runs when both requested sides are zero or negative, so both
                // outputs then derive from reqWidth, e.g. 0 and 0.
                options.outHeight = (options.outHeight * reqWidth / options.outWidth);
                options.outWidth = reqWidth;
            } else if (reqWidth <= 0) {
                options.outWidth = (options.outWidth * reqHeight / options.outHeight);
                options.outHeight = reqHeight;
            }

        } else {
            // Both sides given, or no layout: the requested values are returned as they are, even
            // zero or negative ones.
            options.outHeight = reqHeight;
            options.outWidth = reqWidth;
        }

        return options;
    }

    /**
     * Returns a thumbnail or null. With params.load false, it still builds and caches the
     * thumbnail file, then returns null. At least one of reqWidth and reqHeight must be positive;
     * the other is derived from the page aspect.
     */
    public static Bitmap loadThumbnailBitmap(
    		File thumbnailFile,
    		MyLibraryItem item, 
    		int page, 
    		ZipFile layerFile, 
    		int reqWidth, 
    		int reqHeight,
    		ThumbnailParams params) {
    	
        if (reqWidth <= 0 && reqHeight <= 0)
            return null;

        InputStream is = null;
        OutputStream os = null;
        Bitmap bitmap = null;

    	if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
    		
    		// A usable cache file with load false leaves nothing to do, so it returns without
    		// decoding.
    		if (!params.load)
    			return null; 
    		
			try {
				bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
			} catch (Throwable t) {
			}
			
			if (bitmap != null)
				return bitmap;
			
			// A cache file that exists but cannot be decoded is deleted and regenerated below.
			thumbnailFile.delete();
		}

    	if (params.pdfDocument != null) {
    		// Positive background colors have 0x01000000 subtracted before use; zero or negative
    		// values fall back to opaque white.
    		int backgroundColor = item.getBackgroundColor() > 0 ? item.getBackgroundColor() - 0x01000000 : 0xffffffff;
    		float dstWidth = params.pdfDocument.getWidth(page);
    		float dstHeight = params.pdfDocument.getHeight(page);
    		
    		int thumbWidth = reqWidth;
    		int thumbHeight = reqHeight;
    		// Derives the missing side from the PDF page size: for a 612x792 page and reqWidth
    		// 200, thumbHeight = (int)(200*792/612) = 258.
    		if (reqHeight <= 0) {
    			thumbHeight = (int)(1.0f * reqWidth * dstHeight / dstWidth);
    		} else if (reqWidth <= 0) {
    			thumbWidth = (int)(1.0f * reqHeight * dstWidth / dstHeight);
    		}
    		
    		if (thumbWidth <= 0 || thumbHeight <= 0)
    			return null;
    		
    		try {
    			bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
    			
    			float scaleX = bitmap.getWidth() / dstWidth;
				float scaleY = bitmap.getHeight() / dstHeight;
				
				// A failed render discards the bitmap, so the layer zip is tried next.
				if (!params.pdfDocument.renderPageToBitmapWithBackground(bitmap, page, scaleX, scaleY, backgroundColor)) {
					bitmap.recycle();
					bitmap = null;
				} else if (item.getLayout() != null && bitmap != null) {
					// Expunges are painted over the rendered page from the origin, scaled by
					// scaleX on both axes.
					List<Expunge> expunges = item.getLayout().getPage(page).getExpunges();
					
					if (expunges != null && !expunges.isEmpty()) {
						Canvas canvas = new Canvas(bitmap);
					
						for (Expunge expunge : expunges) {
							expunge.draw(canvas, 0, 0, scaleX);							
						}
					}
				} 
			
    		} catch (OutOfMemoryError e) {
    			bitmap = null;
			} catch (Throwable t) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
    	}
    	
    	// Set when the native resizer wrote the thumbnail file, which stops the cache step from
    	// overwriting it with a Java-encoded JPEG.
    	boolean cHQ = false;
    	
    	if (bitmap == null && layerFile != null) {
    		BitmapFactory.Options options = params.options;
    		
            // Removing any stale thumbnail first means the later exists() check reflects only the
            // native resizer's output.
            thumbnailFile.delete();
            
            try {
                // Same background lookup order as loadPurgeableBitmaps, but decoded with
                // params.options, which default to RGB_565 at half size.
                ZipEntry entry = layerFile.getEntry(
                		"p" + page + ".jpg");
                
                if (entry == null) {
                	entry = layerFile.getEntry("p" + page + ".png");
                	if (entry == null) {
                		entry = layerFile.getEntry("p" + page + "_bg.jpg");
                		if (entry == null) {
                			return null;
                		}
                	}
                }
                
                is = layerFile.getInputStream(entry);
                
                Bitmap tempBitmap = null;
                
                try {
                	tempBitmap = BitmapFactory.decodeStream(is, null, options);
                	is.close();
                } catch (Throwable t) {
                	if (is != null) {
                		is.close();
                		is = null;
                	} 
                	return null;
                }

				if (tempBitmap == null)
                	return null;

                // A Canvas needs a mutable bitmap, so an immutable decode is copied to a mutable
                // RGB_565 bitmap and the original is recycled.
                if (!tempBitmap.isMutable()) {
                    Bitmap mutableBitmap = tempBitmap.copy(Config.RGB_565, true);

                    tempBitmap.recycle();
                    tempBitmap = mutableBitmap;
                }

                // if compositing or size calculation fails, the unscaled page is kept
                bitmap = tempBitmap;

                final ZipEntry foregroundEntry = layerFile.getEntry("p" + page + "_fg.png");
                if (foregroundEntry != null) {
                    final Canvas canvas = new Canvas(tempBitmap);
                    is = layerFile.getInputStream(foregroundEntry);
                    // The foreground uses the same options, inSampleSize included, and is drawn
                    // unscaled at the top-left corner.
                    final Bitmap foreground = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    canvas.drawBitmap(foreground, 0, 0, null);
                    foreground.recycle();
                }

                // Missing side from the composited bitmap: an 800x1200 bitmap with reqWidth 200
                // gives reqHeight 200*1200/800 = 300.
                if (reqHeight <= 0) {
                    reqHeight = reqWidth * tempBitmap.getHeight() / tempBitmap.getWidth();
                } else if (reqWidth <= 0) {
                    reqWidth = reqHeight * tempBitmap.getWidth() / tempBitmap.getHeight();
                }

                // Cleared so the fallback below can tell whether the native path yielded a bitmap.
                bitmap = null;
                
                try {
                    if (params.useHighQualityScale && ImageResize.IS_SUPPORTED) {
                    	PageBitmapLoader.highQualityScaleNative(
                                tempBitmap,
                                reqWidth,
                                reqHeight,
                                thumbnailFile);
                    	
                    	cHQ = thumbnailFile.exists();

                    	// With load false, the native output stays on disk undecoded.
                    	if (thumbnailFile.exists() && params.load) {
                    		bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                    	}
                    }
                } catch (Throwable t) {
                	return null;
                }
				
				if (bitmap == null) {
                    // Filtered Java scaling covers every case where the native path gave no
                    // bitmap: it was disabled, the library was missing, no file was produced, or
                    // load is false.
                    bitmap = Bitmap.createScaledBitmap(tempBitmap, reqWidth, reqHeight, true);
                }
                
                tempBitmap.recycle();

            } catch (Throwable t) {
            } finally {

                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t2) {
                    }
                }
            }
    	}
    	
        // useCache is a constant true, so this block always runs; the thumbnail is written as a
        // quality-100 JPEG unless the native resizer already wrote it.
        if (params.useCache) {
            try {
            	if (!cHQ && bitmap != null) {
        			os = new FileOutputStream(thumbnailFile);
        			bitmap.compress(CompressFormat.JPEG, 100, os);
            	}
        			
            } catch (Throwable t) {
            }
            
            finally {
            	if (os != null) {
            		try {
    					os.close();
    				} catch (Throwable t) {
    				}
            	}
            }
        }
    	
        // Callers that only want the cache filled get null back, and the bitmap is recycled.
        if (!params.load && bitmap != null) {
        	bitmap.recycle();
        	bitmap = null;
        }
    	
        return bitmap;
    }

	/*
     * Writes the bitmap to a temporary JPEG and lets the native resizer
     * scale it into the thumbnail file; resizer calls are serialized.
     */
    public static void highQualityScaleNative(Bitmap bitmap, int reqWidth, int reqHeight, File thumbnailFile) {

        // The temporary name is the current time in milliseconds plus the calling thread's id.
        File temp = new File(DataStorageHelper.getCacheDir("temp"), System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".jpg");

        // The finally deletes the temp file on every exit, including the early return and resizer
        // errors.
        try {

            OutputStream os = null;

            try {
                os = new FileOutputStream(temp);
                bitmap.compress(CompressFormat.JPEG, 100, os);

            } catch (Throwable t) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable t) {
                    }
                }
            }

            // If no JPEG was written, the resizer is skipped and thumbnailFile stays absent, which
            // the caller detects through exists().
            if (!temp.exists()) {
            	return;
            }

            synchronized (ImageResize.class) {
            	ImageResize iResize = new ImageResize();
            	iResize.resize(
                    temp.getAbsolutePath(),
                    thumbnailFile.getAbsolutePath(),
                    reqWidth,
                    reqHeight);
            }

        } finally {
            temp.delete();
        }
    }
    
    /**
     * Per-call switches for loadThumbnailBitmap: load decides whether a bitmap is returned,
     * useHighQualityScale enables the native resizer, and a non-null pdfDocument enables PDF
     * rendering.
     */
    public static class ThumbnailParams {
    	public final boolean useCache = true;
    	public boolean useHighQualityScale;
    	public boolean load;
		public BitmapFactory.Options options;
    	public PdfDocument pdfDocument;

    	public ThumbnailParams() {
    		options = new BitmapFactory.Options();
            options.inPreferredConfig = Config.RGB_565;
            // inSampleSize 2 decodes layer images at half width and half height.
            options.inSampleSize = 2;
    	}
    }
}
