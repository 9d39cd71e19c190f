/*
 * Runs one shell command on its own thread and collects its standard output. run() wraps the
 * command in cmd.exe /C on Windows or bash -l -c elsewhere, starts one StreamWorker per output
 * stream, waits for the process and both workers, then calls each listener's onFinish from the
 * finally block, after a failure too. Stdout lines go to listeners one at a time through
 * onCommandInputStream and are added to the result list; stderr lines are posted as ErrorEvents.
 * QcRuntime adds its listeners before calling start().
 */
package com.qualcomm.flowbuilder.system;

import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import com.qualcomm.flowbuilder.util.EncodingUtil;
import com.qualcomm.suapp.util.OSUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Qc Thread
 *
 */
public class QcThread extends Thread {
    public String command;
    /* listeners */
    private List<QcThreadStateListener> listeners = new ArrayList<QcThreadStateListener>();
    /* workers */
    private Process process;
    /**
     * Fills result and forwards each line to listeners; the error worker only posts events.
     */
    private StreamWorker stdout;
    private StreamWorker error;
    /* execution */
    private List<String> result;
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");

    public QcThread(String command) {
        // A null command only posts an error; the thread is still built, and run() then fails in
        // exec, because a null array element is rejected, and reports an execution failure.
        if (command == null) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("nullCommand")));
        }
        this.command = command;
    }

    /**
     * Adds a listener that gets the output lines and the end of this thread.
     */
    public void addStateListener(QcThreadStateListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void run() {
        // Made before the try, so onFinish receives a list even when exec fails.
        result = new ArrayList<String>();

        String[] shellCommand = null;
        try {
            /* does execution based on OS */
            if (OSUtils.isWindows()) {
                String[] shell = OSUtils.concat(QcRuntime.WIN_RUNTIME, QcRuntime.WIN_RUNTIME_OPTIONS);
                shellCommand = OSUtils.concat(shell, new String[] { command });
            } else {
                String[] shell = OSUtils.concat(QcRuntime.UNIX_RUNTIME, QcRuntime.UNIX_RUNTIME_OPTIONS);
                shellCommand = OSUtils.concat(shell, new String[] { command });
            }

            /* execute */
            process = Runtime.getRuntime().exec(shellCommand, null, null);
            // Each stream is drained on its own thread so neither pipe fills up and stalls the
            // process while waitFor blocks.
            stdout = new StreamWorker(process.getInputStream(), StreamWorker.INPUT);
            stdout.start();
            error = new StreamWorker(process.getErrorStream(), StreamWorker.ERROR);
            error.start();
            process.waitFor();
            // Joined after waitFor so every output line is in result before broadcast runs.
            stdout.join();
            error.join();
        } catch (Exception e) {
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("command") + command + resourceBundle.getString("executionFailed")));
            // The finally block still runs after this return, so listeners get onFinish with
            // whatever lines were gathered.
            return;
        } finally {
            // Runs on both paths, which is how QcRuntime's onFinish takes this thread out of its
            // pool.
            broadcast();
        }
    }

    /**
     * Null until exec succeeds; QcRuntime reads it to kill the process.
     */
    Process getProcess() {
        return this.process;
    }

    /**
     * Only sets a flag; a worker blocked in readLine stops after its next line arrives or when the
     * stream ends.
     */
    void releaseStreams() {
        if (stdout != null) {
            stdout.release(true);
        }
        if (error != null) {
            error.release(true);
        }
    }

    /**
     * Listeners are called in the order they were added; null entries are skipped.
     */
    private void broadcast() {
        /* broadcast command result */
        listeners.forEach(listener -> {
            if (listener != null) {
                listener.onFinish(this, result);
            }
        });
    }

    /**
     * Runs on the stdout worker thread, not on this QcThread.
     */
    private void broadcastPartial(String content) {
        listeners.forEach(listener -> {
            if (listener != null) {
                listener.onCommandInputStream(content);
            }
        });
    }

    /**
     * stream worker
     *
     */
    class StreamWorker extends Thread {
        /**
         * Set by run(); a worker with any other type reads lines and drops them.
         */
        static final String INPUT = "i";
        static final String ERROR = "e";

        private InputStream is;
        private String type;
        private boolean released;

        StreamWorker(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        public void run() {
            // On Windows the console code page from EncodingUtil decodes the output; elsewhere
            // UTF-8 is assumed.
            String charset = OSUtils.isWindows() ? EncodingUtil.getTerminalEncoding() : StandardCharsets.UTF_8.name();
            try {
                InputStreamReader isr = new InputStreamReader(is, charset);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (released) {
                        break;
                    }
                    if (INPUT.equals(type)) {
                        broadcastPartial(line);
                        // Only the stdout worker writes result, and run() reads it after join.
                        result.add(line);
                    } else if (ERROR.equals(type)) {
                        QcEventBus.post(new ErrorEvent(line));
                    }
                }
            } catch (IOException ioe) {
                // An IOException ends reading; the message joins the bundle text, the command and
                // a closing quote.
                QcEventBus.post(new ErrorEvent(resourceBundle.getString("commandError") + QcThread.this.command + "'"));
            }
        }

        void release(boolean isRelease) {
            this.released = isRelease;
        }
    }
}
