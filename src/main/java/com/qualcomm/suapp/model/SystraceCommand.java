package com.qualcomm.suapp.model;

import com.qualcomm.triage.chipset.model.CommandModel;

/**
 * This interface declares basic operations to be implemented by any Systrace
 * command functionality
 * 
 */
public interface SystraceCommand {

	/**
	 * Create a model of the systrace class
	 * 
	 * @return
	 */
	public CommandModel generate();

}
