/*
 * Drives the flow builder's project tree through its context menus and dialogs, then checks the
 * effects on the workspace folders and on the diagram tabs. startApp runs once, before any test,
 * and fills the shared stage, tree and tabPane fields that every helper reads. Each test acts on a
 * tree row and a dialog, then polls with Fx.waitUntil because the file system and the tree change
 * after the action returns. closeApp deletes only the folders named in FOLDERS, so every folder a
 * test creates must be listed there.
 */
package com.qualcomm.flowbuilder.controller;

import com.qualcomm.flowbuilder.QFlowBuilderMainApp;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.ProjectListEvent;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.flowbuilder.view.ProjectListTreeCell;
import com.qualcomm.testsupport.Fx;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * F2 (create, rename and delete in the project tree) and F3 (new diagram, open by double click,
 * tabs of same-named diagrams) through the tree's own menus and dialogs.
 */
class ProjectTreeTest {

    /**
     * Menu items and warnings are matched by their localized text from this bundle, so the tests
     * take resource keys, not display strings.
     */
    private static final ResourceBundle TEXT = ResourceBundle.getBundle("flowresources/strings");
    private static final File WORKSPACE = new File(FileUtils.WORKSPACE_PATH);
    /**
     * Cleanup covers only these names; a test folder missing from this list stays in the workspace
     * after the run.
     */
    private static final List<String> FOLDERS = List.of("treeDir", "treeRenamed", "treeTaken", "treeOther",
            "treeP1", "treeP2", "treeP3", "zzTreeP4");

    /**
     * Set on the FX thread by startApp and read only through Fx.run or Fx.call.
     */
    private static Stage stage;
    private static TreeView<File> tree;
    private static TabPane tabPane;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startApp() {
        Fx.start();
        FlowBuilderProperties.setProperty("chipset_to_edit", "");
        QFlowBuilderMainApp app = new QFlowBuilderMainApp();
        Fx.run(() -> app.start(new Stage()));
        // Waiting for this node means the main window is showing; its scene then yields the stage,
        // and its subtree holds the project tree.
        Node projects = Fx.waitForNode("#exp-menu");
        Fx.run(() -> {
            stage = (Stage) projects.getScene().getWindow();
            tree = (TreeView<File>) projects.lookup(".tree-view");
            tabPane = (TabPane) stage.getScene().lookup("#tabPane");
        });
    }

