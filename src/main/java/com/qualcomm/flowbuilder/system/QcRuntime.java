package com.qualcomm.flowbuilder.system;

import com.qualcomm.suapp.util.OSUtils;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Qc Runtime
 *
 */
public class QcRuntime implements QcThreadStateListener {
    /* execution initialization */
    final static String[] WIN_RUNTIME = { "cmd.exe" };
    final static String[] WIN_RUNTIME_OPTIONS = { "/C" };
    final static String[] UNIX_RUNTIME = { "/bin/bash" };
    final static String[] UNIX_RUNTIME_OPTIONS = { "-l", "-c" };

    /* process control */
    /**
     * forcefully kill process and children on Windows
     */
    private static final String KILL_WINDOWS_PROCESS = "Taskkill /PID ";
    private static final String KILL_WINDOWS_PROCESS_PARAMS = " /f /t";
    private static final String KILL_SHELL_PROCESS = "kill ";
    /**
     * Sentinel returned by getPid when no pid could be read.
     */
    private static final int INVALID_PID = -123456789;

    /* threads management */
    private static final Map<Integer, QcThread> threadsPool = Collections.synchronizedMap(new HashMap<Integer, QcThread>());

    /* Singleton */
    private static QcRuntime instance = null;

    private QcRuntime() {
    }

    /**
     * Lazily creates the single instance on first use.
     */
    public static QcRuntime get() {
        if (instance == null)
            instance = new QcRuntime();
        return instance;
    }

    /**
     * Builds e.g. {"cmd.exe", "/C", "Taskkill /PID 42 /f /t"}, where /t also ends child processes.
     * On other systems it builds {"/bin/bash", "-l", "-c", "kill 42"}, which sends the default
     * signal to that pid only.
     */
    private void killProcess(int pid) {
        String[] shellCommand;
        if (OSUtils.isWindows()) {
            String[] shell = OSUtils.concat(WIN_RUNTIME, WIN_RUNTIME_OPTIONS);
            String command = KILL_WINDOWS_PROCESS + pid + KILL_WINDOWS_PROCESS_PARAMS;
            shellCommand = OSUtils.concat(shell, new String[] { command });
        } else {
            String[] shell = OSUtils.concat(UNIX_RUNTIME, UNIX_RUNTIME_OPTIONS);
            String command = KILL_SHELL_PROCESS + pid;
            shellCommand = OSUtils.concat(shell, new String[] { command });
        }
        try {
            Runtime.getRuntime().exec(shellCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPid accepts null, so it is safe to call before the null check.
     */
    private void killProcess(Process process) {
        int pid = getPid(process);
        if (process != null && process.isAlive()) {
            killProcess(pid);
        }
    }

    /**
     * Reads a private field chosen by the runtime class name. On Windows the "handle" field is a
     * native handle, which GetProcessId turns into a pid. Any other class, or a reflection
     * failure, falls back to Process.pid(), so the kill never gets INVALID_PID for a process.
     */
    private int getPid(Process process) {
        int pid = INVALID_PID;
        if (process != null) {
            if (process.getClass().getName().equals("java.lang.Win32Process") || process.getClass().getName().equals("java.lang.ProcessImpl")) {
                /* determine the pid on windows */
                try {
                    Field f = process.getClass().getDeclaredField("handle");
                    f.setAccessible(true);
                    long nativeHandle = f.getLong(process);
                    Kernel32 kernel = Kernel32.INSTANCE;
                    WinNT.HANDLE handle = new WinNT.HANDLE();
                    handle.setPointer(Pointer.createConstant(nativeHandle));
                    pid = kernel.GetProcessId(handle);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
                /* determine the pid on *nix */
                try {
                    Field f = process.getClass().getDeclaredField("pid");
                    f.setAccessible(true);
                    pid = f.getInt(process);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (pid == INVALID_PID) {
                pid = (int) process.pid();
            }
        }
        return pid;
    }

    /**
     * Starts the command in a new thread that is tracked in the pool until it ends, so clean()
     * can kill it at shutdown.
     */
    public QcThread executeCommand(String command, QcThreadStateListener... threadStateListeners) {
        QcThread thread = new QcThread(command);
        // This runtime is the first listener, so its onFinish takes the thread out of the pool.
        thread.addStateListener(this);
        for (QcThreadStateListener listener : threadStateListeners) {
            thread.addStateListener(listener);
        }
        // Put before start(), so a command that ends at once is in the pool when onFinish removes it.
        synchronized (threadsPool) {
            threadsPool.put(Integer.valueOf(thread.hashCode()), thread);
        }
        thread.start();
        return thread;
    }

    public boolean isEmpty() {
        return threadsPool.isEmpty();
    }

    /**
     * Kills every tracked process but does not remove entries. Entries leave only through onFinish
     * once each thread ends.
     */
    void clean() {
        synchronized (threadsPool) {
            threadsPool.forEach((key, thread) -> {
                destroy(thread);
            });
        }
    }

    /**
     * Called from the finished thread's broadcast, so the pool shrinks as commands end.
     */
    @Override
    public void onFinish(QcThread thread, List<String> result) {
        if (thread != null) {
            remove(thread);
        }
    }

    @Override
    public void onCommandInputStream(String result) {
    }

    /**
     * Kills the process first, then flags the stream workers so they stop at their next line.
     */
    private void destroy(QcThread thread) {
        if (thread != null && thread.getProcess() != null) {
            QcRuntime.get().killProcess(thread.getProcess());
            thread.releaseStreams();
        }
    }

    private void remove(QcThread thread) {
        if (thread != null) {
            synchronized (threadsPool) {
                threadsPool.remove(Integer.valueOf(thread.hashCode()));
            }
        }
    }
}
