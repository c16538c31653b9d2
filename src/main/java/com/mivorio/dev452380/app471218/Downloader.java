package com.mivorio.dev452380.app471218;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * FileDownloader's transfer: fetches a uri over HTTP into a file, reporting progress once per
 * buffer to a listener that can stop it.
 */
final class Downloader
{
    interface ProgressListener
    {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    /**
     * The file is written under a temporary name and renamed when complete. A stop asked for by
     * the listener returns normally and leaves no file; a failed request or an unacceptable MIME
     * type throws, with the message FileDownloader reports.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Data goes to toFile only by the rename below, so toFile never holds a partial download.
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException(fromUri + ": " + status + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and the case is folded, so "Text/HTML;
            // charset=utf-8" becomes "text/html". Unacceptable types must be listed in that form.
            // A missing Content-Type gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException(fromUri + ": unacceptable type " + mimeType);

            // getContentLength() is -1 when the server sends no length, and the listener receives
            // that -1.
            listener.setTotalBytes(connection.getContentLength());
            // getBufferSize() must be positive. With a size of zero, each read asks for 0 bytes
            // and the loop never reaches end of stream.
            byte[] buffer = new byte[listener.getBufferSize()];
            long loaded = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
            {
                int filled = 0;
                int count = 0;
                // Reads fill the whole buffer before each write. Progress is therefore reported
                // once per full buffer, plus once for the partial buffer at end of stream. For
                // example, 10000 bytes with a 4096 buffer report 4096, 8192 and 10000.
                while (!stopped && count >= 0)
                {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0)
                        filled += count;

                    if (filled == buffer.length || (count < 0 && filled > 0))
                    {
                        out.write(buffer, 0, filled);
                        loaded += filled;
                        filled = 0;
                        stopped = listener.onProgress(loaded);
                    }
                }
            }

            if (!stopped)
            {
                // If the rename fails, the part file is deleted in finally and the caller gets
                // this IOException.
                if (!partFile.renameTo(toFile))
                    throw new IOException(toFile.getPath() + ": unable to write");
                complete = true;
            }
        }
        finally
        {
            // This covers a thrown error, a stop from the listener, and a failed rename.
            if (!complete)
                partFile.delete();
            connection.disconnect();
        }
    }
}
