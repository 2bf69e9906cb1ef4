// Stand-in for the host platform's base of operation results: the ids the operation succeeded for.
package kd.bos.entity.operate;

import java.util.List;

public abstract class AbstractOperationResult {
    public abstract List<Object> getSuccessPkIds();
}
