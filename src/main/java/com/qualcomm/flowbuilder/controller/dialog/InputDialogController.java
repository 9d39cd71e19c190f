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
 * Controller of the input dialog. Opens the associated FXML file, sets this instance as its FXML controller, and
 * loads the resources for localization of the strings file.
 */
public class InputDialogController {

    /**
     * Upper bound, in chars, on the text kept in the input field.
     */
    private static final int MAX_INPUT_LENGTH = 30;

    private VBox layout;

    @FXML
    private CustomToolBar customToolBar;

    @FXML
    private Button btnEnable;

    @FXML
    private TextField inputTextField;

    /**
     * Instantiates a {@link InputDialogController}.
     */
    public InputDialogController() {
        // Resolves the %key strings in the FXML; a missing bundle fails the constructor.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("flowresources/strings");
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/InputDialog.fxml"));
        // Set before load() so this instance receives the injected fields and the initialize()
        // call.
        fxmlLoader.setController(this);
        fxmlLoader.setResources(resourceBundle);
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked; a bad or missing FXML file fails at construction.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to finish setup of stage and show the dialog on the UI thread
     *
     * @param stage Parent stage, which causes this dialog to be modal
     */
    public void show(Stage stage) {
        // Everything, including adding the length listener, happens later on the JavaFX thread;
        // show returns immediately.
        Platform.runLater(() -> {
            // The limit only takes effect from here. Text set before show is not cut until the
            // field next changes, and each call to show adds another listener.
            setTextFieldMaxLength();

            Stage dialogStage = new Stage();
            // WINDOW_MODAL without an owner does not block any window.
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
     * Sets the title of the input dialog.
     * @param title title of the input dialog.
     */
    public void setTitle(String title) {
        if (title != null) {
            this.customToolBar.setTitle(title);
        }
    }

    /**
     * Sets the description of the input dialog.
     * @param descriptionText description of the input dialog.
     */
    public void setDescription(String descriptionText) {
        if (descriptionText != null) {
            this.customToolBar.setDescription(descriptionText);
        }
    }

    /**
     * Sets the enable button mouse clicked event of this component.
     * @param eventHandler event handler.
     */
    public void setEnableOnMouseClicked(EventHandler<Event> eventHandler) {
        // No null check: a null handler clears the click action.
        this.btnEnable.setOnMouseClicked(eventHandler);
    }

    /**
     * Gets the input text field.
     * @return the input text field of the input dialog.
     */
    public TextField getTextField() {
        // Returns the live field, so its text reflects what the user has typed so far.
        return inputTextField;
    }

    /**
     * Gets the input dialog.
     * @return the input dialog as a VBox.
     */
    public VBox getLayout() {
        return layout;
    }

    /**
     * Sets the text field max length.
     */
    private void setTextFieldMaxLength() {
        inputTextField.textProperty().addListener((observable) -> {
            // Typing a 31st char or pasting 45 chars leaves the first 30.
            if (inputTextField.getText().length() > MAX_INPUT_LENGTH) {
                String truncatedText = inputTextField.getText().substring(0, MAX_INPUT_LENGTH);
                // This change fires the listener again. The second pass sees length 30 and stops.
                inputTextField.setText(truncatedText);
            }
        });
    }
}
