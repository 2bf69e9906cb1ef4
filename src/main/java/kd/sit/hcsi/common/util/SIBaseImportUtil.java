package kd.sit.hcsi.common.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Helpers of the social insurance base import: reading values from a row's JSON and mapping the
 * template's per-welfare-type columns ({@code wt{code}__{property}}) to base properties.
 */
public final class SIBaseImportUtil {

    private SIBaseImportUtil() {
    }

    /**
     * The value at a dotted path through nested objects, e.g. {@code "employee.id"}; null when a
     * link or the leaf is missing. A value under an {@code id} key is given as a Long.
     */
    public static Object getJsonValue(JSONObject json, String dottedPath) {
        Object value = json;
        for (String key : dottedPath.split("\\.")) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        if (value instanceof Number && dottedPath.endsWith("id")) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * The base property of a template column: {@code ("wtSI01__insured", "SI01")} gives
     * {@code "insured"}; another key gives the text after its first "__", or the key itself.
     */
    public static String getWelfwareKeyByExcelWelKey(String excelKey, String welfareTypeCode) {
        String prefix = "wt" + welfareTypeCode + "__";
        if (excelKey.startsWith(prefix)) {
            return excelKey.substring(prefix.length());
        }
        int split = excelKey.indexOf("__");
        return split >= 0 ? excelKey.substring(split + 2) : excelKey;
    }
}
