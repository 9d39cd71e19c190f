/*
 * A JavaFX VBox that loads its toolbar layout from an FXML view with a CustomToolBarController as
 * its controller, then exposes that controller's title label and close button to callers. The
 * title and close-button methods work only after the constructor has loaded the view, since the
 * label and button are set by FXML injection.
 */
package com.qualcomm.suapp.controller;

import java.io.IOException;

import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Contains the controller for the a toolbar.
 *
 * contain the logic for the tool bar
 * used in complex cases when the dialog is undecorated
 */

public class CustomToolBar extends VBox {

    private CustomToolBarController controller;
    private VBox layout;

    public CustomToolBar() {
        // Load view
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/views/CustomToolBar.fxml"));
        controller = new CustomToolBarController();
        // The controller is set before load so FXMLLoader injects the @FXML fields into this
        // instance and calls its initialize.
        fxmlLoader.setController(controller);
        try {
            layout = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a failed load, layout stays null, the bar stays empty and the controller's fields are
        // never set.
        if (layout != null) {
            getChildren().add(layout);
        }
    }

    public void setTitle(String dialogTitle) {
        if (controller != null && controller.dialogTitle != null) {
            controller.dialogTitle.setText(dialogTitle);
        } else {
            // Reached when the view did not load, because the label is only ever set by injection.
            throw new NullPointerException("title can not be null");
        }
    }

    public String getTitle() {
        if (controller != null && controller.dialogTitle != null) {
            return controller.dialogTitle.getText();
        }
        return null;
    }

    public Button getCloseButton() {
        return controller.buttonClose;
    }

    public void setCloseButtonEvent(EventHandler<MouseEvent> eventHandler) {
        // Replaces, rather than adds to, the close-on-primary-click handler installed in the
        // controller's initialize.
        controller.buttonClose.setOnMouseClicked(eventHandler);
    }

}
