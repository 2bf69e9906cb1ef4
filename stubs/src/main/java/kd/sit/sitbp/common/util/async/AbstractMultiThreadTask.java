// Stand-in for the maker's SIT library multi-threaded task: data added in groups and batches, each batch prepared apart, all handled at the end.
package kd.sit.sitbp.common.util.async;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.util.BatchResult;

public abstract class AbstractMultiThreadTask<P, R> {
    private final Map<String, List<List<Long>>> batches = new LinkedHashMap<>();

    /** Adds the ids of a group, cut into batches of the given size. */
    public void addData(String groupKey, int batchSize, List<Long> ids, int level) {
        List<List<Long>> groupBatches = batches.computeIfAbsent(groupKey, k -> new ArrayList<>());
        for (int from = 0; from < ids.size(); from += batchSize) {
            groupBatches.add(new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + batchSize))));
        }
    }

    public Map<String, List<List<Long>>> getBatches() {
        return batches;
    }

    /** Prepares one batch of a group (runs on the prepare pool). */
    protected abstract P prepare(String groupKey, List<Long> ids);

    /** Handles the prepared batches of every group, in the order added (runs on the handle pool). */
    protected abstract BatchResult<R> handle(Map<String, List<P>> prepared);

    /** Frees what the task holds; called by its owner when done. */
    public void closeTask() {
    }
}
