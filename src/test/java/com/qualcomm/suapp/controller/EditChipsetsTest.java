/*
 * Opens flowbuilder from suapp's Edit chipsets menu, edits a chipset diagram through its UI, quits
 * and checks that the edit reaches chipsets/ and suapp's action list. startApp deletes chipsets/
 * and the workspace issue and utility folders, drops flowbuilder's bus subscribers and singletons,
 * saves the execution mode and clears ActionController's static instance before starting the main
 * window. Each test goes openEditor, then open for a diagram, then node to find a node on it, then
 * save and quit; row and find serve open. closeApp closes the newer windows, restores the mode,
 * clears chipset_to_edit and deletes the folders again.
 */
package com.qualcomm.suapp.controller;

import com.google.common.eventbus.EventBus;
import com.qualcomm.flowbuilder.controller.NodeInfoPropertiesController;
import com.qualcomm.flowbuilder.controller.ProjectsListController;
import com.qualcomm.flowbuilder.controller.TabsController;
import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.model.Property;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.flowbuilder.view.DraggableNode;
import com.qualcomm.flowbuilder.view.ProjectListTreeCell;
import com.qualcomm.suapp.MainAppTest;
import com.qualcomm.suapp.system.SmartUtilityProperties;
import com.qualcomm.testsupport.Fx;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * S21: Toolbar > Edit chipsets in the real main window opens flowbuilder on the current chipset's
 * files; its quit exports them back to chipsets/ and suapp rebuilds its menus from there.
 */
class EditChipsetsTest {

    /**
     * Flowbuilder's own strings, used for the exact texts expected in its dialogs.
     */
    private static final ResourceBundle FLOW = ResourceBundle.getBundle("flowresources/strings");
    /**
     * Working directory of the JVM; chipsets/ is resolved against it.
     */
    private static final File WD = new File(System.getProperty("user.dir"));
    private static final File CHIPSETS = new File(WD, "chipsets");
    /**
     * The exported chipset file for the Audio issues, version 12, sm8150; both tests compare its
     * contents.
     */
    private static final File AUDIO = new File(CHIPSETS, "issues/Audio/12/sm8150.json");
    /**
     * The workspace folder that holds the diagrams imported from that chipset file, one per issue,
     * such as "No sound from speaker.json".
     */
    private static final File PROJECT = new File(FileUtils.WORKSPACE_PATH, "issues/Audio/12/sm8150");

    private static List<Window> before;
    private static Stage main;
    /**
     * Execution mode found at start, or "" when unset; the first test sets it to offline, and
     * closeApp restores this value.
     */
    private static String mode;

    @BeforeAll
    static void startApp() {
        before = MainAppTest.openWindows();
        // Removing chipsets/ before the editor opens makes the first openEditor copy the chipset
        // files afresh, which the AUDIO.isFile assertion in the first test relies on.
        cleanFolders();
        forgetFlowBuilder();
        mode = SmartUtilityProperties.getProperty("execution_mode", "");
        // Clearing this static field means the main window started next does not reuse the
        // ActionController instance left by an earlier test class.
        MainAppTest.setStatic(ActionController.class, "mActionController", null);
        main = MainAppTest.startMain();
    }

    @AfterAll
    static void closeApp() {
        MainAppTest.closeWindowsOpenedSince(before);
        SmartUtilityProperties.setProperty("execution_mode", mode);
        // Cleared here as well, since the second test expects "" after a discarded quit and
        // another class could find any value left in it.
        FlowBuilderProperties.setProperty("chipset_to_edit", "");
        forgetFlowBuilder();
        // Other tests read the shipped chipsets from the class path, as they do without chipsets/.
        cleanFolders();
    }

