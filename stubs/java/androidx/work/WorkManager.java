/*
 * Stand-in for androidx.work's WorkManager, which no registry here serves: only what the app
 * calls. enqueue runs the worker off the main thread with the application's context, and runs it
 * again later, a bounded number of times, while it asks to retry.
 */
package androidx.work;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WorkManager {

    static final int MAX_ATTEMPTS = 5;
    static final long BACKOFF_MILLIS = 10000L;

    private static WorkManager instance;

    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Called by the initializer that the app's manifest lists, as the library does. */
    public static synchronized void initialize(Context context) {
        instance = new WorkManager(context);
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WorkManager is not initialized");
        }
        return instance;
    }

    /**
     * Returns nothing here; the library's enqueue returns an Operation.
     */
    public void enqueue(OneTimeWorkRequest request) {
        executor.execute(() -> run(request, 1));
    }

    private void run(OneTimeWorkRequest request, int attempt) {
        Worker.Result result;
        try {
            result = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters())
                    .doWork();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + request.workerClass, e);
        }
        // Retries stop after five attempts with delays of 10 s times the attempt, kept only in
        // memory; the library keeps retrying with its backoff policy and persists work.
        if (result == Worker.Result.RETRY && attempt < MAX_ATTEMPTS) {
            executor.schedule(() -> run(request, attempt + 1), BACKOFF_MILLIS * attempt,
                    TimeUnit.MILLISECONDS);
        }
    }
}
