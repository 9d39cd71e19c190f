/*
 * Runs one long-lived shell process per instance and pipes lines between it and a
 * TerminalController. The constructor starts the shell on a shared pool; once the process and its
 * three streams exist the latch is released, and two pool tasks feed stdout lines to
 * controller.print and stderr lines to controller.error. Each execute call queues a task that
 * waits on the latch, then writes the line to the shell's stdin. destroy waits for the start,
 * kills the process and cancels unfinished tasks.
 */
package com.qualcomm.suapp.system.terminal;

import com.qualcomm.suapp.system.QcRuntime;
import com.qualcomm.flowbuilder.util.EncodingUtil;
import com.qualcomm.suapp.util.OSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

public class TerminalExecutor {
    /**
     * Static, so all instances share it; a cached pool gives each blocking reader and the waitFor
     * call its own thread.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private final TerminalController controller;
    private Process process;
    private BufferedReader inputReader;
    private BufferedReader errorReader;
    private BufferedWriter outputWriter;
    /**
     * Every submitted task is kept here so destroy can cancel those that have not finished.
     */
    private List<Future<?>> futureList;
    /**
     * Released once the shell's streams exist, or once its start has failed.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    public TerminalExecutor(TerminalController controller) {
        this.controller = controller;
        // The FX thread adds command tasks while the pool thread adds the readers.
        futureList = Collections.synchronizedList(new ArrayList<>());

        // The shell starts asynchronously, so the constructor returns before the process and its
        // streams exist; commands wait for them on the latch.
        executorService.submit(() -> {
            try {
                initializeProcess();
            } catch (Exception e) {
                e.printStackTrace();
                // Releasing the latch on failure stops commands and destroy from waiting forever
                // on a shell that never started.
                started.countDown();
            }
        });
    }

    public void execute(String command) {
        Future<?> outputFuture = executorService.submit(() -> {
            try {
                started.await();
                // The line is trimmed, ended with a newline and flushed so the shell reads it at
                // once.
                outputWriter.write(command.trim());
                outputWriter.newLine();
                outputWriter.flush();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });
        futureList.add(outputFuture);
    }

    public void destroy() {
        // The shell may still be starting; it is waited for, so it is not left running. Its
        // process stays null when the start failed.
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (this.process != null) {
            this.process.destroyForcibly();
        }
        for (Future<?> future : futureList) {
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
    }

    private void setOnInput(Consumer<String> consumer) {
        Future<?> inputFuture = executorService.submit(() -> {
            if (Objects.nonNull(inputReader)) {
                // lines() blocks until the stream ends, that is, until the shell closes it, and
                // calls the consumer on this pool thread for each line.
                inputReader.lines().forEach(consumer);
            }
        });
        futureList.add(inputFuture);
    }

    private void setOnError(Consumer<String> consumer) {
        Future<?> errorFuture = executorService.submit(() -> {
            if (Objects.nonNull(errorReader)) {
                errorReader.lines().forEach(consumer);
            }
        });
        futureList.add(errorFuture);
    }

    private void initializeProcess() throws Exception {
        String charset = StandardCharsets.UTF_8.name();
        String[] commands;

        // On Windows the stream charset comes from EncodingUtil; elsewhere it is UTF-8.
        if (OSUtils.isWindows()) {
            charset = EncodingUtil.getTerminalEncoding();
            commands = QcRuntime.WIN_RUNTIME;
        } else {
            commands = QcRuntime.UNIX_RUNTIME;
        }

        ProcessBuilder processBuilder = new ProcessBuilder(commands);

        processBuilder.redirectError(ProcessBuilder.Redirect.PIPE);
        processBuilder.redirectInput(ProcessBuilder.Redirect.PIPE);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE);
        this.process = processBuilder.start();

        inputReader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset));
        errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), charset));
        outputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), charset));
        // Released only after all three streams are assigned, so a waiting command never sees a
        // null writer.
        started.countDown();

        setOnInput(controller::print);
        setOnError(controller::error);
        // Keeps this pool thread busy for the whole life of the shell.
        process.waitFor();
    }
}
