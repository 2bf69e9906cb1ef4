// Stand-in for the maker's SIT library: the thread pools, here one plain executor whose tasks can be awaited, and two small export pools.
package kd.sit.sitbp.business.threadpool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SITThreadPoolFactory {
    private static final Pool SOCIAL_CAL = new Pool();
    private static final ExecutorService EXPORT_PREPARE = exportPool("sit-export-prepare");
    private static final ExecutorService EXPORT_HANDDATA = exportPool("sit-export-handdata");

    public static Pool getSocialCalThreadPool() {
        return SOCIAL_CAL;
    }

    private static ExecutorService exportPool(String name) {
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

    /** A pool that runs each task on a plain daemon thread. */
    public static final class Pool implements Executor {
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sit-pool");
            t.setDaemon(true);
            return t;
        });
        private final List<Future<?>> running = new ArrayList<>();

        public synchronized void execute(Runnable task) {
            running.add(executor.submit(task));
        }

        /** Waits for every task handed in so far (for the runner and tests). */
        public void awaitAll() {
            List<Future<?>> tasks;
            synchronized (this) {
                tasks = new ArrayList<>(running);
                running.clear();
            }
            for (Future<?> task : tasks) {
                try {
                    task.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }
}
