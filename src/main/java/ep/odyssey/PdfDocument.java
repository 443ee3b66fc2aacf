/*
 * Wraps a native PDF handle and renders its pages into Android bitmaps. The static initializer
 * loads the native library, initializes native fields and registers fallback fonts, and
 * IS_SUPPORTED records whether every step succeeded. The constructors open the file in one of
 * three ways, chosen by the item's encryption type, and store the handle in m_nativePdfDoc. A
 * value of zero means the open failed, and the render methods then return false. Page indexes are
 * shifted by mStartPageOffset, so a file that holds only a range of an issue's pages can be
 * addressed with whole-issue page indexes.
 */
package ep.odyssey;

import android.graphics.Bitmap;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.Encryption;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import java.io.File;

public class PdfDocument {
    public static boolean IS_SUPPORTED;

    public long m_nativePdfDoc = 0;

    public boolean m_isUseBitmapScaleDown = false;

    public float m_bitmapScaleDownThreshold = 0.7f;

    private boolean m_isRenderAnnotation = false;

    private boolean m_isReplaceTextField = false;

    private String m_textFieldTitle = "PD_CUSTOMERINFO_0";

    private String m_textFieldText = "NOT FOR SALE. PRINTED BY PRESSREADER. ALL RIGHTS RESERVED";

    private boolean mIsReleased;

    private final String mPdfPath;

    private int mStartPageOffset = 0;

    static {
        // Stays false unless every step below completes, so IS_SUPPORTED is true only when the
        // library loaded and fonts were registered.
        boolean loaded = false;
        try {
            try {
				Encryption.init();
                System.loadLibrary("odyssey");
                initFields();
                addFallbackFonts();
                loaded = true;
            } catch (Throwable e) {
                e.printStackTrace();
                // The failure is only reported to analytics with a value of -1; the class still
                // loads, and callers must check IS_SUPPORTED.
                GApp.sInstance.getAnalyticsTracker().event("Odyssey", "Load library failed", e.getMessage(), -1);
            }
         } finally {
        	 IS_SUPPORTED = loaded;
         }
    }

