package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.controller.CustomToolBar;
import com.qualcomm.flowbuilder.model.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller of the node property checkbox input dialog. Opens the associated FXML file, sets this instance as its
 * FXML controller, and loads the resources for localization of the strings file.
 */
public class NodePropertyAttributeInputDialogController {

    private VBox layout;

    private Stage stage;

    private Stage dialogStage;

    private Property source;

    private List<String> values;

    @FXML
    private Button saveBtn;

    @FXML
    private VBox checkBoxesValues;

    @FXML
    private CustomToolBar customToolBar;

    /**
     * Instantiates a {@link NodePropertyAttributeInputDialogController}.
     *
     * @param stage  the current stage.
     * @param source the source.
     * @param values the values offered as checkboxes.
     */
    public NodePropertyAttributeInputDialogController(Stage stage, Property source, List<String> values) {
        // These fields are assigned before load() because load() calls initialize(), which reads
        // source and values. Assigned after it, they would still be null there.
        this.stage = stage;
        this.source = source;
        // Must not be null: initialize() iterates it during construction.
        this.values = values;
        // Set as controller before load() so the injected fields and initialize() bind to this
        // instance.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/NodePropertyCheckboxInputDialog.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked; construction fails if the FXML cannot be read.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to show the dialog
     */
    public void show() {
        // Returns at once; the stage is built on the JavaFX thread.
        Platform.runLater(() -> {
            dialogStage = new Stage();
            // Without an owner, WINDOW_MODAL blocks no window.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(layout);

            // Set the parent stage as owner, if there is one
            if (stage != null) {
                dialogStage.initOwner(stage);
            }

            // Set scene into the dialog
            dialogStage.setScene(scene);

            // Do not show OS chrome e.g. minimize, maximize, close buttons
            dialogStage.initStyle(StageStyle.TRANSPARENT);

            // Launch the dialog and wait for user input
            dialogStage.showAndWait();
        });
    }

    @FXML
    public void initialize() {
        // The boxes must exist before parseCheckedBoxes can tick any of them.
        createCheckBoxes();
        // With no stored value, every box starts unticked.
        if (source != null && source.getValue() != null) {
            parseCheckedBoxes();
        }
        // The toolbar is only adjusted when it was injected.
        if (customToolBar != null) {
            customToolBar.setDeviceChoiceManaged(false);
        }
    }

    /**
     * Sets the title of the dialog.
     *
     * @param title title of the dialog.
     */
    public void setTitle(String title) {
        if (title != null) {
            this.customToolBar.setTitle(title);
        }
    }

    /**
     * Sets the save button mouse clicked event of this component.
     *
     * @param eventHandler event handler.
     */
    public void onMouseSaveClicked(EventHandler<Event> eventHandler) {
        this.saveBtn.setOnMouseClicked(eventHandler);
    }

    /**
     * Gets the input custom dialog.
     *
     * @return the input custom dialog as a VBox.
     */
    public VBox getLayout() {
        return layout;
    }

    /**
     * Gets the value.
     *
     * @return the value.
     */
    public List<String> getValue() {
        List<String> attributes = new ArrayList<>();
        // Only CheckBox children count, so other nodes in the VBox are ignored. The result follows
        // the order of values and is empty when nothing is ticked.
        checkBoxesValues.getChildren().forEach(node -> {
            if (node instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) node;
                if (checkBox.isSelected()) {
                    attributes.add(checkBox.getText());
                }
            }
        });
        return attributes;
    }

    /**
     * Creates the checkboxes of the dialog.
     */
    private void createCheckBoxes() {
        // One box per entry in the order given; duplicate entries give duplicate boxes.
        values.forEach(value -> {
            CheckBox checkBox = new CheckBox();
            checkBox.setText(value);
            checkBox.getStyleClass().add("qc-text-black");
            checkBoxesValues.getChildren().add(checkBox);
        });
    }

    /**
     * Parses the checked boxes.
     */
    private void parseCheckedBoxes() {
        // Splits on bare commas without trimming. For "a, b" the parts are "a" and " b", so a box
        // labelled "b" stays unticked.
        List<String> selectedAttributes = Arrays.asList(source.getValue().split(","));
        checkBoxesValues.getChildren().forEach(node -> {
            if (node instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) node;

                // Matching is exact and case-sensitive against the box text.
                if (checkBox.getText() != null && selectedAttributes.contains(checkBox.getText())) {
                    checkBox.setSelected(true);
                }
            }
        });
    }
}
