/*
 * Creates fixed-size thread pools for batch work.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 批量处理用的线程池
 */
public final class ExecutorServiceHelper {

    /**
     * Pool size is the processor count clamped to 2..8, computed once at class load: 16 cores give
     * 8, and 1 core gives 2.
     */
    private static final int THREADS = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));

    private ExecutorServiceHelper() {
    }

    /**
     * 新的定长线程池，由调用方关闭
     */
    public static ExecutorService newFixedExcecutorService() {
        return Executors.newFixedThreadPool(THREADS);
    }
}
