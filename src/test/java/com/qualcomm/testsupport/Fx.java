package com.qualcomm.testsupport;

import com.sun.javafx.application.HostServicesDelegate;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Test support: starts the JavaFX toolkit once per test JVM, gives the test working directory
 * (surefire's target/test-run) the settings folders that the programs read, and runs code on the
 * FX thread.
 */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        Path base = Paths.get(System.getProperty("basedir", "."));
        Path work = Paths.get(System.getProperty("user.dir"));
        for (String dir : new String[]{".config", ".help", ".flowbuilderconfig", ".flowbuilderhelp"}) {
            copyTree(base.resolve(dir), work.resolve(dir));
        }
        Platform.setImplicitExit(false);
        Platform.startup(() -> {
        });
        started = true;
    }

    public static void copyTree(Path from, Path to) {
        if (!Files.exists(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.collect(Collectors.toList())) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the callable on the FX thread and returns its result. */
    public static <T> T call(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void run(Runnable runnable) {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits, letting the FX thread work, until the condition (checked on the FX thread) holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(100);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The showing windows whose scene holds a node matching the CSS selector. */
    public static List<Stage> windowsWith(String selector) {
        return call(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene() != null
                        && w.getScene().getRoot().lookup(selector) != null)
                .map(w -> (Stage) w).collect(Collectors.toList()));
    }

    /** Waits for a showing window that holds the selector and returns that node. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T waitForNode(String selector) {
        waitUntil(selector, () -> !windowsWith(selector).isEmpty());
        return call(() -> {
            Optional<Stage> stage = windowsWith(selector).stream().reduce((a, b) -> b);
            return (T) stage.get().getScene().getRoot().lookup(selector);
        });
    }

    /**
     * Gives the host services a stand-in document opener that records each address it is asked
     * to show in opened; returns the original opener (for setHostDelegate).
     */
    public static Object recordDocuments(HostServices host, List<String> opened) {
        Object original;
        try {
            Field field = HostServices.class.getDeclaredField("delegate");
            field.setAccessible(true);
            original = field.get(host);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        setHostDelegate(host, new HostServicesDelegate() {
            @Override
            public String getCodeBase() {
                return "";
            }

            @Override
            public String getDocumentBase() {
                return "";
            }

            @Override
            public void showDocument(String uri) {
                opened.add(uri);
            }
        });
        return original;
    }

    /** Puts the document opener (the original one from recordDocuments) into the host services. */
    public static void setHostDelegate(HostServices host, Object delegate) {
        try {
            Field field = HostServices.class.getDeclaredField("delegate");
            field.setAccessible(true);
            field.set(host, delegate);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fires a primary single click on the node (the handlers see the node as the source). */
    public static void click(Node node) {
        run(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true,
                null)));
    }

    /** A primary click with the real pointer (the toolkit's Robot) at the screen point. */
    public static void press(Point2D at) {
        Robot robot = call(Robot::new);
        run(() -> {
            robot.mouseMove(at);
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    /**
     * Drags with the real pointer (the toolkit's Robot) from one screen point to another, so the
     * platform's drag-and-drop runs as it does for a user. Needs the target window on top.
     */
    public static void drag(Point2D from, Point2D to) {
        Robot robot = call(Robot::new);
        run(() -> robot.mouseMove(from));
        sleep(150);
        run(() -> robot.mousePress(MouseButton.PRIMARY));
        sleep(150);
        for (int i = 1; i <= 10; i++) {
            Point2D p = from.add(to.subtract(from).multiply(i / 10.0));
            // During a drag-and-drop the FX thread runs the platform's drag loop, which still runs
            // these tasks; waiting for them here is not needed.
            Platform.runLater(() -> robot.mouseMove(p));
            sleep(60);
        }
        sleep(200);
        Platform.runLater(() -> robot.mouseMove(to));
        sleep(200);
        Platform.runLater(() -> robot.mouseRelease(MouseButton.PRIMARY));
        sleep(400);
    }
}
