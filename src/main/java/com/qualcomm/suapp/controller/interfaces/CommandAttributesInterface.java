package com.qualcomm.suapp.controller.interfaces;

import com.qualcomm.triage.chipset.model.CommandModel;

/**
 * Classes that Implements this Interface must know how to deal with commands, it attributes and data.
 */
public interface CommandAttributesInterface {
	/**
	 * Receives one command whose attributes and data the implementer handles.
	 */
	void handleCommandAttributes(CommandModel command);
}
