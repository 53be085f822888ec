/*
 * A callback taking one argument of type T.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
	void run(T t);
}
