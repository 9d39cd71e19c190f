package com.qualcomm.suapp.system;

import com.qualcomm.suapp.controller.DeviceChoiceController;
import com.qualcomm.suapp.eventbus.QcEventBus;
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
 * This class represents Thread instance to execute a command as a new process using the current Java Runtime.
 * it contains two workers to read the input and error Stream
 */
public class QcThread extends Thread {

    private List<QcThreadStateListener> listeners = new ArrayList<QcThreadStateListener>();

    public String command;

    private Process process;

    private StreamWorker stdout;

    private StreamWorker error;

    private List<String> result;

    private ResourceBundle resourceBundle = ResourceBundle.getBundle("resources/strings");

    /**
     * A null command posts an error, but the thread is still created.
     */
    public QcThread(String command) {
        if (command == null)
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("nullCommand")));
        this.command = command;
    }


    /**
     * Adds a state listener to this thread.
     *
     * @param listener the listener for the current thread.
     */
    public void addStateListener(QcThreadStateListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes a state listener to this thread.
     *
     * @param listener the listener for the current thread.
     */
    public void removeListener(QcThreadStateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * starts the execution of the current command in a new process
     */
    @Override
    public void run() {
        // A new list on each run. The stdout worker appends to it, and listeners receive this same
        // list in onFinish.
        result = new ArrayList<>();
        try {
            String[] shellCommand = new String[0];
            if (command != null) {
                // The device is looked up when the thread runs, so the selection at execution time
                // applies.
                command = insertDeviceIdToCommand(command);
            }

            if (OSUtils.isWindows()) {
                String[] shell = OSUtils.concat(QcRuntime.WIN_RUNTIME, QcRuntime.WIN_RUNTIME_OPTIONS);
                shellCommand = OSUtils.concat(shell, new String[]{command});
            } else {
                String[] shell = OSUtils.concat(QcRuntime.UNIX_RUNTIME, QcRuntime.UNIX_RUNTIME_OPTIONS);
                shellCommand = OSUtils.concat(shell, new String[]{command});
            }
            // Null environment and directory mean the process inherits this JVM's environment and
            // working directory.
            this.process = Runtime.getRuntime().exec(shellCommand, null, null);
            this.stdout = new StreamWorker(process.getInputStream(), StreamWorker.INPUT);
            this.stdout.start();

            this.error = new StreamWorker(process.getErrorStream(), StreamWorker.ERROR);
            this.error.start();
            // Both workers are joined after the process exits, so result holds every stdout line
            // before broadcast.
            process.waitFor();
            this.stdout.join();
            this.error.join();
        } catch (Exception e) {
            // The finally block still broadcasts, so listeners (including the pool removal) always
            // get onFinish, possibly with a partial result.
            QcEventBus.post(new ErrorEvent(resourceBundle.getString("command") + command + resourceBundle.getString("executionFailed")));
            return;
        } finally {
            broadcast();
        }
    }

    private  String getDeviceId(){
        return DeviceChoiceController.get().getSelectedDeviceId();

    }

    private String insertDeviceIdToCommand(String command) {
    	String deviceId = getDeviceId();
        if (deviceId==null){
            return command;
        }
        String newCommand = command;
        // Only commands starting with "adb " get a device id. For example, "adb shell ls" with
        // device abc becomes "adb -s abc shell ls". The exact combined devices command is left
        // unchanged.
        if (command.startsWith("adb ")) {
        	int adbIndex = command.indexOf("adb ");
            if( adbIndex != -1 && !command.equalsIgnoreCase("adb devices -l && fastboot devices")) {
                newCommand = new StringBuilder(command).insert(adbIndex + 3, " -s " + getDeviceId()).toString();
            }
        }
        return newCommand;
    }

    /**
     * <code>StreamWorker</code> Inner class that reads data from Stream.It will read the data until the input stream does not have any data.
     */
    class StreamWorker extends Thread {

        public static final String INPUT = "i";
        public static final String ERROR = "e";

        private InputStream is;

        private String type;

        private boolean released;

        StreamWorker(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        @Override
        public void run() {
            // On Windows output is decoded with the terminal encoding; elsewhere UTF-8 is used.
            String charset = OSUtils.isWindows() ? EncodingUtil.getTerminalEncoding() : StandardCharsets.UTF_8.name();

            try {
                InputStreamReader isr = new InputStreamReader(is, charset);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                // released is checked only after a line arrives. A worker blocked in readLine
                // keeps waiting until the next line or end of stream, and that line is then
                // discarded.
                while ((line = br.readLine()) != null && !released) {
                    // Stdout lines are both streamed to listeners and collected. Stderr lines are
                    // each posted as an error and never enter result.
                    if (INPUT.equals(type)) {
                        broadcastPartial(line);
                        result.add(line);
                    } else if (ERROR.equals(type)) {
                        QcEventBus.post(new ErrorEvent(line));
                    }
                }
            } catch (IOException ioe) {
                // A read failure ends this worker after posting one error.
                QcEventBus.post(new ErrorEvent(resourceBundle.getString("commandError") + command + "'"));
            }
        }

        /**
         * Releases the stream
         */
        public void release(boolean isRelease) {
            released = isRelease;
        }
    }

    /**
     * returns the process
     *
     * @return the process running the command.
     */
    public Process getProcess() {
        return process;
    }

    /**
     * Release the streams from the stream worker(input and error stream)
     */
    public void releaseStreams() {
        if (stdout != null)
            stdout.release(true);
        if (error != null)
            error.release(true);
    }

    /**
     * Notifies all listeners that the command has finished.
     */
    private final void broadcast() {
        // Listeners are called in the order they were added.
        listeners.forEach(listener -> {
            if (listener != null)
                listener.onFinish(QcThread.this, result);
        });
    }

    /**
     * Dispatches a partial output line to all listeners.
     */
    private final void broadcastPartial(String content) {
        listeners.forEach(listener -> {
            if (listener != null)
                listener.onCommandInputStream(content);
        });
    }
}
