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
public abstract class BaseAsyncTask {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private final WeakReference<Object> ownerRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseAsyncTask(Object owner) {
        ownerRef = new WeakReference<>(owner);
    }

    public void execute(Object[] args) {
        EXECUTOR.execute(() -> {
            Object owner = ownerRef.get();
            Object result = owner == null ? null : loadFileInBackground(owner, args);
            mainHandler.post(() -> {
                Object current = ownerRef.get();
                if (current == null) {
                    handleCancelled(null);
                } else {
                    clearInitCallback(current, result);
                }
            });
        });
    }

    protected abstract Object loadFileInBackground(Object owner, Object[] args);

    protected abstract void clearInitCallback(Object owner, Object result);

    protected abstract void handleCancelled(Object owner);
}
