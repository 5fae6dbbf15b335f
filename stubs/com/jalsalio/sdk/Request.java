/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk), not served by any registry: a request that
 * answers on the main looper. Written from the app's callers.
 */
package com.jalsalio.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Request<T> {

	public interface ResultListener<T> {
		boolean onRequestPerformed(T content);
	}

	public interface ErrorListener {
		boolean onErrorOccured(Throwable cause);
	}

	public interface SessionListener {
		boolean onSessionChanged(String accessToken, String refreshToken, String transferToken, long expires);
	}

	private final List<ResultListener<T>> resultListeners = new ArrayList<ResultListener<T>>();
	private final List<ErrorListener> errorListeners = new ArrayList<ErrorListener>();
	private final CountDownLatch delivered = new CountDownLatch(1);
	private volatile boolean cancelled;
	private boolean posted;
	private T result;
	private Throwable error;
	private Runnable beforeResult;

	/**
	 * Runs the work at once, on the calling thread, and delivers its outcome on the main looper,
	 * after the caller has added its listeners: at once for a caller on the main looper, and when
	 * it waits for the result for a caller on another thread (the app's services). A platform
	 * that does not answer runs no work.
	 */
	public static <T> Request<T> run(Callable<T> work) {
		Request<T> request = new Request<T>();
		try {
			if (!Platform.answering) {
				throw new NoResponseError("The platform does not answer");
			}
			request.result = work.call();
		} catch (Throwable t) {
			request.error = t;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			request.post();
		}
		return request;
	}

	private synchronized void post() {
		if (!posted) {
			posted = true;
			new Handler(Looper.getMainLooper()).post(this::deliver);
		}
	}

	/**
	 * Runs before the result listeners, on the main looper (the global session listeners).
	 */
	Request<T> beforeResult(Runnable action) {
		beforeResult = action;
		return this;
	}

	public synchronized Request<T> withResultListener(ResultListener<T> listener) {
		resultListeners.add(listener);
		return this;
	}

	public synchronized Request<T> withErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
		return this;
	}

	/**
	 * Blocks until the listeners have been called and returns the result, null after an error.
	 * Throws on a timeout; the listeners are then no longer called.
	 */
	public T waitForResult(long timeoutMillis) {
		post();
		try {
			if (!delivered.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
				cancelled = true;
				throw new NoResponseError("No answer in " + timeoutMillis + " ms");
			}
		} catch (InterruptedException e) {
			cancelled = true;
			throw new NoResponseError("Interrupted");
		}
		return result;
	}

	private void deliver() {
		List<ResultListener<T>> results;
		List<ErrorListener> errors;
		synchronized (this) {
			results = new ArrayList<ResultListener<T>>(resultListeners);
			errors = new ArrayList<ErrorListener>(errorListeners);
		}
		try {
			if (cancelled) {
				return;
			}
			if (error == null) {
				if (beforeResult != null) {
					beforeResult.run();
				}
				for (ResultListener<T> listener : results) {
					if (listener.onRequestPerformed(result)) {
						break;
					}
				}
			} else {
				boolean consumed = false;
				for (int i = 0; i < errors.size() && !consumed; i++) {
					consumed = errors.get(i).onErrorOccured(error);
				}
				if (!consumed) {
					for (ErrorListener listener : SuperPodio.globalErrorListeners()) {
						if (listener.onErrorOccured(error)) {
							break;
						}
					}
				}
			}
		} finally {
			delivered.countDown();
		}
	}
}
