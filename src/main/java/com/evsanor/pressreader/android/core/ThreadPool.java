/*
 * Wraps a ThreadPoolExecutor that uses named non-daemon threads and a bounded queue, and whose
 * tasks carry a tag and a cancel flag. Cancelled TagedRunnables are dropped at submission instead
 * of being queued, and rejected submissions are logged instead of being thrown to the caller.
 */
package com.evsanor.pressreader.android.core;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool {
    public static class DefaultThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String mNamePrefix;

        public DefaultThreadFactory(String namePrefix) {
            mNamePrefix = namePrefix + "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names threads prefix-thread-1, -2 and so on, and forces non-daemon status and normal
            // priority, which a new thread would otherwise inherit from its creator.
            Thread t = new Thread(r, mNamePrefix + threadNumber.getAndIncrement());
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    public static abstract class TagedRunnable implements Runnable {
        public final String tag;
        public long startTime;

        /**
         * Atomic, so a cancel() from one thread is seen by whichever thread checks the flag.
         */
        private final AtomicBoolean mIsCanceled = new AtomicBoolean();

        protected TagedRunnable(String tag) {
            this.tag = tag;
            startTime = System.currentTimeMillis();
        }

        public boolean isCanceled() {
            return mIsCanceled.get();
        }

        public void cancel() {
            mIsCanceled.set(true);
        }
    }

    protected static final int MAXIMUM_QUEUE_SIZE = 128;
    public static final int KEEP_ALIVE = 1;
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    protected final String TAG;

    protected ThreadPoolExecutor mExecutor;

    public ThreadPool(String tag) {
        // Default sizing: with 4 CPUs this gives 9 core and 17 maximum threads, and threads beyond
        // the core count are added only once the queue is full.
        this(tag, CPU_COUNT * 2 + 1, CPU_COUNT * 4 + 1);
    }

    public ThreadPool(String tag, int corePoolSize, int maxPoolSize) {
        TAG = tag;
        mExecutor = getDefaultExecutor(corePoolSize, maxPoolSize);
    }

    public ThreadPool(String tag, ThreadPoolExecutor executor) {
        TAG = tag;
        mExecutor = executor;
    }

    /**
     * Holds at most 128 waiting tasks; past that the pool grows toward its maximum and then
     * rejects.
     */
    protected static LinkedBlockingQueue<Runnable> getDefaultQueue() {
        return new LinkedBlockingQueue<Runnable>(MAXIMUM_QUEUE_SIZE);
    }

    private ThreadPoolExecutor getDefaultExecutor(int corePoolSize, int maxPoolSize) {
        ThreadPoolExecutor e = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE, TimeUnit.SECONDS
                , getDefaultQueue(), new DefaultThreadFactory(TAG)) {

            @Override
            public void execute(Runnable runnable) {
                // The cancel check happens only here, at submission, so a task cancelled after it
                // was queued still runs unless remove() takes it out.
                if (!(runnable instanceof TagedRunnable) || !((TagedRunnable) runnable).isCanceled()) {
                    super.execute(runnable);
                }
            }
        };

        return e;
    }

    /**
     * Rejections, from a full pool or after shutdown, are logged and the task is lost.
     */
    public void execute(TagedRunnable runnable) {
        try {
            mExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        mExecutor.shutdown();
    }
    
    /**
     * Marks the task cancelled and takes it off the queue if it is still waiting; a task already
     * running is not interrupted and must check isCanceled itself.
     */
    public void remove(TagedRunnable runnable) {
        if (runnable != null) {
            runnable.cancel();
            mExecutor.remove(runnable);
        }
    }
    
    public Executor getExecutor() {
        return mExecutor;
    }
}
