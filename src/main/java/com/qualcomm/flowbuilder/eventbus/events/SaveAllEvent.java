package com.qualcomm.flowbuilder.eventbus.events;

/**
 * Calls Save Action to all the tabs. 
 */
public class SaveAllEvent {
}
