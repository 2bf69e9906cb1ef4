// Stand-in for the host platform's transaction handle: the in-memory store has no transactions, so it only keeps the rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }


    @Override
    public void close() {
    }
}
