/*
 * Runs a method, found by name through reflection, on the main thread after a delay, and keeps
 * each pending request so it can be cancelled by target, method and argument.
 * performSelectorAfterDelay records a request in the shared pending list and posts its runnable;
 * the runnable drops its own record before calling perform, and cancel drops matching records and
 * their posted callbacks.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Delayed calls of a target's method by name, on the main thread.
 */
public class Dispatch {

	private static Handler mainQueue;
	/**
	 * Shared across threads, so every access synchronizes on the list itself.
	 */
	private static final ArrayList<Object[]> pending = new ArrayList<Object[]>(); // target, method, arg, runnable

	public static synchronized Handler mainQueue() {
		if (mainQueue == null) {
			mainQueue = new Handler(Looper.getMainLooper());
		}
		return mainQueue;
	}

	public static void performSelectorAfterDelay(final Object target, final String method, final Object arg, double seconds) {
		// Made before the runnable so the runnable can remove this exact array, which matches only
		// itself.
		final Object[] request = new Object[4];
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (pending) {
					pending.remove(request);
				}
				perform(target, method, arg);
			}
		};
		request[0] = target;
		request[1] = method;
		request[2] = arg;
		request[3] = runnable;
		synchronized (pending) {
			pending.add(request);
		}
		// The delay is truncated to whole milliseconds, so 0.0015 s becomes 1 ms.
		mainQueue().postDelayed(runnable, (long) (seconds * 1000));
	}

	public static void cancelPreviousPerformRequestsWithSelector(Object target, String method, Object arg) {
		synchronized (pending) {
			// Going backwards keeps the entries not yet visited at their indexes after a removal.
			for (int i = pending.size() - 1; i >= 0; i--) {
				Object[] request = pending.get(i);
				if (request[0] == target && request[1].equals(method)
						&& (arg == null ? request[2] == null : arg.equals(request[2]))) {
					mainQueue().removeCallbacks((Runnable) request[3]);
					pending.remove(i);
				}
			}
		}
	}

	/**
	 * Calls target.method(arg), or target.method() when there is no such one-argument method.
	 */
	static void perform(Object target, String method, Object arg) {
		try {
			for (Method m : target.getClass().getMethods()) {
				// The first public one-argument method with that name is used; failures are
				// rethrown unchecked.
				if (m.getName().equals(method) && m.getParameterTypes().length == 1) {
					m.invoke(target, arg);
					return;
				}
			}
			target.getClass().getMethod(method).invoke(target);
		} catch (Exception e) {
			throw new RuntimeException("Could not perform " + method, e);
		}
	}
}
