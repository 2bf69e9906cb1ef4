// Stand-in for the host platform's thread pools: a task runs at once on the caller's thread, so runs are repeatable.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String poolName, Runnable task) {
        task.run();
    }
}
