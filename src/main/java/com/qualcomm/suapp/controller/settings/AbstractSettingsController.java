/*
 * Gives each settings page an apply and a cancel button. setup wires a left click on apply to the
 * subclass's handleSave and a left click on cancel to closing the window that holds the page.
 * Apply starts disabled; subclasses enable it when a field changes and disable it again after
 * saving. Either button may be absent from a page's FXML, and each null check skips it.
 */
package com.qualcomm.suapp.controller.settings;

import com.qualcomm.suapp.controller.KeyEventHandler;
import com.qualcomm.suapp.util.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Abstract parent class for all Settings controllers.
 */
public abstract class AbstractSettingsController extends KeyEventHandler {

    @FXML
    protected Button applyButton;

    @FXML
    protected Button cancelButton;

    protected abstract void handleSave(MouseEvent event);

    protected void handleCancel(MouseEvent event) {
        // Only the primary mouse button acts; other clicks leave the window open.
        if (event.getButton().equals(MouseButton.PRIMARY)) {
            final Stage stage = JavaFxUtil.getStage(event);
            if (stage != null) {
                stage.close();
            }
        }
    }

    AbstractSettingsController() {
    }

    protected void setup() {
        if (applyButton != null) {
            applyButton.setOnMouseClicked(this::handleSave);
            disableApplyButton(true);
        }
        if (cancelButton != null) {
            cancelButton.setOnMouseClicked(this::handleCancel);
        }
    }

    void disableApplyButton(boolean state) {
        if (applyButton != null) {
            applyButton.setDisable(state);
        }
    }
}
