/*
 * Builds and maintains the workspace project tree. A lazily created singleton loads its FXML,
 * installs a tree cell factory, registers itself on QcEventBus and builds the tree from the
 * workspace folder. From then on bus events drive it: ProjectListEvent rebuilds the tree while
 * keeping expanded folders open, CreateDirectoryEvent and RenameDirectoryEvent open input dialogs
 * that validate a name, change the disk and post a rebuild, and ExportDiagramEvent checks what is
 * to be exported before posting CheckUnsavedProjectsEvent. Much of this splits on whether the
 * CHIPSET_TO_EDIT property is set, which also decides whether the context menu gets a
 * create-directory item and whether export walks the chipset file list set through the setter.
 */
package com.qualcomm.flowbuilder.controller;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.qualcomm.flowbuilder.controller.dialog.ConfirmDialogController;
import com.qualcomm.flowbuilder.controller.dialog.InputDialogController;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.CheckUnsavedProjectsEvent;
import com.qualcomm.flowbuilder.eventbus.events.CloseApplicationEvent;
import com.qualcomm.flowbuilder.eventbus.events.CreateDirectoryEvent;
import com.qualcomm.flowbuilder.eventbus.events.ExportDiagramEvent;
import com.qualcomm.flowbuilder.eventbus.events.ProjectListEvent;
import com.qualcomm.flowbuilder.eventbus.events.RenameDirectoryEvent;
import com.qualcomm.flowbuilder.eventbus.events.UpdateTabPathEvent;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.DialogsUtil;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.flowbuilder.util.ProjectListUtil;
import com.qualcomm.flowbuilder.view.ProjectListTreeCell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Tree view containing the projects.
 */

public class ProjectsListController {
    /**
     * Shared instance created on the first getInstance() call; loading the FXML there also runs
     * initialize().
     */
    private static ProjectsListController instance;
    @FXML
    private AnchorPane expContent;
    @FXML
    private TreeView<File> pathTreeView;
    /**
     * This root is used only to find the owning stage.
     */
    private AnchorPane layout;
    /**
     * Loaded in initialize(), so it is available to every dialog and menu built afterwards.
     */
    private ResourceBundle resourceBundle;
    /**
     * Holds the create-directory item only when CHIPSET_TO_EDIT is empty; otherwise it has no
     * items.
     */
    private ContextMenu projectListContextMenu;
    /**
     * Set by callers through the setter; null or empty means importChipsetFiles does nothing and
     * export skips the per-chipset checks.
     */
    private List<File> selectedChipsetFileList;

    private ProjectsListController() {
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/flowviews/ProjectsLayout.fxml"));
        fxmlLoader.setController(this);
        try {
            // The FXML root goes here, while getLayout() returns the separately injected
            // expContent.
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    public static ProjectsListController getInstance() {
        if (instance == null) {
            instance = new ProjectsListController();
        }
        return instance;
    }

    @FXML
    private void initialize() {
        resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        pathTreeView.setCellFactory(f -> new ProjectListTreeCell());
        // Registering during initialize() means the @Subscribe methods receive events as soon as
        // the singleton exists.
        QcEventBus.register(this);
        projectListContextMenu = new ContextMenu();
        // The empty default makes a missing property count as unset, which is the case that gets
        // the create-directory item.
        if (Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
            projectListContextMenu.getItems().add(createNewDirectoryMenuItem());
        }
        createExpContentContextMenu();
        // Runs last, after the cell factory is set and pathTreeView has been injected, so the
        // first tree is built with the custom cells.
        createTriageWorkspace();
    }

    /**
     * Create the context for the main expContent pane, and will only contain the "Create Directory"
     * option
     */
    private void createExpContentContextMenu() {
        // An event filter runs before the tree's own handlers, so every press first hides any open
        // menu.
        expContent.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            projectListContextMenu.hide();
            if ((event.getTarget() instanceof ProjectListTreeCell)) {
                ProjectListTreeCell cell = (ProjectListTreeCell) event.getTarget();
                if (cell != null) {
                    // A cell with empty text is a blank row below the real items, so only a
                    // right-click on empty space shows the menu.
                    if (Strings.isNullOrEmpty(cell.getText())
                            && event.isSecondaryButtonDown()) {
                        projectListContextMenu.show(expContent, event.getScreenX(),
                                event.getScreenY());
                    }
                }
            }
        });
    }

