/*
 * Hears the app's launch, foreground and background transitions.
 */
package com.altero.pugpig.app;

public interface ApplicationDelegate {
	void didFinishLaunching();
	void didBecomeActive();
	void willResignActive();
	void didEnterBackground();
	void willEnterForeground();
}