    @Test
    void anEditedOptionIsExportedBackAndShownInTheMenusAndTheWindowComesBackOnTheNextOpen() throws IOException {
        // The window must be window-modal, with its minimize button and the importDiagram menu
        // item hidden.
        Stage flow = openEditor();
        assertTrue(AUDIO.isFile(), "the shipped chipset files are copied to chipsets/");
        Fx.run(() -> {
            assertEquals(Modality.WINDOW_MODAL, flow.getModality());
            assertFalse(flow.getScene().lookup("#buttonMinimize").isVisible());
            assertFalse(((MenuBar) flow.getScene().lookup(".menu-bar")).getMenus().stream()
                    .flatMap(m -> m.getItems().stream()).filter(i -> "importDiagram".equals(i.getId()))
                    .findFirst().get().isVisible());
        });
        // Its bottom right corner resizes flowbuilder alone, not suapp's window beneath it.
        double width = Fx.call(flow::getWidth);
        double height = Fx.call(flow::getHeight);
        double mainHeight = Fx.call(main::getHeight);
        Fx.run(() -> {
            Node root = flow.getScene().getRoot();
            double x = flow.getX();
            double y = flow.getY();
            // Presses one pixel inside the bottom right corner, at (width - 1, height - 1), and
            // drags to (width - 41, height - 21); the events carry both scene and screen
            // coordinates, and the wait below expects the new size to be width - 41 by height -
            // 21.
            Event.fireEvent(root, MainAppTest.mouse(MouseEvent.MOUSE_MOVED, width - 1, height - 1, x + width - 1, y + height - 1, 0));
            Event.fireEvent(root, MainAppTest.mouse(MouseEvent.MOUSE_PRESSED, width - 1, height - 1, x + width - 1, y + height - 1, 1));
            Event.fireEvent(root, MainAppTest.mouse(MouseEvent.MOUSE_DRAGGED, width - 41, height - 21, x + width - 41, y + height - 21, 1));
            Event.fireEvent(root, MainAppTest.mouse(MouseEvent.MOUSE_RELEASED, width - 41, height - 21, x + width - 41, y + height - 21, 1));
        });
        Fx.waitUntil("smaller flowbuilder", () -> flow.getWidth() == width - 41 && flow.getHeight() == height - 21);
        assertEquals(mainHeight, Fx.call(main::getHeight));

        // Clicking the node's title selects it, which fills the properties table looked up next.
        WorkspaceController diagram = open(flow, new File(PROJECT, "No sound from speaker.json"));
        Fx.click(node(diagram, "Speaker checks").lookup("#title"));
        @SuppressWarnings("unchecked")
        TableView<Property> table = Fx.call(() -> (TableView<Property>) NodeInfoPropertiesController.get()
                .getLayout().lookup("#propertiesTableView"));
        // Selecting the nodeText row and firing a single click on the table opens the value editor
        // window with #valueTextArea.
        Fx.run(() -> {
            table.getSelectionModel().select(table.getItems().stream()
                    .filter(p -> "nodeText".equals(p.getName())).findFirst().get());
            Event.fireEvent(table, click(1));
        });
        TextArea text = Fx.waitForNode("#valueTextArea");
        Fx.run(() -> text.setText("Speaker checks edited"));
        Fx.click(Fx.waitForNode("#saveBtn"));
        // The editor window disappearing is the sign that the property was saved.
        Fx.waitUntil("property saved", () -> Fx.windowsWith("#valueTextArea").isEmpty());
        // Saving the diagram before quitting is what the export reads; the second test shows that
        // an unsaved quit path can discard.
        save(diagram);

        quit(flow);
        Fx.waitUntil("flowbuilder closed", () -> !flow.isShowing());
        // After quitting, the edited text is in the exported file and the whole workspace folder
        // has been removed.
        assertTrue(Files.readString(AUDIO.toPath()).contains("\"Speaker checks edited\""));
        assertFalse(new File(FileUtils.WORKSPACE_PATH).exists());
        // The issue click below answers no device question, and the mode is set to offline for it.
        SmartUtilityProperties.setProperty("execution_mode", "offline");
        ActionListTest.clickIssue(main, "AUDIO", "No sound from speaker");
        Fx.waitUntil("the edited option in the action list",
                () -> ActionListTest.names(main).contains("Speaker checks edited"));

        // A second open returns the same Stage, re-imports the diagrams, and leaves chipsets/ as
        // exported instead of copying it again.
        assertSame(flow, openEditor());
        assertTrue(new File(PROJECT, "No sound from speaker.json").isFile());
        assertTrue(Files.readString(AUDIO.toPath()).contains("\"Speaker checks edited\""), "chipsets/ is copied once");
        quit(flow);
        Fx.waitUntil("flowbuilder closed again", () -> !flow.isShowing());
    }