    /**
     * Create the menu item to be displayed in the context menu of the main expContent section
     *
     * @return the create directory item
     */
    private MenuItem createNewDirectoryMenuItem() {
        MenuItem addDirectoryMenuItem = new MenuItem();
        addDirectoryMenuItem.setText(resourceBundle.getString("createDirectory"));
        // A null file tells the create handler to use the workspace root as the parent.
        addDirectoryMenuItem.setOnAction(a -> QcEventBus.post(new CreateDirectoryEvent(null)));
        return addDirectoryMenuItem;
    }

    /**
     * Show an error message dialog
     *
     * @param stage the stage to display the dialog
     * @param errorMessage the error message to be displayed
     */
    private void showDialogError(Stage stage, String errorMessage) {
        ConfirmDialogController confirmDialogController = new ConfirmDialogController();
        confirmDialogController.setButtonText(resourceBundle.getString("ok"));
        confirmDialogController.setTitle(resourceBundle.getString("warning"));
        confirmDialogController.setDescription(errorMessage);
        // Clicking the button closes the window that received the click, which is the dialog
        // itself.
        confirmDialogController.setOnMouseClicked(e -> {
            Stage ownerStage = JavaFxUtil.getStage(e);
            if (ownerStage != null)
                ownerStage.close();
        });
        confirmDialogController.show(stage);
    }

    /**
     * Called at application start to create the workspace folder, if missing
     */
    private void createTriageWorkspace() {
        File workspaceFolder = new File(FileUtils.WORKSPACE_PATH);
        // The workspace folder exists before the tree is built from it; the mkdirs results are
        // ignored, so an existing folder is fine.
        workspaceFolder.getParentFile().mkdirs();
        workspaceFolder.mkdirs();
        initUpdateTreeItemList(workspaceFolder);
    }

    public List<File> getSelectedChipsetFileList() {
        return this.selectedChipsetFileList;
    }

    public void setSelectedChipsetFileList(List<File> selectedChipsetFileList) {
        this.selectedChipsetFileList = selectedChipsetFileList;
    }

    public void importChipsetFiles() {
        if (selectedChipsetFileList != null) {
            TabsController tabsController = TabsController.getInstance();

            if (tabsController != null) {
                selectedChipsetFileList.forEach(f -> {
                    // The target is the parent path after its last "chipsets" segment, e.g. parent
                    // /x/chipsets/abc/def gives abc/def and the diagram goes into
                    // WORKSPACE_PATH/abc/def.
                    String chipset = f.getParent();
                    String chipsetPath = "chipsets" + File.separator;
                    String chipsetTargetPath = chipset.substring(
                            chipset.lastIndexOf(chipsetPath) + chipsetPath.length(),
                            chipset.length());

                    tabsController.importDiagram(JavaFxUtil.getStage(layout), f, new File(
                            FileUtils.WORKSPACE_PATH + File.separator + chipsetTargetPath));
                });
            }
        }
    }

    public AnchorPane getLayout() {
        return this.expContent;
    }

    @Subscribe
    public void onEvent(ProjectListEvent event) {
        // Events without a file are ignored.
        if (event != null && event.getFile() != null)
            initUpdateTreeItemList(event.getFile());
    }

    @Subscribe
    public void onEvent(CreateDirectoryEvent event) {
        Stage stage = JavaFxUtil.getStage(layout);
        InputDialogController newDirectoryDialog = new InputDialogController();
        newDirectoryDialog.setTitle(resourceBundle.getString("newDirectory"));
        newDirectoryDialog.setDescription(resourceBundle.getString("newDirectoryDescription"));
        newDirectoryDialog.setEnableOnMouseClicked(e -> {
            // The name is trimmed here but not in the rename handler.
            String directoryName = newDirectoryDialog.getTextField().getText().trim();

            // null control for empty file name
            if (Strings.isNullOrEmpty(directoryName)) {
                showDialogError(JavaFxUtil.getStage(e), resourceBundle.getString("emptyDirectoryName"));
                return;
            }

            // validation control for unwanted character naming existence for Windows and UNIX system
            if (FileUtils.isThereSpecialCharacter(directoryName)) {
                showDialogError(JavaFxUtil.getStage(e), resourceBundle.getString("invalidDirectoryName"));
            } else {
                // With no file in the event, the new folder goes directly under the workspace
                // root.
                File file = event.getFile() != null ? event.getFile()
                        : new File(FileUtils.WORKSPACE_PATH);

                // The comparison ignores case, so Foo and foo count as the same name even on a
                // case-sensitive file system.
                if (Arrays.stream(file.listFiles())
                        .anyMatch(f -> f.getName().equalsIgnoreCase(directoryName))) {
                    showDialogError(JavaFxUtil.getStage(e), resourceBundle.getString("directoryNameEqualsError"));
                    return;
                }

                File createdDirectory = new File(file + File.separator + directoryName);
                createdDirectory.getParentFile().mkdirs();
                createdDirectory.mkdirs();
                // The whole tree is rebuilt from the workspace root; initUpdateTreeItemList keeps
                // previously expanded folders open.
                QcEventBus.post(new ProjectListEvent(new File(FileUtils.WORKSPACE_PATH)));
                // The input dialog closes only on success; each error return leaves it open for
                // another try.
                Stage ownerStage = JavaFxUtil.getStage(e);
                if (ownerStage != null)
                    ownerStage.close();
            }
        });
        newDirectoryDialog.show(stage);
    }

