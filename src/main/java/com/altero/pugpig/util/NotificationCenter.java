package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Posts named notifications to the observers added for that name.
 */
public class NotificationCenter {

	public static class Notification {
		public final String name;
		public final Object sender;
		public final Dictionary userInfo;

		Notification(String name, Object sender, Dictionary userInfo) {
			this.name = name;
			this.sender = sender;
			this.userInfo = userInfo;
		}
	}

	private static final ArrayList<Object[]> observers = new ArrayList<Object[]>();

	public static synchronized void addObserver(RunnableWith<Notification> observer, String name) {
		observers.add(new Object[] { observer, name });
	}

	public static synchronized void removeObserver(RunnableWith<Notification> observer) {
		for (int i = observers.size() - 1; i >= 0; i--) {
			if (observers.get(i)[0] == observer) {
				observers.remove(i);
			}
		}
	}

	public static void postNotification(String name, Object sender, Dictionary userInfo) {
		ArrayList<Object[]> current;
		synchronized (NotificationCenter.class) {
			current = new ArrayList<Object[]>(observers);
		}
		Notification notification = new Notification(name, sender, userInfo);
		for (Object[] observer : current) {
			if (name.equals(observer[1])) {
				((RunnableWith<Notification>) observer[0]).run(notification);
			}
		}
	}
}
