package com.qualcomm.flowbuilder.eventbus.events;

/**
 * At the application close, this event is published.
 */
public class CloseApplicationEvent {}