    @Subscribe
    public void onEvent(RenameDirectoryEvent event) {

        InputDialogController renameDirectoryDialog = new InputDialogController();
        renameDirectoryDialog.setTitle(resourceBundle.getString("renameDirectory"));
        renameDirectoryDialog.setDescription(resourceBundle.getString("renameDirectoryDescription"));
        renameDirectoryDialog.setEnableOnMouseClicked((e) -> {
            String directoryName = renameDirectoryDialog.getTextField().getText();

            // null control for empty file name
            if (Strings.isNullOrEmpty(directoryName)) {
                showDialogError(JavaFxUtil.getStage(e), resourceBundle.getString("emptyDirectoryName"));
                return;
            }

            // validation control for unwanted character naming existence for Windows and UNIX system
            if (FileUtils.isThereSpecialCharacter(directoryName)) {
                showDialogError(JavaFxUtil.getStage(e), resourceBundle.getString("invalidDirectoryName"));
                return;
            }
            try {
                File oldFile = event.getFile();

                File newFile =
                        new File(oldFile.getAbsoluteFile().getParentFile(), directoryName);
                if (newFile.exists())
                    throw new IOException(resourceBundle.getString("directoryNameEqualsError"));

                // renameTo reports failure only through its return value. On false, no events are
                // posted and the failure goes through the same error dialog as other I/O failures.
                boolean hasRenamed = oldFile.renameTo(newFile);

                if (hasRenamed) {
                    // Tab paths are updated before the tree rebuild, both as absolute paths.
                    QcEventBus.post(new UpdateTabPathEvent(oldFile.getAbsolutePath(), newFile.getAbsolutePath()));
                    QcEventBus.post(new ProjectListEvent(new File(FileUtils.WORKSPACE_PATH)));
                } else {
                    throw new IOException(String.format("%s: %s", resourceBundle.getString("renameDirectory"), oldFile.getName()));
                }
            } catch (IOException ex) {
                // I/O errors are shown over the main window; unlike validation errors, execution
                // then falls through and the input dialog closes.
                DialogsUtil.showErrorDialog(JavaFxUtil.getStage(layout), ex.getMessage());
            }

            Stage ownerStage = JavaFxUtil.getStage(e);
            if (ownerStage != null)
                ownerStage.close();
        });
        renameDirectoryDialog.show(JavaFxUtil.getStage(layout));
    }

    private void initUpdateTreeItemList(File file) {
        // The new tree is built fully before it replaces the old one, so the old root is still
        // available for reading its expanded state.
        TreeItem<File> root = ProjectListUtil.createTreeItem(file);

        // The root is expanded only when it has children.
        if (!root.getChildren().isEmpty())
            root.setExpanded(true);

        if (this.pathTreeView != null) {
            List<String> expandedItems = new ArrayList<>();

            // Expanded folders are matched by absolute path, e.g. if /ws/a/b was open before and
            // still exists, its new item opens; a renamed folder has a new path and comes back
            // collapsed.
            if (pathTreeView.getRoot() != null) {
                /** Get Expanded items */
                expandedItems = getExpandedTreeView(pathTreeView.getRoot(), expandedItems);

                /** Set items expanded (already loaded by user) */
                expandTreeView(root, expandedItems);
            }

            // Hiding the root shows the workspace's children as top-level items.
            pathTreeView.setShowRoot(false);
            pathTreeView.setRoot(root);
            pathTreeView.refresh();
        }
    }

    /**
     * Create an iterator on tree items (parent and children) and collect the expanded items
     *
     * @param root The root item to be iterated
     * @param expandedItems The list that will contain all previous expanded items
     * @return The list of expanded items
     */
    private List<String> getExpandedTreeView(TreeItem<File> root, List<String> expandedItems) {
        // Depth-first walk that also records expanded items under collapsed parents, so their
        // state survives when the parent is reopened.
        root.getChildren().forEach(treeItem -> {
            if (treeItem.isExpanded()) {
                expandedItems.add(treeItem.getValue().getAbsolutePath());
            }

            getExpandedTreeView(treeItem, expandedItems);
        });

        return expandedItems;
    }

