/*
 * Sets up the toolbar's behaviour once FXMLLoader has injected the label, close button and
 * toolbar. The toolbar becomes a drag handle for its window, and either Escape on the toolbar or a
 * primary click on the close button closes the stage. The public fields let CustomToolBar read and
 * set the title and button directly.
 */
package com.qualcomm.suapp.controller;

import com.qualcomm.suapp.util.JavaFxUtil;
import com.qualcomm.suapp.util.ScreenDragHelper;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;

/**
 * Contains the controller for the a toolbar.
 * <p>
 * contain the logic for the tool bar
 * used in complex cases when the dialog is undecorated
 */

public class CustomToolBarController implements Initializable {

    @FXML
    public Label dialogTitle;
    @FXML
    public Button buttonClose;
    @FXML
    private ToolBar toolBar;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        ScreenDragHelper.prepareDragListener(toolBar);

        // Key events reach this handler only while the toolbar or one of its children has focus.
        toolBar.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                Stage stage = JavaFxUtil.getStage(event);
                // The stage lookup may give null, in which case nothing is closed.
                if (stage != null) {
                    stage.close();
                }
            }

        });

        // Other mouse buttons are ignored, and CustomToolBar.setCloseButtonEvent replaces this
        // handler.
        buttonClose.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                Stage stage = JavaFxUtil.getStage(event);
                if (stage != null) {
                    stage.close();
                }
            }
        });
    }

}
