package com.qualcomm.flowbuilder.eventbus.events;

/**
 * Event used to validate all unsaved tabs.
 */
public class CheckForUnsavedTabs {}
