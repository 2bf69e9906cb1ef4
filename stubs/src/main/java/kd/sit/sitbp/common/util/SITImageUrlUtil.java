// Stand-in for the maker's SIT image helper: a stored image path as the address the page loads it from.
package kd.sit.sitbp.common.util;

public class SITImageUrlUtil {
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return "/attachment/download.do?path=" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
