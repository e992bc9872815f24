/*
 * Runs background work on one shared thread pool sized from the CPU count. It can also build
 * further pools with the same sizing and thread naming but their own queue capacity.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor2 {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    /**
     * For example, on 4 cores a pool keeps 5 core threads and can grow to 9.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        // This counter lives in the shared factory, so thread names keep counting across every
        // pool this class creates.
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r,"AsyncTask #" + mCount.getAndIncrement());
            return thread;
        }
    };

    // default queue size is 256
    private final static BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(256);

    /**
     * ThreadPoolExecutor adds threads above the core size only once the 256-slot queue is full,
     * and those extra threads stop after one idle second. A task arriving while the queue is full
     * and all threads are busy is rejected with RejectedExecutionException by the default policy.
     */
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, POOL_WORK_QUEUE,
            THREAD_FACTORY);

    public static synchronized void execute(Runnable task) {
        THREAD_POOL_EXECUTOR.execute(task);
    }

    public static Executor getNewThreadPoolExecutor(int capacity) {
        // Each call creates a separate pool whose queue is bounded by capacity, so the same
        // grow-then-reject rule applies at that size.
        return new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, new LinkedBlockingQueue(capacity),
                THREAD_FACTORY);
    }
}
