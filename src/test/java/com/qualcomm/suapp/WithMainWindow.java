package com.qualcomm.suapp;

import com.qualcomm.testsupport.Fx;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.util.List;

/**
 * Base of the suapp test classes that run in a main window of their own (MainAppTest, WorkspaceTest,
 * TerminalTest, SettingsTest): it is started before the class's tests (MainAppTest.startMain), and
 * it and every window opened since are closed after them.
 */
public abstract class WithMainWindow {

    private static List<Window> before;
    protected static Stage main;

    @BeforeAll
    protected static void startApp() {
        before = MainAppTest.openWindows();
        main = MainAppTest.startMain();
    }

    @AfterAll
    protected static void closeApp() {
        MainAppTest.closeWindowsOpenedSince(before);
    }

    /** The node of the main window matching the selector. */
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T node(String selector) {
        return (T) Fx.call(() -> main.getScene().lookup(selector));
    }
}
