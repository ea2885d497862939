/*
 * A cached pool: threads are made as tasks need them and reused when idle.
 */
package com.s1.lib.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's one worker pool, for requests and other background work.
 */
public final class ThreadPool {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "skynet-worker");
            // Daemon threads do not keep the process's JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
