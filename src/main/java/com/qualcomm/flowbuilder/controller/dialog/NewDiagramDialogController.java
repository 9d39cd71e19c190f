package com.qualcomm.flowbuilder.controller.dialog;

import com.qualcomm.flowbuilder.controller.CustomToolBar;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller of the new diagram dialog. Opens the associated FXML file, sets this instance as its FXML controller,
 * and loads the resources for localization of the strings file.
 */
public class NewDiagramDialogController {

    /**
     * Upper bound, in chars, on the diagram name.
     */
    private static final int MAX_INPUT_LENGTH = 30;

    private VBox layout;

    @FXML
    private CustomToolBar customToolBar;

    @FXML
    private Button btnEnable;

    @FXML
    private TextField diagramName;

    /**
     * Instantiates a {@link NewDiagramDialogController}.
     */
    public NewDiagramDialogController() {
        // The FXML path is resolved from the classpath root because of the leading slash.
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/NewDiagramDialog.fxml"));
        // Must precede load() so the @FXML fields and initialize() bind to this instance.
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked; a missing FXML file fails the constructor rather than show.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to finish setup of stage and show the dialog on the UI thread
     *
     * @param stage Parent stage, which causes this dialog to be modal
     */
    public void show(Stage stage) {
        // Returns at once; the listener, the stage and the scene are all created later on the
        // JavaFX thread.
        Platform.runLater(() -> {
            // A name set before show is not shortened until its next edit. Calling show again adds
            // a second listener.
            setTextFieldMaxLength();

            Stage dialogStage = new Stage();
            // With a null owner, WINDOW_MODAL blocks no window.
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
    }

    /**
     * Sets the title of the new diagram dialog.
     *
     * @param title title of the new diagram dialog.
     */
    public void setTitle(String title) {
        if (title != null) {
            this.customToolBar.setTitle(title);
        }
    }

    /**
     * Sets the description of the new diagram dialog.
     *
     * @param descriptionText description of the new diagram dialog.
     */
    public void setDescription(String descriptionText) {
        if (descriptionText != null) {
            this.customToolBar.setDescription(descriptionText);
        }
    }

    /**
     * Sets the enable button mouse clicked event of this component.
     *
     * @param eventHandler event handler.
     */
    public void setEnableOnMouseClicked(EventHandler<Event> eventHandler) {
        // A null handler is accepted and removes the click action.
        this.btnEnable.setOnMouseClicked(eventHandler);
    }

    /**
     * Gets the input text field (diagram name).
     *
     * @return the input text field (diagram name) of the input dialog.
     */
    public TextField getUseCaseName() {
        // Returns the diagramName field itself, not a copy of its text.
        return diagramName;
    }

    /**
     * Gets the new diagram dialog.
     *
     * @return the new diagram dialog as a VBox.
     */
    public VBox getLayout() {
        return layout;
    }

    /**
     * Sets the text field max length.
     */
    private void setTextFieldMaxLength() {
        diagramName.textProperty().addListener((observable) -> {
            if (diagramName.getText().length() > MAX_INPUT_LENGTH) {
                // For example, a 40-char name is cut to its first 30 chars.
                String truncatedText = diagramName.getText().substring(0, MAX_INPUT_LENGTH);
                // This re-triggers the listener, which then finds 30 chars and does nothing.
                diagramName.setText(truncatedText);
            }
        });
    }
}
