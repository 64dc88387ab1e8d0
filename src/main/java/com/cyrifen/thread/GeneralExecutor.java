package com.cyrifen.thread;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A small background pool; waiting tasks with a higher priority run first.
 */
public class GeneralExecutor {

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());

    static {
        // idle threads end, so the pool does not keep the process alive
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public static void execute(Task task) {
        EXECUTOR.execute(task);
    }

    public abstract static class Task implements Runnable, Comparable<Task> {

        private final int priority;

        /**
         * name and tag are labels the callers pass and nothing reads; priority orders the task
         * among waiting tasks (higher first).
         */
        public Task(String name, int priority, String tag) {
            this.priority = priority;
        }

        public abstract void execute();

        @Override
        public void run() {
            execute();
        }

        @Override
        public int compareTo(Task other) {
            return Integer.compare(other.priority, priority);
        }
    }
}
