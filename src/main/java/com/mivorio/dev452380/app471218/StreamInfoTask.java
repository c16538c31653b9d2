package com.mivorio.dev452380.app471218;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamInfoTask extends InfoTask<String, ShoutcastInfo> {
    /** The answer is not a status page: the screens do not ask this uri again. */
    public static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read; asking again may work. */
    public static final int NO_CONNECTION = -2;
    /** The uri names no http server: the screens do not ask it again. */
    public static final int BAD_URI = -3;

    /**
     * DOTALL lets the body span lines. The greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Gets the result on the main thread. On a failure onError comes first, with the uri and a
     * code (one above, or the server's HTTP status), then onShoutcastInfo(null).
     */
    public interface TaskListener {
        void onShoutcastInfo(ShoutcastInfo info);

        default void onError(String uri, int code) {
        }
    }

    private final TaskListener listener;
    private String uri;
    private int error;

    public StreamInfoTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first uri is used. It is kept so onPostExecute can report it.
        uri = uris[0];
        try {
            URLConnection connection = new URL(new URL(uri), "/7.html").openConnection();
            // https passes, because HttpsURLConnection extends HttpURLConnection. Other schemes
            // get BAD_URI.
            if (!(connection instanceof HttpURLConnection)) {
                error = BAD_URI;
                return null;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // The server gives the page to browsers only.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The HTTP status itself becomes the code, e.g. 404.
                    error = http.getResponseCode();
                    return null;
                }
                ShoutcastInfo info = parse(read(http.getInputStream()));
                if (info == null) {
                    error = NOT_A_STATUS_PAGE;
                }
                return info;
            } finally {
                // Runs on every way out of the inner try, including a page that fails to parse.
                http.disconnect();
            }
        } catch (MalformedURLException e) {
            error = BAD_URI;
        } catch (IOException e) {
            error = NO_CONNECTION;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError is called only on failure, and always before onShoutcastInfo(null).
        if (info == null) {
            listener.onError(uri, error);
        }
        listener.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The page is decoded as UTF-8, whatever charset the server names.
        return out.toString("UTF-8");
    }

    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title may hold commas itself.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The page's field order differs from the constructor's. For example,
            // "5,1,20,100,7,128,Song A" gives status 1, current 5, unique 7, peak 20, max 100 and
            // bitrate 128. The title is not trimmed.
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            // Any non-numeric count marks the page as not a status page.
            return null;
        }
    }
}