    /**
     * Iterate on tree items (parent and children) and expand the items whose paths are in the list
     *
     * @param root The root item to be iterated
     * @param expandedItems The list containing all previous expanded items
     */
    private void expandTreeView(TreeItem<File> root, List<String> expandedItems) {
        root.getChildren().forEach(treeItem -> {
            // Items are only ever expanded here, never collapsed.
            if (expandedItems.contains(treeItem.getValue().getAbsolutePath())) {
                treeItem.setExpanded(true);
            }

            expandTreeView(treeItem, expandedItems);
        });
    }

    @Subscribe
    public void onEvent(ExportDiagramEvent event) {
        Stage stage = JavaFxUtil.getStage(layout);

        /** Start spinner */
        ToolbarController toolbarController = ToolbarController.get(stage);
        // The two early returns below stop the spinner themselves.
        toolbarController.showProgressRunningProcess();

        // Stays null in the chipset branch, so the final CheckUnsavedProjectsEvent there carries a
        // null file; in the tree branch it holds the selected item's file.
        File projectFile = null;

        if (Strings.isNullOrEmpty(
                FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
            /**
             * If chipset_to_edit is empty, the directory path to validate is taken from the
             * selected item of the project tree view
             */
            projectFile = pathTreeView.getSelectionModel().getSelectedItem() != null
                    ? pathTreeView.getSelectionModel().getSelectedItem().getValue() : null;

            // With nothing selected there is nothing to export.
            if (projectFile == null) {
                DialogsUtil.showErrorDialog(stage, ResourceBundle.getBundle("flowresources/strings")
                        .getString("noSelectedProject"));
                toolbarController.stopProgressRunningProcess();
                return;
            }
        } else {
            /**
             * The chipset_to_edit param is informed, and the selectedChipsetFileList is already
             * in memory, so there is no need to get the directory path again
             */
            boolean isToClose = true;
            // Each chipset file maps to a folder under the tree root, e.g.
            // .../chipsets/abc/def.json gives abc/def and the check runs on root/abc/def.
            if (selectedChipsetFileList != null && !selectedChipsetFileList.isEmpty()) {
                // Called once before any chipset is checked.
                FileUtils.startChipsetExport();
                for (int i = 0; i < selectedChipsetFileList.size(); i++) {
                    String chipset = selectedChipsetFileList.get(i).getPath().replace(".json", "");
                    String chipsetPath = "chipsets" + File.separator;
                    String chipsetTargetPath = chipset.substring(
                            chipset.lastIndexOf(chipsetPath) + chipsetPath.length(), chipset.length());

                    // A false result stops the loop; events already posted for earlier chipsets
                    // stay posted.
                    isToClose = FileUtils.validateListFiles(new File(
                            pathTreeView.getRoot().getValue() + File.separator + chipsetTargetPath));

                    if (!isToClose)
                        break;

                    boolean isToCloseApplication = event.isToCloseApplication();

                    // Only the last chipset carries the close flag, e.g. with three files only i
                    // == 2 can close the application, so earlier checks do not close it early.
                    if (isToCloseApplication)
                        isToCloseApplication = (i == selectedChipsetFileList.size() - 1);

                    QcEventBus.post(new CheckUnsavedProjectsEvent(new File(
                            pathTreeView.getRoot().getValue() + File.separator + chipsetTargetPath),
                            isToCloseApplication));
                }

                // Agreeing deletes the whole workspace and closes the application; the null
                // no-handler leaves it open.
                if (!isToClose) {
                    /** Show missing links error and offer to quit */
                    DialogsUtil.showYesNoDialog(resourceBundle.getString("error"),
                            resourceBundle.getString("exportMissingLinks") + "\n"
                                    + resourceBundle.getString("quitMissingLinksMessage"),
                            null, null, JavaFxUtil.getStage(layout), e -> {
                                /** Remove workspace folder */
                                FileUtils.deleteDirectoryAndContent(new File(FileUtils.WORKSPACE_PATH));
                                QcEventBus.post(new CloseApplicationEvent());
                            }, null);

                    /** Stop spinner */
                    ToolbarController.get(JavaFxUtil.getStage(layout)).stopProgressRunningProcess();
                    // Returns before the final post, so no CheckUnsavedProjectsEvent follows a
                    // failed check.
                    return;
                }
            }
        }

        /** Post event */
        QcEventBus.post(new CheckUnsavedProjectsEvent(projectFile, event.isToCloseApplication()));
    }
}
