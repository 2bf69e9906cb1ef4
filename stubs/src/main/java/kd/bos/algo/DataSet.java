// Stand-in for the host platform's query result set: the rows a store query gave, iterated once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<DynamicObject> plainRows) {
        for (DynamicObject row : plainRows) {
            rows.add(new Row(row));
        }
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }
}
