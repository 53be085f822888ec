package com.altero.pugpig.ui;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends actions, by method name, to its targets when its events happen. Event 2 is
 * "selection changed".
 */
public interface Control {

	void addActionForControlEvents(Object target, String action, int controlEvents);

	void removeActionForControlEvents(Object target, String action, int controlEvents);

	void sendActionsForControlEvents(int controlEvents);

	class EventManager {

		private final Object owner;
		private final ArrayList<Object[]> actions = new ArrayList<Object[]>(); // target, action, events

		public EventManager(Object owner) {
			this.owner = owner;
		}

		public void addActionForControlEvents(Object target, String action, int controlEvents) {
			actions.add(new Object[] { target, action, controlEvents });
		}

		public void removeActionForControlEvents(Object target, String action, int controlEvents) {
			for (int i = actions.size() - 1; i >= 0; i--) {
				Object[] a = actions.get(i);
				if (a[0] == target && a[1].equals(action) && ((Integer) a[2] & controlEvents) != 0) {
					actions.remove(i);
				}
			}
		}

		/**
		 * Calls each target's public method of that name, with the sender when it takes one
		 * argument.
		 */
		public void sendActionsForControlEvents(int controlEvents, Object sender) {
			for (Object[] a : new ArrayList<Object[]>(actions)) {
				if (((Integer) a[2] & controlEvents) == 0) {
					continue;
				}
				try {
					Method method = null;
					for (Method m : a[0].getClass().getMethods()) {
						if (m.getName().equals(a[1]) && m.getParameterTypes().length <= 1
								&& (method == null || m.getParameterTypes().length == 0)) {
							method = m;
						}
					}
					if (method.getParameterTypes().length == 0) {
						method.invoke(a[0]);
					} else {
						method.invoke(a[0], sender != null ? sender : owner);
					}
				} catch (Exception e) {
					throw new RuntimeException("Could not send " + a[1], e);
				}
			}
		}
	}
}
