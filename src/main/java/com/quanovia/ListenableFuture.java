package com.quanovia;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A future that accepts listeners to run on a given executor.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Registers l to be run on executor e.
     */
    public void addListener(Runnable l, Executor e);
}
