/*
 * Lets each background job choose its executor by overriding getExecutor and start itself with
 * executeTask or start. Both run the task on that executor and return the task for chaining. The
 * nested holder classes only give the same shared executors under several names, so every name
 * refers to one of three executors: the AsyncTask thread pool, the AsyncTask serial executor, or
 * the fixed thumbnail pool.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every background job in the app. {@link #executeTask} and {@link #start} run the task on
 * the executor the subclass picks in {@link #getExecutor()}; the inherited execute() keeps the
 * serial default of AsyncTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Executors a task can name in getExecutor(). */
    public static final class ExecutorType {
        public static final Executor THREAD_POOL = AsyncTask.THREAD_POOL_EXECUTOR;
        public static final Executor DEFAULT = THREAD_POOL;
        public static final Executor DEFAULT_EXECUTOR = THREAD_POOL;
        public static final Executor executor = THREAD_POOL;
        /**
         * Runs tasks one at a time in the order they were submitted, across every task that uses
         * it.
         */
        public static final Executor serial = AsyncTask.SERIAL_EXECUTOR;
        /** Thumbnail decoding gets its own small pool, so a screen full of thumbnails cannot starve other tasks. */
        public static final ExecutorService loaderExecutor =
                Executors.newFixedThreadPool(Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));

        /**
         * No instances; the class only holds constants.
         */
        private ExecutorType() {
        }
    }

    /** The same executors under the holder name some callers use. */
    public static final class TaskExecutors {
        public static final Executor DEFAULT_EXECUTOR = ExecutorType.DEFAULT_EXECUTOR;

        private TaskExecutors() {
        }
    }

    /** The same executors under the holder name the API client and the list fragments use. */
    public static final class TaskExecutor {
        public static final Executor PARALLEL = ExecutorType.THREAD_POOL;
        public static final Executor SERIAL = ExecutorType.serial;
        public static final Executor executor = ExecutorType.executor;

        private TaskExecutor() {
        }
    }

    /** The executor this task runs on when started through executeTask or start. */
    protected Executor getExecutor() {
        // A subclass may return any executor, or null, which executeTask replaces with the thread
        // pool.
        return ExecutorType.DEFAULT;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeTask(Params... params) {
        Executor executor = getExecutor();
        // A null from getExecutor falls back to the shared thread pool. As with any AsyncTask, a
        // task can be executed only once, so a second call throws.
        executeOnExecutor(executor != null ? executor : ExecutorType.DEFAULT, params);
        return this;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> start(Params... params) {
        return executeTask(params);
    }
}
