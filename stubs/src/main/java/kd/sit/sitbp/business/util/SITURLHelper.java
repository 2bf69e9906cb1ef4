// Stand-in for the maker's SIT library: binds a temporary file URL to the permission needed to download it.
package kd.sit.sitbp.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SITURLHelper {
    /** URL to [entity, permission item]. */
    public static final Map<String, String[]> TMP_FILE_PERMS = new LinkedHashMap<>();

    public static void cachePermissionParamForTmpFile(String url, String entity, String permItem) {
        TMP_FILE_PERMS.put(url, new String[]{entity, permItem});
    }
}