    @AfterAll
    static void closeApp() throws Exception {
        Fx.run(() -> stage.close());
        for (String name : FOLDERS) {
            Path dir = new File(WORKSPACE, name).toPath();
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse path order puts children before their parents, so treeDir/inner is
                    // deleted before treeDir and each directory is empty when Files.delete reaches
                    // it.
                    for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(p);
                    }
                }
            }
        }
    }

    @Test
    void createRenameAndDeleteDirectoriesFromTheTreeMenus() {
        File dir = new File(WORKSPACE, "treeDir");
        File renamed = new File(WORKSPACE, "treeRenamed");

        // The empty row's menu creates a folder at the top of the workspace, not inside a project.
        emptyRowMenu("createDirectory");
        enter("#inputTextField", "treeDir");
        Fx.waitUntil("directory created", dir::isDirectory);

        menu(dir, "createDirectory");
        enter("#inputTextField", "inner");
        Fx.waitUntil("sub-directory created", () -> new File(dir, "inner").isDirectory());

        menu(dir, "renameDirectory");
        enter("#inputTextField", "treeRenamed");
        // A rename must carry the contents along: inner has to appear under the new name and the
        // old folder must be gone.
        Fx.waitUntil("directory renamed", () -> new File(renamed, "inner").isDirectory() && !dir.exists());

        menu(renamed, "deleteDirectory");
        press("#btnYes");
        Fx.waitUntil("directory deleted", () -> !renamed.exists());
        // The tree reloads after the folder disappears from disk, so the tree item is awaited
        // separately.
        Fx.waitUntil("tree refreshed", () -> find(tree.getRoot(), renamed) == null);
    }

    @Test
    void emptyInvalidAndTakenDirectoryNamesAreRefused() throws Exception {
        File taken = Files.createDirectories(new File(WORKSPACE, "treeTaken").toPath()).toFile();
        File other = Files.createDirectories(new File(WORKSPACE, "treeOther").toPath()).toFile();
        // These folders were made directly on disk, so the tree must reload before their rows
        // exist.
        refreshTree();

        emptyRowMenu("createDirectory");
        // A refused name leaves the dialog open, so the field is kept, later names are typed into
        // the same dialog, and the dialog is finally hidden through it.
        TextField name = enter("#inputTextField", "  ");
        assertEquals(TEXT.getString("emptyDirectoryName"), warning());
        enter("#inputTextField", "a/b");
        assertEquals(TEXT.getString("invalidDirectoryName"), warning());
        // Differs from the existing treeTaken only in case, so the check for a taken name ignores
        // case.
        enter("#inputTextField", "TREETAKEN");
        assertEquals(TEXT.getString("directoryNameEqualsError"), warning());
        Fx.run(() -> name.getScene().getWindow().hide());
        // Exactly one folder matches ignoring case, so the refused name left no second folder with
        // other casing.
        assertEquals(1, Arrays.stream(WORKSPACE.listFiles())
                .filter(f -> f.getName().equalsIgnoreCase("treeTaken")).count());
        // Accepting "a/b" would have created the folder "a" as its first level.
        assertFalse(new File(WORKSPACE, "a").exists());

        menu(other, "renameDirectory");
        enter("#inputTextField", "treeTaken");
        assertEquals(TEXT.getString("directoryNameEqualsError"), warning());
        assertTrue(other.isDirectory());
        assertTrue(taken.isDirectory());
    }

    @Test
    void newDiagramOpensInATabAndSameNamedDiagramsAreTitledByPath() throws Exception {
        File p1 = Files.createDirectories(new File(WORKSPACE, "treeP1").toPath()).toFile();
        File p2 = Files.createDirectories(new File(WORKSPACE, "treeP2").toPath()).toFile();
        refreshTree();
        // Tabs left open by earlier tests are counted, and later checks are relative to this
        // count.
        int tabs = Fx.call(() -> tabPane.getTabs().size());

        menu(p1, "createDiagram");
        enter("#diagramName", "flow");
        Fx.waitUntil("first diagram open", () -> tabPane.getTabs().size() == tabs + 1);
        assertTrue(new File(p1, "flow.json").isFile());
        assertEquals("flow", Fx.call(() -> tabPane.getSelectionModel().getSelectedItem().getText()));

        menu(p2, "createDiagram");
        enter("#diagramName", "flow");
        Fx.waitUntil("second diagram open", () -> tabPane.getTabs().size() == tabs + 2);
        // Two diagrams share the name flow, so each tab is titled with its project folder and file
        // name.
        assertEquals(List.of("treeP1/flow.json", "treeP2/flow.json"), tabTitles().subList(tabs, tabs + 2));

        File flow1 = new File(p1, "flow.json");
        ProjectListTreeCell row = cell(flow1);
        // A primary click with a click count of 2, marked still since press, as a double click on
        // the row.
        Fx.run(() -> Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                MouseButton.PRIMARY, 2, false, false, false, false, false, false, false, false, false, true, null)));
        // Opening a diagram that is already open adds no tab; it selects the existing one.
        assertEquals(tabs + 2, Fx.call(() -> tabPane.getTabs().size()));
        assertEquals("treeP1/flow.json", Fx.call(() -> tabPane.getSelectionModel().getSelectedItem().getText()));

        menu(flow1, "deleteDiagram");
        press("#btnYes");
        Fx.waitUntil("diagram deleted and its tab closed",
                () -> !flow1.exists() && !tabTitles().contains("treeP1/flow.json"));

        menu(p2, "deleteProject");
        press("#btnYes");
        // Deleting the project closes the tab of its diagram; p1's tab is already gone, so the
        // count returns to the baseline.
        Fx.waitUntil("project deleted and its tab closed", () -> !p2.exists() && tabPane.getTabs().size() == tabs);
    }

    @Test
    void diagramNamesWithASpaceOrAlreadyTakenAreRefused() throws Exception {
        File p3 = Files.createDirectories(new File(WORKSPACE, "treeP3").toPath()).toFile();
        Files.createFile(new File(p3, "flow.json").toPath());
        refreshTree();
        int tabs = Fx.call(() -> tabPane.getTabs().size());

        menu(p3, "createDiagram");
        TextField name = enter("#diagramName", "my flow");
        assertEquals(TEXT.getString("invalidDiagramName"), warning());
        // Matches the existing flow.json only when names are compared without case.
        enter("#diagramName", "FLOW");
        assertEquals(TEXT.getString("existingDiagramName"), warning());
        Fx.run(() -> name.getScene().getWindow().hide());

        // After both refusals the project still holds just the file created at the start.
        assertEquals(List.of("flow.json"), Arrays.asList(p3.list()));
        assertEquals(tabs, Fx.call(() -> tabPane.getTabs().size()));
    }

    @Test
    void doubleClickOnAnEmptyRowThatShowedADiagramDoesNothing() throws Exception {
        File p4 = Files.createDirectories(new File(WORKSPACE, "zzTreeP4").toPath()).toFile();
        File flow = Files.createFile(new File(p4, "flow.json").toPath()).toFile();
        refreshTree();
        // Expands zzTreeP4 so that a row shows flow and gets its handlers.
        cell(flow);
        int tabs = Fx.call(() -> tabPane.getTabs().size());

        // Collapsing the project leaves the row that showed flow empty while it still holds a
        // click handler, the case this test covers.
        Fx.run(() -> find(tree.getRoot(), p4).setExpanded(false));
        Fx.waitUntil("the diagram's row shown empty", () -> emptyRowsWithAClickHandler().size() > 0);
        Fx.run(() -> emptyRowsWithAClickHandler().forEach(row -> Event.fireEvent(row, new MouseEvent(
                MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false,
                false, false, false, false, false, true, null))));
        assertEquals(tabs, Fx.call(() -> tabPane.getTabs().size()));
    }

    /** Asks the tree to reload the workspace, as the program does after each change. */
    private static void refreshTree() {
        Fx.run(() -> QcEventBus.post(new ProjectListEvent(WORKSPACE)));
    }

    /** Right-clicks an empty row of the tree and picks the item from the menu that opens. */
    private static void emptyRowMenu(String key) {
        Fx.run(() -> {
            ProjectListTreeCell empty = (ProjectListTreeCell) tree.lookupAll(".tree-cell").stream()
                    .filter(c -> ((ProjectListTreeCell) c).isEmpty()).findFirst().orElseThrow();
            // A secondary-button press with the secondary button down, sent to the first empty row
            // to open the tree's menu.
            Event.fireEvent(empty, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, true, null));
            // The menu is the showing ContextMenu among all windows; it is hidden, then the item
            // is fired, and orElseThrow fails the test when no menu opened.
            ContextMenu menu = Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .map(w -> (ContextMenu) w).findFirst().orElseThrow();
            menu.hide();
            item(menu, key).fire();
        });
    }

    /** Picks the item from the context menu of the row that shows the file. */
    private static void menu(File file, String key) {
        ProjectListTreeCell row = cell(file);
        // Fires the item straight from the row's own menu without showing it.
        Fx.run(() -> item(row.getContextMenu(), key).fire());
    }

    private static MenuItem item(ContextMenu menu, String key) {
        // A missing item fails with the key in the message, not with the text it maps to.
        return menu.getItems().stream().filter(i -> TEXT.getString(key).equals(i.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no menu item " + key));
    }

    /** The row of the file, once the tree shows it with its menu (its folders are expanded first). */
    private static ProjectListTreeCell cell(File file) {
        // Each poll expands every ancestor of the file, because only visible items get rows; item
        // stays null until the tree has reloaded, so the wait simply retries.
        Fx.waitUntil("tree row " + file.getName(), () -> {
            TreeItem<File> item = find(tree.getRoot(), file);
            for (TreeItem<File> p = item == null ? null : item.getParent(); p != null; p = p.getParent()) {
                p.setExpanded(true);
            }
            return rowOf(file) != null;
        });
        // The row is read again on the FX thread once the wait has seen it.
        return Fx.call(() -> rowOf(file));
    }

    private static List<Node> emptyRowsWithAClickHandler() {
        return tree.lookupAll(".tree-cell").stream()
                .filter(c -> ((ProjectListTreeCell) c).isEmpty() && c.getOnMouseClicked() != null)
                .collect(Collectors.toList());
    }

    private static ProjectListTreeCell rowOf(File file) {
        // A row must also have a context menu, so a row that shows the file but is not yet set up
        // is skipped.
        return (ProjectListTreeCell) tree.lookupAll(".tree-cell").stream()
                .filter(c -> file.equals(((ProjectListTreeCell) c).getItem())
                        && ((ProjectListTreeCell) c).getContextMenu() != null)
                .findFirst().orElse(null);
    }

    /**
     * Depth-first search comparing File values, starting at the given item itself; returns null
     * when no item holds the file.
     */
    private static TreeItem<File> find(TreeItem<File> item, File file) {
        if (file.equals(item.getValue())) {
            return item;
        }
        return item.getChildren().stream().map(c -> find(c, file)).filter(i -> i != null).findFirst().orElse(null);
    }

    /** Types the text into the open dialog's field and presses its OK button. */
    private static TextField enter(String field, String text) {
        TextField input = Fx.waitForNode(field);
        Fx.run(() -> input.setText(text));
        // The OK button is looked up in the same dialog scene as the field.
        Fx.click(input.getScene().getRoot().lookup("#btnEnable"));
        return input;
    }

    /** Reads the open warning and closes it with its button. */
    private static String warning() {
        Node button = Fx.waitForNode("#button");
        String text = Fx.call(() -> ((Label) ((Parent) button.getScene().getRoot()).lookup("#description")).getText());
        Fx.click(button);
        // The warning counts as closed only when no window holds #button, so the next step cannot
        // find the old warning.
        Fx.waitUntil("warning closed", () -> Fx.windowsWith("#button").isEmpty());
        return text;
    }

    private static void press(String button) {
        Fx.click(Fx.waitForNode(button));
        // Waits until no window holds the pressed button, so the dialog has closed before the
        // caller checks the result.
        Fx.waitUntil("dialog closed", () -> Fx.windowsWith(button).isEmpty());
    }

    private static List<String> tabTitles() {
        return Fx.call(() -> tabPane.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
    }
}