    @Test
    void quittingWithANodeWithoutLinkInAnyDiagramAsksBeforeDiscarding() throws IOException {
        Stage flow = openEditor();
        // The diagram listed last is broken: the check before quitting must read past the first.
        File[] diagrams = PROJECT.listFiles();
        // File.listFiles gives no ordering guarantee, so the option removed below is chosen by
        // which diagram came last.
        File last = diagrams[diagrams.length - 1];
        WorkspaceController diagram = open(flow, last);
        // The option names the node to remove on that diagram: "Collect audio state" on "No sound
        // from speaker", "Audio dumps" otherwise.
        String option = last.getName().startsWith("No sound") ? "Collect audio state" : "Audio dumps";
        // The node's close button removes it from the diagram; the quit check below reports this
        // diagram's missing links.
        Fx.click(node(diagram, option).lookup("#closeButton"));
        save(diagram);
        // The contents before quitting; answering Yes discards the edit, so the file must still
        // match afterwards.
        String exported = Files.readString(AUDIO.toPath());

        quit(flow);
        Node yes = Fx.waitForNode("#btnYes");
        // The question text is two bundle strings joined by a newline.
        assertEquals(FLOW.getString("exportMissingLinks") + "\n" + FLOW.getString("quitMissingLinksMessage"),
                Fx.call(() -> ((Label) yes.getScene().lookup("#description")).getText()));
        Fx.click(yes);
        Fx.waitUntil("flowbuilder closed", () -> !flow.isShowing());
        assertFalse(new File(FileUtils.WORKSPACE_PATH).exists());
        assertEquals(exported, Files.readString(AUDIO.toPath()));
        // The default is null, so an "" here means the property was set to empty, not left unset.
        assertEquals("", FlowBuilderProperties.getProperty("chipset_to_edit", null));
    }

    /** Chooses Edit > Edit chipsets and returns the flowbuilder window it shows over suapp. */
    private static Stage openEditor() {
        // The import can finish after the window shows, so both the window and the first diagram
        // file are waited for.
        MainAppTest.fire(MainAppTest.menuItem(main, "editChipsets"));
        Fx.waitUntil("flowbuilder window", () -> editor() != null);
        Stage flow = Fx.call(EditChipsetsTest::editor);
        Fx.waitUntil("chipset diagrams imported", () -> new File(PROJECT, "No sound from speaker.json").isFile());
        return flow;
    }

