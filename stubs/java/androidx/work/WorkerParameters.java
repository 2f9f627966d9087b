/*
 * Stand-in for androidx.work's WorkerParameters (see WorkManager): what a run hands its worker.
 */
package androidx.work;

public final class WorkerParameters {

    /**
     * Carries nothing; the library's parameters hold id, input data and attempt count.
     */
    public WorkerParameters() {
    }
}
