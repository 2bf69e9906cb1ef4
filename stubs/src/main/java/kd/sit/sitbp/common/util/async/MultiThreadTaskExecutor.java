// Stand-in for the maker's SIT library task executor: prepares the batches on one pool, handles them on the other.
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.sit.sitbp.common.util.BatchResult;

public class MultiThreadTaskExecutor {
    public static <P, R> BatchResult<R> execute(AbstractMultiThreadTask<P, R> task, boolean wait,
        ExecutorService preparePool, ExecutorService handlePool) {
        Map<String, List<Future<P>>> futures = new LinkedHashMap<>();
        task.getBatches().forEach((group, batches) -> {
            List<Future<P>> groupFutures = new ArrayList<>();
            for (List<Long> batch : batches) {
                groupFutures.add(preparePool.submit(() -> task.prepare(group, batch)));
            }
            futures.put(group, groupFutures);
        });
        Future<BatchResult<R>> handled = handlePool.submit(() -> {
            Map<String, List<P>> prepared = new LinkedHashMap<>();
            for (Map.Entry<String, List<Future<P>>> entry : futures.entrySet()) {
                List<P> parts = new ArrayList<>();
                for (Future<P> future : entry.getValue()) {
                    parts.add(future.get());
                }
                prepared.put(entry.getKey(), parts);
            }
            return task.handle(prepared);
        });
        if (!wait) {
            return new BatchResult<>(true, null, null);
        }
        try {
            return handled.get();
        } catch (ExecutionException e) {
            return new BatchResult<>(false, String.valueOf(e.getCause().getMessage()), null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new BatchResult<>(false, e.toString(), null);
        }
    }
}
