/*
 * Stream helpers: copy moves bytes until the input ends, and closeQuietly closes a stream while
 * ignoring IOException. Neither method closes the copied streams.
 */
package com.zenrirex.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public interface ProgressListener {
        void onProgress(long bytesCopied);
    }

    /**
     * Copies until the end of the input; the listener, when given, hears the running total.
     */
    public static long copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            if (listener != null) {
                // If every read fills the 8192-byte buffer, a 20480-byte input is reported as
                // 8192, then 16384, then 20480.
                listener.onProgress(total);
            }
        }
        // Flushing makes any buffered output hold every byte before the total is returned.
        out.flush();
        return total;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
