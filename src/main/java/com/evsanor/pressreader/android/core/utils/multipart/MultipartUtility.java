package com.evsanor.pressreader.android.core.utils.multipart;

import android.net.Uri;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * One multipart/form-data POST. The body is streamed in chunks as parts are added, so upload
 * progress follows what has been sent. Usage: add the parts, call getConnection() to finish the
 * body and read the response from the connection, then close().
 */
public class MultipartUtility {

    /**
     * Called after each chunk of a file part is written: bytes is the size of that chunk and total
     * the size of the whole file.
     */
    public interface UploadListener {
        void onProgress(int bytes, int total);
    }

    private static final String LINE_END = "\r\n";
    private static final int CHUNK_SIZE = 4096;

    private final String mBoundary;
    private final HttpURLConnection mConnection;
    private final OutputStream mOutput;

    /**
     * Opens the connection.
     *
     * @param withAccessToken adds the primary service's online access token to the URL as the
     *                        accessToken parameter, as the JSON services do
     */
    public MultipartUtility(URL url, boolean withAccessToken) throws IOException {
        if (withAccessToken) {
            String token = PRRequests.getOnlineToken(ServiceManager.getPrimaryService());
            if (TextUtils.isEmpty(token)) {
                throw new IOException("Online token is null");
            }
            url = new URL(Uri.parse(url.toString()).buildUpon()
                    .appendQueryParameter("accessToken", token).build().toString());
        }

        mBoundary = "----MultipartBoundary" + System.currentTimeMillis();
        mConnection = (HttpURLConnection) url.openConnection();
        mConnection.setUseCaches(false);
        mConnection.setDoOutput(true);
        mConnection.setDoInput(true);
        mConnection.setRequestMethod("POST");
        mConnection.setChunkedStreamingMode(CHUNK_SIZE);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        mOutput = mConnection.getOutputStream();
    }

    /**
     * Reads the stream to its end, closes it and writes it as a file part. The content type is
     * guessed from the file name.
     */
    public void addFilePart(String fieldName, String fileName, InputStream inputStream, UploadListener listener) throws IOException {
        byte[] data;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[CHUNK_SIZE];
            int read;
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            data = buffer.toByteArray();
        } finally {
            FileUtil.closeStream(inputStream);
        }

        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write("--" + mBoundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + contentType + LINE_END
                + "Content-Transfer-Encoding: binary" + LINE_END
                + LINE_END);

        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            mOutput.write(data, offset, length);
            mOutput.flush();
            listener.onProgress(length, data.length);
        }
        write(LINE_END);
    }

    /**
     * Ends the body and returns the connection, whose response can then be read.
     */
    public HttpURLConnection getConnection() throws IOException {
        write("--" + mBoundary + "--" + LINE_END);
        mOutput.close();
        return mConnection;
    }

    public void close() {
        FileUtil.closeStream(mOutput);
        mConnection.disconnect();
    }

    private void write(String text) throws IOException {
        mOutput.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
