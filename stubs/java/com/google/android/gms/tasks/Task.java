// Plain stand-in for Google Play services' Task. Play services are not served by any registry.
// A task here is complete when made (with a result or an exception); each listener, added before or
// after, is called once with it, posted to the main looper as Play services call back on the main
// thread. Hands on to nothing.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {

	private final T result;
	private final Exception exception;

	private Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	/** A task that succeeded with result (Tasks.forResult). */
	public static <T> Task<T> forResult(T result) {
		return new Task<>(result, null);
	}

	/** A task that failed with exception (Tasks.forException). */
	public static <T> Task<T> forException(Exception exception) {
		return new Task<>(null, exception);
	}

	public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
		if (exception == null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
		}
		return this;
	}

	public Task<T> addOnFailureListener(final OnFailureListener listener) {
		if (exception != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(exception);
				}
			});
		}
		return this;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
