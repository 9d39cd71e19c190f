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
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Controller of the confirm dialog. Opens the associated FXML file, sets this instance as its FXML controller, and
 * loads the resources for localization of the strings file.
 */
public class ConfirmDialogController {

    @FXML
    private CustomToolBar customToolBar;

    @FXML
    private Button button;

    private VBox layout;

    /**
     * Instantiates a {@link ConfirmDialogController}.
     */
    public ConfirmDialogController() {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/flowviews/ConfirmDialog.fxml"));
        // Must run before load(): the loader injects the @FXML fields into this instance and calls
        // initialize() on it. Because the controller is set here, the FXML itself must not name a
        // controller.
        fxmlLoader.setController(this);
        // Supplies the strings for the %key references in the FXML. If the bundle cannot be found,
        // the constructor fails before anything is loaded.
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));
        try {
            // After load() returns, the injected fields are usable, so the setters may be called
            // straight after construction.
            layout = fxmlLoader.load();
        } catch (IOException e) {
            // Rethrown unchecked so the constructor declares no exception. A missing or broken
            // FXML file surfaces at construction time.
            throw new RuntimeException(e);
        }
    }

    /**
     * Use this method to finish setup of stage and show the dialog on the UI thread
     * @param stage Parent stage, which causes this dialog to be modal
     */
    public void show(Stage stage) {
        // Returns at once; the stage is built and shown later on the JavaFX thread, so this may be
        // called from any thread.
        Platform.runLater( () -> {
            Stage dialogStage = new Stage();
            // WINDOW_MODAL blocks only the owner window. With a null stage there is no owner to
            // block.
            dialogStage.initModality(Modality.WINDOW_MODAL);

            Scene scene = new Scene(layout);

            // Set the parent stage as owner, if there is one
            if (stage != null) {
                // Ownership, like modality and style, must be set before the stage is first shown.
                dialogStage.initOwner(stage);
            }

            // Set scene into the dialog
            dialogStage.setScene(scene);

            // Do not show OS chrome e.g. minimize, maximize, close buttons
            dialogStage.initStyle(StageStyle.TRANSPARENT);

            // Launch the dialog without waiting: a wait started inside a drag's own event loop
            // would hold the drag's pointer grab, and the dialog would get no clicks
            dialogStage.show();
        });
    }

    @FXML
    public void initialize() {}

    /**
     * Sets the title of the confirm dialog.
     * @param title title of the confirm dialog.
     */
    public void setTitle(String title) {
        // A null title leaves whatever title the FXML already set.
        if (title != null) {
            this.customToolBar.setTitle(title);
        }
    }

    /**
     * Sets the description of the confirm dialog.
     * @param descriptionText description of the confirm dialog.
     */
    public void setDescription(String descriptionText) {
        if (descriptionText != null) {
            this.customToolBar.setDescription(descriptionText);
        }
    }

    /**
     * Sets the button text.
     * @param btnText  button text.
     */
    public void setButtonText(String btnText) {
        // A null text is passed through; only a missing button is skipped.
        if (button != null) {
            this.button.setText(btnText);
        }
    }

    /**
     * Sets the mouse clicked event of this component.
     * @param eventHandler event handler.
     */
    public void setOnMouseClicked(EventHandler<Event> eventHandler) {
        // Rejects a null handler instead of clearing the current one. The same exception is thrown
        // when the button was not injected.
        if (button != null && eventHandler != null) {
            this.button.setOnMouseClicked(eventHandler);
        } else {
            throw new NullPointerException("eventHandler can not be null");
        }
    }

    /**
     * Gets the confirm dialog.
     * @return the confirm dialog as a VBox.
     */
    public VBox getLayout() {
        return layout;
    }
}
