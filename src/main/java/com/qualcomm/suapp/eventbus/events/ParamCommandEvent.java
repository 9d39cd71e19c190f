/*
 * Event wrapping one CommandModel; unlike the confirmation event, the model can be replaced after
 * construction through the setter.
 */
package com.qualcomm.suapp.eventbus.events;

import com.qualcomm.triage.chipset.model.CommandModel;

public class ParamCommandEvent {
	
	private CommandModel commandModel;

	public CommandModel getCommandModel() {
		return commandModel;
	}

	public void setCommandModel(CommandModel commandModel) {
		this.commandModel = commandModel;
	}

	public ParamCommandEvent(CommandModel commandModel) {
		this.commandModel = commandModel;
	}
}
