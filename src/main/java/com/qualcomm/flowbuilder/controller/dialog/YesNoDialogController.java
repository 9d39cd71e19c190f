/*
 * A reusable two-button confirmation dialog. The constructor loads the FXML with this object as
 * controller, which injects the toolbar and the two buttons. The caller then sets the title,
 * description, button labels and click handlers, and calls show. No code here closes the window,
 * so the handlers decide what each button does.
 */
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

public class YesNoDialogController {

    @FXML
    private CustomToolBar customToolBar;
    @FXML
    private Button btnYes;
    @FXML
    private Button btnNo;

    private VBox layout;
    private Stage stage;

    /**
     * A failed FXML load is rethrown unchecked, so a constructed controller always has its layout
     * and injected controls.
     */
    public YesNoDialogController(Stage stage) {
        this.stage = stage;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/flowviews/YesOrNoDialog.fxml"));
        fxmlLoader.setController(this);
        fxmlLoader.setResources(ResourceBundle.getBundle("flowresources/strings"));

        try {
            layout = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * The stage is local, so only code that reaches it through an event, such as the click
     * handlers, can close it.
     */
    public void show() {
        Platform.runLater(() -> {
            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.WINDOW_MODAL);
            Scene scene = new Scene(layout);
            if (stage != null) {
                dialogStage.initOwner(stage);
            }
            dialogStage.setScene(scene);
            dialogStage.initStyle(StageStyle.TRANSPARENT);
            dialogStage.showAndWait();
        });
    }

    @FXML
    public void initialize() {

    }

    /**
     * The title and description setters ignore null and keep what the FXML set.
     */
    public void setTitle(String title) {
        if (title != null) {
            customToolBar.setTitle(title);
        }
    }

    public void setDescription(String descriptionText) {
        if (descriptionText != null) {
            customToolBar.setDescription(descriptionText);
        }
    }

    /**
     * Null or empty text keeps the label from the FXML.
     */
    public void setPositiveButtonText(String positiveButtonText) {
        if (btnYes != null && positiveButtonText != null && !positiveButtonText.isEmpty()) {
            btnYes.setText(positiveButtonText);
        }
    }

    public void setNegativeButtonText(String negativeButtonText) {
        if (btnNo != null && negativeButtonText != null && !negativeButtonText.isEmpty()) {
            btnNo.setText(negativeButtonText);
        }
    }

    /**
     * Throws when either the handler or the injected button is missing; the message mentions only
     * the handler.
     */
    public void setPositiveOnMouseClicked(EventHandler<Event> eventHandler) {
        if (btnYes != null && eventHandler != null) {
            btnYes.setOnMouseClicked(eventHandler);
        } else {
            throw new NullPointerException("eventHandler can not be null");
        }
    }

    public void setNegativeOnMouseClicked(EventHandler<Event> eventHandler) {
        if (btnNo != null && eventHandler != null) {
            btnNo.setOnMouseClicked(eventHandler);
        } else {
            throw new NullPointerException("eventHandler can not be null");
        }
    }

    public VBox getLayout() {
        return layout;
    }
}
