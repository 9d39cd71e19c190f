package com.qualcomm.suapp.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * The one event bus of the application. Events are delivered synchronously, on the thread that
 * posts them, to every registered object with a matching @Subscribe method. Subscribers that
 * change the UI therefore get events on the JavaFX thread only when they are posted from it.
 */
public class QcEventBus {

	private static final EventBus EVENT_BUS = new EventBus();

	/**
	 * Registers all @Subscribe methods of the object. Registering the same object again has no
	 * further effect.
	 */
	public static void register(Object object) {
		EVENT_BUS.register(object);
	}

	/**
	 * Delivers the event to its subscribers before returning. An event posted from inside a
	 * subscriber is delivered once that subscriber returns.
	 */
	public static void post(Object event) {
		EVENT_BUS.post(event);
	}
}
