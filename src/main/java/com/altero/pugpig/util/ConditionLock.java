/*
 * Bundles a ReentrantLock with one Condition so a single object locks, waits and signals.
 */
package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConditionLock extends ReentrantLock {

	private final Condition condition;
	
	public ConditionLock() {
		condition = this.newCondition();
	}
	
	public void await() {
		try {
			// The caller must hold this lock, and an interrupt ends the wait without any notice.
			condition.await();
		} catch (InterruptedException ex) {
		}
	}
	
	public void signal() {
		condition.signal();
	}
	
	public void signalAll() {
		condition.signalAll();
	}

}
