package com.qualcomm.flowbuilder.view;

import com.google.common.base.Strings;
import com.qualcomm.flowbuilder.controller.ActionController;
import com.qualcomm.flowbuilder.controller.WorkspaceController;
import com.qualcomm.flowbuilder.controller.dialog.ConfirmDialogController;
import com.qualcomm.flowbuilder.controller.dialog.NewDiagramDialogController;
import com.qualcomm.flowbuilder.controller.dialog.YesNoDialogController;
import com.qualcomm.flowbuilder.eventbus.QcEventBus;
import com.qualcomm.flowbuilder.eventbus.events.CleanTabProjectEvent;
import com.qualcomm.flowbuilder.eventbus.events.CreateDirectoryEvent;
import com.qualcomm.flowbuilder.eventbus.events.ImportDiagramEvent;
import com.qualcomm.flowbuilder.eventbus.events.ProjectListEvent;
import com.qualcomm.flowbuilder.eventbus.events.RenameDirectoryEvent;
import com.qualcomm.flowbuilder.eventbus.events.TabListEvent;
import com.qualcomm.flowbuilder.system.FlowBuilderProperties;
import com.qualcomm.flowbuilder.util.FileUtils;
import com.qualcomm.suapp.util.JavaFxUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Tree cell showing a workspace folder or diagram file, with its context menu.
 */
public class ProjectListTreeCell extends TreeCell<File> {

    /**
     * Icon resource paths
     */
    private static final String FOLDER_ICON_PATH = "/flowimages/ic_folder.png";
    private static final String FILE_ICON_PATH = "/flowimages/ic_file.png";

    /**
     * To deal with localization operations
     */
    private ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");

