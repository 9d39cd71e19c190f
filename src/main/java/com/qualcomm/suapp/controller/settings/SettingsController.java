/*
 * Builds the settings window from Settings.fxml and switches its content area between three pages:
 * workspace, console and quick commands. A page is chosen by clicking its titled pane in the
 * accordion. Each page controller is created on first use and then kept, so a page keeps its field
 * values while this controller lives. initialize runs during the FXML load in the constructor, so
 * the workspace page is already in place before show is called. show puts the loaded layout in a
 * transparent window that is modal to its owner and blocks until that window closes.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.controller.CustomToolBar;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class SettingsController {

    @FXML
    private Accordion settingsAccordion;

    @FXML
    private TitledPane settingsWorkspace;

    @FXML
    private TitledPane settingsConsole;

    @FXML
    private TitledPane quickCommands;

    @FXML
    private CustomToolBar customToolBar;

    @FXML
    private AnchorPane settingsContent;

    private SettingsWorkspaceController settingsWorkspaceController;
    private SettingsTerminalController settingsTerminalController;
    private SettingsQuickCommandsController settingsQuickCommandsController;
    private Node currentNode;

    private VBox layout;

    /**
     * A failed FXML load is rethrown unchecked, so construction either yields a complete layout or
     * fails outright.
     */
    public SettingsController() {
        final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/Settings.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("resources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void show(Stage owner) {
        final Stage settingsStage = new Stage();
        settingsStage.initModality(Modality.WINDOW_MODAL);
        // With a null owner no owner is set, so the window-modal setting blocks no other window.
        if (owner != null) {
            settingsStage.initOwner(owner);
        }
        settingsStage.initStyle(StageStyle.TRANSPARENT);
        final Scene scene = new Scene(layout);
        settingsStage.setScene(scene);
        // Blocks the caller until the settings window closes, for example through a page's cancel
        // button.
        settingsStage.showAndWait();
    }

    public VBox getLayout() {
        return layout;
    }

    @FXML
    public void initialize() {
        this.customToolBar.setTitle(ResourceBundle.getBundle("resources/strings").getString("settings"));
        this.settingsWorkspace.setOnMouseClicked(this::loadView);
        this.settingsConsole.setOnMouseClicked(this::loadView);
        this.quickCommands.setOnMouseClicked(this::loadView);
        // Expands the pane that matches the page loadFirstView puts in place, so the accordion and
        // the content agree on first display.
        this.settingsAccordion.setExpandedPane(this.settingsWorkspace);
        loadFirstView();
    }

    /**
     * Shows the workspace page without a slide, since nothing is shown yet. Setting currentNode
     * here makes the first switch slide this page out instead of leaving it behind the new one.
     */
    private void loadFirstView() {
        if (this.settingsWorkspaceController == null) {
            this.settingsWorkspaceController = new SettingsWorkspaceController();
        }
        final Node newContent = this.settingsWorkspaceController.getLayout();
        if (newContent != null) {
            this.settingsContent.getChildren().clear();
            this.settingsContent.getChildren().add(newContent);
            this.currentNode = newContent;
        }
    }

    /**
     * Only primary clicks on one of the three panes switch pages. The clicked pane is expanded
     * even when its page layout is null, and in that case the content area stays as it was.
     */
    private void loadView(MouseEvent event) {
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            final Node sourceNode = (Node) event.getSource();
            Node newContent = null;
            if (sourceNode != null && sourceNode instanceof TitledPane) {
                final TitledPane title = (TitledPane) sourceNode;
                if (title.equals(this.settingsWorkspace)) {
                    if (settingsWorkspaceController == null) {
                        this.settingsWorkspaceController = new SettingsWorkspaceController();
                    }
                    newContent = this.settingsWorkspaceController.getLayout();
                } else if (title.equals(this.settingsConsole)) {
                    if (this.settingsTerminalController == null) {
                        this.settingsTerminalController = new SettingsTerminalController();
                    }
                    newContent = this.settingsTerminalController.getLayout();
                } else if (title.equals(this.quickCommands)) {
                        if (this.settingsQuickCommandsController == null) {
                            this.settingsQuickCommandsController = new SettingsQuickCommandsController();
                        }
                        newContent = this.settingsQuickCommandsController.getLayout();
                }
                this.settingsAccordion.setExpandedPane(title);
                if (newContent != null) {
                    viewTransition(newContent);
                }
            }
        }
    }

    /**
     * Adds the new view and slides it in from the right over 0.2 s while the old one slides out to
     * the left. The old view is removed only when the slide finishes, unless it is shown again by
     * then; a view still sliding out is taken from its place before it is added again. The
     * distance is the pane's width: with width 400, the new view moves from translateX 400 to 0
     * and the old from 0 to -400.
     */
    private void viewTransition(Node newContent) {
        // Captured before currentNode is replaced, so the finish handler can tell whether this
        // view was chosen again while the slide ran.
        Node oldNode = this.currentNode;
        // Skip when the same view is already shown
        if (currentNode == null || currentNode.getId() == null || newContent.getId() == null
                || !newContent.getId().equals(currentNode.getId())
                || !settingsContent.getChildren().contains(newContent)) {
            // Removing and then adding moves the view to the end of the children, so it is drawn
            // above the old one. Removing first also avoids adding the same node twice, which
            // JavaFX rejects as a duplicate child.
            this.settingsContent.getChildren().remove(newContent);
            this.settingsContent.getChildren().add(newContent);
            this.currentNode = newContent;
            // The width is read when the switch happens, so a resized pane slides by its current
            // width.
            final double width = this.settingsContent.getWidth();
            // With no previous view there is nothing to animate, and the new view keeps whatever
            // translateX it has.
            if (oldNode != null) {
                KeyFrame start = new KeyFrame(Duration.ZERO,
                        new KeyValue(newContent.translateXProperty(), width),
                        new KeyValue(oldNode.translateXProperty(), 0));
                KeyFrame end = new KeyFrame(Duration.seconds(0.2),
                        new KeyValue(newContent.translateXProperty(), 0),
                        new KeyValue(oldNode.translateXProperty(), -width));
                Timeline slide = new Timeline(start, end);
                slide.setOnFinished(event -> {
                    // If the old view became current again before the slide ended, removing it
                    // would leave the content empty, so it is kept.
                    if (this.currentNode != oldNode) this.settingsContent.getChildren().remove(oldNode);
                });
                slide.play();
            }
        }
    }
}