    /**
     * Flowbuilder is the showing Stage owned by main whose scene holds #exp-menu; null while there
     * is none.
     */
    private static Stage editor() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                        && ((Stage) w).getOwner() == main && w.getScene().lookup("#exp-menu") != null)
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    /** Double-clicks the diagram's row in the project tree (its folders expanded first). */
    @SuppressWarnings("unchecked")
    private static WorkspaceController open(Stage flow, File file) {
        // Only visible tree rows get cells, so each poll expands every ancestor of the item and
        // then looks for a cell that holds the file.
        TreeView<File> tree = Fx.call(() -> (TreeView<File>) flow.getScene().lookup("#exp-menu").lookup(".tree-view"));
        Fx.waitUntil("tree row " + file.getName(), () -> {
            TreeItem<File> item = find(tree.getRoot(), file);
            for (TreeItem<File> p = item == null ? null : item.getParent(); p != null; p = p.getParent()) {
                p.setExpanded(true);
            }
            return row(tree, file) != null;
        });
        // A double click opens the diagram in the selected tab, whose content carries the
        // WorkspaceController as user data.
        Fx.run(() -> Event.fireEvent(row(tree, file), click(2)));
        WorkspaceController diagram = Fx.call(() -> (WorkspaceController) ((javafx.scene.control.TabPane) flow
                .getScene().lookup("#tabPane")).getSelectionModel().getSelectedItem().getContent().getUserData());
        // Waits until the drawing area is in a scene and has been laid out with a positive width,
        // so its nodes can be found and clicked.
        Fx.waitUntil("diagram shown", () -> diagram.getWorkspaceDrawer().getScene() != null
                && diagram.getWorkspaceDrawer().getWidth() > 0);
        return diagram;
    }

    /**
     * Searches only the cells that exist now and returns null when none holds the file.
     */
    private static ProjectListTreeCell row(TreeView<File> tree, File file) {
        return (ProjectListTreeCell) tree.lookupAll(".tree-cell").stream()
                .filter(c -> file.equals(((ProjectListTreeCell) c).getItem())).findFirst().orElse(null);
    }

    /**
     * Depth-first search from the given item that returns the first item holding the file, or
     * null; the item passed in must not be null.
     */
    private static TreeItem<File> find(TreeItem<File> item, File file) {
        if (file.equals(item.getValue())) {
            return item;
        }
        return item.getChildren().stream().map(c -> find(c, file)).filter(i -> i != null).findFirst().orElse(null);
    }

    /**
     * Returns the first drawn node whose model name matches; get() throws NoSuchElementException
     * when none does.
     */
    private static DraggableNode node(WorkspaceController diagram, String name) {
        return Fx.call(() -> diagram.getWorkspaceDrawer().getChildren().stream()
                .filter(c -> c instanceof DraggableNode).map(c -> (DraggableNode) c)
                .filter(n -> name.equals(n.getNode().getNodeName())).findFirst().get());
    }

    /** Presses the diagram's Save button and closes the confirmation. */
    private static void save(WorkspaceController diagram) {
        // The confirmation must carry the savedSuccefully text (the key is spelled this way in the
        // bundle) before its button is clicked.
        Fx.click(Fx.call(() -> diagram.getLayout().lookup("#saveWorkspace")));
        Node ok = Fx.waitForNode("#button");
        assertEquals(FLOW.getString("savedSuccefully"), Fx.call(() -> ((Label) ok.getScene().lookup("#description")).getText()));
        Fx.click(ok);
        Fx.waitUntil("confirmation closed", () -> Fx.windowsWith("#button").isEmpty());
    }

    /** Presses flowbuilder's own close button. */
    private static void quit(Stage flow) {
        // Fired on the FX thread; depending on the diagrams the window either closes or first
        // asks, as in the second test.
        Fx.run(() -> ((Button) flow.getScene().lookup("#buttonClose")).fire());
    }

    /**
     * A synthetic primary-button click with the given click count, still since press and with no
     * pick result; 2 opens a tree row, 1 opens a table cell.
     */
    private static MouseEvent click(int count) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, false, false, false, false, false, true, null);
    }

    /**
     * A program has one flowbuilder; earlier windows of this JVM still listen on its bus and
     * its controllers are singletons. Both are dropped, so each test class starts it afresh.
     */
    @SuppressWarnings("unchecked")
    private static void forgetFlowBuilder() {
        try {
            // Reads Guava's private fields by reflection: the bus, its subscriber registry, the
            // registry's map, and each Subscriber's target object.
            Field busField = com.qualcomm.flowbuilder.eventbus.QcEventBus.class.getDeclaredField("eventBus");
            busField.setAccessible(true);
            EventBus bus = (EventBus) busField.get(null);
            Field registryField = EventBus.class.getDeclaredField("subscribers");
            registryField.setAccessible(true);
            Object registry = registryField.get(bus);
            Field mapField = registry.getClass().getDeclaredField("subscribers");
            mapField.setAccessible(true);
            Field target = Class.forName("com.google.common.eventbus.Subscriber").getDeclaredField("target");
            target.setAccessible(true);
            // An identity set keeps each listener once even when it has several handler methods,
            // so unregister is called once per object.
            Set<Object> targets = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
            for (Collection<?> subscribers : ((Map<?, Collection<?>>) mapField.get(registry)).values()) {
                for (Object subscriber : subscribers) {
                    targets.add(target.get(subscriber));
                }
            }
            targets.forEach(bus::unregister);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, for example a renamed field, stops the test class at once.
            throw new IllegalStateException(e);
        }
        // Nulls the static instances so the next Edit chipsets builds new controllers.
        MainAppTest.setStatic(com.qualcomm.flowbuilder.controller.ToolbarController.class, "instance", null);
        MainAppTest.setStatic(ProjectsListController.class, "instance", null);
        MainAppTest.setStatic(TabsController.class, "instance", null);
    }

    private static void cleanFolders() {
        // FileUtils here is flowbuilder's, so the workspace folders are the ones flowbuilder
        // imports into.
        for (File dir : Arrays.asList(CHIPSETS, new File(FileUtils.WORKSPACE_PATH, "issues"),
                new File(FileUtils.WORKSPACE_PATH, "utilities"))) {
            if (!dir.exists()) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                // Reverse path order puts each child before its parent, so every directory is
                // already empty when it is deleted; missing folders are skipped, and an
                // IOException stops the test.
                for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