    /**
     * Update the graphical ProjectTreeCell.
     *
     * @param file  the file that will deal with.
     * @param empty boolean value. Check if the tree cell is empty.
     */
    @Override
    public void updateItem(File file, boolean empty) {
        // The base TreeCell state must be updated first, because cells are reused for different
        // items as the tree scrolls or changes.
        super.updateItem(file, empty);

        // A reused cell can come back empty, so its text, icon and menu are all cleared to avoid
        // showing the previous item.
        if (empty) {
            setText("");
            setGraphic(null);
            setContextMenu(null);
        } else {
            // Diagram files are shown without the extension. Every ".json" in the name is removed,
            // so "flow.json" is shown as "flow".
            setText(file.isDirectory() ? file.getName() : file.getName().replace(".json", ""));
            setGraphic(getImage(file.isDirectory() ? FOLDER_ICON_PATH : FILE_ICON_PATH));
            // The menu is cleared before the early return below, so a cell without a scene keeps
            // no menu from its previous item.
            setContextMenu(null);

            // Without a scene there is no window to own the dialogs, so no context menu is built
            // yet.
            if (this.getScene() == null) {
                return;
            }

            ContextMenu projectContextMenu = new ContextMenu();
            Stage stage = (Stage) this.getScene().getWindow();

            /**
             * Retrieve the workspace root folder,
             * the root folder should have no file
             */
            File workspaceFolder = new File(FileUtils.WORKSPACE_PATH);
            // The workspace folder must exist and be listable here. Otherwise listFiles returns
            // null and the list cannot be built.
            List<File> fileList = Arrays.asList(workspaceFolder.listFiles());
            // This branch is taken when the workspace is not empty and either the item is not a
            // direct child of the workspace, or it holds at least one plain file. Paths are
            // compared case-insensitively. The second check only runs for direct children.
            if (!fileList.isEmpty() &&
                    (fileList.stream().noneMatch(f -> f.getAbsolutePath()
                            .equalsIgnoreCase(file.getAbsolutePath())) ||
                            Arrays.stream(file.listFiles()).anyMatch(f -> !f.isDirectory()))) {
                if (!file.isDirectory()) {
                    /**
                     * Case it is a "file" insert right-click menu
                     * in the diagram tree view
                     */
                    addDeleteItemContextMenu(projectContextMenu,
                            resourceBundle.getString("deleteDiagram"),
                            resourceBundle.getString("deleteDiagramDescription"),
                            file, stage);

                    /**
                     * Insert click event in the tree cell.
                     */
                    setOnMouseClicked(m -> {
                        // Only a primary double click opens a diagram.
                        if (m.getButton().equals(MouseButton.PRIMARY)) {

                            if (m.getClickCount() == 2) {
                                TreeItem<File> treeItem = getTreeItem();
                                // The handler stays on the cell after reuse, so the current tree
                                // item is checked again. An empty row or a directory shown in a
                                // reused cell does nothing on double click.
                                if (treeItem == null || treeItem.getValue().isDirectory()) {
                                    return;
                                }

                                // The undo and redo state is cleared before the diagram opens in a
                                // new tab.
                                ActionController.getInstance(null).notifyActionCleanProperties();
                                QcEventBus.post(new TabListEvent(file, new WorkspaceController(treeItem.getValue()).getLayout()));
                            }
                        }
                    });
                } else {
                    /**
                     * Case it is a "folder" and there is "file" inside, insert right-click menu
                     * with the create diagram, rename project and delete project items
                     */
                    if (Arrays.stream(file.listFiles()).anyMatch(f -> !f.isDirectory())) {
                        // A folder holding plain files gets "create diagram" and "rename project",
                        // but no import or new-directory items.
                        addFilesContextMenu(projectContextMenu, file, stage);
                        addDeleteItemContextMenu(projectContextMenu,
                                resourceBundle.getString("deleteProject"),
                                resourceBundle.getString("deleteProjectDescription"),
                                file, stage);
                    } else {
                        /**
                         * Case it is a "folder" with no "file" inside, insert right-click menu
                         * with the directory items and the delete directory item
                         */
                        addDirectoryContextMenu(projectContextMenu, file, stage);
                        addDeleteItemContextMenu(projectContextMenu,
                                resourceBundle.getString("deleteDirectory"),
                                resourceBundle.getString("deleteDirectoryDescription"),
                                file, stage);
                    }
                }
            } else {
                /**
                 * Insert right-click menu
                 * in the create a diagram, import project, create directory, rename and delete menu
                 */
                addDirectoryContextMenu(projectContextMenu, file, stage);
                addDeleteItemContextMenu(projectContextMenu,
                        resourceBundle.getString("deleteDirectory"),
                        resourceBundle.getString("deleteDirectoryDescription"),
                        file, stage);
            }
            setContextMenu(projectContextMenu);
        }
    }

    /**
     * Add options in the context menu of a folder that holds files.
     *
     * @param projectContextMenu the ProjectContext built
     * @param file               the file
     * @param stage              the stage selected
     */
    private void addFilesContextMenu(ContextMenu projectContextMenu, File file, Stage stage) {
        projectContextMenu.getItems().add(createDiagramMenuItem(file, stage));

        // Renaming is hidden whenever "chipset_to_edit" is set to a non-empty value. It is shown
        // when the property is unset.
        if (Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
            projectContextMenu.getItems().add(createRenameMenuItem(file, resourceBundle.getString("renameProject")));
        }
    }

    /**
     * Add option in the context menu in a selected folder.
     *
     * @param projectContextMenu the ProjectContext built
     * @param file               the file
     * @param stage              the stage selected
     */
    private void addDirectoryContextMenu(ContextMenu projectContextMenu, File file, Stage stage) {
        // "Create diagram" is offered only for a folder with no entries at all, including
        // subfolders.
        if (Arrays.asList(file.listFiles()).isEmpty()) {
            projectContextMenu.getItems().add(createDiagramMenuItem(file, stage));
        }
        // Import, new directory and rename are all hidden while "chipset_to_edit" is set, the same
        // as rename in project folders.
        if (Strings.isNullOrEmpty(FlowBuilderProperties.getProperty(FlowBuilderProperties.CHIPSET_TO_EDIT, ""))) {
            projectContextMenu.getItems().add(createImportOptionMenuItem(file));
            projectContextMenu.getItems().add(createNewDirectoryMenuItem(file));

            projectContextMenu.getItems().add(createRenameMenuItem(file, resourceBundle.getString("renameDirectory")));
        }
    }

