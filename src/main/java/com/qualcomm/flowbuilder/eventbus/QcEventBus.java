package com.qualcomm.flowbuilder.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * The event bus of the flow builder, separate from the one of the main application. Events are
 * delivered synchronously on the thread that posts them, so subscribers that build UI must be
 * posted to from the JavaFX thread.
 */
public class QcEventBus {

    private static final EventBus eventBus = new EventBus();

    public static void register(Object object) {
        eventBus.register(object);
    }

    public static void post(Object event) {
        eventBus.post(event);
    }
}
