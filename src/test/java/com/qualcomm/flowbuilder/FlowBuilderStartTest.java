/*
 * Starts the flow builder main class once on a new JavaFX stage, then checks through that real
 * window what the start shows and how its custom title bar behaves. All tests share the one stage
 * taken in startApp, so any test that changes the window puts it back to normal before it ends. UI
 * reads and changes are wrapped in Fx.run or Fx.call. Pauses and waits such as Fx.sleep sit
 * outside those calls.
 */
package com.qualcomm.flowbuilder;

import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.testsupport.Fx;
import javafx.application.HostServices;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F1 (standalone start) and F10 (help, window move, maximize/restore, minimize) through the real
 * main class and its toolbar.
 */
class FlowBuilderStartTest {

    private static QFlowBuilderMainApp app;
    private static Stage stage;

    @BeforeAll
    static void startApp() {
        Fx.start();
        // Cleared before start so the window opens with no chipset set to edit.
        FlowBuilderProperties.setProperty("chipset_to_edit", "");
        app = new QFlowBuilderMainApp();
        Fx.run(() -> app.start(new Stage()));
        // The stage is taken from the scene of the project pane (#exp-menu) once it shows, not
        // from the Stage passed to start.
        Node tree = Fx.waitForNode("#exp-menu");
        stage = Fx.call(() -> (Stage) tree.getScene().getWindow());
    }

    @AfterAll
    static void closeApp() {
        Fx.run(() -> stage.close());
    }

    @Test
    void startShowsToolbarProjectTreePropertiesAndTabArea() {
        Fx.run(() -> {
            assertTrue(stage.isShowing());
            assertEquals("Flow Builder", stage.getTitle());
            AnchorPane toolBarPane = (AnchorPane) stage.getScene().lookup("#tool_bar");
            assertTrue(toolBarPane.getChildren().get(0) instanceof ToolBar);
            TitledPane projects = (TitledPane) stage.getScene().lookup("#exp-menu");
            TreeView<?> tree = (TreeView<?>) projects.getContent().lookup(".tree-view");
            assertEquals(new File(FileUtils.WORKSPACE_PATH), tree.getRoot().getValue());
            assertFalse(tree.isShowRoot());
            assertNotNull(((TitledPane) stage.getScene().lookup("#action_list_layout")).getContent());
            assertTrue(stage.getScene().lookup("#tabPane") instanceof TabPane);
        });
        // Starting also leaves a workspace folder in the working directory; this is checked
        // outside Fx.run because it needs no UI.
        assertTrue(new File(System.getProperty("user.dir"), "workspace").isDirectory());
    }

    @Test
    void helpHandsTheHelpPageToTheHostDocumentOpener() throws Exception {
        List<String> opened = new ArrayList<>();
        HostServices hostServices = app.getHostServices();
        // The returned value is put back by setHostDelegate in finally, so the host's own opener
        // returns even if firing the item throws.
        Object original = Fx.recordDocuments(hostServices, opened);
        try {
            Fx.run(() -> {
                MenuBar menuBar = (MenuBar) stage.getScene().lookup(".menu-bar");
                // ifPresent means a missing openHelp item fires nothing; the assertion below then
                // fails on an empty list instead of here.
                menuBar.getMenus().stream().flatMap(m -> m.getItems().stream())
                        .filter(i -> "openHelp".equals(i.getId())).findFirst().ifPresent(MenuItem::fire);
            });
        } finally {
            Fx.setHostDelegate(hostServices, original);
        }
        // Exactly one document must be opened: the help page under .flowbuilderhelp in user.dir,
        // which must also exist as a file.
        File help = new File(System.getProperty("user.dir"), ".flowbuilderhelp" + File.separator + "index.html");
        assertEquals(List.of(help.getPath()), opened);
        assertTrue(help.isFile());
    }

    @Test
    void titleBarMovesMaximizesRestoresAndMinimizes() {
        ToolBar toolBar = Fx.call(() -> (ToolBar) stage.getScene().lookup("#tool_bar").lookup(".tool-bar"));
        Fx.run(() -> {
            double x = stage.getX();
            double y = stage.getY();
            // A press at scene (100, 10) dragged to (150, 40) moves the pointer 50 right and 30
            // down, so the stage must follow by the same amounts, within half a pixel.
            mouse(toolBar, MouseEvent.MOUSE_MOVED, 100, 10, x + 100, y + 10, 0);
            mouse(toolBar, MouseEvent.MOUSE_PRESSED, 100, 10, x + 100, y + 10, 1);
            mouse(toolBar, MouseEvent.MOUSE_DRAGGED, 150, 40, x + 150, y + 40, 1);
            mouse(toolBar, MouseEvent.MOUSE_RELEASED, 150, 40, x + 150, y + 40, 1);
            assertEquals(x + 50, stage.getX(), 0.5);
            assertEquals(y + 30, stage.getY(), 0.5);
        });

        // Each press asks the stage for the opposite state. Only the request is checked: JavaFX 21
        // on GTK reports "maximized" back after any request until a window manager corrects it.
        List<Boolean> requested = new ArrayList<>();
        // Records each maximized value the stage is asked for, in order.
        Fx.run(() -> stage.maximizedProperty().addListener((o, was, now) -> requested.add(now)));
        Runnable button = () -> ((Button) stage.getScene().lookup("#buttonMaximize")).fire();
        Runnable doubleClick = () -> mouse(toolBar, MouseEvent.MOUSE_CLICKED, 300, 10, 300, 10, 2);
        // Button, double click, double click and button again each flip the state. Four flips
        // leave the window as it started.
        for (Runnable press : List.of(button, doubleClick, doubleClick, button)) {
            // The pause gives the previous request time to settle before the current state is
            // read.
            Fx.sleep(300);
            boolean before = Fx.call(() -> {
                requested.clear();
                return stage.isMaximized();
            });
            Fx.run(press);
            // Only the first change after the press is checked, against the state read just before
            // it.
            assertEquals(!before, Fx.call(() -> requested.get(0)));
        }

        Fx.run(() -> {
            ((Button) stage.getScene().lookup("#buttonMinimize")).fire();
            assertTrue(stage.isIconified());
            // Restored and unmaximized here so the shared stage is normal for whichever test runs
            // next.
            stage.setIconified(false);
            stage.setMaximized(false);
        });
    }

    /**
     * Fires a synthetic primary-button event straight at the target, not through the OS pointer.
     * The button counts as held only for PRESSED and DRAGGED, as in a real drag.
     */
    private static void mouse(Node target, EventType<MouseEvent> type, double sceneX, double sceneY,
                              double screenX, double screenY, int clickCount) {
        boolean down = type == MouseEvent.MOUSE_PRESSED || type == MouseEvent.MOUSE_DRAGGED;
        Event.fireEvent(target, new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY,
                clickCount, false, false, false, false, down, false, false, false, false, true, null));
    }
}
