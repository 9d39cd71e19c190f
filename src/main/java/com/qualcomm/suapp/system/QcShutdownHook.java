package com.qualcomm.suapp.system;

import com.qualcomm.suapp.util.AppLock;
import com.qualcomm.suapp.util.FileUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shutdown hook that stops running commands and cleans up before the application exits.
 */
public class QcShutdownHook extends Thread {

	private static final int MAX_WAITING_TIME = 6000;

	private volatile boolean shutdown = false;

	@Override
	public void run() {
		// The cleanup is performed synchronously on the current thread
		new ShutDownTaskExecutor().run();

		// The watchdog sets shutdown after 6000 ms, so the loop below ends even if the pool never
		// empties.
		Timer timer = new Timer();

		// We do need to handle a scenario in which something hangs while performing
		// the cleanup
		timer.schedule(new Watchdog(), MAX_WAITING_TIME);

		// blocking work - we need to get out of the while loop once the thread pool
		// is empty or our watchdog Timer expires
		while (!shutdown) {
			// Busy-waits until every command thread has reported onFinish.
			if(QcRuntime.get().isEmpty()) {
				shutdown = true;
			}
		}
	}

	private void cleanUpVariables() {
		SmartUtilityProperties.setProperty(SmartUtilityProperties.EXECUTION_MODE_STATUS_KEY, " ");
	}

	class Watchdog extends TimerTask {
		@Override
		public void run() {
			shutdown = true;
		}
	}

	/**
	 * Its run() is called directly, not started, so these steps run in order on the hook thread:
	 * kill processes, zip logs, reset the mode, unlock.
	 */
	class ShutDownTaskExecutor extends Thread {
		@Override
		public void run() {
			QcRuntime.get().clean();
			FileUtils.zipLogFile();
			cleanUpVariables();
			AppLock.unlockApplication();
		}
	}
}
