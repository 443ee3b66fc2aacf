package ep.odyssey;

import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of an issue's PDF, pages From to To (inclusive, 1-based), downloaded on its own from
 * DownloadUrs before the whole file is there.
 */
public class PdfRange {
    public int From;
    public int To;
    public final List<String> DownloadUrs = new ArrayList<>();

    /**
     * The running or queued download; null once the part is on storage.
     */
    public volatile DownloadTask downloadTask;

    /**
     * Download progress in percent.
     */
    public volatile int progress;

    /**
     * Where this part of the item's PDF is stored, beside the whole file.
     */
    public File getPdfFile(MyLibraryItem item) {
        return new File(item.getDataDir(true), "pdf_" + From + "_" + To);
    }

    @Override
    public String toString() {
        return "_" + From + "_" + To;
    }
}
