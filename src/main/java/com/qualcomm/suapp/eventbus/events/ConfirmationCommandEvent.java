/*
 * Event wrapping one CommandModel, set only by the constructor and read through its getter.
 */
package com.qualcomm.suapp.eventbus.events;

import com.qualcomm.triage.chipset.model.CommandModel;

public class ConfirmationCommandEvent {

	private CommandModel commandModel;

	public CommandModel getCommandModel() {
		return commandModel;
	}

	public ConfirmationCommandEvent(CommandModel commandModel) {
		this.commandModel = commandModel;
	}
}
