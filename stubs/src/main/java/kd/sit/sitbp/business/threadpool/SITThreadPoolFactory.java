// Stand-in for the maker's SIT library thread pools: two small pools of daemon threads for exports.
package kd.sit.sitbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SITThreadPoolFactory {
    private static final ExecutorService EXPORT_PREPARE = pool("sit-export-prepare");
    private static final ExecutorService EXPORT_HANDDATA = pool("sit-export-handdata");

    private static ExecutorService pool(String name) {
        return Executors.newFixedThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static ExecutorService getExportPrepareThreadPool() {
        return EXPORT_PREPARE;
    }

    public static ExecutorService getExportHanddataThreadPool() {
        return EXPORT_HANDDATA;
    }
}
