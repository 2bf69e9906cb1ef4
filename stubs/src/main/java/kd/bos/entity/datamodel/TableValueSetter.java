// Stand-in for the host platform's batch of entry-row values: field values by row index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final Map<String, Integer> counts = new LinkedHashMap<>();

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /** Appends values of a field to the next rows that lack it. */
    public void addField(String field, Object... values) {
        for (Object value : values) {
            int row = counts.merge(field, 1, Integer::sum) - 1;
            set(field, value, row);
        }
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int row) {
        return rows.get(row);
    }
}
