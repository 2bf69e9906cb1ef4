// Stand-in for the host platform's temporary file cache: files kept in memory under a URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TempFileCache {
    /** The saved files by URL, so that a run or a test can read what was offered for download. */
    public static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        String url = "tempfile/" + (FILES.size() + 1) + "/" + name;
        try {
            FILES.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }
}
