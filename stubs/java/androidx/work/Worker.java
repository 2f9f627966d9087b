/*
 * Stand-in for androidx.work's Worker (see WorkManager): work done synchronously by doWork on
 * WorkManager's own thread.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {

    private final Context context;

    /**
     * The params argument is ignored, while the library's Worker keeps it for its id and input
     * data.
     */
    public Worker(Context context, WorkerParameters params) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    /**
     * Only success and retry exist here; the library's Result also offers failure.
     */
    public static final class Result {
        static final Result SUCCESS = new Result();
        static final Result RETRY = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }
    }
}
