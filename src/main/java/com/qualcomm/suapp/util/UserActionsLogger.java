package com.qualcomm.suapp.util;

import com.qualcomm.suapp.tracer.FileTracer;

import java.io.File;
import java.nio.file.StandardOpenOption;

/**
 * A wrapper for {@link FileTracer} that writes user actions to a log file.
 */
public class UserActionsLogger {
	
	/** The user actions log's absolute path. */
	private static final String ACTIONS_LOG_FILE = System.getProperty("user.dir")
			+ File.separator + "user_actions.log";
	
	/** The tracer used for the actions log file. */
	private static FileTracer actionsTracer = new FileTracer(ACTIONS_LOG_FILE);

	// Static utility class; not instantiable.
	private UserActionsLogger() {}
	
	// Clear the log file when the class is loaded.
	static {
		// Runs once per JVM when the class is first used, so each run starts with an empty log.
		actionsTracer.clear();
	}

	/**
	 * Log the message provided to the action tracer file.
	 * @param msg the message to append; ignored if null.
	 */
	public static void i(String msg) {
		// Null messages are dropped instead of being written as "null".
		if (msg != null) {
			msg = msg + System.lineSeparator();
			// Appends, so earlier lines from this run are kept.
			actionsTracer.write(msg, StandardOpenOption.APPEND, true);
		}
	}
}
