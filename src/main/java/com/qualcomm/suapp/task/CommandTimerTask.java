package com.qualcomm.suapp.task;

import com.qualcomm.suapp.controller.ActionListController;
import com.qualcomm.suapp.controller.QuickCommandsOutput;
import com.qualcomm.suapp.controller.WorkspaceController;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Time limit of a command run: once the given number of seconds has passed, the run of the owner
 * is stopped on the JavaFX thread, as if its stop button had been used. Each instance can be
 * scheduled only once.
 */
public class CommandTimerTask extends TimerTask {

	private final Runnable stopRun;

	private Timer timer;

	/**
	 * The commands of the action list run in the workspace, so the workspace command is stopped.
	 * Its end then reaches the owner through onFinish.
	 */
	public CommandTimerTask(ActionListController owner) {
		this.stopRun = () -> WorkspaceController.get().stopCurrentCommand();
	}

	/**
	 * The quick command stops its running line and drops the queued ones.
	 */
	public CommandTimerTask(QuickCommandsOutput owner) {
		this.stopRun = owner::stopCommand;
	}

	/**
	 * Starts counting down.
	 * @param seconds the time limit in seconds, digits only.
	 */
	public void scheduleTimerTask(String seconds) {
		// A daemon timer, so a pending limit never keeps the application alive.
		timer = new Timer(true);
		timer.schedule(this, Long.parseLong(seconds) * 1000L);
	}

	/**
	 * Cancels the time limit if it has not been reached yet.
	 */
	public void cancelTask() {
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void run() {
		timer.cancel();
		Platform.runLater(stopRun);
	}
}
