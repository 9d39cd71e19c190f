package com.qualcomm.suapp.controller.interfaces;

import com.qualcomm.triage.chipset.model.Option;

/**
 * Classes that Implements this Interface must know how to deal with {@link Option option}'s
 * and it attributes and data.
 */
public interface OptionsAttributesInterface {
	/**
	 * Receives one option whose attributes and data the implementer handles.
	 */
	void handleOptionAttributes(Option option);
}
