package com.altero.pugpig.app;

import com.altero.pugpig.util.RunnableWith;

/**
 * What presentViewController starts: a screen's class, the arguments it is given, and what runs
 * on it once its view has loaded.
 */
public class ViewLauncher {

	final Class<? extends ViewController> viewControllerClass;
	private final Object[] arguments;
	private RunnableWith onLoad;

	private ViewLauncher(Class viewControllerClass, Object[] arguments) {
		this.viewControllerClass = viewControllerClass;
		this.arguments = arguments;
	}

	public static ViewLauncher launcherForClass(Class viewControllerClass) {
		return new ViewLauncher(viewControllerClass, new Object[0]);
	}

	public static ViewLauncher launcherForClass(Class viewControllerClass, Object... arguments) {
		return new ViewLauncher(viewControllerClass, arguments);
	}

	public Object[] arguments() {
		return arguments;
	}

	public <T> void onLoad(RunnableWith<T> onLoad) {
		this.onLoad = onLoad;
	}

	void didLoad(ViewController viewController) {
		if (onLoad != null) {
			onLoad.run(viewController);
		}
	}
}