    protected PdfDocument(File pdf, MyLibraryItem item, int clientNumber, String deviceId, String activationPassword) {
		mPdfPath = pdf.getAbsolutePath();
        // Any Throwable from the key derivation or the native open is swallowed, leaving
        // m_nativePdfDoc at 0 so the render calls return false.
        try {
            // Encryption type 0 opens the file as is, 1 derives a password, and any other value
            // derives a raw file key.
            if (item.EncryptionType == 0)
                m_nativePdfDoc = createNativePdfDoc(mPdfPath, ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/");
            else if(item.EncryptionType == 1) {
                byte[] passwordArr = Encryption.password(item.getCertificateString(), clientNumber, deviceId, activationPassword, item.getIssueId());

                // new String(null) would throw, so a null result becomes an empty password and the
                // open is still attempted.
                if (passwordArr == null)
                    passwordArr = new byte[0];

                // Decodes the bytes with the platform default charset.
                String pswd = new String(passwordArr);

                // The same string is passed as both the user and the owner password.
                m_nativePdfDoc = createNativePdfDocWithPassword(mPdfPath, pswd, pswd, ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/");
            }
            else {
                byte[] fileKey = Encryption.decrypt(item.getCertificateString(), clientNumber, deviceId, activationPassword);

                // A null key is replaced by an empty array so the native call always receives a
                // non-null array.
                if (fileKey == null)
                    fileKey = new byte[0];

                m_nativePdfDoc = createNativePdfDocWithFileKey(mPdfPath, ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/", fileKey);
            }
        } catch (Throwable ignore) {}
    }
    
    /**
     * Unlike the item-based constructor, this one has no try block, so a failure in the native
     * open propagates to the caller.
     */
    protected PdfDocument(String pdf, String pswd) {
    	mPdfPath = pdf;
        m_nativePdfDoc = createNativePdfDocWithPassword(mPdfPath, pswd, pswd, ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/");
    }
    
    protected PdfDocument(MyLibraryItem item, int clientNumber, String deviceId, String activationPassword) {
    	this(item.getPdfFile(), item, clientNumber, deviceId, activationPassword);
    }

	/**
	 * The controller passes range.From - 1; for a range starting at page 5 the offset is 4, so
	 * whole-issue page 5 is requested as page 1 of the file.
	 */
	public void setStartPageOffset(int pageIndex) {
		mStartPageOffset = pageIndex;
	}

	/**
	 * The one fallback font is registered for four CJK character collections, and only when that
	 * font file exists in the fonts directory.
	 */
	private static void addFallbackFonts() {
        String fontsDir = ResourceUrl.PDF_FONTS.getDirectory().getAbsolutePath() + "/";

        File dejavu = new File(fontsDir + "fallback/DroidSansFallback.ttf");
        if (dejavu.exists()) {
            addFontFallBack("Adobe-CNS1", fontsDir + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Japan1", fontsDir + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-GB1", fontsDir + "fallback/DroidSansFallback.ttf");
            addFontFallBack("Adobe-Korea1", fontsDir + "fallback/DroidSansFallback.ttf");
        }
    }

    private static native boolean addFontFallBack(String orderingName, String path);
    private native void setMapFilePath(String mapFilePath);
    private native long createNativePdfDoc(String pdfName, String fontsDir);
    private native long createNativePdfDocWithFileKey(String pdfName, String fontsDir, byte[] fileKey);
    private native long createNativePdfDocWithPassword(String pdfName, String password, String owner, String fontsDir);
    private native boolean renderPage(Bitmap bitmap, int pageIndex, float scaleX, float scaleY);
    private native boolean renderPageWithBackground(Bitmap bitmap, int pageIndex, float scaleX, float scaleY, int backColor);
    private native boolean renderSlice(Bitmap bitmap, int pageIndex, int x, int y, int sliceWidth, int sliceHeight, float widthFactor, float heightFactor);
    private native boolean renderSliceWithBackground(Bitmap bitmap, int pageIndex, int x, int y, int sliceWidth, int sliceHeight, float widthFactor, float heightFactor, int backColor);
    private native float getPageWidth(int index);
    private native float getPageHeight(int index);
    private native void releaseNativePdfDoc();
    private native void stopRender();
    public native int getPageCount();
    private static native void initFields();

    public void setIsRenderAnnotation(boolean isRender) {
        m_isRenderAnnotation = isRender;
    }

    public void setIsRenderTextField(boolean isRender) {
        m_isReplaceTextField = isRender;
    }

    public void setTextFieldTitle(String title) {
        m_textFieldTitle = title;
    }

    public void setTextFieldText(String text) {
        m_textFieldText = text;
    }

    public void setBitmapScaleDown(boolean isUse, float threshold) {
        m_isUseBitmapScaleDown = isUse;
        m_bitmapScaleDownThreshold = threshold;
    }

    /**
     * Synchronized so that a render and release() never run on the native document at the same
     * time.
     */
    public synchronized boolean renderPageToBitmap(Bitmap bitmap, int pageIndex, float widthFactor, float heightFactor) {
        if (m_nativePdfDoc == 0)
            return false;

        // Example: with an offset of 4, a call for page 7 renders page 3 of this file.
        pageIndex -= mStartPageOffset;
        return renderPage(bitmap, pageIndex, widthFactor, heightFactor);
    }

    public synchronized boolean renderPageToBitmapWithBackground(Bitmap bitmap, int pageIndex, float widthFactor, float heightFactor, int backColor) {
        if (m_nativePdfDoc == 0)
            return false;

        pageIndex -= mStartPageOffset;
        return renderPageWithBackground(bitmap, pageIndex, widthFactor, heightFactor, backColor);
    }

    public synchronized boolean renderPageSliceToBitmap(Bitmap bitmap, int pageIndex, int x, int y, int sliceWidth, int sliceHeight, float widthFactor, float heightFactor) {
        if (m_nativePdfDoc == 0)
            return false;
        pageIndex -= mStartPageOffset;
        return renderSlice(bitmap, pageIndex, x, y, sliceWidth, sliceHeight, widthFactor, heightFactor);
    }

    public synchronized boolean renderPageSliceToBitmapWithBackground(Bitmap bitmap, int pageIndex, int x, int y, int sliceWidth, int sliceHeight, float widthFactor, float heightFactor, int backColor) {
        if (m_nativePdfDoc == 0)
            return false;
        pageIndex -= mStartPageOffset;
        return renderSliceWithBackground(bitmap, pageIndex, x, y, sliceWidth, sliceHeight, widthFactor, heightFactor, backColor);
    }

    /**
     * Unlike the render methods, this does not check for a zero handle before calling native code.
     */
    public float getWidth(int pageIndex) {
        return getPageWidth(pageIndex - mStartPageOffset);
    }

    public float getHeight(int pageIndex) {
        return getPageHeight(pageIndex - mStartPageOffset);
    }

    /**
     * Not synchronized, so it can be called while another thread is inside a synchronized render
     * and holds the lock.
     */
    public void stopRenderBitmap() {
        stopRender();
    }

    private synchronized void release() {
        releaseNativePdfDoc();
    }

    /**
     * Order matters: the flag is set first, then the running render is stopped so that release()
     * can take the lock without waiting for a full page render.
     */
    public void requestRelease() {
    	mIsReleased = true;
    	stopRenderBitmap();
        release();
    }
    
    public boolean isReleased() {
    	return mIsReleased;
    }

	public String getPdfPath() {
		return mPdfPath;
	}
}