    /**
     * Add delete option in the context menu.
     *
     * @param projectContextMenu the ProjectContext built
     * @param title              the text to be displayed for this item
     * @param description        the description shown in the confirmation dialog
     * @param file               the file
     * @param stage              the stage selected
     */
    private void addDeleteItemContextMenu(ContextMenu projectContextMenu,
                                          String title, String description, File file, Stage stage) {
        projectContextMenu.getItems().add(createDeleteFileMenuItem(file, stage, title, description));
    }

    /**
     * Create import option menu item.
     *
     * @param file the file to be imported
     */
    private MenuItem createImportOptionMenuItem(File file) {
        MenuItem importProjectMenuItem = new MenuItem();
        importProjectMenuItem.setText(resourceBundle.getString("importProject"));

        importProjectMenuItem.setOnAction(actionEvent ->
                QcEventBus.post(new ImportDiagramEvent(file))
        );

        return importProjectMenuItem;
    }

    /**
     * Create new directory option in the context menu in a selected folder.
     *
     * @param file the file
     */
    private MenuItem createNewDirectoryMenuItem(File file) {
        MenuItem createDirectoryMenuItem = new MenuItem();
        createDirectoryMenuItem.setText(resourceBundle.getString("createDirectory"));

        createDirectoryMenuItem.setOnAction(actionEvent ->
                QcEventBus.post(new CreateDirectoryEvent(file))
        );

        return createDirectoryMenuItem;
    }

    /**
     * Create the rename directory menu item.
     *
     * @param title to be shown as rename item menu name
     */
    private MenuItem createRenameMenuItem(File file, String title) {
        MenuItem renameDirectoryMenuItem = new MenuItem();
        renameDirectoryMenuItem.setText(title);
        renameDirectoryMenuItem.setOnAction(actionEvent ->
                QcEventBus.post(new RenameDirectoryEvent(file))
        );

        return renameDirectoryMenuItem;
    }

    /**
     * Create the delete directory menu item.
     *
     * @param file  the file to be deleted
     * @param title to be shown as delete item menu name
     */
    private MenuItem createDeleteFileMenuItem(File file, Stage stage, String title, String message) {
        MenuItem deleteDiagramMenuItem = new MenuItem();
        deleteDiagramMenuItem.setText(title);
        deleteDiagramMenuItem.setOnAction(actionEvent -> {
            YesNoDialogController deleteDiagramDialog = new YesNoDialogController(stage);
            deleteDiagramDialog.setTitle(title);
            deleteDiagramDialog.setDescription(message);
            deleteDiagramDialog.setPositiveOnMouseClicked(m -> {
                // The order matters: the contents are removed first, then open tabs for this item
                // are cleaned, then the item itself is deleted. The list is rebuilt from the
                // workspace root last, so it reflects the deletion.
                FileUtils.deleteDirectoryAndContent(file);
                QcEventBus.post(new CleanTabProjectEvent(file));
                file.delete();
                QcEventBus.post(new ProjectListEvent(new File(FileUtils.WORKSPACE_PATH)));

                // The dialog is closed through the clicked node's window. If no stage is found, it
                // stays open.
                Stage stg = JavaFxUtil.getStage(m);
                if (stg != null) {
                    stg.close();
                }
            });
            deleteDiagramDialog.setNegativeOnMouseClicked(m -> {
                Stage stg = JavaFxUtil.getStage(m);
                if (stg != null) {
                    stg.close();
                }
            });
            deleteDiagramDialog.show();
        });

        return deleteDiagramMenuItem;
    }

