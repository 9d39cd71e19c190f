package com.qualcomm.flowbuilder.system;

import com.qualcomm.flowbuilder.util.FileUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shutdown hook
 *
 */
public class QcShutdownHook extends Thread {
    /**
     * After this many milliseconds, the Watchdog ends the wait for child processes.
     */
    private static final int MAX_WAITING_TIME = 6000; // milli second
    private volatile boolean shutdown = false;

    @Override
    public void run() {
        /* Tasks to be completed before shutting down... */
        new ShutDownTaskExecutor().run();

        /* Terminate child processes watchdog */
        Timer watchdogTimer = new Timer();
        watchdogTimer.schedule(new Watchdog(), MAX_WAITING_TIME);

        /* Terminate child processes */
        QcRuntime.get().clean();
        // Busy-waits until every thread has reported onFinish or the watchdog fires.
        while (!shutdown) {
            if (QcRuntime.get().isEmpty()) {
                shutdown = true;
            }
        }
    }

    /**
     * Watchdog
     *
     */
    class Watchdog extends TimerTask {
        @Override
        public void run() {
            shutdown = true;
        }
    }

    /**
     * Tasks to be completed before shutting down the application
     *
     */
    class ShutDownTaskExecutor extends Thread {
        @Override
        public void run() {
            /* archive logs */
            FileUtils.zipLogFile();
        }
    }
}
