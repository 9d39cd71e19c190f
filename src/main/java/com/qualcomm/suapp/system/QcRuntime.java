/*
 * Runs shell commands on QcThread workers and keeps each worker in a shared static pool until it
 * reports finishing. executeCommand registers the runtime as the first listener, adds the thread
 * to the pool and then starts it; onFinish removes it again, so the pool drains as commands end.
 * clean and stopCommand kill the process behind a worker with a second shell call to the OS kill
 * tool and stop its stream readers, while isEmpty lets callers wait for the pool to empty.
 */
package com.qualcomm.suapp.system;

import com.qualcomm.suapp.util.OSUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains methods to provide access to the current Java Runtime of the SmartUtility application.
 */
public class QcRuntime implements QcThreadStateListener {

    public static final String[] WIN_RUNTIME = {"cmd.exe"};
    static final String[] WIN_RUNTIME_OPTIONS = {"/C"};
    public static final String[] UNIX_RUNTIME = {"/bin/bash"};
    static final String[] UNIX_RUNTIME_OPTIONS = {"-l", "-c"};
	private static final String KILL_WINDOWS_PROCESS = "Taskkill /PID ";
	private static final String KILL_WINDOWS_PROCESS_PARAMS = " /f /t";
	private static final String KILL_SHELL_PROCESS = "kill ";
	private static final int INVALID_PID = -123456789;
    /**
     * Keyed by the thread's hashCode; put and remove compute the same key, so a thread removes the
     * entry it added.
     */
    private static Map<Integer, QcThread> threadsPool = Collections.synchronizedMap(new HashMap<>());
    private static QcRuntime instance = null;

    private QcRuntime() {}

    /**
     * Lazy creation without locking; the pool is static, so every instance works on the same map.
     */
    public static QcRuntime get() {
        if (instance == null) {
            instance = new QcRuntime();
        }
        return instance;
    }

    /**
     * Creates and executes a new thread using the current Java Runtime.
     *
     * @param command the command to be executed.
     * @return the new thread instance.
     */
    public QcThread executeCommand(String command, QcThreadStateListener... threadStateListeners) {
        QcThread thread = new QcThread(command);
        thread.addStateListener(this);

        if(threadStateListeners != null) {
            for(QcThreadStateListener listener : threadStateListeners)
                thread.addStateListener(listener);
        }

        // Added before start so that onFinish, which can run as soon as the command ends, finds an
        // entry to remove.
        put(thread);
        thread.start();
        return thread;
    }

    public void stopCommand(QcThread thread) {
        if (thread != null) {
            destroy(thread);
        }
    }

    /**
     * Kills a process running on the current java Runtime.
     */
	private void killProcess(int pid) {
		// For pid 4242 this runs cmd.exe /C "Taskkill /PID 4242 /f /t" on Windows, or /bin/bash -l
		// -c "kill 4242" elsewhere. A failure to launch the kill is ignored, and its output is
		// never read.
		String[] shellCommand;

		if (OSUtils.isWindows()) {
			String[] shell = OSUtils.concat(WIN_RUNTIME, WIN_RUNTIME_OPTIONS);
			String command = KILL_WINDOWS_PROCESS + pid + KILL_WINDOWS_PROCESS_PARAMS;
			shellCommand = OSUtils.concat(shell, new String[]{command});
		} else {
			String[] shell = OSUtils.concat(UNIX_RUNTIME, UNIX_RUNTIME_OPTIONS);
			String command = KILL_SHELL_PROCESS + pid;
			shellCommand = OSUtils.concat(shell, new String[]{command});
		}

		try {
			Runtime.getRuntime().exec(shellCommand);
		} catch (Exception ignored) {
		}
	}

	private void killProcess(Process process) {
		if (process != null) {
			if (process.isAlive()) {
				killProcess(getPid(process));
			}
		}
	}

	/**
	 * The pid is read through Process.pid(). Any failure leaves INVALID_PID.
	 */
	private int getPid(Process process) {
		int pid = INVALID_PID;

		if (process != null) {
			try {
				pid = (int) process.pid();
			} catch (Throwable ignored) {}
		}

		return pid;
	}

    public boolean isEmpty() {
        return threadsPool.isEmpty();
    }

    /**
     * Stops any running thread and clean threads.
     */
    void clean() {
        // Iterating a synchronizedMap requires holding its lock. Entries are not removed here;
        // they leave the pool through onFinish when each killed command's thread broadcasts.
        synchronized (threadsPool){
            for (Map.Entry<Integer, QcThread> entry : threadsPool.entrySet()) {
                QcThread thread = entry.getValue();
                destroy(thread);
            }
        }
    }

    @Override
    public void onFinish(QcThread thread, List<String> result){
        if (thread != null) {
            remove(thread);
        }
    }

    /**
     * Only finish events matter for the pool, so partial output is dropped here.
     */
    @Override
    public void onCommandInputStream(String result) {

    }

    private void put(QcThread thread) {
        if (thread != null) {
            int hash = thread.hashCode();
            synchronized (threadsPool){
                threadsPool.put(Integer.valueOf(hash), thread);
            }
        }
    }

    private void destroy(QcThread thread) {
        if (thread != null) {
            // A thread whose process has not been created yet is left untouched; releasing the
            // streams makes both readers stop after their current line.
            if (thread.getProcess() != null) {
            	QcRuntime.get().killProcess(thread.getProcess());
	            thread.releaseStreams();
            }
        }
    }

    private void remove(QcThread thread) {
        if (thread != null) {
            synchronized (threadsPool){
                threadsPool.remove(Integer.valueOf(thread.hashCode()));
            }
        }
    }
}
