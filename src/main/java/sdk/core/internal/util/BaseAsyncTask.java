package sdk.core.internal.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs loadFileInBackground off the main thread and hands the result back on the main Looper.
 * The owner is held weakly: when it is gone, handleCancelled(null) is called instead.
 */
public abstract class BaseAsyncTask<Owner, Param, Result> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private final WeakReference<Owner> ownerRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseAsyncTask(Owner owner) {
        ownerRef = new WeakReference<>(owner);
    }

    @SafeVarargs
    public final void execute(Param... args) {
        EXECUTOR.execute(() -> {
            Owner owner = ownerRef.get();
            Result result = owner == null ? null : loadFileInBackground(owner, args);
            mainHandler.post(() -> {
                Owner current = ownerRef.get();
                if (current == null) {
                    handleCancelled(null);
                } else {
                    clearInitCallback(current, result);
                }
            });
        });
    }

    protected abstract Result loadFileInBackground(Owner owner, Param[] args);

    protected abstract void clearInitCallback(Owner owner, Result result);

    protected abstract void handleCancelled(Owner owner);
}