    /**
     * Create the diagram menu item.
     *
     * @param file  the file that will be deal
     * @param stage to be shown
     */
    private MenuItem createDiagramMenuItem(File file, Stage stage) {
        MenuItem addDiagramMenuItem = new MenuItem();
        addDiagramMenuItem.setText(resourceBundle.getString("createDiagram"));
        addDiagramMenuItem.setOnAction(actionEvent -> {
            NewDiagramDialogController newDiagramDialog = new NewDiagramDialogController();
            newDiagramDialog.setTitle(resourceBundle.getString("newDiagram"));
            newDiagramDialog.setDescription(resourceBundle.getString("newDiagramDescription"));
            newDiagramDialog.setEnableOnMouseClicked(m -> {
                // The name is trimmed first, so leading and trailing spaces are dropped, and a
                // name made only of spaces counts as empty below.
                String diagramName = newDiagramDialog.getUseCaseName().getText().trim();

                if (Strings.isNullOrEmpty(diagramName)) {
                    Stage stg = JavaFxUtil.getStage(m);
                    showDialogError(stg, resourceBundle.getString("emptyDiagramName"));
                    return;
                }

                // Spaces inside the name are rejected. Each failed check shows a warning and
                // leaves the dialog open so the name can be corrected.
                if (diagramName.contains(" ") || FileUtils.isThereSpecialCharacterOrEmptySpace(diagramName)) {
                    Stage stg = JavaFxUtil.getStage(m);
                    showDialogError(stg, resourceBundle.getString("invalidDiagramName"));
                    return;
                }

                // Duplicates are matched case-insensitively against folder + separator + name +
                // ".json". For folder "/ws/p" and name "Flow", an existing "/ws/p/flow.json"
                // blocks creation.
                if (Arrays.stream(file.listFiles()).anyMatch(f ->
                        f.getAbsolutePath().equalsIgnoreCase(
                                file + File.separator + diagramName + ".json"))) {
                    Stage stg = JavaFxUtil.getStage(m);
                    showDialogError(stg, resourceBundle.getString("existingDiagramName"));
                    return;
                }

                File diagramFile = FileUtils.createDiagramFile(file, diagramName);
                // The project list is refreshed before the dialog closes and the new diagram opens
                // in a tab.
                QcEventBus.post(new ProjectListEvent(new File(FileUtils.WORKSPACE_PATH)));

                Stage stg = JavaFxUtil.getStage(m);
                if (stg != null) {
                    stg.close();
                }

                // Clean the action undo and redo
                ActionController.getInstance(null).notifyActionCleanProperties();
                QcEventBus.post(new TabListEvent(diagramFile,
                        new WorkspaceController(diagramFile).getLayout()));
            });
            newDiagramDialog.show(stage);
        });

        return addDiagramMenuItem;
    }

    /**
     * Show warning message when error is detected during new diagram creation.
     *
     * @param stage        the stage to be shown
     * @param errorMessage text to be shown in the message
     */
    private void showDialogError(Stage stage, String errorMessage) {
        ConfirmDialogController confirmDialogController = new ConfirmDialogController();
        confirmDialogController.setButtonText(resourceBundle.getString("ok"));
        confirmDialogController.setTitle(resourceBundle.getString("warning"));
        confirmDialogController.setDescription(errorMessage);
        // OK closes only this warning, not the dialog that raised it.
        confirmDialogController.setOnMouseClicked(m -> {
            Stage stg = JavaFxUtil.getStage(m);
            if (stg != null) {
                stg.close();
            }
        });
        confirmDialogController.show(stage);
    }

    /**
     * Return the graphical image.
     *
     * @param path to be builded
     */
    private Node getImage(String path) {
        // The icon is read from the classpath on every update, and the stream is closed after it.
        // On an IOException, null is returned and the cell shows text only.
        try (InputStream inputStream = getClass().getResourceAsStream(path)) {
            BufferedImage bufferedImage = ImageIO.read(inputStream);
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            final ImageView imageView = new ImageView();
            imageView.setImage(image);
            return imageView;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
