/*
 * Runs a subclass's doInBackground2 on a shared thread pool and hands the outcome back on the main
 * thread. execute marks the task RUNNING, calls onPreExecute on the caller's thread, stores the
 * arguments in the worker and submits the FutureTask. When the future completes, done() posts a
 * message to one main-looper handler, which calls finish (and so onPostExecute) or onCancelled.
 * Pool, queue and handler are static and shared; each instance owns one worker and one future, so
 * it runs once.
 */
package com.nordaza.ads.commonlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {

    private Context context = null;
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 across all tasks in creation order, e.g. "AsyncTask #1",
            // then "AsyncTask #2".
            return new Thread(r, "AsyncTask #" + this.counter.getAndIncrement());
        }
    };
    /**
     * Keeps 5 core threads; once they are busy, tasks wait in the 10-slot queue, and only when it
     * is full do extra threads start, up to 128, idling out after 10 seconds. So with 5 busy
     * threads, tasks 6 to 15 queue and task 16 starts a sixth thread.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 128, 10L, TimeUnit.SECONDS, workQueue, threadFactory);
    /**
     * Bound to the main looper, so every callback it dispatches runs on the main thread whichever
     * thread posted it.
     */
    private static final BackgroundTask.InternalHandler mainHandler = new BackgroundTask.InternalHandler(Looper.getMainLooper());
    private final BackgroundTask.WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;
    /**
     * Volatile because it is set to RUNNING on the calling thread and to FINISHED on the main
     * thread.
     */
    private volatile BackgroundTask.Status status;

    public BackgroundTask() {
        this.status = BackgroundTask.Status.PENDING;
        this.worker = new BackgroundTask.WorkerCallable<Params, Result>() {
            public Result call() {
                // 10 is the background priority level, keeping this work below UI threads.
                android.os.Process.setThreadPriority(10);
                return BackgroundTask.this.doInBackground2(this.params);
            }
        };
        this.future = new FutureTask<Result>(this.worker) {
            protected void done() {
                Object result = null;

                try {
                    result = get();
                } catch (InterruptedException e) {
                    Log.w("StatSevice", e);
                } catch (ExecutionException e) {
                    // A failure in doInBackground2 is rethrown with its original cause on the
                    // thread running done, and no message is posted, so neither onPostExecute nor
                    // onCancelled runs.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Message 3 routes to onCancelled, which never reads the data, hence null.
                    mainHandler.obtainMessage(3, new BackgroundTask.TaskResult(BackgroundTask.this, (Object[]) null)).sendToTarget();
                    return;
                } catch (Throwable e) {
                    throw new RuntimeException("An error occured while executing doInBackground()", e);
                }

                // Message 1 routes to finish; the result travels as a one-element array read back
                // as data[0].
                mainHandler.obtainMessage(1, new BackgroundTask.TaskResult(BackgroundTask.this, new Object[]{result})).sendToTarget();
            }
        };
    }

    protected abstract Result doInBackground2(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return this.future.isCancelled();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        // Ordinal 1 is RUNNING and 2 is FINISHED, so any second call throws.
        if(this.status != BackgroundTask.Status.PENDING) {
            switch(this.status.ordinal()) {
                case 1:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case 2:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        this.status = BackgroundTask.Status.RUNNING;
        this.onPreExecute();
        // Params are stored before submission; the executor hand-off makes this write visible to
        // the worker thread.
        this.worker.params = params;
        executor.execute(this.future);
        return this;
    }

    private void finish(Result result) {
        if(this.isCancelled()) {
            result = null;
        }

        this.onPostExecute(result);
        this.status = BackgroundTask.Status.FINISHED;
    }

    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class TaskResult<Data> {
        final BackgroundTask owner;
        final Data[] data;

        TaskResult(BackgroundTask owner, Data... data) {
            this.owner = owner;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {
        public void handleMessage(Message msg) {
            BackgroundTask.TaskResult result = (BackgroundTask.TaskResult)msg.obj;
            switch(msg.what) {
                case 1:
                    result.owner.finish(result.data[0]);
                    break;
                case 2:
                    result.owner.onProgressUpdate(result.data);
                    break;
                case 3:
                    result.owner.onCancelled();
            }

        }

        public InternalHandler(Looper looper) {
            super(looper);
        }
    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }
}
