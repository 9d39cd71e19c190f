package com.qualcomm.flowbuilder.controller.dialog;

import com.google.common.base.Strings;
import com.qualcomm.flowbuilder.controller.CustomToolBar;
import com.qualcomm.flowbuilder.model.Property;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller of the node property input dialog. Opens the associated FXML file, sets this instance as its FXML
 * controller, and loads the resources for localization of the strings file.
 */
public class NodePropertyInputDialogController {

    private VBox layout;

    private Stage stage;

    private Stage dialogStage;

    private Property source;

    @FXML
    private Button saveBtn;

    @FXML
    private TextArea valueTextArea;

    @FXML
    private Label message;

    @FXML
    private CustomToolBar customToolBar;

    /**
     * Instantiates a {@link NodePropertyInputDialogController}.
     * @param stage the current stage.
     * @param source the source.
     */
    public NodePropertyInputDialogController(Stage stage, Property source) {
        // Assigned before load() because load() calls initialize(), which reads source.
        this.stage = stage;
        this.source = source;
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/NodePropertyInputDialog.fxml"));
        // Must precede load() so the injected fields and initialize() bind to this instance.
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked; a missing FXML file fails at construction.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to show the dialog
     */
    public void show() {
        // Returns at once; the stage is built later on the JavaFX thread.
        Platform.runLater( () -> {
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
        // The feedback label stays hidden until setMessage is called.
        message.setVisible(false);
        if (source != null) {
            // Multiple values win over the single value and are shown one per line. For example,
            // ["a", "b"] becomes "a\nb".
            if (source.getMultiValues() != null && !source.getMultiValues().isEmpty()) {
                valueTextArea.setText(source.getMultiValues().stream().map(Object::toString)
                        .collect(Collectors.joining("\n")));
            } else if (!Strings.isNullOrEmpty(source.getValue())) {
                valueTextArea.setText(source.getValue());
            }
        }
        // The toolbar is only adjusted when it was injected.
        if (customToolBar != null) {
            customToolBar.setDeviceChoiceManaged(false);
        }
    }

    /**
     * Sets the title of the dialog.
     * @param title title of the dialog.
     */
    public void setTitle(String title) {
        if (title != null) {
            this.customToolBar.setTitle(title);
        }
    }

    /**
     * Sets the save button mouse clicked event of this component.
     * @param eventHandler event handler.
     */
    public void onMouseSaveClicked(EventHandler<Event> eventHandler) {
        this.saveBtn.setOnMouseClicked(eventHandler);
    }

    /**
     * Gets the input custom dialog.
     * @return the input custom dialog as a VBox.
     */
    public VBox getLayout() {
        return layout;
    }

    /**
     * Sets feedback of the dialog.
     * @param feedback the feedback.
     */
    public void setMessage(String feedback) {
        // Once shown, the label stays visible; later calls only replace its text.
        message.setText(feedback);
        message.setVisible(true);
    }

    /**
     * Gets the value.
     * @return the value.
     */
    public String getValue() {
        // Blank or whitespace-only text gives null. Any other text is returned untrimmed, newlines
        // included, so "  x " comes back unchanged.
        if (valueTextArea.getText().trim().isEmpty()) {
            return null;
        } else {
            return valueTextArea.getText();
        }
    }
}
