// Stand-in for the host platform's thread pools: tasks run on a plain executor; the host can wait until all have ended.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadPools {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> STARTED = new CopyOnWriteArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        STARTED.add(EXECUTOR.submit(task));
    }

    /** For the host: waits (at most the given seconds in all) until every task started so far, and those they start, has ended. */
    public static void awaitAll(long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!STARTED.isEmpty()) {
            Future<?> f = STARTED.get(0);
            try {
                f.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // the task's own failure; the task reports it where it writes its results
            } catch (TimeoutException e) {
                return;
            }
            STARTED.remove(f);
        }
    }
}
