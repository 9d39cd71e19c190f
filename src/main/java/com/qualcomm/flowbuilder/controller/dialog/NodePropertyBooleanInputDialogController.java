package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.controller.CustomToolBar;
import com.qualcomm.flowbuilder.model.Property;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller of the node property boolean input dialog. Opens the associated FXML file, sets this instance as its
 * FXML controller, and loads the resources for localization of the strings file.
 */
public class NodePropertyBooleanInputDialogController {

    private VBox layout;

    private Stage stage;

    private Stage dialogStage;

    private Property source;

    private List<String> values;

    @FXML
    private Button saveBtn;

    @FXML
    private ComboBox<String> valueComboBox;

    @FXML
    private CustomToolBar customToolBar;

    /**
     * Instantiates a {@link NodePropertyBooleanInputDialogController}.
     *
     * @param stage  the current stage.
     * @param source the source.
     * @param values the values offered in the combo box.
     */
    public NodePropertyBooleanInputDialogController(Stage stage, Property source, List<String> values) {
        // Assigned before load() because load() runs initialize(), which reads source and values.
        this.stage = stage;
        this.source = source;
        // Must not be null: initialize() adds all of it to the combo box during construction.
        this.values = values;
        // Set as controller before load() so this instance gets the injected fields and the
        // initialize() call.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/NodePropertyBooleanInputDialog.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked; an unreadable FXML file fails the constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to show the dialog
     */
    public void show() {
        // Returns at once; the stage is built later on the JavaFX thread.
        Platform.runLater(() -> {
            dialogStage = new Stage();
            // WINDOW_MODAL blocks only the owner, and there is none when stage is null.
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
        // Items follow the order of values.
        valueComboBox.getItems().addAll(values);

        if (source != null && source.getValue() != null) {
            // The stored value is applied as is, even when it is not one of values.
            valueComboBox.setValue(source.getValue());
        }
        // The toolbar is only touched when it was injected.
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
     * @return the value, or an empty string if none is selected.
     */
    public String getValue() {
        // Both null and empty map to "", so callers never receive null.
        if (valueComboBox.getValue() == null || valueComboBox.getValue().isEmpty()) {
            return "";
        } else {
            return valueComboBox.getValue();
        }
    }
}
