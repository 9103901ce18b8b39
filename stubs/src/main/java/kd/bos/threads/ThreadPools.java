// Stand-in of the Kingdee platform (kd.bos): thread pools; a task runs at once in the calling thread (so a run is repeatable),
// and its failure is logged, not thrown, as it would be on a pool thread.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + name + " failed", e);
        }
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }
}
