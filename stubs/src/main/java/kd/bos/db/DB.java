// Stand-in for the host platform's database access: ids come from one counter.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong COUNTER = new AtomicLong(100000L);

    public static long genLongId(String table) {
        return COUNTER.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return COUNTER.incrementAndGet();
    }
}
